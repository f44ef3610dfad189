/*
 * Builds the licence and privacy dialogs out of native Android views. The object keeps one piece
 * of shared state: the activation dialog currently shown and whether it was opened during the
 * trial. montrerActivation sets that state after show(), the dismiss listener clears it through
 * nettoyerActivation, and activationOuverte and activationEssaiOuverte read it. The activation
 * screen closes by one of two paths: SuiviActivation calling terminerActivation, or the verify
 * button going through LicenceApp.reverifier to traiterVerification. The remaining functions turn
 * licence state into translated text or show the privacy dialog with a QR code.
 */
package com.quavolix.app.licence

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit

import unnamed.ThemeColors
/**
 * Tous les écrans de licence / confidentialité, construits avec des vues natives.
 */
object EcransLicence {

    /**
     * The activation dialog currently shown, if any. Only one exists at a time because
     * montrerActivation refuses to open another while this one is showing.
     */
    private var activation: AlertDialog? = null
    /**
     * True when the current dialog was opened with a preloaded state, which marks trial mode. It
     * is reset together with activation in nettoyerActivation.
     */
    private var activationPendantEssai = false

    // -------------------- Bandeau (en lecture) --------------------

    fun texteBandeau(licence: EtatLicence): String? = when (val b = licence.bandeau) {
        is EtatLicence.Bandeau.Jours ->
            Tr.f("Essai gratuit : encore %1\$d jours", b.jours)
        is EtatLicence.Bandeau.PasCommence ->
            Tr.f("%1\$d jours offerts, dès que votre liste fonctionne", b.jours)
        EtatLicence.Bandeau.DernierJour -> Tr.t("Dernier jour d’essai gratuit")
        // Aucun yields null, so texteEtat falls back to its generic trial text in that case.
        EtatLicence.Bandeau.Aucun -> null
    }

    /** Texte décrivant l'état de la licence, ou l'attente de la réponse du serveur. */
    fun texteEtat(licence: EtatLicence?): String {
        // A null licence means no state has arrived yet, so a waiting message replaces the
        // situation text.
        if (licence == null) {
            return Tr.t("Pas encore de réponse du serveur : la licence s’affichera ici dès qu’quavoLix aura pu la vérifier.")
        }
        val texte = when (licence.situation) {
            EtatLicence.Situation.A_ACTIVER -> Tr.t("Licence à activer")
            EtatLicence.Situation.ACTIVE -> Tr.t("Licence active")
            // For example, Bandeau.Jours with jours = 3 gives "Essai gratuit : encore 3 jours".
            EtatLicence.Situation.ESSAI -> texteBandeau(licence) ?: Tr.t("Essai gratuit en cours")
            EtatLicence.Situation.ESSAI_TERMINE -> Tr.t("Essai gratuit terminé")
            EtatLicence.Situation.REVOQUEE -> Tr.t("Licence révoquée")
            EtatLicence.Situation.AUTRE -> Tr.t("Licence non active")
        }
        // Licences non appliquées : un état bloquant est seulement signalé.
        return if (!licence.enforce && (licence.situation == EtatLicence.Situation.ESSAI_TERMINE
                || licence.situation == EtatLicence.Situation.REVOQUEE
                || licence.situation == EtatLicence.Situation.AUTRE)
        ) {
            // A_ACTIVER, ACTIVE and ESSAI never get this suffix, even when enforce is false. For
            // example, a revoked licence reads "Licence révoquée  ·  les licences ne sont pas
            // encore actives…".
            ThemeColors.concat(texte, "  ·  ",
                Tr.t("les licences ne sont pas encore actives : quavoLix reste utilisable"))
        } else {
            texte
        }
    }

    /** Affiche un court bandeau en haut de l'écran, qui s'efface tout seul. */
    fun montrerBandeau(activity: Activity, texte: String, dureeMs: Long = 5000L) {
        // Nothing is shown on an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // The badge is overlaid on the activity's content root; if that root is missing, no badge
        // is shown.
        val racine = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val kit = UiKit(activity)

        val badge = TextView(activity).apply {
            this.text = texte
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            // Not focusable or clickable, so the badge never takes remote-control focus from the
            // screen beneath it.
            isFocusable = false
            isClickable = false
            kit.textPx(this, 0.022f)
            setPadding(kit.vw(0.02f), kit.vh(0.014f), kit.vw(0.02f), kit.vh(0.014f))
            background = GradientDrawable().apply {
                setColor(Color.argb(225, 20, 28, 48))
                cornerRadius = kit.vh(0.030f).toFloat()
            }
            // Starts fully transparent so that the animation that follows fades it in over 250 ms.
            alpha = 0f
        }
        racine.addView(badge, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ).apply { topMargin = kit.vh(0.035f) })

        badge.animate().alpha(1f).setDuration(250).start()
        // The fade-out starts dureeMs after posting (5000 ms by default) and lasts 400 ms, so the
        // badge is removed about 5.4 s after the call. Any failure during removal is swallowed by
        // runCatching.
        badge.postDelayed({
            badge.animate().alpha(0f).setDuration(400)
                .withEndAction { runCatching { racine.removeView(badge) } }
                .start()
        }, dureeMs)
    }

    // -------------------- Écran d'activation --------------------

    /**
     * Écran d'activation de la licence. Avec [preCharge] (pendant l'essai), il se
     * ferme par « Fermer » ; sans, « Quitter » termine l'activité. Si la
     * vérification de la licence a échoué, [erreurVerification] affiche un court avis.
     */
    fun montrerActivation(
        activity: Activity,
        preCharge: EtatLicence? = null,
        erreurVerification: Boolean = false,
        onActive: (EtatLicence) -> Unit,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        // A second call while the dialog is showing is ignored, and that call's onActive is never
        // invoked.
        if (activationOuverte) return
        // Whether preCharge is present is the only thing that decides trial mode. Trial mode gives
        // a cancelable dialog with "Fermer"; otherwise the dialog is not cancelable and "Quitter"
        // finishes the activity.
        val surBouton = preCharge != null
        val kit = UiKit(activity)
        // Without a preloaded state, the state LicenceApp already knows is used for the header,
        // price and footer.
        val etat = preCharge ?: LicenceApp.etatConnu(activity)

        val root = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL)
        root.setPadding(kit.vw(0.020f), kit.vh(0.016f), kit.vw(0.020f), kit.vh(0.008f))

        // During the trial, the header comes from the licence card; otherwise it is the fixed red
        // "trial ended" header.
        val enTete = if (surBouton) {
            enTeteEssai(activity, preCharge)
        } else {
            VuesLicence.enTete(
                activity, CarteLicence.Teinte.ROUGE,
                Tr.t("ESSAI TERMINÉ"),
                Tr.t("Votre essai gratuit est terminé"),
                Tr.t("Activez TvZapeo pour continuer à regarder vos chaînes."),
                "!",
            )
        }
        root.addView(enTete)

        // This notice is added only when the caller reports a failed verification.
        if (erreurVerification) {
            val avis = VuesLicence.texte(
                activity,
                Tr.t("Impossible de vérifier votre licence. Vérifiez la connexion internet de la TV."),
                0.018f,
            ).apply { setPadding(0, kit.vh(0.012f), 0, 0) }
            root.addView(avis)
        }

        val (prixBloc, prixLabel) = VuesLicence.lignePrix(
            activity, VuesLicence.prixServeur(etat),
            Tr.t("une seule fois · pour cet appareil · pas d’abonnement"),
        )
        root.addView(prixBloc)

        // Zone du code d'activation.
        val zone = ZoneCodeActivation(activity)
        root.addView(zone.vue, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = kit.vh(0.016f) })

        // Suivi de l'activation : dès que la licence est active, l'écran se ferme.
        val suivi = SuiviActivation(
            activity,
            {
                // Read from the shared field each time it is called, so it becomes false once
                // nettoyerActivation clears activation or the dialog window stops being visible.
                val dialog = activation
                dialog != null && dialog.isShowing &&
                    dialog.window?.decorView?.windowVisibility == View.VISIBLE
            },
            zone::montrer,
            surBouton,
            { etatActive -> terminerActivation(onActive, etatActive as EtatLicence) },
        )

        // Starts empty; the verify button and traiterVerification write progress and results here.
        val statut = TextView(activity)
        kit.textPx(statut, 0.016f)
        statut.setPadding(0, kit.vh(0.012f), 0, 0)
        root.addView(statut)

        root.addView(VuesLicence.pied(activity, etat))

        // The positive button gets a null listener here and its real listener only after show().
        // Replacing the listener that way stops AlertDialog from dismissing the dialog
        // automatically, so a failed check leaves it open.
        val dialog = DialogButtons.builder(activity)
            .setView(root)
            .setCancelable(surBouton)
            .setPositiveButton(Tr.t("J’ai payé : vérifier"), null)
            .setNeutralButton(Tr.t("Acheter"), null)
            .setNegativeButton(Tr.t(if (surBouton) "Fermer" else "Quitter")) { _, _ ->
                if (!surBouton) activity.finish()
            }
            .show()
        // The shared fields are set only after show() returns; until then, activationOuverte is
        // still false.
        activation = dialog
        activationPendantEssai = surBouton
        // However the dialog closes, tracking stops and the fields are cleared if they still point
        // at this dialog.
        // The purchase button: the Play price shows in the price line, a purchase that unlocks closes the screen.
        val achat = BoutonAchat(activity, statut, surBouton, { prix ->
            prixLabel.text = prix as String
            prixLabel.visibility = View.VISIBLE
        }, { etatActive -> onActive(etatActive as EtatLicence) })
        achat.brancher(dialog)
        dialog.setOnDismissListener { nettoyerActivation(suivi, achat, dialog) }
        // Tracking starts after activation is set, so the visibility check sees this dialog.
        suivi.demarrer()

        // Initial focus goes to the verify button, so a remote can confirm it directly.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { bouton ->
            bouton.setOnClickListener {
                // Disabled while the check runs to prevent overlapping requests;
                // traiterVerification enables it again.
                bouton.isEnabled = false
                statut.text = Tr.t("Vérification en cours…")
                LicenceApp.reverifier(activity) { nouvelEtat ->
                    traiterVerification(dialog, bouton, statut, surBouton, onActive, nouvelEtat)
                }
            }
        }
    }

    /**
     * Maps the licence card computed for the current time to header text and a badge. For example,
     * ENCORE_N_JOURS with jours = 4 gives "Encore 4 jours" with badge "4", Alerte gives "!", and
     * any other badge means no badge at all.
     */
    private fun enTeteEssai(activity: Activity, etat: EtatLicence): View {
        val carte = CarteLicence.carte(etat, System.currentTimeMillis())
        val chiffres = when (carte.titre) {
            CarteLicence.Titre.JOURS_OFFERTS -> Tr.f("%1\$d jours offerts", carte.jours)
            CarteLicence.Titre.ENCORE_N_JOURS -> Tr.f("Encore %1\$d jours", carte.jours)
            CarteLicence.Titre.DERNIER_JOUR -> Tr.t("Dernier jour d’essai")
            else -> Tr.t("Essai gratuit en cours")
        }
        val badge = when (val b = carte.badge) {
            is CarteLicence.Badge.Jours -> b.jours.toString()
            CarteLicence.Badge.Alerte -> "!"
            else -> null
        }
        return VuesLicence.enTete(
            activity, carte.teinte,
            Tr.t("ESSAI GRATUIT"), chiffres,
            Tr.t("Vous pouvez activer votre licence dès maintenant, sans attendre la fin de l’essai."),
            badge,
        )
    }

    /**
     * Dismisses whatever dialog is current, which fires its cleanup, before reporting the active
     * state to the caller.
     */
    private fun terminerActivation(onActive: (EtatLicence) -> Unit, etat: EtatLicence) {
        activation?.dismiss()
        onActive(etat)
    }

    private fun traiterVerification(
        dialog: AlertDialog,
        bouton: Button,
        statut: TextView,
        surBouton: Boolean,
        onActive: (EtatLicence) -> Unit,
        resultat: EtatLicence?,
    ) {
        // A reply that arrives after the dialog has closed is dropped, and onActive is not called.
        if (!dialog.isShowing) return
        bouton.isEnabled = true
        when {
            // A null result means the server did not answer. Otherwise RegleActivation decides,
            // using the trial flag, whether the result is enough to close the dialog.
            resultat == null ->
                statut.text = Tr.t(
                    "Pas de réponse du serveur : vérifiez la connexion Internet puis réessayez.",
                )
            RegleActivation.peutFermer(resultat, surBouton) -> {
                dialog.dismiss()
                onActive(resultat)
            }
            else -> statut.text =
                Tr.t("La licence n’est pas encore active.")
        }
    }

    /**
     * The fields are reset only when the dismissed dialog is still the current one, so a late
     * dismissal of an older dialog cannot clear a newer one.
     */
    private fun nettoyerActivation(suivi: SuiviActivation?, achat: BoutonAchat?, dialog: AlertDialog) {
        suivi?.arreter()
        achat?.fermer()
        if (activation === dialog) {
            activation = null
            activationPendantEssai = false
        }
    }

    /**
     * Based on isShowing, so a dialog that is dismissed but not yet cleared already counts as
     * closed.
     */
    val activationOuverte: Boolean
        get() = activation?.isShowing == true

    /** Ferme l'écran d'activation s'il est ouvert. */
    fun fermerActivation() {
        // Dismissal is wrapped in runCatching and activation is cleared unconditionally;
        // activationEssaiOuverte then turns false through activationOuverte.
        runCatching { activation?.dismiss() }
        activation = null
    }

    /** L'écran d'activation est-il ouvert pendant l'essai ? */
    val activationEssaiOuverte: Boolean
        get() = activationOuverte && activationPendantEssai

    /**
     * Adds a square QR image whose side is tailleH of the screen height, with white padding around
     * it. If qrBitmap returns null, nothing is added.
     */
    private fun ajouterQr(context: Activity, parent: LinearLayout, url: String, tailleH: Float) {
        val kit = UiKit(context)
        val taille = kit.vh(tailleH)
        val bitmap = SaisieTelephone.qrBitmap(url, taille) ?: return
        parent.addView(ImageView(context).apply {
            setImageBitmap(bitmap)
            setBackgroundColor(Color.WHITE)
            setPadding(kit.dp(8), kit.dp(8), kit.dp(8), kit.dp(8))
        }, LinearLayout.LayoutParams(taille, taille).apply { marginStart = kit.vw(0.020f) })
    }

    // -------------------- Confidentialité --------------------

    fun montrerConfidentialite(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val kit = UiKit(activity)
        // The same address feeds the displayed text, the QR code and the open intent.
        val url = adresseConfidentialite()

        // With weight 1, the text takes all the width left of the QR code.
        val root = ThemeColors.linearLayout(activity, LinearLayout.HORIZONTAL, 16)
        root.setPadding(kit.vw(0.016f), kit.vh(0.016f), kit.vw(0.016f), kit.vh(0.008f))

        root.addView(TextView(activity).apply {
            // The text has four parts separated by blank lines: the reports notice, the scan
            // prompt, and then the address.
            text = ThemeColors.concat(texteRapports(), "\n\n", Tr.t("Scannez ce code avec votre téléphone"), "\n\n", url)
            kit.textPx(this, 0.019f)
            setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        ajouterQr(activity, root, url, 0.30f)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The open button is offered only when some activity can handle the VIEW intent; an
        // exception during resolution counts as not openable.
        val ouvrable = runCatching { intent.resolveActivity(activity.packageManager) != null }.getOrDefault(false)

        val builder = DialogButtons.builder(activity)
            .setTitle(Tr.t("Confidentialité"))
            .setView(root)
            .setNegativeButton(Tr.t("Fermer"), null)
        if (ouvrable) {
            builder.setPositiveButton(Tr.t("Ouvrir sur la TV")) { _, _ ->
                runCatching { activity.startActivity(intent) }.onFailure {
                    Erreurs.noter("licence", "ouvrir la page de confidentialité", it)
                }
            }
        }
        builder.show()
    }

    /**
     * The notice inserts the settings path to the reports setting, so it names where reports can
     * be turned off.
     */
    fun texteRapports(): String =
        Tr.f("Les rapports d’erreurs sont envoyés par défaut à Exemplia pour corriger les problèmes : des messages techniques (lecteur, réseau, replay), sans aucune donnée personnelle, ni adresse, ni identifiant de fournisseur, ni titre regardé. Ils se désactivent dans %1\$s.", CheminReglages.ici(DestinationReglage.RAPPORTS))

    /** Page de confidentialité selon la langue de l'interface. */
    fun adresseConfidentialite(): String =
        EtatLicence.adresseConfidentialite(Tr.locale().language)

}
