/*
 * Turns a found programme into an action and a display line: live opens its channel through the
 * caller's callback, upcoming toggles a reminder, and replay opens a standalone player. The replay
 * repository is lazy and shared with the guide through a supplier lambda, so it is built only when
 * either side first needs it. The player is kept in `lecture` across calls until release() drops
 * it, and fermer() and touche() act only while it is open. The companion formats hours, relative
 * day names and remaining replay days.
 */
package com.quavolix.app.ui.recherche

import android.app.Activity
import android.view.KeyEvent
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.LofaReplayLecteur
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.recherche.EmissionTrouvee
import com.quavolix.app.recherche.EmissionsGuide
import com.quavolix.app.recherche.RegleEmission.Moment
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.RejectedExecutionException

/**
 * Actions possibles sur une émission trouvée : lecture du Replay (lecteur ouvert, fermé,
 * libéré), rappel d'un « À venir », ouverture d'un direct, et textes d'affichage.
 */
class ActionsEmission(
    private val activity: Activity,
    private val profile: ConnectionProfile,
    repository: CatalogStore,
    epg: EpgManager,
    private val fournisseur: String,
    /** Chargeur des miniatures distantes. */
    private val images: RemoteImageLoader,
    /** Soumet un travail en arrière-plan. */
    private val fil: (Runnable) -> Unit,
    /** Action rappelée par le lecteur Replay. */
    private val apresReplay: () -> Unit,
) {

    /** Dépôt Replay, créé au premier besoin. */
    private val replay: ReplayRepository by lazy {
        // Wraps the catalogue and EPG in a TvRepository with the activity's organisation store and
        // files directory; first access comes from jouerReplay or from the guide's supplier.
        ReplayRepository(profile, TvRepository(repository, epg, organization = TvOrganizationStore(activity)), activity.filesDir)
    }

    /** Le lecteur autonome de Replay, créé au premier besoin et réutilisé pour les suivants. */
    private var lecture: LofaReplayLecteur? = null

    /** Le guide des émissions. */
    val guide = EmissionsGuide(activity, repository, fournisseur) { replay }

    /**
     * Ouvre le lecteur Replay sur l'émission choisie. Renvoie `false` si l'émission n'a
     * pas de chaîne Replay, sinon le résultat de l'ouverture.
     */
    private fun jouerReplay(trouvee: EmissionTrouvee): Boolean {
        // A programme without a replay channel yields false, which ouvrir turns into the "cannot
        // be replayed" message.
        val chaine = trouvee.replay ?: return false
        // The player is built once and stored through also, so later calls reuse the same instance
        // and callbacks; the clock offset is read from the replay repository each time the player
        // asks.
        val l = lecture ?: LofaReplayLecteur(
            activity, profile,
            { s, view -> images.load(s, view) },
            { apresReplay() },
            { replay.clockOffsetMs() },
            { tache ->
                // Hors du fil d'arrière-plan si celui-ci refuse le travail.
                try { fil(Runnable { tache() }) } catch (e: RejectedExecutionException) { tache() }
            },
        ).also { lecture = it }
        // The player's own result is returned unchanged, so a failed opening also produces the
        // "cannot be replayed" message in ouvrir.
        return l.ouvrirEmission(chaine, ReplayRepository.ReplayProgram(trouvee.titre, "", trouvee.debut, trouvee.fin, null, null))
    }

    /** Ferme le lecteur Replay s'il est ouvert. */
    fun fermer() { lecture?.takeIf { it.isOpen }?.fermer(false) }

    /** `true` si le Replay est actuellement ouvert. */
    fun lecteurOuvert(): Boolean = lecture?.isOpen == true

    /**
     * Lance une émission :
     *  - En direct → ouvre sa chaîne ;
     *  - À venir → (dé)programme son rappel ;
     *  - Replay → la rejoue.
     * Renvoie le message à afficher, vide s'il n'y en a pas.
     */
    fun ouvrir(trouvee: EmissionTrouvee, ouvrirDirect: (String) -> Unit): String = when (trouvee.moment) {
        // An empty string means the caller shows no message.
        Moment.EN_DIRECT -> { ouvrirDirect(trouvee.chaine.externalId); "" }
        // A reminder is identified by provider, channel external id and start time, matching the
        // lookup in rappel().
        Moment.A_VENIR -> {
            // Un « À venir » n'est pas lisible : on (dé)programme son rappel.
            val arme = Reminders.toggle(activity, Reminders.Reminder(
                fournisseur, trouvee.chaine.externalId, NomChaine.afficheEpg(trouvee.chaine),
                trouvee.titre, trouvee.debut, trouvee.fin))
            // toggle returns true when the reminder is now armed; for a start at 20:45 local time
            // the message ends with "20:45".
            if (arme) Tr.f("Rappel programmé : vous serez prévenu à %1\$s (si l’appli est à l’écran)", heure(trouvee.debut)) else Tr.t("Rappel annulé")
        }
        // Success returns an empty string because the player itself is now on screen.
        Moment.REPLAY -> if (jouerReplay(trouvee)) "" else Tr.t("Cette émission ne peut pas être rejouée chez votre fournisseur.")
    }

    /** `true` si un rappel est déjà réglé pour ce « À venir ». */
    fun rappel(trouvee: EmissionTrouvee): Boolean =
        trouvee.moment == Moment.A_VENIR && Reminders.has(activity, fournisseur, trouvee.chaine.externalId, trouvee.debut)

    /** Libère le lecteur Replay. */
    fun release() { lecture?.release(); lecture = null }

    /** Passe un événement de touche au lecteur ouvert ; `true` s'il l'a consommé. */
    fun touche(event: KeyEvent): Boolean = lecture?.takeIf { it.isOpen }?.handleKeyEvent(event) == true

    companion object {

        /**
         * Formats in the Tr locale and the default time zone, e.g. 20:45.
         */
        private fun heure(ms: Long): String = SimpleDateFormat("HH:mm", Tr.locale()).format(Date(ms))

        /**
         * Since DAY_OF_YEAR never exceeds 366, keys never collide: day 365 of year Y gives
         * 400Y+365, day 1 of Y+1 gives 400Y+401.
         */
        private fun jourCle(c: Calendar): Int = c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR)

        /**
         * Compares calendar days rather than elapsed time, so 23:50 and 00:10 the next day count
         * as different days.
         */
        private fun jour(debut: Long, maintenant: Long): String {
            val cal = Calendar.getInstance().apply { timeInMillis = debut }
            val aujourdhui = Calendar.getInstance().apply { timeInMillis = maintenant }
            val cle = jourCle(cal)
            return when {
                cle == jourCle(aujourdhui) -> Tr.t("Aujourd’hui")
                // Tomorrow and yesterday are computed on a clone via Calendar.add, which rolls
                // over month and year boundaries correctly.
                cle == jourCle((aujourdhui.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }) -> Tr.t("Demain")
                cle == jourCle((aujourdhui.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }) -> Tr.t("Hier")
                else -> SimpleDateFormat("EEEE", Tr.locale()).format(Date(debut))
                    .replaceFirstChar { it.titlecase(Tr.locale()) }
            }
        }

        /** Ligne d'information d'une émission. */
        fun sousTitre(trouvee: EmissionTrouvee, maintenant: Long, deprogramme: Boolean): String = when (trouvee.moment) {
            // Live programmes show no time, only "Maintenant" and the channel name.
            Moment.EN_DIRECT -> "${Tr.t("Maintenant")} · ${trouvee.nomChaine}"
            // When deprogramme is true the line reads like "Rappel · Demain 20:45 · channel".
            Moment.A_VENIR -> "${if (deprogramme) Tr.t("Rappel") + " · " else ""}${jour(trouvee.debut, maintenant)} ${heure(trouvee.debut)} · ${trouvee.nomChaine}"
            // A missing joursRestants counts as 0, "dernier jour"; 1 takes the singular and 3
            // gives "encore 3 jours".
            Moment.REPLAY -> "${jour(trouvee.debut, maintenant)} · ${
                when (val reste = trouvee.joursRestants ?: 0) {
                    0 -> Tr.t("dernier jour")
                    1 -> Tr.t("encore 1 jour")
                    else -> Tr.f("encore %1\$d jours", reste)
                }
            }"
        }

    }
}
