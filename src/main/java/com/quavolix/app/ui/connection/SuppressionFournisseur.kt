/*
 * Deletes a provider profile and all of its data after two confirmation dialogs. demarrer stores
 * the caller's callbacks and eraser in fields, then shows either the blocking reason or the first
 * confirmation. confirmer shows the final confirmation, and executer runs the deletion. executer
 * shows a progress dialog that cannot be dismissed, runs avantEffacement and then
 * EffacementFournisseur.retirer through the eraser's background call, and posts the outcome back
 * to the main thread. There it hands the active profile to the caller and shows a result dialog.
 * demarrer must run first, because executer reads the lateinit effaceur and the stored callbacks.
 */
package com.quavolix.app.ui.connection

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.fournisseur.EffacementFournisseur
import com.quavolix.app.fournisseur.EffaceurAndroid
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit

/**
 * Supprimer un FOURNISSEUR (= un profil de connexion) et toutes ses
 * données. L'opération est irréversible, donc elle passe par deux
 * confirmations :
 *
 *  1. une confirmation qui liste ce qui part et rappelle où faire une
 *     sauvegarde (l'app ne sauvegarde pas à la place de l'utilisateur) ;
 *  2. une dernière confirmation, sur le ton le plus définitif possible.
 */
class SuppressionFournisseur(private val activity: Activity) {

    /**
     * Every call to demarrer overwrites these fields, so a later call on the same instance
     * replaces the callbacks that a deletion already in progress will use.
     */
    private var avantEffacement: () -> Unit = {}
    private var apres: (ConnectionProfile?) -> Unit = {}

    /**
     * Used only to bring the background result back to the UI thread, where dialogs and the
     * caller's callback must run.
     */
    private val main = Handler(Looper.getMainLooper())

    // Injecté par l'appelant dans demarrer().
    private lateinit var effaceur: EffaceurAndroid

    /**
     * A non-null blocage ends the flow at an information dialog, so no confirmation is shown and
     * nothing is erased.
     */
    fun demarrer(
        profile: ProfileStore.ProviderEntry,
        blocage: String?,
        effaceur: EffaceurAndroid,
        apres: (ConnectionProfile?) -> Unit,
        avantEffacement: () -> Unit = {}
    ) {
        this.avantEffacement = avantEffacement
        this.effaceur = effaceur
        this.apres = apres
        // A blank profile name falls back to a generic translated label, so the dialogs never show
        // empty quotes.
        val nom = profile.profile.name.ifBlank { Tr.t("ce fournisseur") }

        // Une raison de blocage empêche toute suppression pour l'instant.
        if (blocage != null) {
            DialogButtons.style(
                activity,
                dialogue(Tr.t("Suppression impossible pour le moment"), blocage)
                    .setPositiveButton("OK", null)
                    .show()
            )
            return
        }

        // Nombre de fournisseurs qui resteront après la suppression.
        val initial = ProfileStore(activity).list().size - 1
        // A non-active provider always gives the "no change" text, whatever the count. For an
        // active one with three profiles, initial is 2 and another one is activated. With a single
        // profile, initial is 0 and the text says one must be added.
        val etatActif = when {
            !profile.active -> Tr.t("Le fournisseur actif ne change pas.")
            initial > 0 -> Tr.t("Un autre fournisseur sera activé à sa place.")
            else -> Tr.t("Il ne restera aucun fournisseur : il faudra en ajouter un.")
        }
        // %1 is the name, %2 the active-provider sentence and %3 the settings path to the backup
        // screen, filled in that order by Tr.f.
        val detail = Tr.f(
            "Seront effacés pour toujours :\n" +
                "• la connexion « %1\$s » (adresse, identifiant, mot de passe)\n" +
                "• son catalogue : chaînes, films, séries, saisons, épisodes\n" +
                "• son guide TV\n" +
                "• ses favoris, son historique et ses positions de lecture\n" +
                "• l'organisation de ses listes et ses protections parentales\n" +
                "• ses fiches et tout ce qui lui est lié\n\n" +
                "%2\$s\n\n" +
                "AUCUNE sauvegarde n'est faite. Pour garder une copie, faites-la d'abord : %3\$s › Sauvegarder ma config.",
            nom,
            etatActif,
            CheminReglages.ici(DestinationReglage.SAUVEGARDE)
        )

        // Cancel sits on the positive button and the destructive choice on the negative one. Only
        // "Continuer…" leads on to confirmer.
        DialogButtons.style(
            activity,
            dialogue(Tr.f("Supprimer le fournisseur « %1\$s » ?", nom), detail)
                .setPositiveButton(Tr.t("Annuler"), null)
                .setNegativeButton(Tr.t("Continuer…")) { _, _ -> confirmer(profile, nom) }
                .show()
        )
    }

    /**
     * Second and last gate. Only the "Supprimer définitivement" button reaches executer, and any
     * other way of closing the dialog leaves everything intact.
     */
    private fun confirmer(profile: ProfileStore.ProviderEntry, nom: String) {
        DialogButtons.style(
            activity,
            dialogue(
                Tr.t("Dernière confirmation"),
                Tr.f(
                    "« %1\$s » et toutes ses données vont être effacés DÉFINITIVEMENT.\n\n" +
                        "Ce geste ne peut pas être annulé.",
                    nom
                )
            )
                .setPositiveButton(Tr.t("Annuler"), null)
                .setNegativeButton(
                    Tr.t("Supprimer définitivement"),
                ) { _, _ -> executer(profile, nom) }
                .show()
        )
    }

    /**
     * Common builder for every dialog here. Callers add their buttons and still pass the shown
     * dialog through DialogButtons.style.
     */
    private fun dialogue(titre: String, message: String): AlertDialog.Builder =
        DialogButtons.builder(activity)
            .setTitle(titre)
            .setMessage(message)

    /**
     * Runs after both confirmations. The work happens inside effaceur.suppressionEnFond, and the
     * UI only changes inside main.post.
     */
    private fun executer(profile: ProfileStore.ProviderEntry, nom: String) {
        // Le geste peut prendre du temps : on ne laisse pas l'écran figé et
        // on dit ce qui se passe.
        val ui = UiKit(activity)
        val bloc = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is a fraction of the screen width and height from UiKit, so it scales with
            // the display.
            setPadding(ui.vw(0.02f), ui.vh(0.02f), ui.vw(0.02f), ui.vh(0.01f))
        }
        // Barre indéterminée : la durée de la suppression n'est pas connue.
        val barre = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
        }
        // -1 is MATCH_PARENT for the width. The height is 6% of the screen.
        bloc.addView(barre, LinearLayout.LayoutParams(-1, ui.vh(0.06f)))

        // La suppression part en arrière-plan ; le fil principal affiche
        // ensuite le dialogue du résultat.
        val attente = DialogButtons.builder(activity)
            .setTitle(Tr.f("Suppression de « %1\$s »", nom))
            .setView(bloc)
            .setCancelable(false)
            .show()
            .also { DialogButtons.style(activity, it) }

        // If avantEffacement fails, the error is only logged and the deletion still goes ahead.
        effaceur.suppressionEnFond {
            runCatching { avantEffacement() }
                .onFailure { Erreurs.noter("connexion", "arrêter les opérations avant l'effacement", it) }
            // Le travail lourd reste en arrière-plan ; seul le dialogue
            // remonte sur le fil principal.
            val resultat = runCatching {
                // retirer receives the profile id, a key derived from the profile and
                // effaceur::ajouter as a callback. Any exception is logged and leaves resultat as
                // a failure.
                EffacementFournisseur.retirer(activity, profile.id, EffacementFournisseur.cle(profile.profile), effaceur::ajouter)
            }.onFailure { Erreurs.noter("connexion", "retirer le fournisseur", it) }
            // The waiting dialog is dismissed first, so it never stays on screen beside the result
            // dialog.
            main.post {
                attente.dismiss()
                // Le fournisseur actif après la suppression est transmis à l'appelant.
                val instantane = resultat.getOrNull()
                // apres runs only on success and receives the snapshot's actif. On failure the
                // caller is not called back.
                instantane?.let { apres(it.actif) }
                // The same null test picks both the message and the title, so the two always
                // agree.
                val bilan = if (instantane != null)
                    Tr.f("« %1\$s » est supprimé. Ses données s'effacent en arrière-plan, sans gêner la TV.", nom)
                else Tr.t("La suppression n'a pas pu se faire. Réessayez.")
                DialogButtons.style(
                    activity,
                    dialogue(
                        Tr.t(if (instantane != null) "Fournisseur supprimé" else "Suppression incomplète"),
                        bilan
                    ).setPositiveButton("OK", null).show()
                )
            }
        }
    }
}
