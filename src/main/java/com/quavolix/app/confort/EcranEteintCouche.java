/*
 * Implements the dark screen on Android. eteindre lays a black, clickable overlay over the
 * activity's content view and keeps the window awake, and allumer removes the overlay and restores
 * the window flag. While the overlay is present, surTouche filters remote keys through
 * EcranEteint.action. A non-null couche is what marks the screen as off. The text is shown and
 * hidden on a main-thread Handler by two Runnables made once in the constructor, so
 * removeCallbacks can cancel them by identity; views are changed directly, so calls belong on the
 * main thread.
 */
package com.quavolix.app.confort;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.ActivityLog;

import kotlin.jvm.functions.Function1;
import unnamed.ErreurImpossible;
import unnamed.StringUtils;

/**
 * Éteindre l'écran sans éteindre le son : une couche noire posée sur l'activité, avec un texte
 * discret qui rappelle qu'une touche la retire.
 */
public final class EcranEteintCouche {
    private final Activity activity;
    private final Handler handler;
    private final Runnable montrerTexte;
    private final Runnable cacherTexte;

    private FrameLayout couche;
    private TextView texte;
    /** Nom de la chaîne en cours, repris dans le texte. */
    private String nom;
    private Function1 zapper;
    /**
     * Counts every appearance of the text and is never reset, so the OLED offset cycle carries on
     * from one dark session to the next.
     */
    private int apparitions;
    /** Vrai si c'est nous qui avons demandé de garder l'écran allumé ; on ne retire que ce drapeau-là. */
    private boolean flagPoseParNous;

    public EcranEteintCouche(Activity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        // Both Runnables read texte when they run, so they do nothing once allumer has cleared it.
        this.cacherTexte = () -> {
            View t = texte;
            if (t != null) t.setVisibility(View.GONE);
        };
        this.montrerTexte = () -> {
            TextView t = texte;
            if (t == null) return;
            t.setText(phraseSonSeul());
            placerTexte(t);
            t.setVisibility(View.VISIBLE);
            handler.removeCallbacks(this.cacherTexte);
            // Restarting the hide timer stops an earlier pending hide from cutting this display
            // short.
            handler.postDelayed(this.cacherTexte, EcranEteint.DUREE_TEXTE_MS);
        };
    }

    /** Vrai si l'écran est éteint. */
    public boolean getEteint() {
        return couche != null;
    }

    /**
     * Éteint l'écran. Sans effet si l'écran est déjà éteint.
     *
     * @param nom    nom de la chaîne en cours, repris dans le texte
     * @param zapper change de chaîne dans le sens donné et rend le nom de la nouvelle, ou null ;
     *               sans lui, les touches de chaîne rallument l'écran
     */
    public void eteindre(String nom, Function1 zapper) {
        if (couche != null) return;
        this.nom = nom;
        this.zapper = zapper;
        FrameLayout layoutOfContentView = activity.findViewById(android.R.id.content);
        // By this point nom and zapper are already stored, even when the content view is missing
        // and nothing is shown.
        if (layoutOfContentView == null) return;
        TextView t = new TextView(activity);
        t.setTextColor(Color.rgb(0x60, 0x60, 0x60));
        t.setTextSize(16);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setVisibility(View.GONE);
        t.setFocusable(false);

        FrameLayout c = new FrameLayout(activity);
        c.setBackgroundColor(Color.BLACK);
        // The overlay is clickable so touches stop at it instead of reaching the views beneath,
        // and any tap relights the screen.
        c.setClickable(true);
        c.setFocusable(false);
        c.setOnClickListener(v -> allumer());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        // The text sits 12 % of the screen height above the bottom. On a display 1080 pixels high
        // that is 129.6, truncated to 129.
        lp.bottomMargin = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.12f);
        c.addView(t, lp);
        // The overlay is added last to the content view, so it is drawn above the existing
        // children and covers them fully.
        layoutOfContentView.addView(c, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        couche = c;
        texte = t;

        // Garde l'écran allumé, sauf si la fenêtre le demandait déjà.
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // This is recorded so that allumer clears the flag only when this class set it,
            // leaving alone a window that already kept itself awake.
            flagPoseParNous = true;
        }

        // Le texte n'apparaît qu'après un court délai.
        handler.removeCallbacks(montrerTexte);
        // montrerTexte is posted only here, so the reminder shows once per dark session, and not
        // at all if a channel change cancels it first.
        handler.postDelayed(montrerTexte, EcranEteint.DELAI_TEXTE_MS);
        noter(ActivityLog.Event.ECRAN_ETEINT);
    }

    /** Rallume l'écran. Sans effet s'il est déjà allumé. */
    public void allumer() {
        View c = couche;
        if (c == null) return;
        handler.removeCallbacks(montrerTexte);
        // Both pending tasks are cancelled before the view goes, so no delayed show or hide
        // outlives the overlay.
        handler.removeCallbacks(cacherTexte);
        ViewParent p = c.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(c);
        // nom is kept, but eteindre overwrites it the next time the screen goes dark.
        couche = null;
        texte = null;
        zapper = null;
        if (flagPoseParNous) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            flagPoseParNous = false;
        }
        noter(ActivityLog.Event.ECRAN_RALLUME);
    }

    /**
     * Traite une touche de la télécommande quand l'écran est éteint.
     *
     * @return vrai si la touche a été consommée
     */
    public boolean surTouche(KeyEvent event) {
        if (couche == null) return false;
        EcranEteint.Touche name = switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MUTE,
                 KeyEvent.KEYCODE_VOLUME_MUTE,
                 KeyEvent.KEYCODE_VOLUME_UP,
                 KeyEvent.KEYCODE_VOLUME_DOWN
                    -> EcranEteint.Touche.VOLUME_OU_MUET;
            case KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> EcranEteint.Touche.CHAINE_PLUS;
            case KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> EcranEteint.Touche.CHAINE_MOINS;
            case KeyEvent.KEYCODE_BACK -> EcranEteint.Touche.RETOUR;
            default -> EcranEteint.Touche.AUTRE;
        };
        // couche is non-null here, so the screen is known to be off. Zapping counts as possible
        // only when a callback was given.
        EcranEteint.Action action = EcranEteint.INSTANCE.action(true, name, zapper != null);
        // Volume and mute keys return false, so the system still handles them while the screen is
        // dark.
        if (action == EcranEteint.Action.IGNORER) return false;
        // On n'agit qu'au premier appui, pas sur la répétition ni au relâchement.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            switch (action) {
                case ZAPPER_PLUS:
                    changerDeChaine(+1);
                    break;
                case ZAPPER_MOINS:
                    changerDeChaine(-1);
                    break;
                case RALLUMER:
                    // allumer sets couche to null, so the release of this same key fails the first
                    // check and returns false.
                    allumer();
                    break;
                case IGNORER:
                    break;
                default:
                    ErreurImpossible.throwNoBranch();
                    return false;
            }
        }
        // Écran noir : la touche est consommée, même au relâchement.
        return true;
    }

    /** Change de chaîne en gardant l'écran noir, et montre brièvement le nom de la nouvelle. */
    private void changerDeChaine(int sens) {
        if (zapper == null) return;
        // The callback receives +1 or -1 and returns the new channel name. A null return leaves
        // both the screen and the text as they were.
        String n = (String) zapper.invoke(sens);
        if (n == null) return;
        nom = n;
        TextView t = texte;
        if (t == null) return;
        // Cancelling montrerTexte means the reminder sentence will not appear later in this
        // session. The name shows for DUREE_NOUVELLE_CHAINE_MS and then hides.
        handler.removeCallbacks(montrerTexte);
        handler.removeCallbacks(cacherTexte);
        t.setText(n);
        placerTexte(t);
        t.setVisibility(View.VISIBLE);
        handler.postDelayed(cacherTexte, EcranEteint.DUREE_NOUVELLE_CHAINE_MS);
    }

    private void placerTexte(TextView t) {
        // Each appearance takes the next offset and moves the text diagonally by that many pixels.
        // Offset 6 shifts it 6 right and 6 up; -12 shifts it 12 left and 12 down.
        int d = EcranEteint.INSTANCE.decalageOled(apparitions++);
        t.setTranslationX(d);
        t.setTranslationY(-d);
    }

    private String phraseSonSeul() {
        String n = nom;
        // A missing or blank channel name falls back to the generic sentence, and so does a null
        // result from Tr.f.
        if (n != null && !StringUtils.isBlank(n)) {
            String f = Tr.INSTANCE.f("%1$s \u00B7 son seul \u00B7 une touche pour revenir", n);
            if (f != null) return f;
        }
        return Tr.INSTANCE.t("Son seul \u00B7 une touche pour revenir");
    }

    /** Consigne l'événement ; une erreur du journal n'interrompt rien. */
    private void noter(ActivityLog.Event v) {
        try {
            // A new ActivityLog is made on each call. Any Throwable from it is swallowed, so a
            // logging failure never stops eteindre or allumer, where this is the last step.
            new ActivityLog(activity).record(v);
        } catch (Throwable ignored) {
        }
    }
}
