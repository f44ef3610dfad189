/*
 * Runs the welcome wizard, which covers the activity until a provider connection succeeds. The
 * host activity calls ouvrirSansFournisseur to show it, sends keys through touche and retour, and
 * reports progress through surDebutConnexion, surEchecConnexion and surConnexionReussie. Showing
 * it attaches an EcranBienvenue over the content view, blocks focus beneath it, refreshes the
 * licence banner and opens a phone session. The phone sends Xtream credentials or an M3U link into
 * handleSaisie, which fills the form and calls ajouter, the same path a manual submit takes.
 * ReglesBienvenue decides when to open the wizard and what the form is missing.
 */
package com.quavolix.app.assistant

import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.fournisseur.Saisie
import com.quavolix.app.hote.choisirFichierFournisseur
import com.quavolix.app.hote.handleBackNavigation
import com.quavolix.app.hote.startConnection
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.EcransLicence
import com.quavolix.app.licence.InfoConfidentialite
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.saisiemobile.FormulaireFournisseur
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.connection.ConnectionFormData

/**
 * L'assistant de bienvenue : une vue ajoutée tout en haut de l'arbre de l'activité, pour une
 * installation neuve ou sans fournisseur.
 *
 * Le QR ouvre une session `SaisieTelephone` : ce que le téléphone envoie remplit le
 * formulaire et lance la connexion.
 */
class AssistantDemarrage(private val activity: MainActivity) {

    private val store by lazy { SettingsStore(activity) }
    /**
     * Read once, on the first call to enCours, and cached for the life of this object, so later
     * changes to the store are not seen.
     */
    private val neuve by lazy { store.installationNeuve() }
    private var ecran: EcranBienvenue? = null
    private var telephone: SaisieTelephone.Session? = null
    /**
     * Gates surEchecConnexion, which shows a failure only after a start was recorded, and only
     * once, because the flag is cleared there.
     */
    private var connexionEnCours = false
    /**
     * Holds appRoot's focusability from before the wizard so that fermer can restore it. If
     * appRoot was null at attach time, this default is what fermer writes back.
     */
    private var focusDessous = android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS
    /** Langue au lancement : si elle change dans l'assistant, on redémarre. */
    private val langueAuLancement = com.quavolix.app.i18n.Tr.language

    val ouvert: Boolean
        get() = ecran != null

    /** S'ouvre tant que l'assistant n'a pas été mené à terme. */
    fun ouvrirSansFournisseur(): Boolean {
        // The assistantFait flag is passed as listeConnue, so the wizard opens whenever it has not
        // been completed.
        if (!ReglesBienvenue.aOuvrirSansListe(store.assistantFait())) return false
        montrer()
        return true
    }

    /** Tant que l'assistant est ouvert, le retour demande de confirmer la sortie. */
    fun retour(): Boolean {
        if (!ouvert) return false
        activity.exitConfirmation.show()
        return true
    }

    /**
     * Always false, so the wizard never intercepts page changes.
     */
    fun avantLaPage(screen: MainActivity.Screen): Boolean = false

    /** `true` si elle avale l'événement. */
    fun touche(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both press and release. Navigation runs only on the first press,
            // so a held key or the release does not trigger it again.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) activity.handleBackNavigation()
            return true
        }
        // Other keys are swallowed only when KeyRepeat.shouldDrop rejects them.
        return com.quavolix.app.ui.common.KeyRepeat.shouldDrop(event)
    }

    /**
     * True while shown, and also on a new install whose wizard is unfinished even if it is not
     * shown. This lets surConnexionReussie count that connection as completing the wizard.
     */
    fun enCours(): Boolean = ouvert || ReglesBienvenue.aOuvrir(neuve, store.assistantFait())

    fun surDebutConnexion() {
        if (!ouvert) return
        connexionEnCours = true
        ecran?.occupe(Tr.t("Connexion en cours…"))
    }

    fun surEchecConnexion(message: String) {
        if (!ouvert || !connexionEnCours) return
        connexionEnCours = false
        ecran?.erreur(message)
    }

    fun surConnexionReussie(): Boolean {
        // Because enCours already includes ouvert, this proceeds whenever enCours is true. The
        // result is true only when a restart was started.
        if (!enCours() && !ouvert) return false
        connexionEnCours = false
        // Marked done before closing, so ouvrirSansFournisseur will not reopen the wizard
        // afterwards.
        store.setAssistantFait()
        fermer()
        InfoConfidentialite.afficherSiBesoin(activity)
        // Le choix de langue se prend sur cet écran et l'interface est déjà construite dans
        // l'ancienne : on redémarre.
        return if (com.quavolix.app.i18n.Tr.language != langueAuLancement) {
            com.quavolix.app.i18n.Restart.now(activity)
            true
        } else false
    }

    /** Met à jour le bandeau de licence (la règle est dans `ReglesBienvenue.bandeau`). */
    fun majLicence() {
        val ecran = ecran ?: return
        // The licence may be null, in which case bandeau returns null and the banner gets no
        // content.
        val licence = LicenceApp.etatConnu(activity)
        // Le prix vient du serveur.
        ecran.montrerBandeau(
            ReglesBienvenue.bandeau(
                licence,
                com.quavolix.app.licence.VuesLicence.prixServeur(licence),
            )
        )
    }

    // -- privé --

    private fun montrer() {
        (ecran ?: attacher()).construire()
        // montrer also runs after a language change, so it reuses any attached screen and rebuilds
        // it instead of stacking a second view.
        majLicence()
        nouveauQr()
    }

    private fun attacher(): EcranBienvenue {
        val vue = EcranBienvenue(
            activity,
            object : EcranBienvenue.Actions {
                override fun langue(code: String) = choisirLangue(code)
                override fun nouveauQr() = this@AssistantDemarrage.nouveauQr()
                override fun fichier() = activity.choisirFichierFournisseur()
                override fun ajouter(
                    onglet: ReglesBienvenue.Onglet,
                    serveur: String,
                    identifiant: String,
                    motDePasse: String,
                    lien: String,
                ) = this@AssistantDemarrage.ajouter(onglet, serveur, identifiant, motDePasse, lien)

                override fun activerLicence() {
                    val licence = LicenceApp.etatConnu(activity) ?: return
                    // Hors essai, l'écran d'activation ne reçoit pas l'état.
                    EcransLicence.montrerActivation(
                        activity,
                        if (licence.essaiEnCours) licence else null,
                    ) { etat -> LicenceApp.surEtat?.invoke(etat) }
                }

                override fun restaurer() = activity.backupFlow.restore()
            },
        )
        // Added last to the content view, so it is drawn over the app and fills it.
        activity.findViewById<ViewGroup>(android.R.id.content)!!
            .addView(vue.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Les menus sous la vue ne doivent pas prendre le focus : on les bloque le temps
        // de l'assistant.
        activity.appRoot?.let {
            // Saved before being overridden; fermer puts it back.
            focusDessous = it.descendantFocusability
            it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        ecran = vue
        return vue
    }

    private fun fermer() {
        // The phone session is stopped even when no screen is attached.
        telephone?.arreter()
        telephone = null
        val vue = ecran ?: return
        ecran = null
        (vue.view.parent as? ViewGroup)?.removeView(vue.view)
        activity.appRoot?.descendantFocusability = focusDessous
    }

    private fun choisirLangue(code: String) {
        // Choosing the current language rebuilds nothing and keeps the current QR session.
        if (code == com.quavolix.app.i18n.Tr.language) return
        com.quavolix.app.i18n.Tr.set(activity, code)
        // Pas de redémarrage : on reconstruit l'écran dans la nouvelle langue.
        montrer()
    }

    private fun nouveauQr() {
        val ecran = ecran ?: return
        // Only one phone session is kept: the previous one is stopped before a new one opens.
        telephone?.arreter()
        telephone = null

        // The callback may arrive off the main thread; runOnUiThread moves handling to where views
        // can be changed.
        val ouverture = SaisieTelephone.ouvrirSession(FormulaireFournisseur.INSTANCE) { saisie ->
            activity.runOnUiThread { this.handleSaisie(saisie) }
        }

        if (ouverture is SaisieTelephone.Ouverture.Echec) {
            // On failure, the message is shown in place of the QR image.
            ecran.montrerQr(null, ouverture.message)
            return
        }
        if (ouverture !is SaisieTelephone.Ouverture.Prete) throw NoWhenBranchMatchedException()

        // Stored before drawing, so if drawing throws the session still runs and fermer can still
        // stop it.
        telephone = ouverture.session
        try {
            ecran.montrerQr(
                SaisieTelephone.qrBitmap(ouverture.session.adresse, UI_QR),
                ouverture.session.adresse.removePrefix("http://"),
            )
        } catch (t: Throwable) {
            // Le code ne se dessine pas : ce n'est pas à la bienvenue de coucher l'appli.
            Erreurs.noter("assistant", "dessiner le QR code", t)
        }
    }

    /** Ce que le téléphone envoie remplit le formulaire et lance la connexion. */
    private fun handleSaisie(donnees: Any?) {
        // Data that arrives after the wizard closed or while the activity is finishing is dropped.
        if (!ouvert || activity.isFinishing) return
        when (donnees) {
            is Saisie.Fichier -> {
                // The form is filled before ajouter, so the user sees the received values
                // alongside any missing-field error.
                ecran?.remplir(
                    ReglesBienvenue.Onglet.XTREAM, donnees.serveur, donnees.identifiant, donnees.motDePasse, "",
                )
                ajouter(
                    ReglesBienvenue.Onglet.XTREAM, donnees.serveur, donnees.identifiant, donnees.motDePasse, "",
                )
            }
            is Saisie.Playlist -> {
                ecran?.remplir(ReglesBienvenue.Onglet.M3U, "", "", "", donnees.lien)
                ajouter(ReglesBienvenue.Onglet.M3U, "", "", "", donnees.lien)
            }
            else -> Unit
        }
    }

    private fun ajouter(
        onglet: ReglesBienvenue.Onglet,
        serveur: String,
        identifiant: String,
        motDePasse: String,
        lien: String,
    ) {
        val ecran = ecran ?: return
        // Validation runs before any connection. The missing field is also passed to erreur along
        // with its message.
        val manque = ReglesBienvenue.manque(onglet, serveur, identifiant, motDePasse, lien)
        if (manque != null) {
            ecran.erreur(texteManque(manque), manque)
            return
        }
        val xtream = onglet == ReglesBienvenue.Onglet.XTREAM
        // The flag is set before startConnection, so a failure reported during that call is still
        // displayed.
        connexionEnCours = true
        ecran.occupe(Tr.t("Connexion en cours…"))
        // Only the chosen tab's fields are sent, trimmed; the other tab's fields go as empty
        // strings.
        activity.startConnection(
            ConnectionFormData(
                if (xtream) ConnectionType.XTREAM else ConnectionType.M3U,
                name = "",
                server = if (xtream) serveur.trim() else "",
                username = if (xtream) identifiant.trim() else "",
                password = if (xtream) motDePasse.trim() else "",
                playlist = if (!xtream) lien.trim() else "",
            ),
        )
    }

    /**
     * The exhaustive when means a new Manque value does not compile until it has a message here.
     */
    private fun texteManque(manque: ReglesBienvenue.Manque): String = when (manque) {
        ReglesBienvenue.Manque.SERVEUR -> Tr.t("Écrivez l'adresse du serveur.")
        ReglesBienvenue.Manque.IDENTIFIANT -> Tr.t("Écrivez l'identifiant.")
        ReglesBienvenue.Manque.MOT_DE_PASSE -> Tr.t("Écrivez le mot de passe.")
        ReglesBienvenue.Manque.LIEN -> Tr.t("Collez le lien de la playlist M3U.")
        ReglesBienvenue.Manque.LIEN_INVALIDE -> Tr.t("Le lien doit commencer par http:// ou https://.")
    }

    private companion object {
        // Taille du QR.
        const val UI_QR = 360
    }
}
