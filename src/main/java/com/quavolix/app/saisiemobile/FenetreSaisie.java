/*
 * Builds the bottom row of the phone-entry dialog. It starts with Save and Cancel buttons. After
 * them it shows either a QR code with instructions or an error message, depending on how
 * SaisieTelephone's session opening for the given Formulaire turns out. Packets sent back from the
 * phone reach the paquet callback on the UI thread. The returned Bas holds the row, both buttons
 * and any session; the caller styles the buttons with styler and calls arreter when the dialog
 * closes. elargir separately widens the dialog window and makes it resize for the keyboard.
 */
package com.quavolix.app.saisiemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.UiKit;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import unnamed.ErreurImpossible;
import kotlin.Unit;
import unnamed.ThemeColors;

/**
 * Bas commun de la fenêtre de saisie (QR code + boutons + session).
 */
public final class FenetreSaisie {

    public static final FenetreSaisie INSTANCE = new FenetreSaisie();

    private FenetreSaisie() {
    }

    /** Contenu commun de la fenêtre de saisie (QR code + boutons + session). */
    public static Bas bas(
            final Activity activity,
            final Formulaire formulaire,
            final Function0 enregistrer,
            final Function0 annuler,
            final Function1<? super Map<String, String>, Unit> paquet) {
        final UiKit uiKit = new UiKit(activity);
        // One text colour, shared by the help text and the error message built below.
        final int encre = AppTheme.INSTANCE.ink(Color.rgb(17, 28, 55));

        final Button boutonEnregistrer = new Button(activity);
        boutonEnregistrer.setText(Tr.INSTANCE.t("Enregistrer"));
        boutonEnregistrer.setFocusable(true);
        // TextView.setMinHeight and View.setMinimumHeight are separate limits, so both are set to
        // keep the button at least uiKit.touch(0) high.
        boutonEnregistrer.setMinHeight(uiKit.touch(0));
        boutonEnregistrer.setMinimumHeight(uiKit.touch(0));
        // Only runs the callback; closing the dialog and stopping the session are left to the
        // caller.
        boutonEnregistrer.setOnClickListener(vue -> enregistrer.invoke());

        final Button boutonAnnuler = new Button(activity);
        boutonAnnuler.setText(Tr.INSTANCE.t("Annuler"));
        boutonAnnuler.setFocusable(true);
        boutonAnnuler.setMinHeight(uiKit.touch(0));
        boutonAnnuler.setMinimumHeight(uiKit.touch(0));
        boutonAnnuler.setOnClickListener(vue -> annuler.invoke());

        final LinearLayout boutons = ThemeColors.linearLayout(activity, 0, 16);
        boutons.setPadding(0, uiKit.vh(0.014f), 0, 0);
        // -2 is LayoutParams.WRAP_CONTENT for both width and height.
        boutons.addView(boutonEnregistrer, new LinearLayout.LayoutParams(-2, -2));
        final LinearLayout.LayoutParams pAnnuler = new LinearLayout.LayoutParams(-2, -2);
        pAnnuler.setMarginStart(uiKit.vw(0.008f));
        boutons.addView(boutonAnnuler, pAnnuler);
        // This zero-width view with weight 1 takes the leftover width, pushing the QR code and
        // text added later to the far end of the row.
        boutons.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0f));

        final SaisieTelephone saisie = SaisieTelephone.INSTANCE;
        // Le paquet reçu est remis sur le fil principal, seulement si l'activité vit encore.
        final SaisieTelephone.Ouverture ouverture = saisie.ouvrirSession(formulaire, recu -> {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing()) {
                    // The packet arrives untyped and is cast to a string map without any check.
                    paquet.invoke((Map<String, String>) recu);
                }
            });
            return Unit.INSTANCE;
        });

        SaisieTelephone.Session session = null;
        // Only a ready opening yields a session. Its address goes into a QR code sized at 20% of
        // the viewport height.
        if (ouverture instanceof SaisieTelephone.Ouverture.Prete) {
            session = ((SaisieTelephone.Ouverture.Prete) ouverture).getSession();
            final Bitmap qr = saisie.qrBitmap(session.getAdresse(), uiKit.vh(0.20f));
            // If no bitmap is produced, the image is skipped but the instructions are still added.
            if (qr != null) {
                final ImageView image = new ImageView(activity);
                image.setImageBitmap(qr);
                final LinearLayout.LayoutParams pQr =
                        new LinearLayout.LayoutParams(uiKit.vh(0.20f), uiKit.vh(0.20f));
                pQr.setMarginStart(uiKit.vw(0.010f));
                boutons.addView(image, pQr);
            }
            final TextView texte = texte(
                    activity,
                    uiKit,
                    encre,
                    Tr.INSTANCE.t(
                            "Plus simple au t\u00e9l\u00e9phone : scannez ce code (m\u00eame Wi-Fi que la t\u00e9l\u00e9), tapez l\u2019information demand\u00e9e, puis \u00ab Envoyer \u00e0 la t\u00e9l\u00e9 \u00bb."));
            // The instruction column is 19% of the viewport width, with a small gap before it.
            final LinearLayout.LayoutParams pTexte =
                    new LinearLayout.LayoutParams(uiKit.vw(0.19f), -2);
            pTexte.setMarginStart(uiKit.vw(0.008f));
            boutons.addView(texte, pTexte);
        } else if (ouverture instanceof SaisieTelephone.Ouverture.Echec) {
            final String message = ((SaisieTelephone.Ouverture.Echec) ouverture).getMessage();
            final TextView erreur = texte(activity, uiKit, encre, message);
            final LinearLayout.LayoutParams pErreur =
                    new LinearLayout.LayoutParams(uiKit.vw(0.30f), -2);
            boutons.addView(erreur, pErreur);
        } else {
            // Any other kind of opening goes to throwNoBranch; the null return is reached only if
            // that call returns.
            ErreurImpossible.throwNoBranch();
            return null;
        }
        return new Bas(boutons, boutonEnregistrer, boutonAnnuler, session);
    }

    /** Élargit le dialogue et le fait se redimensionner avec le clavier. */
    public static void elargir(final Activity activity, final AlertDialog dialogue) {
        final UiKit uiKit = new UiKit(activity);
        if (dialogue.getWindow() != null) {
            // Width is 66% of the viewport width; height -2 is WRAP_CONTENT.
            dialogue.getWindow().setLayout(uiKit.vw(0.66f), -2);
        }
        if (dialogue.getWindow() != null) {
            // -241 is ~0xF0, so the mask clears only the adjust bits and keeps the state bits; 16
            // then sets adjust-resize. Example: 0x22 (pan plus hidden) becomes 0x02, then 0x12.
            dialogue.getWindow().setSoftInputMode(
                    (dialogue.getWindow().getAttributes().softInputMode & -241) | 16);
        }
    }

    /**
     * Vue du bas, ses deux boutons et la session éventuelle, à arrêter à la fermeture.
     */
    public static final class Bas {
        private final LinearLayout vue;
        private final Button enregistrer;
        private final Button annuler;
        /**
         * Null when the session could not be opened.
         */
        private final SaisieTelephone.Session session;

        public Bas(
                final LinearLayout vue,
                final Button enregistrer,
                final Button annuler,
                final SaisieTelephone.Session session) {
            this.vue = vue;
            this.enregistrer = enregistrer;
            this.annuler = annuler;
            this.session = session;
        }

        /** À appeler quand la boîte est refermée (annuler/valider). */
        public void arreter() {
            // The null check lets callers run this whatever the opening outcome was.
            if (session != null) {
                session.arreter();
            }
        }

        public LinearLayout getVue() {
            return vue;
        }

        /** Thème des boutons (enregistrer en principal, annuler en secondaire). */
        public void styler(final Activity activity) {
            final DialogButtons dialogButtons = DialogButtons.INSTANCE;
            // true styles enregistrer as the primary button; false styles annuler as secondary.
            dialogButtons.styleButton(activity, enregistrer, true);
            dialogButtons.styleButton(activity, annuler, false);
        }
    }

    /**
     * Makes a TextView in the shared ink colour, with text size 0.0165 passed to textPx and a 1.1
     * line-spacing multiplier.
     */
    private static TextView texte(
            final Activity activity,
            final UiKit uiKit,
            final int encre,
            final String message) {
        final TextView texte = new TextView(activity);
        texte.setText(message);
        texte.setTextColor(encre);
        uiKit.textPx(texte, 0.0165f);
        texte.setLineSpacing(0.0f, 1.1f);
        return texte;
    }
}
