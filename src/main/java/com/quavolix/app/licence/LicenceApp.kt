/*
 * Runs licence checks off the main thread and hands each result back on the main looper through
 * the `surEtat` and `surHorsLigne` callbacks. `auPremierPlan` drives the cycle. Its first call in
 * a launch keeps the application context, arms the periodic runnable, and posts a delayed first
 * check followed by purchase resumption. Later calls ask `RegleMessages` whether a catch-up check
 * is due. Every received state is written to shared preferences as the raw response and a
 * wall-clock stamp, which `etatConnu` and `horsLigneTropLongtemps` read back. The on-demand
 * helpers run one call each on a daemon thread through `enFond`, and `nouveauLancement` makes the
 * next `auPremierPlan` act as a fresh launch.
 */
package com.quavolix.app.licence

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.rapports.RapportsErreurs
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Point d'entrée unique de la vérification de licence pour l'application.
 *
 * Une vérification part au lancement de l'app, puis toutes les 6 heures tant que l'application
 * reste ouverte, et au retour au premier plan quand [RegleMessages] le demande.
 *
 * Chaque état reçu est transmis à [surEtat] et gardé en préférences, pour que [etatConnu]
 * puisse le rendre sans attendre l'appel suivant.
 */
object LicenceApp {

    /**
     * One preference file is shared by every reader and writer here: `KEY_STATUS` holds the raw
     * response that `etatConnu` parses again, `KEY_LAST_OK` a `System.currentTimeMillis` stamp
     * used by the offline rule, and `KEY_RAPPEL_24H` the trial end already reminded.
     */
    private const val PREFS = "quavolix_licence"
    private const val KEY_STATUS = "last_status"
    private const val KEY_LAST_OK = "last_ok_at"
    private const val KEY_RAPPEL_24H = "rappel_24h_fin"

    /** Intervalle entre deux vérifications périodiques : 6 heures. */
    private const val PERIODE_MS = 6L * 60 * 60 * 1000

    /** Délai avant la première vérification d'un lancement. */
    private const val DELAI_DEMARRAGE_MS = 8000L

    /** Appelé sur le fil principal avec chaque état de licence reçu. */
    @Volatile var surEtat: ((EtatLicence) -> Unit)? = null

    /** Appelé sur le fil principal quand l'appareil est resté hors ligne trop longtemps. */
    @Volatile var surHorsLigne: (() -> Unit)? = null

    /** Vrai dès qu'une réponse du serveur a été reçue depuis l'ouverture de l'application. */
    @Volatile var recuCeLancement = false
        private set

    /**
     * Every callback to `surEtat`, `surHorsLigne` and `enFond` callers is posted through this
     * main-looper handler, and the periodic runnable also runs on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only by the first `auPremierPlan` of a launch, always to the application context.
     */
    private var contexte: Context? = null
    /**
     * Separates the first foreground event of a launch from later ones; only `nouveauLancement`
     * resets it.
     */
    private var premierAppelFait = false

    /**
     * Instants, en horloge montante ([SystemClock.elapsedRealtime]), du dernier appel et du
     * dernier succès ; null tant qu'ils n'ont pas eu lieu.
     */
    private var dernierAppel: Long? = null
    /**
     * Set only in `lancer` when a state arrives; both values go to `RegleMessages.doitRevenir`.
     */
    private var dernierSucces: Long? = null

    /** Évite que deux vérifications se croisent si le déclencheur revient pendant qu'une est en vol. */
    private val enCours = AtomicBoolean(false)

    /**
     * Each run stamps `dernierAppel`, starts a notifying check and reposts itself, so the loop
     * repeats every `PERIODE_MS` until `removeCallbacks`; if a check is still running, `lancer`
     * drops this one but the next run is still scheduled.
     */
    private val periodique = object : Runnable {
        override fun run() {
            // Without a stored context the runnable returns before reposting, which ends the loop.
            val ctx = contexte ?: return
            dernierAppel = SystemClock.elapsedRealtime()
            lancer(ctx, notifier = true)
            main.postDelayed(this, PERIODE_MS)
        }
    }

    /** Reprend les achats Google Play en attente ; un achat qui débloque relance la vérification. */
    private fun reprendreAchats(ctx: Context) {
        AchatPlay(ctx) { suite ->
            if (suite == RegleAchat.Suite.DEBLOQUER) {
                // Only a `DEBLOQUER` outcome reverifies, and a null state is not published.
                reverifier(ctx) { licence -> if (licence != null) surEtat?.invoke(licence) }
            }
        }.reprendre()
    }

    /** Premier plan : rattrape une échéance dont le déclencheur a été sauté. */
    fun auPremierPlan(context: Context) {
        // Monotonic time keeps the intervals immune to changes of the device clock.
        val maintenant = SystemClock.elapsedRealtime()
        if (!premierAppelFait) {
            // Premier passage de ce lancement : programme la vérification périodique,
            // et la première vérification après un court délai.
            premierAppelFait = true
            dernierAppel = maintenant
            contexte = context.applicationContext
            // Clearing first means a new first call after `nouveauLancement` never leaves two
            // periodic loops queued.
            main.removeCallbacks(periodique)
            // The first periodic run comes six hours after this call, while the first check comes
            // after 8 s; `dernierAppel` is stamped now so catch-up decisions measure from the
            // launch.
            main.postDelayed(periodique, PERIODE_MS)
            // Première vérification, puis reprise des achats restés en attente.
            main.postDelayed({
                // Only this startup check passes `notifier = false`; periodic and catch-up checks
                // pass true.
                lancer(context.applicationContext, notifier = false)
                reprendreAchats(context.applicationContext)
            }, DELAI_DEMARRAGE_MS)
            // The first foreground event never triggers a catch-up check itself.
            return
        }

        // `dernierSucces` and `dernierAppel` stay null until a success or call has happened, and
        // the rule receives them as such.
        if (!RegleMessages.doitRevenir(maintenant, dernierSucces, dernierAppel)) return

        dernierAppel = maintenant
        lancer(context.applicationContext, notifier = true)
    }

    /** Lance une vérification sans bloquer le fil principal, et rappelle l'écran au retour réseau. */
    private fun lancer(context: Context, notifier: Boolean) {
        // Only one `lancer` thread runs at a time; a call arriving meanwhile is dropped, not
        // queued. `enFond` calls ignore this flag.
        if (!enCours.compareAndSet(false, true)) return
        Thread({
            try {
                // Any result other than `Resultat.Etat` is handled as "no state received".
                val brut = LicenceApi.verifier(context, notifier)
                when (brut) {
                    is LicenceApi.Resultat.Etat -> {
                        // The state is persisted before listeners hear of it, and `apply` updates
                        // the in-memory preferences at once, so `etatConnu` already returns it
                        // inside `surEtat`.
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString(KEY_STATUS, brut.brut)
                            .putLong(KEY_LAST_OK, System.currentTimeMillis())
                            .apply()
                        // Monotonic time feeds `doitRevenir` within this process, while
                        // `KEY_LAST_OK` uses wall-clock time because it must stay meaningful after
                        // a reboot.
                        dernierSucces = SystemClock.elapsedRealtime()
                        recuCeLancement = true
                        main.post { surEtat?.invoke(brut.etat) }
                        // Le pays de la connexion sert aux sources EPG.
                        val pays = brut.etat.country.takeUnless { it.isNullOrBlank() }
                        // A null or blank country leaves the EPG setting untouched; a failure is
                        // logged and does not stop the message step.
                        if (pays != null) runCatching { EpgSourceSettings(context).setPaysInternet(pays) }
                            .onFailure { Erreurs.noter("licence", "retenir le pays de la connexion", it) }
                        // Messages du serveur joints à la réponse.
                        runCatching { MessagesServeur.recevoir(context, brut.brut) }
                            .onFailure { Erreurs.noter("licence", "recevoir les messages de Brunvel", it) }
                    }
                    else -> {
                        // Pas d'état reçu : on ne prévient que si l'appareil est hors ligne depuis trop longtemps.
                        if (horsLigneTropLongtemps(context)) main.post { surHorsLigne?.invoke() }
                    }
                }
                // Envoie les rapports d'erreurs restés en attente.
                runCatching { RapportsErreurs.viderAuDemarrage(context) }
                    .onFailure { Erreurs.noter("licence", "envoyer les rapports d'erreurs en attente", it) }
            } finally {
                // Releasing the flag in `finally` keeps an exception from `verifier` from blocking
                // every later check.
                enCours.set(false)
            }
        }, "quavolix-licence").apply { isDaemon = true }.start()
    }

    /** True si cet appareil n'a plus joint le serveur depuis trop longtemps (voir [RegleHorsLigne]). */
    fun horsLigneTropLongtemps(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Date d'installation, ou 0 si elle ne peut être lue.
        val installMs = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
        // `dernierSucces` is 0 when no state was ever stored; `installMs` is 0 when the package
        // info cannot be read, and then a device that never got an answer is not blocked.
        return RegleHorsLigne.bloquer(
            licence = etatConnu(context),
            dernierSucces = prefs.getLong(KEY_LAST_OK, 0L),
            installMs = installMs,
            maintenantMs = System.currentTimeMillis(),
        )
    }

    /**
     * La liste a été acceptée : démarre l'essai en arrière-plan si la règle le demande,
     * puis revérifie la licence si l'essai a démarré.
     */
    fun listeAcceptee(context: Context) {
        val ctx = context.applicationContext
        // `RegleEssaiListe` decides from the stored state, which may be null.
        if (!RegleEssaiListe.demanderDemarrage(etatConnu(ctx))) return
        enFond(
            "quavolix-licence-essai",
            { LicenceApi.demarrerEssai(ctx) },
            { accepte: Boolean? ->
                if (accepte == true) reverifier(ctx) { licence -> if (licence != null) surEtat?.invoke(licence) }
            },
        )
    }

    /** Fin d'essai pour laquelle le rappel a déjà été montré, ou null. */
    fun rappelDejaMontre(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_RAPPEL_24H, null)

    /**
     * `RappelFinEssai.rappel` compares this string with `trialEnd`, so the reminder shows once per
     * trial-end value.
     */
    fun noterRappelMontre(context: Context, finMs: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_RAPPEL_24H, finMs).apply()
    }

    /** Demande un code d'activation en arrière-plan ; le résultat revient sur le fil principal. */
    fun demanderCode(context: Context, callback: (CodeActivation?) -> Unit) {
        // The application context is used so the background thread holds no reference to an
        // activity.
        val ctx = context.applicationContext
        enFond("quavolix-licence-code", { LicenceApi.demanderCode(ctx) }, callback)
    }

    /** Relance la vérification, garde l'état reçu et le rend sans bloquer le fil visible. */
    fun reverifier(context: Context, callback: (EtatLicence?) -> Unit) {
        val ctx = context.applicationContext
        enFond("quavolix-licence-verif", { reverifierEtat(ctx) }, callback)
    }

    internal fun reverifierEtat(ctx: Context): EtatLicence? {
        // This stores the same keys as `lancer` but leaves `dernierSucces`, `recuCeLancement`,
        // `surEtat` and the `enCours` flag untouched; the caller decides whether to publish.
        val etat = LicenceApi.verifier(ctx) as? LicenceApi.Resultat.Etat
        return if (etat != null) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATUS, etat.brut)
                .putLong(KEY_LAST_OK, System.currentTimeMillis())
                .apply()
            etat.etat
        } else {
            null
        }
    }

    /** Envoie un achat Google Play au serveur ; le rappel reçoit la suite à donner. */
    fun envoyerAchat(context: Context, jeton: String, callback: (RegleAchat.Suite) -> Unit) {
        val ctx = context.applicationContext
        // The server answer is mapped to a `Suite` on the background thread, so the callback only
        // receives the decision.
        enFond("quavolix-licence-achat", { RegleAchat.suite(LicenceApi.envoyerAchat(ctx, jeton)) }, callback)
    }

    /** Exécute [action] sur un fil à part, puis rend son résultat à [callback] sur le fil principal. */
    private fun <T> enFond(nom: String, action: () -> T, callback: (T) -> Unit) {
        // Daemon threads do not keep the process alive; if `action` throws, `callback` is never
        // posted.
        Thread({
            val resultat = action()
            main.post { callback(resultat) }
        }, nom).apply { isDaemon = true }.start()
    }

    /** Dernier état connu de cet appareil, ou null si aucun n'a encore été reçu. */
    fun etatConnu(context: Context): EtatLicence? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STATUS, null)
            ?.let { LicenceApi.analyser(it) }

    /** Identifiant court de l'appareil, à montrer à l'utilisateur. */
    fun identifiantCourt(context: Context): String = EtatLicence.identifiantCourt(LicenceApi.identifiantAppareil(context))

    /** Remet à zéro l'état propre à un lancement : le prochain [auPremierPlan] repart comme au démarrage. */
    fun nouveauLancement() {
        // This does not stop the periodic runnable or clear the stored instants; the next
        // `auPremierPlan` removes and reposts the runnable.
        premierAppelFait = false
        recuCeLancement = false
    }
}
