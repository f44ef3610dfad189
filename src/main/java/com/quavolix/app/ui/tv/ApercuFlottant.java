/*
 * Keeps the preview's host view floating in a full-size layer and keeps it sized and positioned
 * over the preview frame. That layer is inserted next to the branch of the activity content that
 * holds the frame. Companion.poser builds an instance and calls installer, which moves the host
 * into the layer, tags the host with the instance and watches the frame's attachment. On attach,
 * accrocher inserts the layer and registers layout and pre-draw listeners; on detach, decrocher
 * undoes all of that. Each listener call ends in placer, which turns the frame's window position
 * into margins and a size for the host. agrandir and retrecir switch between the framed and
 * full-screen states, and derriereLaPage is read when the layer is inserted.
 */
package com.quavolix.app.ui.tv;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import androidx.media3.exoplayer.ExoPlayerImpl;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.ui.common.AppTheme;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Pair;
import unnamed.ApercuLayoutListener;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Failure;
import kotlin.collections.IntIterator;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.Result;
import kotlin.Unit;

/**
 * Pose l'hôte de l'aperçu dans une couche sœur du contenu de l'activité et le recale sur le
 * cadre de l'aperçu, ou sur toute la couche en plein écran.
 */
public final class ApercuFlottant {

    private final TvPage page;
    /**
     * Frame whose on-screen bounds the host follows; installer watches its attach state.
     */
    private final FrameLayout cadre;
    /**
     * Full-size layer created here and moved into the content tree; it holds only the host.
     */
    private final FrameLayout couche;
    private final FrameLayout hote;
    // Fond retiré à la vue de l'appli rendue transparente ; il lui est rendu au décrochage.
    private Drawable fondAppli = null;
    private boolean derriereLaPage = false;
    private boolean pleinEcran = false;
    /**
     * Used by the attach listener to post its work on the main thread instead of running it inside
     * the callback.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    private View appliTransparente = null;
    /**
     * The host's own background, captured at construction, which retrecir puts back after the
     * full-screen black.
     */
    private final Drawable fondApercu;

    private final ViewTreeObserver.OnGlobalLayoutListener ecoute =
            new ApercuLayoutListener(this, (byte) 0);
    // Recale aussi l'aperçu avant chaque dessin.
    private final ViewTreeObserver.OnPreDrawListener avantDessin =
            () -> {
                // Any throwable from placer is logged rather than thrown into the draw pass, and
                // returning true lets the draw go on.
                Object resultat;
                try {
                    placer();
                    resultat = Unit.INSTANCE;
                } catch (Throwable e) {
                    resultat = new Failure(e);
                }
                Throwable erreur = Result.exceptionOrNull(resultat);
                if (erreur != null) {
                    Erreurs.INSTANCE.noter("tv", "placer la vidéo de l'aperçu", erreur);
                }
                return true;
            };

    private ApercuFlottant(TvPage page, FrameLayout cadre, FrameLayout hote) {
        this.page = page;
        this.cadre = cadre;
        this.hote = hote;
        this.couche = new FrameLayout(page.getActivity$app());
        // The layer must not take focus, clicks or accessibility attention, so remote navigation
        // and touches keep reaching the page.
        couche.setFocusable(false);
        couche.setClickable(false);
        couche.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        fondApercu = hote.getBackground();
    }

    public ApercuFlottant(TvPage page, FrameLayout cadre, FrameLayout hote, DefaultConstructorMarker marker) {
        this(page, cadre, hote);
    }

    public static void placerDepuisEcoute(ApercuFlottant apercu) {
        recaler(apercu);
    }

    /**
     * Runs placer with any throwable logged under "tv" rather than propagated; placerDepuisEcoute
     * is its public entry point.
     */
    private static void recaler(ApercuFlottant apercu) {
        Object resultat;
        try {
            apercu.placer();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("tv", "placer la vidéo de l'aperçu", erreur);
        }
    }

    /** Pose l'hôte dans la couche et suit l'attachement du cadre. */
    private void installer() {
        // The host goes in at 0×0, so it takes no room until placer sets its margins and size;
        // addView requires that the host have no parent yet.
        couche.addView(hote, new FrameLayout.LayoutParams(0, 0));
        // The instance is found again later through this tag on the host view.
        hote.setTag(this);
        cadre.addOnAttachStateChangeListener(new EcouteAttacheApercu(this));
    }

    /** Place la couche devant (ou derrière) la branche du contenu qui porte le cadre, puis
     *  suit les mises en page pour recaler l'hôte. */
    final void accrocher() {
        // The attach work is posted, so the frame may already be detached again when this runs; in
        // that case nothing is done.
        if (!cadre.isAttachedToWindow()) return;
        Pair paire = appli();
        if (paire == null) return;
        ViewGroup racine = (ViewGroup) paire.getFirst();
        View enfant = (View) paire.getSecond();
        ViewGroup cible;
        View ancre;
        if (AppTheme.INSTANCE.getRail() && (enfant instanceof FrameLayout)) {
            // Sur le rail, la couche va dans l'enfant direct du contenu, à côté de la branche
            // qui porte le cadre.
            View courant = cadre;
            ViewGroup dansApplication = null;
            // Walks up from the frame; on exit courant is the direct child of enfant that holds
            // the frame, e.g. content > enfant > branche > … > cadre gives ancre = branche. If the
            // chain ends first, nothing is attached.
            while (true) {
                if (courant.getParent() == enfant) {
                    dansApplication = (ViewGroup) enfant;
                    break;
                }
                ViewParent parent = courant.getParent();
                courant = parent instanceof View ? (View) parent : null;
                if (courant == null) break;
            }
            if (dansApplication == null) return;
            cible = dansApplication;
            ancre = courant;
        } else {
            cible = racine;
            ancre = enfant;
        }
        // The slot is chosen only when the layer changes parent. Behind the page, the layer takes
        // the anchor's index and pushes the anchor after it, so the anchor draws on top; otherwise
        // it goes right after. With the anchor at 2: behind puts the layer at 2 and the anchor at
        // 3; in front puts the layer at 3.
        if (couche.getParent() != cible) {
            ViewParent precedent = couche.getParent();
            ViewGroup doitRetirer = precedent instanceof ViewGroup ? (ViewGroup) precedent : null;
            if (doitRetirer != null) doitRetirer.removeView(couche);
            int position = cible.indexOfChild(ancre);
            int positionCouche = derriereLaPage ? position : position + 1;
            cible.addView(couche, positionCouche, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Remembered so that placer keeps its background cleared and decrocher can restore it.
        if (derriereLaPage) appliTransparente = enfant;
        ViewTreeObserver tree = racine.getViewTreeObserver();
        // Removing before adding keeps a single registration of each listener when accrocher runs
        // again on a reattach.
        tree.removeOnGlobalLayoutListener(ecoute);
        tree.addOnGlobalLayoutListener(ecoute);
        tree.removeOnPreDrawListener(avantDessin);
        tree.addOnPreDrawListener(avantDessin);
        placer();
    }

    /** Renvoie la racine du contenu et son enfant direct qui contient le cadre. */
    private Pair appli() {
        // Walks up from the frame until the parent is android.R.id.content; returns null if there
        // is no content view or the frame is not under it.
        ViewGroup racine = page.getActivity$app().findViewById(android.R.id.content);
        if (racine == null) return null;
        View parCourant = cadre;
        while (true) {
            ViewParent suivant = parCourant.getParent();
            View parent = suivant instanceof View ? (View) suivant : null;
            if (parent == null) return null;
            if (parent == racine) return new Pair(racine, parCourant);
            parCourant = parent;
        }
    }

    /** Retire la couche une fois le cadre détaché et rend son fond à l'appli. */
    final void decrocher() {
        // Skipped if the frame was reattached before the posted detach work ran.
        if (cadre.isAttachedToWindow()) return;
        ViewParent parent = couche.getParent();
        ViewGroup actuel = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (actuel == null) return;
        ViewTreeObserver tree = actuel.getViewTreeObserver();
        tree.removeOnGlobalLayoutListener(ecoute);
        tree.removeOnPreDrawListener(avantDessin);
        actuel.removeView(couche);
        // The saved background is put back only if nothing else set one in the meantime.
        if (appliTransparente != null && appliTransparente.getBackground() == null) {
            appliTransparente.setBackground(fondAppli);
        }
        appliTransparente = null;
        fondAppli = null;
    }

    /**
     * Runs on every placement while behind the page: it moves any background that reappeared into
     * fondAppli and clears it, and if the background is already null the saved one is kept.
     */
    private void garderAppliTransparente() {
        if (appliTransparente == null) return;
        Drawable fond = appliTransparente.getBackground();
        if (fond != null) {
            fondAppli = fond;
            appliTransparente.setBackground(null);
        }
    }

    private void placer() {
        // There is nothing to measure until the layer is in a window.
        if (!couche.isAttachedToWindow()) return;
        // Derrière la page, l'appli doit rester transparente pour laisser voir la vidéo.
        if (derriereLaPage) garderAppliTransparente();
        // Both views are read in window coordinates and subtracted to get the frame's offset
        // inside the layer: a frame at (300, 200) and a layer at (0, 50) give (300, 150).
        // RegleApercuFlottant.cadre derives the host rectangle from that offset, the frame
        // padding, the layer size and the full-screen flag.
        int[] cadreFenetre = new int[2];
        int[] coucheFenetre = new int[2];
        cadre.getLocationInWindow(cadreFenetre);
        couche.getLocationInWindow(coucheFenetre);
        RegleApercuFlottant.Cadre rectangle = RegleApercuFlottant.INSTANCE.cadre(pleinEcran,
                new RegleApercuFlottant.Cadre(
                        cadreFenetre[0] - coucheFenetre[0],
                        cadreFenetre[1] - coucheFenetre[1],
                        cadre.getWidth(), cadre.getHeight()),
                new int[]{cadre.getPaddingLeft(), cadre.getPaddingTop(), cadre.getPaddingRight(),
                        cadre.getPaddingBottom()},
                new RegleApercuFlottant.Cadre(0, 0, couche.getWidth(), couche.getHeight()));
        // The host is hidden when the rule gives no rectangle or when montree rejects the frame's
        // shown state; a null rectangle also leaves the old layout params untouched.
        int visible = rectangle != null
                && RegleApercuFlottant.INSTANCE.montree(pleinEcran, cadre.isShown())
                ? View.VISIBLE : View.INVISIBLE;
        if (hote.getVisibility() != visible) hote.setVisibility(visible);
        if (rectangle == null) return;
        ViewGroup.LayoutParams existant = hote.getLayoutParams();
        FrameLayout.LayoutParams params = existant instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) existant : null;
        if (params == null) return;
        // Unchanged values skip setLayoutParams, which requests a layout and would fire the
        // global-layout listener again on every pass.
        if (params.leftMargin == rectangle.getGauche() && params.topMargin == rectangle.getHaut()
                && params.width == rectangle.getLargeur()
                && params.height == rectangle.getHauteur()) return;
        params.leftMargin = rectangle.getGauche();
        params.topMargin = rectangle.getHaut();
        params.width = rectangle.getLargeur();
        params.height = rectangle.getHauteur();
        hote.setLayoutParams(params);
    }

    /** Étend l'aperçu à toute la couche, sur fond noir, le lecteur au premier plan. */
    public void agrandir() {
        pleinEcran = true;
        // On the rail the layer gets a Z of 1, so it draws above sibling views left at 0.
        couche.setTranslationZ(AppTheme.INSTANCE.getRail() ? 1.0F : 0.0F);
        hote.setBackground(new ColorDrawable(0xFF000000));
        hote.bringChildToFront(page.getPlayerView$app());
        ExoPlayerImpl player = (ExoPlayerImpl) page.getPlayerEngine$app().getPlayer();
        player.verifyApplicationThread();
        // The black mask is hidden only when the rule, given whether the player's counter is above
        // zero, says it is not needed.
        if (!RegleApercuFlottant.INSTANCE.cacheNoirAuPleinEcran(player.getMediaItemCount() > 0)) {
            View vue = page.getFullscreenVideoMask$app();
            if (vue != null) vue.setVisibility(View.GONE);
        }
        placer();
    }

    /** Remet l'aperçu dans son cadre et efface le fond plein écran. */
    public void retrecir() {
        pleinEcran = false;
        couche.setTranslationZ(0);
        hote.setBackground(fondApercu);
        page.getPlayerView$app().setResizeMode(0);
        // Children are copied before reordering because bringChildToFront shifts indexes. Raising
        // each non-player child in its current order keeps their stacking and leaves the player at
        // the back: [A, player, B] becomes [player, B, A] after A, then [player, A, B] after B.
        Iterable indices = MathUtils.until(0, hote.getChildCount());
        ArrayList<View> enfants = new ArrayList<>(IterableUtils.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            enfants.add(hote.getChildAt(index));
        }
        ArrayList<View> autres = new ArrayList<>();
        for (View enfant : enfants) {
            if (enfant != page.getPlayerView$app()) autres.add(enfant);
        }
        for (View enfant : autres) {
            hote.bringChildToFront(enfant);
        }
        placer();
    }

    public boolean getDerriereLaPage() { return derriereLaPage; }

    public void setDerriereLaPage(boolean valeur) { derriereLaPage = valeur; }

    public boolean getEnPleinEcran() { return pleinEcran; }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        public void poser(TvPage page, FrameLayout cadre, FrameLayout hote) {
            // After this the instance is reached through the host's tag and the listeners it
            // registers.
            new ApercuFlottant(page, cadre, hote, null).installer();
        }
    }
    public static final Companion Companion = new Companion(null);
}
