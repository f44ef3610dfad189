/*
 * Holds app-wide drawing state in one singleton: frame draw times from the window's frame-metrics
 * listener go into a RegleAllegement, alongside the player and stream open flags and the time of
 * the last remote key. Changes that may let idle animation resume all end in relancer, which runs
 * every subscribed Runnable on the main thread. These changes are the player closing, the first
 * decoder render after that, the stream ending, lightening switching on, and a key after rest.
 * brancher must be called with the activity before frame metrics arrive, and debrancher detaches
 * both listeners. Registered animations are driven by one Choreographer callback that reschedules
 * itself on a shared step and stops when pasCommun returns null.
 */
package com.quavolix.app.dessin

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.FrameMetrics
import android.view.Window
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.RelevesSauts
import com.quavolix.app.provider.ProviderSessionModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * État de dessin global de l'application : suit les images de l'interface (temps de dessin),
 * l'ouverture du lecteur et du flux, la dernière touche, et lance les relances abonnées quand cet
 * état change. Fait aussi battre, sur le Choreographer, les animations inscrites.
 */
object EtatDessin {

    /**
     * Main-thread handler: frame metrics are delivered on it, stream events and the delayed
     * relaunch are posted to it, and relancer moves onto it from other threads.
     */
    private val principal = Handler(Looper.getMainLooper())

    /** Relances à lancer quand l'état de dessin change. */
    private val relances = CopyOnWriteArrayList<Runnable>()

    /** Mesure des images de l'interface, qui décide de l'allègement. */
    private val allegement = RegleAllegement()

    /** Animations inscrites, par nom, avec leur nombre : pour le panneau de diagnostic. */
    private val actives = ConcurrentHashMap<String, Int>()

    /** Ajoute [delta] au compte de l'animation [nom] ; un compte nul ou négatif la retire. */
    private fun compter(nom: String, delta: Int) {
        // Returning null from compute removes the key, so a name whose count drops to 0 leaves the
        // diagnostic list; two animations named "fond" show as "fond ×2", and removing one leaves
        // "fond".
        actives.compute(nom) { _, novice -> ((novice ?: 0) + delta).takeIf { it > 0 } }
    }

    /** L'horloge des animations est programmée. */
    private var horlogeEnRoute = false

    /** Le lecteur est ouvert. */
    @Volatile private var lecteurOuvert = false

    /** Instant de la fermeture du lecteur (uptime) ; 0 = pas de fermeture en attente. */
    @Volatile private var lecteurFermeA = 0L

    /** Instant de la dernière touche (uptime). */
    @Volatile private var derniereToucheMs = SystemClock.uptimeMillis()

    /** Longtemps inactif : décor figé ; la prochaine touche relance. */
    @Volatile private var auRepos = false
    /**
     * Set by surFlux on the main thread; decorPermis treats an open stream as busy, like an open
     * player.
     */
    @Volatile private var fluxOuvert = false
    private var fenetre: Window? = null

    /** Gardé typé en Any pour ne pas faire référence à la classe d'écoute avant son API. */
    private var ecouteurImages: Any? = null

    /**
     * Each stream event is re-posted to the main handler so surFlux and the relaunch it may
     * trigger run on the main thread; the second argument is ignored.
     */
    private val ecouteurFlux = ProviderSessionModule.WatchListener { actif, _ ->
        principal.post { surFlux(actif) }
    }

    /**
     * Branche la surveillance du flux et, dès Android 7, la mesure du temps de dessin des images
     * de la fenêtre de [activite].
     */
    fun brancher(activite: Activity) {
        // Detaching first keeps repeated calls, such as a recreated activity, from stacking
        // duplicate listeners or keeping the previous window.
        debrancher()
        // Restarts the inactivity count from now.
        derniereToucheMs = SystemClock.uptimeMillis()
        ProviderSessionModule.addWatchListener(ecouteurFlux)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val attache = runCatching {
                val window = activite.window
                // TOTAL_DURATION is in nanoseconds; dividing by 1_000_000 gives whole
                // milliseconds, e.g. 16_700_000 ns becomes 16 ms.
                val auditeur = Window.OnFrameMetricsAvailableListener { _, metrics, _ ->
                    surImage(metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000L)
                }
                // Delivery on principal means surImage, and any relaunch it triggers, runs on the
                // main thread.
                window.addOnFrameMetricsAvailableListener(auditeur, principal)
                fenetre = window
                ecouteurImages = auditeur
            }
            // A failure is only recorded: the stream watch stays attached and lightening stays off
            // for this window.
            attache.onFailure { Erreurs.noter("dessin", "mesurer le temps de dessin", it) }
        }
    }

    fun debrancher() {
        ProviderSessionModule.removeWatchListener(ecouteurFlux)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val window = fenetre
            // The cast restores the listener type kept as Any; a null or other value skips
            // removal.
            val auditeur = ecouteurImages as? Window.OnFrameMetricsAvailableListener
            if (window != null && auditeur != null) {
                runCatching { window.removeOnFrameMetricsAvailableListener(auditeur) }
            }
        }
        // References are cleared even when removal was skipped or threw, so the singleton stops
        // holding the activity's window.
        fenetre = null
        ecouteurImages = null
    }

    /** Ouverture ou fermeture du lecteur ; à la fermeture, relance 3 s plus tard. */
    fun lecteur(ouvert: Boolean) {
        if (ouvert) {
            lecteurOuvert = true
            lecteurFermeA = 0L
            return
        }
        // A close without a matching open is ignored, so the pending timestamp and the 3 s
        // relaunch are armed once per session.
        if (!lecteurOuvert) return
        lecteurOuvert = false
        // A non-zero value marks a close in progress, read by decodeurRendu and decorPermis.
        lecteurFermeA = SystemClock.uptimeMillis()
        // This relaunch runs after 3 s whether or not decodeurRendu fired meanwhile.
        principal.postDelayed({ relancer() }, 3_000L)
    }

    /** Rendu du décodeur après la fermeture du lecteur : relance une fois. */
    fun decodeurRendu() {
        // Acts only between a close and the first decoder render; zeroing first turns later
        // renders into no-ops until the next close.
        if (lecteurFermeA == 0L) return
        lecteurFermeA = 0L
        relancer()
    }

    /** Une animation inscrite : comptée, et l'horloge démarre si elle ne tourne pas. */
    internal fun inscrire(animation: AnimationReglee) {
        // add returns false for an instance already registered, so it is neither counted twice nor
        // given a second clock post.
        if (animees.add(animation)) {
            compter(animation.nom, +1)
            if (!horlogeEnRoute) {
                horlogeEnRoute = true
                Choreographer.getInstance().postFrameCallback(horloge)
            }
        }
    }

    /** Une animation retirée : l'horloge s'arrête toute seule quand il n'en reste plus. */
    internal fun retirer(animation: AnimationReglee) {
        // The clock is not stopped here; the next battement works from the smaller set.
        if (animees.remove(animation)) compter(animation.nom, -1)
    }

    /** Abonne une relance, une seule fois. */
    fun ecouter(onPas: Runnable) {
        // Equality check makes a repeated subscription of the same Runnable a no-op.
        if (!relances.contains(onPas)) relances.add(onPas)
    }

    /** Désabonne une relance. */
    fun oublier(onPas: Runnable) {
        relances.remove(onPas)
    }

    /** Panneau de diagnostic : ce qui anime l'écran, le temps de l'image, et si on allège. */
    fun resume(): String {
        // Locked on allegement because surImage writes the same buffers from the frame listener.
        val releve = synchronized(allegement) { allegement.releve(SystemClock.uptimeMillis()) }
        val animees = actives.entries
            .sortedBy { it.key }
            .joinToString(", ") { (nom, n) -> if (n > 1) "$nom ×$n" else nom }
            .let { if (it.isBlank()) "aucune" else it }
        val ecran = RelevesSauts.interfaceAffichee()
        return "Dessin : interface $ecran · animations : $animees · images des 10 s avant : " +
            "${releve.images}, moyenne ${releve.moyenneMs} ms, la plus longue ${releve.maxMs} ms " +
            "· allègement : ${if (allege) "actif" else "non"}"
    }

    /** Pas d'une animation, réglé selon l'allègement. */
    fun pas(naturel: Long): Long = RegleAnimations.pas(naturel, allege)

    /** L'interface est-elle allégée ? */
    val allege: Boolean
        get() = synchronized(allegement) { allegement.allege }

    /** Une touche de la télécommande : sort du repos et relance. */
    fun touche() {
        // Every key refreshes the inactivity clock; only a key that ends a rest relaunches.
        derniereToucheMs = SystemClock.uptimeMillis()
        if (auRepos) {
            auRepos = false
            relancer()
        }
    }

    /** Le flux s'ouvre ou se ferme ; à la fermeture, relance. */
    private fun surFlux(actif: Boolean) {
        fluxOuvert = actif
        if (!actif) relancer()
    }

    /** Une image dessinée, de durée [totalDurationMs] ; relance si l'allègement s'enclenche. */
    private fun surImage(totalDurationMs: Long) {
        // image returns true only on the frame that switches lightening on, so this relaunch fires
        // once.
        val baisse = synchronized(allegement) {
            allegement.image(SystemClock.uptimeMillis(), totalDurationMs)
        }
        if (baisse) relancer()
    }

    private fun relancer() {
        // Subscribers always run on the main thread: from another thread the call is re-posted to
        // principal and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            principal.post(::relancer)
            return
        }
        relances.forEach { it.run() }
    }

    /**
     * Le décor peut-il s'animer ? Sans permission après 30 s sans touche, passe au repos
     * jusqu'à la prochaine touche.
     */
    fun decorPermis(): Boolean {
        val maintenant = SystemClock.uptimeMillis()
        val fermeA = lecteurFermeA
        // Zero means no close pending, so the time since the player closed is passed as null.
        val rempli = fermeA > 0L
        val depuisLecteurMs = if (rempli) maintenant - fermeA else null
        val inactifDepuisMs = maintenant - derniereToucheMs
        val permis = RegleAnimations.peutAnimer(
            true,
            lecteurOuvert || fluxOuvert,
            depuisLecteurMs,
            inactifDepuisMs,
        )
        // Rest starts only when animation is refused and 30 s passed without a key; e.g. refused
        // with the last key 31 s ago sets auRepos, and touche later clears it and relaunches.
        if (!permis && maintenant - derniereToucheMs >= 30_000L) auRepos = true
        return permis
    }

    /**
     * Fait battre les animations inscrites, puis reprogramme l'horloge sur le pas commun
     * (`RegleAnimations.pasCommun`). Rien à battre : l'horloge s'arrête.
     */
    private fun battement() {
        // Copie : battre peut inscrire ou retirer une animation.
        animees.toList().forEach { it.battement() }
        // Steps are read after beating, so animations added or removed during the beat count.
        val intervallesDemandes = animees.map { it.pas() }
        val intervalleCible = RegleAnimations.pasCommun(intervallesDemandes)
        // Clearing the flag lets the next inscrire post the clock again.
        if (intervalleCible == null) {
            horlogeEnRoute = false
            return
        }
        // 6 ms d'avance sur le pas, sans délai négatif.
        Choreographer.getInstance().postFrameCallbackDelayed(horloge, (intervalleCible - 6).coerceAtLeast(0))
    }

    /**
     * A single callback instance, so every post and the horlogeEnRoute flag refer to the same
     * clock.
     */
    private val horloge = Choreographer.FrameCallback { battement() }

    /**
     * Registered animations, used by inscrire, retirer and battement.
     */
    private val animees = mutableSetOf<AnimationReglee>()
}
