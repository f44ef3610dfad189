/*
 * Tracks which channel has a verified replay archive and opens replay playback through a
 * LofaReplayLecteur. canalPour looks channels up with a per-channel cache. verifier runs the
 * lookup on a given executor and publishes the result in the volatile fields canal, verifiee and
 * verifieeLe. lire and lireCanal then build a program from those fields and open the reader. The
 * reader runs its tasks on the last executor passed to verifier.
 */
package com.quavolix.app.ui.tv

import android.app.Activity
import android.view.KeyEvent
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.lofareplay.EtapesReplay
import com.quavolix.app.lofareplay.LofaReplayLecteur
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.vod.player.VodFullscreenPlayer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

internal class RetourEnArriere(
    private val activity: Activity,
    profile: ConnectionProfile,
    repository: TvRepository,
    rappel: () -> Unit
) {
    private val repository = ReplayRepository(profile, repository, activity.filesDir)

    private val lecture = LofaReplayLecteur(
        activity,
        profile,
        // aucune image à charger
        { _, _ -> },
        rappel,
        { this.repository.clockOffsetMs() },
        { tache ->
            // sur le travailleur courant s'il y en a un, sinon sur place
            val travailleur = travailleur
            // The volatile field is copied into a local so the null check and the call use the
            // same executor, even if verifier replaces it in between.
            if (travailleur != null) travailleur.execute { tache() } else tache()
        })

    @Volatile
    private var travailleur: Executor? = null

    @Volatile
    private var canal: ReplayRepository.ReplayChannel? = null

    @Volatile
    private var verifiee: String? = null

    @Volatile
    private var verifieeLe = 0L

    /**
     * Keyed by externalId. Each entry holds the lookup time and its result, which is null when no
     * archive was found.
     */
    private val memo = ConcurrentHashMap<String, Pair<Long, ReplayRepository.ReplayChannel?>>()

    fun canalPour(item: CatalogItem): ReplayRepository.ReplayChannel? {
        val maintenant = System.currentTimeMillis()
        val cache = memo[item.externalId]
        // un canal trouvé reste en mémoire ; une absence est revérifiée après une minute
        if (cache != null && (cache.second != null || maintenant - cache.first < 60_000L)) {
            return cache.second
        }
        // A failed lookup is logged and stored as null. It is therefore cached like an absence: a
        // null stored at time T is returned until T+59 999 ms, and from T+60 000 ms the repository
        // is asked again.
        val calcule = runCatching { repository.archiveFor(item) }.getOrElse {
            Erreurs.noter("replay", "chercher le replay de la chaîne", it)
            null
        }
        memo[item.externalId] = maintenant to calcule
        return calcule
    }

    fun verifieePour(externalId: String?): Boolean = externalId != null && verifiee == externalId

    fun disponiblePour(externalId: String?): Boolean = externalId != null && verifiee == externalId && canal != null

    fun listeConnue(): Boolean = repository.listeConnue()

    fun assurerHorloge(): Boolean = repository.apprendreHorloge()

    fun isOpen(): Boolean = lecture.isOpen

    internal fun lecteurOuvert(): VodFullscreenPlayer? = lecture.lecteurOuvert()

    fun verifier(item: CatalogItem, travailleur: Executor, cb: () -> Unit) {
        this.travailleur = travailleur
        // The executor is stored before this test, so the reader uses it even when no new lookup
        // is needed.
        if (!EtapesReplay.aRefaire(verifiee == item.externalId, canal != null, System.currentTimeMillis() - verifieeLe)) {
            return
        }
        // Both fields are cleared before the background lookup, so verifieePour and disponiblePour
        // report false until it finishes.
        verifiee = null
        canal = null
        travailleur.execute {
            val canalVerifie = runCatching { repository.archiveFor(item) }.getOrElse {
                Erreurs.noter("replay", "chercher le replay de la chaîne", it)
                null
            }
            verifiee = item.externalId
            canal = canalVerifie
            verifieeLe = System.currentTimeMillis()
            // The callback always runs on the UI thread, after all three fields have been set.
            activity.runOnUiThread { cb() }
        }
    }

    fun joursArchive(): Int = canal?.archiveDays ?: 0

    fun lire(debut: Long, titre: String, description: String): Boolean {
        val canal = canal ?: return false
        val maintenant = System.currentTimeMillis()
        val nom = if (titre.isBlank()) NomChaine.afficheBrut(canal.item) else titre
        // The end time is at least one minute after the start. A start 10 minutes ago gives fin =
        // now, and a start 30 s ago gives fin = debut + 60 000, which is 30 s ahead.
        val fin = maxOf(maintenant, debut + 60_000L)
        val programme = ReplayRepository.ReplayProgram(nom, description, debut, fin, null, null)
        return lecture.ouvrirEmission(canal, programme)
    }

    fun lireCanal(canal: ReplayRepository.ReplayChannel, debut: Long, titre: String, description: String): Boolean {
        // Marks the given channel as verified so that lire uses it and disponiblePour reports true
        // for it. verifieLe is left unchanged.
        this.canal = canal
        verifiee = canal.item.externalId
        return lire(debut, titre, description)
    }

    fun fermer(lancerPage: kotlin.Boolean = true) {
        lecture.fermer(lancerPage)
    }

    fun handleKeyEvent(event: KeyEvent): Boolean = lecture.handleKeyEvent(event)

    fun release() {
        lecture.release()
    }

    companion object {
        const val RECUL_MINI_MS = 120_000L
    }
}
