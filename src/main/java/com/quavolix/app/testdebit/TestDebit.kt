/*
 * Runs a staged bandwidth test on a background thread: a short pause, a timed download from a
 * public URL, then one or more timed downloads from the provider, then a final pause before the
 * result is delivered. `lancer` drives the steps in order. Each provider attempt goes through
 * `mesurerChezLeFournisseur`, which reserves a playback session and a media permit from
 * `ProviderNetworkGate` and always gives both back. Every `Suivi` callback and the final result
 * are posted to the main looper. Cancellation sets an `AtomicBoolean` that is shared by the
 * polling waits, the measurements and every posted action.
 */
package com.quavolix.app.testdebit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.provider.ProviderSessionModule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Test de débit en étapes successives :
 *
 * 1. FERMETURE — courte pause avant la première mesure.
 * 2. INTERNET — mesure du débit vers une URL publique (ou celle enregistrée
 *    dans les préférences).
 * 3. FOURNISSEUR — mesure du débit sur le flux du fournisseur ; en mode
 *    [Cible.Replay], une mesure par forme, la meilleure étant retenue.
 * 4. DÉCISION — pause puis remise du [Resultat].
 *
 * Les mesures tournent sur un thread dédié ; les rappels [Suivi] et le
 * résultat sont délivrés sur le fil principal. L'annulation est coopérative :
 * la fonction rendue par [lancer] pose un drapeau partagé que les mesures
 * surveillent.
 */
class TestDebit(context: Context) {

    companion object {
        /** Fallback si aucune URL personnalisée n'est enregistrée dans les préférences. */
        const val URL_INTERNET = "https://iptv.example/updates/test-debit.bin"
        /**
         * Length of the internet download passed to `telechargerMesure`. `DUREE_FOURNISSEUR_MS`
         * below is used for `Cible.Fichier` and for each `Cible.Replay` form.
         */
        private const val DUREE_INTERNET_MS = 6_000L
        private const val DUREE_FOURNISSEUR_MS = 7_000L
        /** Plafond de l'attente demandée par [ProviderNetworkGate] avant la mesure du fournisseur. */
        private const val PAUSE_FOURNISSEUR_MAX_MS = 5_000L
        /** Pause après l'étape FERMETURE, avant la mesure internet. */
        private const val PAUSE_FERMETURE_MS = 1_800L
        /** Pause entre deux tentatives de mesure chez le fournisseur. */
        private const val PAUSE_ENTRE_ESSAIS_MS = 3_000L
        /** Pause entre les mesures de deux formes successives en mode Replay. */
        private const val PAUSE_ENTRE_FORMES_MS = 4_000L
        /** Pause laissée sur l'étape DÉCISION avant de rendre le résultat. */
        private const val PAUSE_DECISION_MS = 1_800L
        /** Durée de la mesure brute d'un flux [Cible.Direct]. */
        private const val DUREE_DIRECT_MS = 15_000L
        /**
         * Passed to every measurement as its warm-up duration, alongside the total duration.
         */
        private const val ECHAUFFEMENT_MS = 1_500L

        /**
         * A getter rather than a stored value, so `QuavoLixHttp.IDENTITE` is read each time the
         * agent is used.
         */
        private val AGENT: String
            get() = QuavoLixHttp.IDENTITE

        /**
         * The two profiles share the agent, the accept value and the encoding. They differ only in
         * the second numeric argument.
         */
        private val PROFIL_INTERNET = QuavoLixHttp.Profile(AGENT, 8_000, 6_000, "*/*", "identity")
        private val PROFIL_FOURNISSEUR = QuavoLixHttp.Profile(AGENT, 8_000, 8_000, "*/*", "identity")
    }

    /**
     * Declared in the order `lancer` reports the steps through `Suivi.etape`.
     */
    enum class Etape { FERMETURE, INTERNET, FOURNISSEUR, DECISION }

    /**
     * Selects how the provider step measures. `Fichier` uses `telechargerMesure` with
     * `PROFIL_FOURNISSEUR`. `Direct` and `Replay` use `telechargerBrut` with only the agent.
     */
    sealed class Cible {
        class Fichier(val url: String) : Cible()
        /** Mesure brute du fournisseur sur cette URL. */
        class Direct(val url: String) : Cible()
        /** Une mesure fournisseur par forme (numéro, URL) ; la meilleure est retenue. */
        class Replay(val formes: List<Pair<Int, String>>) : Cible()
    }

    /**
     * A null bit rate means that measurement failed, and the matching reason is then set.
     * `trouMaxMs` and the minimums come from the retained measurements. On an unexpected exception
     * only the two reasons are filled, both with the exception's class name.
     */
    class Resultat(
        val internetBps: Long?,
        val fournisseurBps: Long?,
        /** Raison de l'échec de la mesure internet, quand [internetBps] est null. */
        val raisonInternet: String?,
        /** Raison de l'échec de la mesure fournisseur, quand [fournisseurBps] est null. */
        val raisonFournisseur: String?,
        val internetMinBps: Long? = null,
        val fournisseurMinBps: Long? = null,
        val trouMaxMs: Long? = null,
        /** Mesures par forme en mode [Cible.Replay] ; vide sinon. */
        val formes: List<RegleDebit.Forme> = emptyList(),
    )

    /**
     * Every call is posted to the main thread, and it is dropped if the test has been cancelled by
     * the time it runs.
     */
    interface Suivi {
        fun etape(etape: Etape)
        /**
         * Débit mesuré : [internet] vaut true pour la mesure internet, false pour
         * celle du fournisseur ; [terminee] vaut false pour une valeur intermédiaire.
         */
        fun mesure(internet: Boolean, bps: Long, terminee: Boolean)
        /** La mesure (internet si [internet] vaut true, sinon fournisseur) n'a pas abouti. */
        fun mesureImpossible(internet: Boolean, raison: String)
    }

    /**
     * The thread and the activity log use only the application context, so the test does not keep
     * the caller's context alive.
     */
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /** Lance le test sur un thread dédié ; la fonction rendue annule le test. */
    fun lancer(cible: Cible, suivi: Suivi, fin: (Resultat) -> Unit): () -> Unit {
        // A single flag per run, read by the worker thread, by each posted action and by the
        // measurement cancel predicates.
        val annulation = AtomicBoolean(false)
        // Guards the pair "check flag, then reserve session" against the cancel function. A cancel
        // therefore either stops a reservation from starting, or is seen right after it so the
        // session can be closed.
        val verrou = Any()
        // Poste une action sur le fil principal, ignorée si le test a été annulé entre-temps.
        val surMain: (() -> Unit) -> Boolean = { action ->
            main.post { if (!annulation.get()) action() }
        }
        Thread(
            Runnable {
                try {
                    // Cancelled runs end silently: `fin` is never called, and any queued callbacks
                    // are dropped by `surMain`.
                    surMain { suivi.etape(Etape.FERMETURE) }
                    if (!attendre(annulation, PAUSE_FERMETURE_MS)) return@Runnable

                    surMain { suivi.etape(Etape.INTERNET) }
                    var raisonInternet: String? = null
                    // Only `ErreurMesure` is turned into a reason here. Any other exception falls
                    // through to the outer catch and ends the whole test.
                    val internet = try {
                        MesureDebit.telechargerMesure(
                            urlInternet(),
                            PROFIL_INTERNET,
                            DUREE_INTERNET_MS,
                            ECHAUFFEMENT_MS,
                            { annulation.get() },
                            { bps -> surMain { suivi.mesure(true, bps, false) } },
                        )
                    } catch (e: MesureDebit.ErreurMesure) {
                        raisonInternet = e.raison
                        null
                    }
                    // Checked after the download returns, so no final value or failure is reported
                    // for a cancelled run.
                    if (annulation.get()) return@Runnable
                    if (internet != null) {
                        surMain { suivi.mesure(true, internet.moyenneBps, true) }
                    } else {
                        surMain { suivi.mesureImpossible(true, raisonInternet ?: "?") }
                    }

                    surMain { suivi.etape(Etape.FOURNISSEUR) }
                    // The gate's requested wait is clamped: 8 000 ms becomes 5 000, and a negative
                    // value becomes 0. A 0 wait still checks cancellation once.
                    val attente = ProviderNetworkGate.nextStreamWaitMs().coerceIn(0L, PAUSE_FOURNISSEUR_MAX_MS)
                    if (!attendre(annulation, attente)) return@Runnable

                    var raisonFournisseur: String? = null
                    val formes = ArrayList<RegleDebit.Forme>()
                    // The `when` is exhaustive over the sealed `Cible`. Each branch yields the
                    // retained measurement and sets `raisonFournisseur` when the measurement is
                    // null.
                    val fournisseur: MesureDebit.Mesure? = when (cible) {
                        is Cible.Fichier -> {
                            val (mesure, raison) = mesurerChezLeFournisseur(annulation, verrou, suivi, surMain) { progression ->
                                MesureDebit.telechargerMesure(
                                    cible.url,
                                    PROFIL_FOURNISSEUR,
                                    DUREE_FOURNISSEUR_MS,
                                    ECHAUFFEMENT_MS,
                                    { annulation.get() },
                                    progression,
                                )
                            }
                            raisonFournisseur = raison
                            mesure
                        }
                        is Cible.Direct -> {
                            // A `Direct` target gets a single raw download of 15 s. Each `Replay`
                            // form gets 7 s.
                            val (mesure, raison) = mesurerChezLeFournisseur(annulation, verrou, suivi, surMain) { progression ->
                                MesureDebit.telechargerBrut(
                                    cible.url,
                                    AGENT,
                                    DUREE_DIRECT_MS,
                                    ECHAUFFEMENT_MS,
                                    { annulation.get() },
                                    progression,
                                )
                            }
                            raisonFournisseur = raison
                            mesure
                        }
                        is Cible.Replay -> {
                            var meilleure: MesureDebit.Mesure? = null
                            for ((index, forme) in cible.formes.withIndex()) {
                                // `&&` binds tighter than `||`. The first form starts at once, and
                                // each later form first waits 4 s. A cancel before or during that
                                // wait ends the run.
                                if (annulation.get() || index > 0 && !attendre(annulation, PAUSE_ENTRE_FORMES_MS)) {
                                    return@Runnable
                                }
                                val (mesure, raison) = mesurerChezLeFournisseur(annulation, verrou, suivi, surMain) { progression ->
                                    MesureDebit.telechargerBrut(
                                        forme.second,
                                        AGENT,
                                        DUREE_FOURNISSEUR_MS,
                                        ECHAUFFEMENT_MS,
                                        { annulation.get() },
                                        progression,
                                    )
                                }
                                // After a cancel, `mesurerChezLeFournisseur` returns (null, null).
                                // Returning here keeps such a pair from being recorded as a failed
                                // form.
                                if (annulation.get()) return@Runnable
                                formes.add(
                                    RegleDebit.Forme(
                                        forme.first,
                                        mesure?.moyenneBps,
                                        mesure?.minimumBps,
                                        raison,
                                        mesure?.vitesse,
                                    )
                                )
                                // The strict `>` keeps the earlier form on a tie. For forms
                                // measuring 3, 5 and 5 Mbps, form 2 is retained.
                                if (mesure != null && (meilleure == null || mesure.moyenneBps > meilleure.moyenneBps)) {
                                    meilleure = mesure
                                }
                            }
                            if (meilleure == null) {
                                // Uses the reason of the first form that has one. With an empty
                                // form list, the loop never runs and the reason is "?".
                                raisonFournisseur = formes.firstOrNull { it.raison != null }?.raison ?: "?"
                            }
                            meilleure
                        }
                    }
                    if (annulation.get()) return@Runnable
                    if (fournisseur != null) {
                        surMain { suivi.mesure(false, fournisseur.moyenneBps, true) }
                    } else {
                        surMain { suivi.mesureImpossible(false, raisonFournisseur ?: "?") }
                    }

                    surMain { suivi.etape(Etape.DECISION) }
                    if (!attendre(annulation, PAUSE_DECISION_MS)) return@Runnable
                    // Built only after the final pause completes. `formes` stays empty unless the
                    // target was `Replay`.
                    val resultat = Resultat(
                        internetBps = internet?.moyenneBps,
                        fournisseurBps = fournisseur?.moyenneBps,
                        raisonInternet = raisonInternet,
                        raisonFournisseur = raisonFournisseur,
                        internetMinBps = internet?.minimumBps,
                        fournisseurMinBps = fournisseur?.minimumBps,
                        trouMaxMs = fournisseur?.trouMaxMs,
                        formes = formes,
                    )
                    surMain { fin(resultat) }
                } catch (e: Exception) {
                    if (!annulation.get()) {
                        main.post {
                            if (!annulation.get()) {
                                fin(Resultat(null, null, e.javaClass.simpleName, e.javaClass.simpleName))
                            }
                        }
                    }
                }
            },
            "quavoLix-test-debit",
        ).start()
        // Taking `verrou` makes the cancel wait for any reservation in progress, so the worker's
        // check right after the reservation sees the flag.
        return { synchronized(verrou) { annulation.set(true) } }
    }

    /** Raccourci pour [Cible.Fichier]. */
    fun lancer(urlFlux: String, suivi: Suivi, fin: (Resultat) -> Unit): () -> Unit =
        lancer(Cible.Fichier(urlFlux), suivi, fin)

    /** Attend [ms] millisecondes ; rend false si le test est annulé pendant l'attente. */
    private fun attendre(annulation: AtomicBoolean, ms: Long): Boolean {
        // Uses `elapsedRealtime`, which is monotonic, so wall-clock changes do not shorten or
        // stretch the pause.
        val echeance = SystemClock.elapsedRealtime() + ms
        while (SystemClock.elapsedRealtime() < echeance) {
            if (annulation.get()) return false
            // Polling every 50 ms means a cancel is noticed within about 50 ms. With `ms` 0 the
            // loop is skipped and only the final check decides the result.
            SystemClock.sleep(50L)
        }
        return !annulation.get()
    }

    /**
     * Réserve le réseau de lecture, obtient un permis média puis lance [mesurer] ;
     * retente tant que [RegleDebit.reessayer] l'autorise (au plus 4 essais).
     * Rend (mesure, raison de l'échec), ou (null, null) si le test est annulé.
     */
    private fun mesurerChezLeFournisseur(
        annulation: AtomicBoolean,
        verrou: Any,
        suivi: Suivi,
        surMain: (() -> Unit) -> Boolean,
        mesurer: ((Long) -> Unit) -> MesureDebit.Mesure?,
    ): Pair<MesureDebit.Mesure?, String?> {
        // `raison` is overwritten on every attempt, so the pair returned carries the reason of the
        // last attempt.
        var raison: String? = null
        var mesure: MesureDebit.Mesure? = null
        // Attempts are numbered 1 to 4, and the number is passed to `RegleDebit.reessayer`.
        for (essai in 1 until 5) {
            if (annulation.get()) return Pair(null, null)
            val session: Long? = synchronized(verrou) {
                if (annulation.get()) {
                    null
                } else {
                    // A failed reservation is logged and treated like a refusal. The loop then
                    // stops with "réseau non autorisé" and does not retry.
                    runCatching { ProviderNetworkGate.reservePlayback() }
                        .onFailure { Erreurs.noter("testdebit", "réserver le réseau de lecture", it) }
                        .getOrNull()
                }
            }
            // A cancel may arrive just after the lock is released. The session reserved just
            // before is closed here so it is not left open.
            if (annulation.get()) {
                if (session != null) fermerSession(session)
                return Pair(null, null)
            }
            if (session == null) {
                raison = "réseau non autorisé"
                break
            }
            // An exception while acquiring the permit counts the same as no permit. The session is
            // closed and the attempt ends with "fournisseur occupé", which `RegleDebit` may allow
            // to retry.
            val permit = try {
                ProviderNetworkGate.acquireMediaPermit(session)
            } catch (e: Exception) {
                null
            }
            if (permit == null) {
                fermerSession(session)
                raison = "fournisseur occupé"
            } else {
                // The `finally` releases the permit and closes the session whether the measurement
                // succeeds, raises `ErreurMesure` or raises something else. A non-`ErreurMesure`
                // exception then propagates to the catch in `lancer`.
                raison = try {
                    mesure = mesurer { bps -> surMain { suivi.mesure(false, bps, false) } }
                    null
                } catch (e: MesureDebit.ErreurMesure) {
                    e.raison
                } finally {
                    ProviderNetworkGate.releaseMediaPermit(permit)
                    fermerSession(session)
                    // Records, after cleanup, that the session was closed while a cancel was in
                    // effect.
                    if (annulation.get()) noterFermetureInterrompue()
                }
            }
            // Stops on success, on cancel, or when the rule refuses another attempt. Otherwise the
            // next attempt starts after a 3 s pause.
            if (mesure != null || annulation.get() || !RegleDebit.reessayer(raison, essai)) break
            if (!attendre(annulation, PAUSE_ENTRE_ESSAIS_MS)) return Pair(null, null)
        }
        return Pair(mesure, raison)
    }

    /**
     * Each attempt reserves its own session, and this closes it.
     */
    private fun fermerSession(session: Long) {
        ProviderSessionModule.closeWatchSession(session)
    }

    /** URL de la mesure internet, suivie d'un paramètre anti-cache. */
    private fun urlInternet(): String {
        // The stored URL is used only if it starts with "http". A missing or other value falls
        // back to `URL_INTERNET`.
        val prefs = appContext.getSharedPreferences("test_debit", Context.MODE_PRIVATE)
        val racine = prefs.getString("url_internet", null)
            ?.takeIf { it.startsWith("http") } ?: URL_INTERNET
        val sep = if ('?' in racine) "&" else "?"
        // The current epoch milliseconds are appended after "?" (or "&" when the URL already has
        // a query) as "t=…". Each call therefore
        // requests a different URL, and caches cannot answer the measurement.
        val cacheBuster = System.currentTimeMillis()
        return "$racine${sep}t=$cacheBuster"
    }

    /** Consigne dans le journal une fermeture de session survenue après l'annulation du test. */
    private fun noterFermetureInterrompue() {
        // The time is formatted with the device's default locale.
        val heure = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        // A failure to write the log is swallowed. This call runs inside the `finally` of an
        // attempt, so a logging error cannot replace the measurement's own outcome.
        runCatching {
            ActivityLog(appContext).record(
                ActivityLog.Event.TEST_DEBIT_FERMETURE,
                JournalDebit.INSTANCE.ligneFermeture(heure),
            )
        }
    }
}
