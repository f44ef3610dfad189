/*
 * Builds and shows a server message dialog: a red or blue banner for important or informational
 * messages, an optional shortened date line, and the body in a scroll view with links disabled.
 * The title falls back to a fixed label when empty. OK, cancel and dismiss all go through one exit
 * that runs surCompris at most once, and the OK button receives focus after showing.
 */
package com.quavolix.app.licence;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.UiKit;

import unnamed.BoolBox;
import kotlin.jvm.functions.Function0;
import unnamed.StringUtils;
import kotlin.Unit;
import unnamed.ThemeColors;

/**
 * Affichage d'un message du serveur dans une fenêtre de l'application.
 */
public final class FenetreMessage {

    public static final FenetreMessage INSTANCE = new FenetreMessage();

    private FenetreMessage() {}

    // Couleurs du bandeau : message important ou simple information.
    private static final int ROUGE = Color.rgb(198, 40, 40);
    private static final int BLEU = Color.rgb(21, 101, 192);

    /**
     * Affiche la fenêtre du message serveur (important ou information).
     * @param surCompris exécuté une seule fois, quand la fenêtre se ferme (OK,
     *                   annulation ou fermeture).
     * @return la fenêtre affichée
     */
    public static AlertDialog afficher(Activity activity, MessageServeur message, Function0 surCompris) {
        UiKit kit = new UiKit(activity);
        ViewGroup zone = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL);
        TextView bandeau = new TextView(activity);
        bandeau.setText(message.getImportant() ? Tr.INSTANCE.t("Important") : Tr.INSTANCE.t("Information"));
        bandeau.setTag("quavolix_keep_color");
        bandeau.setTextColor(Color.WHITE);
        bandeau.setTypeface(bandeau.getTypeface(), Typeface.BOLD);
        kit.textPx(bandeau, 0.019f);
        bandeau.setGravity(Gravity.CENTER_VERTICAL);
        bandeau.setPadding(kit.vw(0.014f), kit.vh(0.008f),
                kit.vw(0.014f), kit.vh(0.008f));
        bandeau.setBackgroundColor(message.getImportant() ? ROUGE : BLEU);
        zone.addView(bandeau, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The date line is added only when the date is non-empty, and is shortened through
        // StringUtils.take with 16.
        if (!StringUtils.isEmpty(message.getDate())) {
            TextView date = new TextView(activity);
            date.setText(StringUtils.take(16, message.getDate()));
            kit.textPx(date, 0.015f);
            date.setAlpha(0.7f);
            date.setPadding(kit.vw(0.014f), kit.vh(0.008f),
                    kit.vw(0.014f), 0);
            zone.addView(date);
        }
        TextView corps = new TextView(activity);
        corps.setText(message.getTexte());
        // Auto-linking is off and links are not clickable, so any URLs in the text stay plain
        // text.
        corps.setAutoLinkMask(0);
        corps.setLinksClickable(false);
        kit.textPx(corps, 0.021f);
        corps.setPadding(kit.vw(0.014f), kit.vh(0.012f),
                kit.vw(0.014f), kit.vh(0.012f));
        // Only the body scrolls; the banner and date stay outside the scroll view.
        ScrollView defilement = new ScrollView(activity);
        defilement.addView(corps);
        zone.addView(defilement,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Toutes les voies de fermeture passent par une seule sortie, exécutée une fois.
        BoolBox ferme = new BoolBox();
        Function0 sortir = () -> {
            if (!ferme.value) {
                ferme.value = true;
                // Pressing OK also dismisses the dialog, and a cancel is followed by a dismiss, so
                // several listeners fire for one closing; the flag keeps surCompris to a single
                // call.
                surCompris.invoke();
            }
            return Unit.INSTANCE;
        };
        AlertDialog fenetre = DialogButtons.INSTANCE.builder(activity)
                .setTitle(StringUtils.isEmpty(message.getTitre()) ? Tr.INSTANCE.t("Message") : message.getTitre())
                .setView(zone)
                .setPositiveButton(Tr.INSTANCE.t("OK, compris"),
                        (d, quel) -> sortir.invoke())
                .setOnCancelListener(d -> sortir.invoke())
                .setOnDismissListener(d -> sortir.invoke())
                .show();
        // getButton is read after show(), when the buttons exist; the null check covers a missing
        // positive button.
        View ok = fenetre.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) {
            ok.requestFocus();
        }
        return fenetre;
    }
}
