/*
 * Measures the real video size of a group of film versions in the background and stores each
 * result in films.realQuality. lancer picks the ids, waits 1.5 s through attendre, then hands
 * probeQualities to executer. That loop probes the ids one at a time, may wait up to 20 s for the
 * displayed film's on-demand details, and, if anything was recognised, posts prolonger through
 * surEcran. Every stage captures the jeton value it started under and compares it with the current
 * one, so annuler, liberer or a newer lancer makes an older run stop at its next check.
 */
package com.quavolix.app.fiche

import android.app.Activity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.film.FilmDetailsOnDemand
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmSynchronizer
import com.quavolix.app.film.RegleSondeQualite

/**
 * La sonde qualité : elle lit les dimensions vidéo RÉELLES des versions d'un film,
 * mémorise ce qu'elle a mesuré, et — si une qualité a vraiment été reconnue — rafraîchit
 * l'écran par `prolonger`.
 *
 * Une sonde lancée par [lancer] est abandonnée par [annuler], [liberer] ou un nouveau [lancer].
 */
internal class SondeQualiteFiche(
    private val activity: Activity,
    private val profile: ConnectionProfile,
    private val films: FilmRepository,
    private val attendre: (Long, () -> Unit) -> Unit,
    private val executer: (() -> Unit) -> Unit,
    private val surEcran: (() -> Unit) -> Unit,
) {
    private val fournisseur = FilmRepository.providerKeyOf(profile)

    /** Le jeton sous lequel tourne une sonde ; [annuler], [liberer] et [lancer] l'élèvent,
     * une sonde partie sous un autre jeton n'écrit plus. */
    @Volatile private var jeton: Int = 0

    /** Vrai une fois la fiche libérée : plus aucune sonde ne continue. */
    @Volatile private var libere: Boolean = false

    private val aLaDemande = FilmDetailsOnDemand(activity, profile)

    /**
     * Nothing is interrupted: a running probe stops at its next comparison of its captured token
     * with jeton.
     */
    fun annuler() { jeton++ }

    /**
     * libere is set as well as the token, so a lancer called after this still reaches attendre but
     * never reaches executer.
     */
    fun liberer() { libere = true; jeton++ }

    /** Sonde les qualités réelles d'un groupe de films : au plus 6 ids encore à sonder,
     * après un délai de 1,5 s. */
    fun lancer(
        groupIds: List<String>, filmActif: String, prolonger: () -> Unit,
    ) {
        // The token is raised before the filter, so a previous run is abandoned even when nothing
        // is left to probe and the method returns early.
        jeton++
        val idJeton = jeton
        // Example: with ten ids of which eight are due, only the first six due ids, in group
        // order, are kept; the other two wait for a later lancer.
        val idsASonder = groupIds
            .filter { idEtat -> films.realQuality.probeDue(fournisseur, idEtat) }
            .take(6)
        if (idsASonder.isEmpty()) return
        // La sonde re-vérifie [jeton] au départ : une navigation pendant ces 1,5 s annule le départ.
        attendre(1500L) {
            if (!libere && idJeton == jeton) {
                // The probe is handed to executer because it sleeps and fetches sizes
                // synchronously.
                executer { probeQualities(idJeton, idsASonder, filmActif, prolonger) }
            }
        }
    }

    /** La sonde proprement dite, lancée après le délai de 1,5 s : les ids sont sondés l'un après l'autre. */
    private fun probeQualities(
        idJeton: Int, ids: List<String>, filmActif: String, prolonger: () -> Unit,
    ) {
        // Le film affiché n'est pas sondé ici : on attendra la fin de sa fiche à la demande.
        var attendreFilmActif = false
        // mieux is set by a reported size, or by a real quality known for the displayed film after
        // the wait; Absent and Skipped leave it unchanged.
        var mieux = false
        val sync = FilmSynchronizer(activity)
        for (id in ids) {
            if (libere || idJeton != jeton) return
            // When the check fails for the displayed film, the wait after the loop is enabled; any
            // other id that fails is simply skipped.
            if (!sondeDue(filmActif, id)) { if (!attendreFilmActif && id == filmActif) attendreFilmActif = true; continue }
            // The predicate passed here repeats the release, token and due checks of this loop.
            val mesure = sync.fetchVideoSize(profile, id) {
                // re-validé sur [jeton] : une fiche passée ne fait plus sonder.
                !libere && idJeton == jeton && sondeDue(filmActif, id)
            }
            when (mesure) {
                is FilmSynchronizer.VideoSize.Reported -> {
                    films.realQuality.recordReported(fournisseur, id, mesure.width, mesure.height)
                    mieux = true
                }
                // Absent is stored through recordNone. Skipped stores nothing, so that id can be
                // due again at a later lancer.
                FilmSynchronizer.VideoSize.Absent ->
                    films.realQuality.recordNone(fournisseur, id)
                FilmSynchronizer.VideoSize.Skipped -> Unit
            }
            // Pause d'une seconde entre deux sondages ; une interruption l'abrège simplement.
            runCatching { Thread.sleep(1000L) }
        }
        // Jusqu'à 20 s pour que la fiche à la demande du film affiché se termine,
        // puis on regarde si sa qualité réelle est désormais connue.
        if (attendreFilmActif) {
            // The deadline is absolute wall-clock time. The loop polls every 500 ms and ends at
            // the deadline, once the on-demand details are neither running nor due, or when the
            // token changes.
            val date = System.currentTimeMillis() + 20_000L
            while (!libere && idJeton == jeton && System.currentTimeMillis() < date &&
                (aLaDemande.ficheEnCours(filmActif) || aLaDemande.ficheDue(filmActif))
            ) {
                runCatching { Thread.sleep(500L) }
            }
            // This is checked even when the wait ran out, so a quality stored late still counts.
            if (films.realQuality.quality(fournisseur, filmActif) != null) mieux = true
        }
        if (mieux) {
            // The token is checked again inside the posted call, because a navigation may happen
            // between the end of the probe and the moment surEcran runs it.
            surEcran {
                if (!libere && idJeton == jeton) prolonger()
            }
        }
    }

    /** Faut-il sonder ce film plutôt que réutiliser sa mesure ?
     *  La politique est celle de [RegleSondeQualite] ; ce prédicat ne fait que lui passer
     *  les observations du site. */
    private fun sondeDue(filmActif: String, filmId: String): Boolean = RegleSondeQualite.INSTANCE.sonder(
        films.realQuality.probeDue(fournisseur, filmId),
        aLaDemande.ficheEnCours(filmId),
        filmId == filmActif,
        aLaDemande.ficheRecue(filmId),
    )
}
