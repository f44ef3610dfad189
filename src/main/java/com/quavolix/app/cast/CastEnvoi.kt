/*
 * Sends playback from the host activity to a television over Google Cast. It follows Cast
 * readiness and sessions, builds and loads media requests, reacts to the TV player's state, and
 * runs the remote control, the next-episode countdown and position saving. Blocking steps such as
 * waiting for the provider, loading and waiting for the TV to stop run on the single worker `fil`.
 * Every state change and screen update is posted back to the main-thread `handler`, and
 * surEcranEtAttendre bridges the two threads. The current request `demande`, the `session` and the
 * flags preparation, arretVoulu and relaisADit are shared by these paths and decide how a TV state
 * change is read. brancher must run before anything works, and debrancher removes its listeners
 * and shuts the worker down.
 */
package com.quavolix.app.cast

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import com.quavolix.app.cast.relais.CapaciteRelais
import com.quavolix.app.cast.relais.EnvoiRelais
import com.quavolix.app.cast.relais.RegleDepartEnvoi
import com.quavolix.app.cast.relais.RegleSautRelais
import com.quavolix.app.cast.relais.ServiceRelais
import com.quavolix.app.cast.relais.TamponEntree
import com.quavolix.app.cast.relais.TextesRelais
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.decodeur.PropositionAutreVersion
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.lancerSurFil
import com.google.android.gms.cast.MediaInfo
import org.json.JSONObject
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.cast.MediaInfo.Builder as MediaInfoBuilder
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.Cast.MessageReceivedCallback
import unnamed.Preconditions
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.Callback as RemoteMediaClientCallback
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage

/** Envoi vers la télé par Google Cast pour l'activité hôte : session, chargement, relais, zapping et télécommande. */
class CastEnvoi(private val hote: HoteCast) {

    /**
     * Taken once at construction and used for logs, dialogs, preferences and permission requests.
     * It is also the key under which brancher registers this instance in actifs.
     */
    internal val activite: Activity = hote.getActivite()
    /** Le fil unique des appels bloquants. */
    internal val fil: ExecutorService = filPageMarvin()
    /**
     * Remembers successes and refusals per kind (direct or not). reussite and refus are always
     * called on fil, and permis reads from it.
     */
    private val memoire = MemoireRefusStore(activite)
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Runs each task by posting it to the main looper. The Cast context task is given this
     * executor, so its success and failure listeners run on the main thread.
     */
    private val surEcranExec = Executor { handler.post(it) }
    /**
     * A copy-on-write list lets prevenir iterate while a screen adds or removes itself through
     * ecouter or oublier during that loop.
     */
    private val ecouteurs = CopyOnWriteArrayList<() -> Unit>()

    /** Le contexte Google Cast, connu une fois Cast prêt. */
    internal var contexte: CastContext? = null
    /** Des appareils Cast sont-ils visibles ? */
    private var appareils = false

    /**
     * Any Cast state other than 1 counts as devices being visible. The log line is written only
     * when visibility flips, for example from 1 to another value, but screens are refreshed on
     * every call.
     */
    private val etatCast = CastStateListener { etat ->
        val avant = appareils
        appareils = etat != 1
        if (avant != appareils) {
            // Logging failures are swallowed so that a logging error cannot stop the state
            // listener.
            try {
                ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Google Cast : " + RegleDiagnosticCast.etatCast(etat))
            } catch (_: Throwable) {
            }
        }
        prevenir()
    }

    /**
     * Ended sessions and failed resumes both go to surFinSession. Started and resumed sessions go
     * to surSession, and only a resume passes reprise = true, which lets surSession pick up a
     * playback the TV is already running.
     */
    private val ecouteSession = object : SessionManagerListener<CastSession> {
        override fun onSessionEnded(s: CastSession, error: Int) = surFinSession(s)
        override fun onSessionEnding(s: CastSession) {}
        override fun onSessionResumeFailed(s: CastSession, error: Int) = surFinSession(s)
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) = surSession(s, true)
        override fun onSessionResuming(s: CastSession, sessionId: String) {}
        override fun onSessionStartFailed(s: CastSession, error: Int) {
            // A failed start drops any request held by retenir, so it is not launched later by an
            // unrelated session.
            enAttente = null
            hote.message(TextesCast.pasDeReponse())
            prevenir()
        }
        override fun onSessionStarted(s: CastSession, sessionId: String) = surSession(s, false)
        override fun onSessionStarting(s: CastSession) {}
        // A suspension only refreshes screens; session and demande are kept until the session ends
        // or resumes.
        override fun onSessionSuspended(s: CastSession, reason: Int) {
            prevenir()
        }
    }
    /**
     * Set by surSession and cleared by surFinSession. Most TV commands return early while it is
     * null.
     */
    private var session: CastSession? = null

    /** Relais réseau entre le téléphone et la télé. */
    internal val relaisEnvoi = EnvoiRelais(hote, handler, { prevenir() }, { e -> surErreurRelais(e) }).apply {
        // These lambdas give the relay the current session and request each time it asks, not the
        // values that existed when it was built.
        sessionCourante = { session }
        demandeCourante = { demande }
    }

    /**
     * Registered on the session's remote media client in surSession. It is removed when the
     * session changes, when it ends and in debrancher, so that only one session feeds surEtatMedia.
     */
    private val suiviMedia = object : RemoteMediaClientCallback() { override fun onStatusUpdated() = surEtatMedia() }
    /** Dernier état du lecteur de la télé vu par surEtatMedia. */
    private var dernierEtat = 0
    /** La télé a-t-elle commencé à lire l'envoi en cours ? */
    private var aJoue = false
    /** Demande dont aJoue parle : une autre demande remet le suivi à zéro. */
    private var demandeSuivie: DemandeEnvoi? = null
    /** Échec déjà traité pour l'envoi en cours : une seule réaction par échec. */
    private var echecNote = false

    /** Secondes restantes avant l'épisode suivant. */
    internal var decompte = 0

    /** Compte à rebours avant l'épisode suivant, une seconde par tour. */
    private val tic: Runnable = object : Runnable {
        // The first run comes straight from finDeLecture, so the first count is sent at once, and
        // each run sends before it decrements. With decompte = 10, runs send 10 down to 1 one
        // second apart; on the tenth run decompte reaches 0 and the next episode from
        // demande.suivant, if it returns one, is launched. The early return stops a pending tick
        // after lancer, annulerSuivant or arreter have set the count to 0.
        override fun run() {
            if (decompte <= 0) return
            envoyerAuRecepteur(JSONObject().put("genreMessage", "decompte").put("secondes", decompte))
            prevenir()
            decompte--
            if (decompte > 0) {
                handler.postDelayed(this, 1000L)
            } else {
                demande?.suivant?.invoke()?.let { lancer(it) }
            }
        }
    }

    /** Note régulièrement la position lue sur la télé. */
    private val suiviPosition = object : Runnable {
        // The loop stops rescheduling itself once there is no request or the TV no longer holds
        // the provider. While it runs, it saves the position only when the TV reports playing.
        // suivrePosition restarts it.
        override fun run() {
            if (getDemande() != null && ProviderNetworkGate.occupeParTele()) {
                if (enLecture()) sauverPosition(fini = false)
                handler.postDelayed(this, SUIVI_MS)
            }
        }
    }

    /**
     * The request the TV is playing or preparing. lancer replaces it, retrouverLecture and
     * surSession may restore it, and surFinSession clears it. Most reactions compare against it by
     * identity.
     */
    internal var demande: DemandeEnvoi? = null

    /** Fin de lecture : repos, ou compte à rebours vers l'épisode suivant. */
    private fun finDeLecture() {
        // fini = true records the whole duration, so a finished film is noted as fully watched.
        sauverPosition(fini = true)
        val envoi = demande ?: return
        // For an episode with a successor, the stream is only marked closed and the TV is not
        // released. The release comes later through annulerSuivant, or through whatever the next
        // request does.
        if (envoi.envoi.type == Envoi.Type.EPISODE && envoi.suivant != null) {
            ProviderNetworkGate.fluxTeleFerme()
            // The countdown lasts ten seconds, one tic per second.
            decompte = 10
            tic.run()
        } else {
            relaisEnvoi.toutArreter("fin du film")
            ProviderNetworkGate.libererTele()
        }
    }

    /** Met à jour la télécommande et les écrans qui écoutent, sur le fil principal. */
    internal fun prevenir(): Boolean = handler.post {
        // The work is posted to the main thread, and the returned Boolean is the result of
        // handler.post. The remote closes itself when RegleSortieTelecommande.fermerSeule says so.
        // Each listener runs inside its own try, so one failing screen does not stop the others
        // from updating.
        val sel = telecommande
        if (RegleSortieTelecommande.fermerSeule(sel != null && sel.ouvert, envoiEnCours())) fermerTelecommande()
        for (ecouteur in ecouteurs) {
            try { ecouteur() }
            catch (e: Throwable) { Erreurs.noter("cast", "mettre à jour l'écran de l'envoi", e) }
        }
    }

    private var telecommande: EcranTelecommande? = null

    /** Lance la demande sur la télé : envoi simple, ou zapping si la télé lit déjà. */
    internal fun lancer(envoi: DemandeEnvoi) {
        // Without a session the request is ignored. zapping is read before any state changes: if
        // the TV already holds the provider, the zapping order is used. preparation stays true
        // until resultat, so surEtatMedia ignores intermediate states during the load.
        val session = session ?: return
        val zapping = ProviderNetworkGate.occupeParTele()
        preparation = true
        decompte = 0
        // Launching cancels any running next-episode countdown, so the old tick cannot fire a
        // second launch.
        handler.removeCallbacks(tic)
        // The previous request's position is saved only when one request replaces another that is
        // still on the TV.
        if (demande != null && zapping) sauverPosition(fini = false)
        demande = envoi
        ouvrirTelecommande()
        prevenir()
        // The ordered steps block, so they run on fil. Any exception is logged and turned into
        // REFUSE_PAR_LA_TELE, and the outcome is always posted back to the main thread.
        fil.lancerSurFil {
            val resultat = try {
                if (zapping) RegleOrdreEnvoi.zapper(EtapesZapping(session, envoi)) else RegleOrdreEnvoi.envoyer(EtapesEnvoi(session, envoi))
            } catch (e: Throwable) {
                Erreurs.noter("cast", "envoyer vers la télé", e)
                RegleOrdreEnvoi.Issue.REFUSE_PAR_LA_TELE
            }
            handler.post { resultat(resultat, envoi) }
        }
    }

    /** Les étapes d'un envoi, reliées à la session et à la demande. */
    inner class EtapesEnvoi(private val s: CastSession, private val d: DemandeEnvoi) :
        RegleOrdreEnvoi.Etapes {
        /**
         * Adapts the ordered-send steps to this session and request; RegleOrdreEnvoi.envoyer
         * decides the order and calls them on fil.
         */
        override fun attendreConnexionRendue() = attendreFournisseurLibre()
        /**
         * The relay's check gets a cancel test that becomes true once another request has replaced
         * d. When the check passes, the provider's pause between streams is awaited before going
         * on.
         */
        override fun versionPasse() =
            relaisEnvoi.versionPasse(d) { versionPasseEtape() }
                .also { if (it) attendrePauseFournisseur() }
        /** Vrai quand une autre demande a remplacé celle-ci : le test d'annulation du relais. */
        fun versionPasseEtape(): Boolean = getDemande() !== d
        override fun occuperParTele() = ProviderNetworkGate.occuperParTele()
        /**
         * Both calls touch the phone player, so they run on the main thread while fil waits for
         * them.
         */
        override fun noterReprise() {
            surEcranEtAttendre { noterRepriseEtape() }
        }
        fun noterRepriseEtape(): Any? = d.noterReprise()
        override fun arreterTelephone() {
            surEcranEtAttendre { arreterTelephoneEtape() }
        }
        fun arreterTelephoneEtape(): Any? = d.arreterTelephone()
        override fun chargerSurTele() = chargerSelonDepart(s, d)
        override fun libererTele() = ProviderNetworkGate.libererTele()
    }

    /** Les étapes d'un zapping : la télé lit déjà un autre flux. */
    inner class EtapesZapping(private val s: CastSession, private val d: DemandeEnvoi) :
        RegleOrdreEnvoi.EtapesZapping {
        /**
         * Same relay check as in EtapesEnvoi, used by RegleOrdreEnvoi.zapper when the TV already
         * plays another stream.
         */
        override fun versionPasse() =
            relaisEnvoi.versionPasse(d) { versionPasseZapping() }
                .also { if (it) attendrePauseFournisseur() }
        /** Vrai quand une autre demande a remplacé celle-ci : le test d'annulation du relais. */
        fun versionPasseZapping(): Boolean = getDemande() !== d
        override fun occuperParTele() = ProviderNetworkGate.occuperParTele()
        override fun attendrePause() = attendrePauseFournisseur()
        override fun attendreTeleArretee() = attendreArret(s)
        override fun chargerSurTele() = chargerSelonDepart(s, d)
        /**
         * The stream is marked closed first, then the phone notes where to resume, on the main
         * thread.
         */
        override fun noterFermeture() {
            ProviderNetworkGate.fluxTeleFerme()
            surEcranEtAttendre { noterFermetureEtape() }
        }
        fun noterFermetureEtape(): Any? = d.noterReprise()
        override fun fermerFluxTele() {
            // Arrêt voulu : l'arrêt qui suit ne doit pas passer pour une erreur de la télé.
            arretVoulu = true
            surEcranEtAttendre { fermerFluxTeleEtape() }
            // The relay is stopped only after the TV command has run or timed out.
            relaisEnvoi.arreter("autre envoi")
        }
        fun fermerFluxTeleEtape(): Any? {
            Preconditions.checkMainThread()
            return s.remoteMediaClient?.stop()
        }
        override fun libererTele() = ProviderNetworkGate.libererTele()
    }

    /** Arrêt demandé par l'application : l'état d'arrêt qui suit n'est pas un échec. */
    @Volatile
    internal var arretVoulu = false
    /** Refus déjà signalé par le relais : le refus de chargement qui suit ne se redit pas. */
    @Volatile
    private var relaisADit = false
    /**
     * True from lancer until resultat, and during the single-block retry in surArretTeleRelais.
     * While it is true, surEtatMedia only refreshes screens and suiviLecteurStandard ignores
     * failures.
     */
    private var preparation = false

    /** Charge l'envoi sur la télé ; vrai si la télé a accepté le chargement dans le délai. */
    private fun charger(s: CastSession, envoi: Envoi, urlOverride: String? = null, force: Boolean = false): Boolean {
        // Called on fil. The request is built and sent on the main thread, then this thread waits
        // up to 20 s for the load result. It returns false if the main-thread part did not reach
        // its end (no remote media client, an exception, or the 5 s limit of surEcranEtAttendre), or
        // if the result is late or unsuccessful.
        val rendu = CountDownLatch(1)
        var accepte = false
        // An override address means the relay serves the film. The start then becomes 0, and with
        // force the content type switches to HLS.
        val override = urlOverride != null
        val adresse = urlOverride ?: envoi.adresse
        // Le chargement s'exécute sur le fil principal.
        val envoyee = surEcranEtAttendre<Boolean> {
            Preconditions.checkMainThread()
            val j = s.remoteMediaClient ?: return@surEcranEtAttendre false
            // With the standard receiver, the address is the content id and content URL. Otherwise
            // the address travels only in the custom JSON, and the content id is the fixed string
            // used below.
            val standard = CastIdentifiant.standard()
            val cSon = JSONObject()
            if (!standard) cSon.put("adresse", adresse)
            cSon.put("type", envoi.type.code).put("format", envoi.format).put("titre", envoi.titre)
                .put("sousTitre", envoi.sousTitre ?: "").put("image", envoi.image ?: "").put("id", envoi.id)
                .put("parent", envoi.parent ?: "").put("langue", Tr.language).put("langueSon", envoi.langueSon ?: "")
                .put("textes", JSONObject(TextesCast.recepteur()))
                .put("accent", String.format(Locale.ROOT, "#%06X", SettingsStore(activite).highlightColorInt() and 0xFFFFFF))
            val media = MediaMetadata(if (!envoi.direct) 1 else 0)
            MediaMetadata.b("com.google.android.gms.cast.metadata.TITLE")
            val bundle = media.d
            // Title and subtitle are stored in the metadata bundle under their standard Cast keys.
            bundle.putString("com.google.android.gms.cast.metadata.TITLE", envoi.titre)
            envoi.sousTitre?.let {
                MediaMetadata.b("com.google.android.gms.cast.metadata.SUBTITLE")
                bundle.putString("com.google.android.gms.cast.metadata.SUBTITLE", it)
            }
            envoi.image?.let { media.a.add(WebImage(Uri.parse(it), 0, 0)) }
            val b = MediaInfoBuilder(if (standard) adresse else "tvzapeo")
            if (standard) b.contentUrl = adresse
            b.streamType = if (envoi.direct) 2 else 1
            // Traced: a film without override is "video/mp4". A film with override and force =
            // false is still "video/mp4". Only override with force, or any direct, gives
            // "application/x-mpegurl".
            b.contentType = if (!envoi.direct && (!override || !force)) "video/mp4" else "application/x-mpegurl"
            // The fmp4 segment formats are set only in the forced HLS case.
            if (override && force) {
                b.hlsSegmentFormat = "fmp4"
                b.hlsVideoSegmentFormat = "fmp4"
            }
            b.metadata = media
            b.customData = cSon.toString()
            val info = MediaInfo(
                b.contentId, b.streamType, b.contentType, b.metadata as MediaMetadata, -1L, null, null,
                b.customData, null, null, null, null, -1L, null, b.contentUrl, b.hlsSegmentFormat,
                b.hlsVideoSegmentFormat as String?,
            )
            // Départ : position demandée, ou -1 pour laisser la télé choisir ; 0 avec une adresse imposée.
            val reprise = if (!override) {
                // A film with departMs = 90000 starts at 90000. With departMs = 0, the value -1 is
                // sent. A direct always sends -1.
                if (!envoi.direct && envoi.departMs > 0L) envoi.departMs else -1L
            } else {
                0L
            }
            val charge = MediaLoadRequestData(info, null, true, reprise, 1.0, null, null, null, null, null, null, 0L)
            Preconditions.checkMainThread()
            // The result callback records acceptance.
            val reception = j.load(charge)
            // The callback can arrive after the await below has timed out; it then changes a value
            // no one reads any more.
            reception.setResultCallback { resultatChargement ->
                accepte = resultatChargement.status.isSuccess
                rendu.countDown()
            }
            true
        }
        // envoyee is true only when the main-thread block ran to its final line.
        if (envoyee != true) return false
        // The await is bounded at 20 s, and a timeout leaves accepte false.
        rendu.await(ATTENTE_CHARGEMENT_MS, TimeUnit.MILLISECONDS)
        return accepte
    }

    /** Charge selon le départ choisi par le relais : adresse directe, ou film préparé par le relais. Vrai si la télé reçoit. */
    private fun chargerSelonDepart(s: CastSession, envoi: DemandeEnvoi): Boolean {
        // Unless the relay chose to stand in between, the request's own address is loaded
        // directly.
        if (relaisEnvoi.getDepartChoisi() != RegleDepartEnvoi.Depart.RELAIS) {
            return charger(s, envoi.envoi)
        }
        // The relay prepares the film and stops if the request changes meanwhile. A null result
        // means the relay has already reported the problem, so relaisADit keeps resultat from
        // showing a second message.
        if (relaisEnvoi.preparer(s, envoi.envoi) { demande !== envoi } == null) {
            relaisADit = true
            return false
        }
        val url = relaisEnvoi.adresseFilm()
        // The load is marked as single-block. surArretTeleRelais retries with a single block only
        // while this flag is false.
        relaisEnvoi.unSeulBloc = true
        if (url != null && charger(s, envoi.envoi, url, force = false)) return true
        // The relay is stopped on every failed load, including a missing address.
        relaisEnvoi.arreter("chargement refusé par la télé")
        return false
    }

    /** Écrit au récepteur par son canal, hors lecteur standard seulement. */
    internal fun envoyerAuRecepteur(message: JSONObject) {
        // Only a custom receiver has the message channel. With no session nothing is sent, and a
        // write error is logged without being thrown.
        if (CastIdentifiant.standard()) return
        session?.let { try { it.e(message.toString()) } catch (e: Throwable) { Erreurs.noter("cast", "écrire au récepteur", e) } }
    }

    /**
     * Nothing opens without a request. The existing remote is reused, and the ouvert flag keeps
     * the host from being asked twice to show it.
     */
    fun ouvrirTelecommande() {
        if (demande == null) return
        val t = telecommande ?: EcranTelecommande(hote, this).also { telecommande = it }
        if (t.ouvert) return
        t.ouvert = true
        hote.ouvrirTelecommande(t)
    }

    /**
     * The field is cleared first. The host is asked to remove the remote, and liberer runs, only
     * when it was still marked open.
     */
    internal fun fermerTelecommande() {
        val t = telecommande ?: return
        telecommande = null
        if (t.ouvert) {
            t.ouvert = false
            hote.fermerTelecommande(t)
            t.liberer()
        }
    }

    /** La télécommande a été retirée de l'écran : elle est libérée. */
    fun telecommandeRetiree(t: EcranTelecommande) {
        // The identity check keeps an older remote that is removed late from clearing a newer one;
        // the removed remote is released either way.
        if (telecommande === t) telecommande = null
        t.ouvert = false
        t.liberer()
    }

    /** Suivi du lecteur Google intégré : réussite ou échec de l'envoi en cours. */
    private fun suiviLecteurStandard(etat: Int, idle: Int) {
        // Tracking restarts whenever a different request appears, so aJoue and echecNote always
        // refer to the current demande.
        val envoi = demande ?: return
        if (envoi !== demandeSuivie) {
            demandeSuivie = envoi
            aJoue = false
            echecNote = false
        }
        // 2 : lecture en cours.
        if (etat == 2 && !aJoue) {
            // The first playing state of a request counts as one success. The memory is written on
            // fil, and later playing states are not counted again.
            aJoue = true
            val direct = envoi.envoi.direct
            ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Télé (lecteur standard) : réussite · ${envoi.envoi.type.code} · format ${envoi.envoi.format}")
            fil.lancerSurFil { memoire.reussite(direct) }
            return
        }
        // 1 : au repos ; raison 4 : erreur.
        if (etat != 1 || idle != 4 || arretVoulu || preparation || echecNote) return
        echecNote = true
        val direct = envoi.envoi.direct
        val joue = aJoue
        val chargement = !joue
        ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Télé (lecteur standard) : échec · ${envoi.envoi.type.code} · étape ${if (!joue) "chargement" else "lecture"} · format ${envoi.envoi.format}")
        if (relaisEnvoi.actif()) {
            surArretTeleRelais(envoi, chargement)
            return
        }
        // For a film that never played, the relay may take over. lancer reads occupeParTele to
        // choose zapping, so the TV is released first, and echecNote is reset so the relaunch can
        // report its own failure.
        if (!direct && !joue && relaisEnvoi.relaisApresRefus(envoi.envoi)) {
            ProviderNetworkGate.libererTele()
            echecNote = false
            lancer(envoi)
            return
        }
        // When the refusal looks like a format problem, other versions are offered. The plain
        // message is shown only if there are none.
        if (RegleEnvoiFilm.refusDeFormat(direct, envoi.envoi.format, chargement)) {
            ProviderNetworkGate.libererTele()
            if (!proposerAutresVersions(envoi)) hote.message(TextesCast.ouvertureImpossible(direct))
            prevenir()
            return
        }
        hote.message(if (!joue) TextesCast.ouvertureImpossible(direct) else TextesCast.coupures())
        if (!joue) {
            // refus runs on fil. A non-null text means this kind has just been withdrawn, and it
            // is shown in a dialog on the main thread.
            fil.lancerSurFil {
                val dit = memoire.refus(direct)
                if (dit != null) {
                    handler.post {
                        DialogButtons.builder(activite)
                            .setMessage(if (direct) TextesCast.directRetire(dit) else TextesCast.filmsRetires(dit))
                            .setPositiveButton(Tr.t("OK"), null).show()
                    }
                }
            }
        }
    }

    /** Relance le suivi périodique de la position. */
    private fun suivrePosition() {
        // The pending run is removed first, so only one tracking chain is ever scheduled.
        handler.removeCallbacks(suiviPosition)
        handler.postDelayed(suiviPosition, SUIVI_MS)
    }

    /** La télé s'est arrêtée pendant un envoi par le relais : refus au chargement ou coupure en cours de lecture. */
    private fun surArretTeleRelais(envoi: DemandeEnvoi, chargement: Boolean) {
        // The relay state is read before the relay is stopped below, since stopping it would lose
        // the position, the image flag and the address.
        val positionMs = relaisEnvoi.dernierePositionFilm()
        val image = relaisEnvoi.imageHevc()
        val adresse = relaisEnvoi.adresseFilm()
        val s = session
        // The single-block retry is tried at most once per load, because it sets unSeulBloc. It
        // needs a load-phase failure, an address and a session.
        if (chargement && !relaisEnvoi.unSeulBloc && adresse != null && s != null) {
            // Refus au chargement : un essai avec le film d'un seul bloc.
            relaisEnvoi.unSeulBloc = true
            echecNote = false
            // preparation hides the retry's intermediate TV states; the posted block resets it
            // whatever the outcome.
            preparation = true
            try {
                ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Relais MKV : la télé s'arrête sur la liste avant l'image · essai du film d'un seul bloc")
            } catch (_: Throwable) {
            }
            fil.lancerSurFil {
                val charge = try { charger(s, envoi.envoi, adresse, force = false) } catch (e: Throwable) { Erreurs.noter("cast", "servir le film d'un seul bloc", e); false }
                handler.post {
                    preparation = false
                    if (!charge) {
                        relaisEnvoi.arreter("chargement refusé par la télé")
                        ProviderNetworkGate.libererTele()
                        hote.message(TextesCast.ouvertureImpossible(false))
                    }
                    prevenir()
                }
            }
            // Screens are refreshed at once so they show the preparation while fil retries.
            prevenir()
            return
        }
        // The reason given to the relay matches the case handled by the when below.
        relaisEnvoi.arreter(if (chargement && image) "image refusée par la télé" else if (chargement) "la télé ne lit pas le film préparé" else "arrêt sur erreur de la télé")
        ProviderNetworkGate.libererTele()
        when {
            chargement && image -> {
                val message = "${TextesRelais.imageRefusee()} ${TextesCast.versionAutre()}"
                if (!proposerAutresVersions(envoi, message)) {
                    hote.message(TextesRelais.imageRefusee())
                }
            }
            chargement -> hote.message(TextesCast.ouvertureImpossible(false))
            else -> {
                // A mid-playback cut keeps the request and film position in aReprendre, so
                // reprendreSurTele can restart from there through the remote.
                relaisEnvoi.aReprendre = envoi to positionMs
                hote.message(TextesRelais.coupure())
                ouvrirTelecommande()
            }
        }
        prevenir()
    }

    /** Le relais s'est arrêté sur une erreur : la télé est arrêtée et l'utilisateur prévenu. */
    private fun surErreurRelais(e: Throwable) {
        // The position is read before arreter clears it. arretVoulu is set before the TV is
        // stopped, so the idle state that follows is not read as a TV failure.
        val d = demande
        val positionMs = relaisEnvoi.dernierePositionFilm()
        relaisEnvoi.arreter(relaisEnvoi.raison(e))
        arretVoulu = true
        try {
            session?.let {
                Preconditions.checkMainThread()
                it.remoteMediaClient
            }?.stop()
        } catch (e1: Throwable) {
            Erreurs.noter("cast", "arrêter la télé après l'arrêt du relais", e1)
        }
        ProviderNetworkGate.libererTele()
        when (e) {
            is TamponEntree.TropDeRelances -> {
                hote.message(TextesRelais.tropDeRelances())
                if (d != null) proposerAutresVersions(d)
            }
            is TamponEntree.Refus -> {
                // A provider refusal is also recorded in the memory. A non-null return from refus
                // brings up the withdrawal dialog.
                hote.message(TextesRelais.refusFournisseur())
                fil.lancerSurFil {
                    val dit = memoire.refus(false)
                    if (dit != null) {
                        handler.post {
                            DialogButtons.builder(activite).setMessage(TextesCast.filmsRetires(dit))
                                .setPositiveButton(Tr.t("OK"), null).show()
                        }
                    }
                }
            }
            else -> {
                // Any other relay error keeps the resume point, as a TV cut does.
                if (d != null) relaisEnvoi.aReprendre = d to positionMs
                hote.message(TextesRelais.coupure())
                ouvrirTelecommande()
            }
        }
        prevenir()
    }

    /** Réagit aux changements d'état du lecteur de la télé. */
    private fun surEtatMedia() {
        // Runs on every TV status update, and also from resultat. States during preparation are
        // ignored because a relay load passes through idle and loading states that mean nothing
        // yet.
        val s = session ?: return
        Preconditions.checkMainThread()
        val j = s.remoteMediaClient ?: return
        // Pendant la préparation, les états d'un chargement intermédiaire ne comptent pas.
        if (preparation) { prevenir(); return }
        val etat = j.playerState
        val etatPrecedent = dernierEtat
        dernierEtat = etat
        // 3 : en pause.
        if (etat == 3 && etatPrecedent != etat) sauverPosition(fini = false)
        // The standard receiver sends no reports, so success and failure are deduced from states
        // here; a custom receiver reports through surMessage.
        if (CastIdentifiant.standard()) suiviLecteurStandard(etat, j.idleReason)
        // 1 : au repos ; ne réagit qu'à un envoi de l'application.
        if (etat == 1 && etatPrecedent != etat && !arretVoulu && !preparation && demande != null && ProviderNetworkGate.occupeParTele()) {
            // Tant que la télé n'a pas lu la demande en cours, l'arrêt est un refus.
            val chargement = demandeSuivie !== demande || !aJoue
            // Raison 1 : fin normale ; raison 4 : erreur.
            if (j.idleReason == 1) {
                // With reason 1 the film ended normally, and finDeLecture saves and either
                // releases the TV or starts the countdown. Example: a relay film cut with reason 4
                // after playing goes to surArretTeleRelais; a non-relay stop for any other reason
                // only saves and releases.
                finDeLecture()
            } else if (relaisEnvoi.actif() && (chargement || j.idleReason == 4)) {
                surArretTeleRelais(demande!!, chargement)
            } else {
                sauverPosition(fini = false)
                if (relaisEnvoi.actif()) relaisEnvoi.toutArreter("arrêt par la télé")
                ProviderNetworkGate.libererTele()
            }
        }
        prevenir()
    }

    /**
     * The callback moves from the previous session's remote media client to the new one, so status
     * updates never come from two sessions.
     */
    private fun surSession(s: CastSession, reprise: Boolean) {
        session?.let {
            Preconditions.checkMainThread()
            it.remoteMediaClient
        }?.unregisterCallback(suiviMedia)
        session = s
        // Canal du récepteur, hors lecteur standard.
        if (!CastIdentifiant.standard()) {
            try {
                val auditeur = MessageReceivedCallback { _, _, message -> surMessage(message) }
                Preconditions.checkMainThread()
                val sel = s.i
                // The receiver channel is registered only when connected; failures are logged and
                // the session goes on without reports.
                if (sel != null && sel.isConnected()) sel.setMessageReceivedCallbacks("urn:x-cast:be.sowedo.tvzapeo", auditeur)
            } catch (e: Throwable) { Erreurs.noter("cast", "ouvrir le canal du récepteur", e) }
        }
        Preconditions.checkMainThread()
        s.remoteMediaClient?.registerCallback(suiviMedia)
        autorisationNotifications()
        // Un envoi retenu trop longtemps avant la connexion est abandonné.
        val attente = enAttente.takeIf { System.currentTimeMillis() - enAttenteDepuis < ATTENTE_CHOIX_MS }
        // Example: retenir at time t and a session at t+45 s launches the request; at t+70 s it is
        // dropped, because the limit is 60 s. With no pending request, a resumed session picks up
        // what the TV plays.
        enAttente = null
        if (attente != null) attente()?.let { lancer(it) } else if (reprise) retrouverLecture(s)
        // A relay resume point outlives the session. When no new request is launched, it becomes
        // demande again so the remote can offer to resume.
        if (attente == null) relaisEnvoi.aReprendre?.let { (envoi, _) ->
            if (demande == null) demande = envoi
            ouvrirTelecommande()
        }
        prevenir()
    }

    /** Fin de session : la télécommande et l'état courant tombent. */
    private fun surFinSession(s: CastSession) {
        // An end that belongs to a session other than the current one is ignored. With no current
        // session (for example after a timeout in arreter), it is still processed.
        if (session !== s && session != null) return
        val d = demande
        // The relay's position is kept before the relay stops, so the film can resume on a later
        // session.
        if (d != null && relaisEnvoi.actif()) relaisEnvoi.aReprendre = d to relaisEnvoi.dernierePositionFilm()
        relaisEnvoi.toutArreter("fin de la session")
        Preconditions.checkMainThread()
        s.remoteMediaClient?.unregisterCallback(suiviMedia)
        handler.removeCallbacks(tic)
        decompte = 0
        if (demande != null && ProviderNetworkGate.occupeParTele()) sauverPosition(fini = false)
        ProviderNetworkGate.libererTele()
        session = null
        demande = null
        preparation = false
        fermerTelecommande()
        prevenir()
    }

    /** Demande retenue en attendant qu'une session s'ouvre. */
    private var enAttente: (() -> DemandeEnvoi?)? = null
    /**
     * Set by retenir and compared in surSession against ATTENTE_CHOIX_MS.
     */
    private var enAttenteDepuis = 0L

    /** Message reçu du récepteur par son canal. */
    private fun surMessage(brut: String) {
        // Text that is not a JSON object is ignored. Only top-level keys are passed on, and a
        // report that RegleRapportRecepteur.lire cannot read is dropped.
        val map = try {
            JSONObject(brut).let { o -> o.keys().asSequence().associateWith { k -> o.opt(k) } }
        } catch (_: Throwable) { return }
        val constat = RegleRapportRecepteur.lire(map) ?: return
        ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, RegleRapportRecepteur.ligne(constat))
        // The memory is updated on fil before reagir runs on the main thread, so the refusal text
        // is known when the report is shown.
        fil.lancerSurFil {
            if (constat.reussite) memoire.reussite(constat.direct)
            val surRefus = if (RegleRapportRecepteur.refusDuFournisseur(constat)) memoire.refus(constat.direct) else null
            handler.post { reagir(constat, surRefus) }
        }
    }

    /** Ce que le rapport du récepteur montre à l'utilisateur. */
    private fun reagir(constat: RegleRapportRecepteur.Rapport, surRefus: String?) {
        // A failure report saves the position and releases the TV before any message. A withdrawal
        // dialog, if refus returned text, comes after the report's own message.
        if (constat.echec) {
            sauverPosition(fini = false)
            ProviderNetworkGate.libererTele()
        }
        val d = demande
        when (RegleRapportRecepteur.message(constat)) {
            // A version refusal offers other versions; the plain message is shown when there is no
            // request or no alternative.
            RegleRapportRecepteur.Message.VERSION -> if (d == null || !proposerAutresVersions(d)) hote.message(TextesCast.versionRefusee())
            RegleRapportRecepteur.Message.OUVERTURE -> hote.message(TextesCast.ouvertureImpossible(constat.direct))
            RegleRapportRecepteur.Message.COUPURES -> hote.message(TextesCast.coupures())
            RegleRapportRecepteur.Message.FOURNISSEUR -> hote.message(TextesCast.fournisseurArrete())
            null -> {}
        }
        if (surRefus != null) {
            DialogButtons.builder(activite)
                .setMessage(if (constat.direct) TextesCast.directRetire(surRefus) else TextesCast.filmsRetires(surRefus))
                .setPositiveButton(Tr.t("OK"), null).show()
        }
        prevenir()
    }

    /** Fin d'un envoi lancé par lancer. */
    private fun resultat(issue: RegleOrdreEnvoi.Issue, envoi: DemandeEnvoi) {
        // Both flags are cleared whatever the outcome, so later TV states are read normally again.
        preparation = false
        arretVoulu = false
        when (issue) {
            RegleOrdreEnvoi.Issue.ENVOYE -> {
                // Sending succeeded, so the periodic position saving starts.
                suivrePosition()
                val j = session?.let {
                    Preconditions.checkMainThread()
                    it.remoteMediaClient
                }
                // dernierEtat = 0 makes the next state read count as a transition. Example: a TV
                // already idle with reason 4 may send no further update, so surEtatMedia is called
                // right away to catch the failure.
                dernierEtat = 0
                // Un état déjà établi n'enverra pas de mise à jour : il est lu tout de suite.
                if (j != null && (j.playerState != 1 || j.idleReason == 4)) surEtatMedia()
            }
            RegleOrdreEnvoi.Issue.CONNEXION_NON_RENDUE -> hote.message(TextesCast.connexionOccupee())
            RegleOrdreEnvoi.Issue.REFUSE_PAR_LA_TELE -> {
                ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Télé : chargement refusé · ${envoi.envoi.type.code} · format ${envoi.envoi.format}")
                // relaisADit is consumed once: the relay's own message replaces this one.
                if (relaisADit) {
                    relaisADit = false
                } else if (envoi.envoi.direct || !proposerAutresVersions(envoi)) {
                    hote.message(TextesCast.ouvertureImpossible(envoi.envoi.direct))
                }
            }
            // The relay's chosen version is taken and cleared. Unless the refusal was a known
            // alternative, the device is reported as lacking the encoder, and other versions are
            // offered first.
            RegleOrdreEnvoi.Issue.VERSION_REFUSEE -> {
                val versionChoisie = relaisEnvoi.versionChoisie
                relaisEnvoi.versionChoisie = null
                if (relaisEnvoi.refus != RegleDepartEnvoi.Depart.AUTRE_CONNUE) {
                    if (!proposerAutresVersions(envoi, TextesRelais.appareilSansEncodeur())) {
                        hote.message(TextesRelais.appareilSansEncodeur())
                    }
                } else if (versionChoisie != null) {
                    envoyer(versionChoisie)
                } else {
                    hote.message(TextesCast.ouvertureImpossible(false))
                }
            }
        }
        prevenir()
    }

    /** Propose les autres versions de la demande ; faux s'il n'y en a pas. */
    private fun proposerAutresVersions(envoi: DemandeEnvoi, texte: String = TextesCast.versionAutre()): Boolean {
        // Returns true as soon as the choice dialog is shown, even if the user cancels. Each
        // choice checks the connection and builds its version only when tapped, and a null version
        // shows the cannot-open message.
        val autresVersions = envoi.autresVersions
        if (autresVersions.isEmpty()) return false
        val annuler = TextesCast.annuler()
        val choix = autresVersions.map { (nom, version) ->
            PropositionAutreVersion.Choix(nom) {
                if (!connectee()) {
                    hote.message(TextesCast.pasDeReponse())
                } else {
                    val autre = version()
                    if (autre != null) envoyer(autre) else hote.message(TextesCast.ouvertureImpossible(false))
                }
            }
        }
        PropositionAutreVersion.montrer(activite, texte, annuler, choix) {}
        return true
    }

    /** Reprend dans l'application une lecture que la télé joue déjà. */
    private fun retrouverLecture(s: CastSession) {
        // Only a TV that is neither 0 nor idle (1) is picked up. The JSON from j.mediaInfo?.customData is
        // read with the keys that charger puts in cSon, and an unknown type code stops here.
        Preconditions.checkMainThread()
        val j = s.remoteMediaClient ?: return
        val etat = j.playerState
        if (etat == 0 || etat == 1) return
        val donnees = j.mediaInfo?.customData ?: return
        val type = Envoi.Type.deCode(donnees.optString("type")) ?: return
        val titre = donnees.optString("titre")
        val sousTitre = donnees.optString("sousTitre")
        val image = donnees.optString("image")
        val id = donnees.optString("id")
        val parent = donnees.optString("parent")
        val format = donnees.optString("format")
        // The rebuilt request has an empty address and a 0 start. Blank strings become null, as
        // charger sent "" for them.
        val envoi = Envoi(
            type, "", 0L, titre, sousTitre.takeIf { !it.isBlank() }, image.takeIf { !it.isBlank() }, null, id,
            parent.takeIf { !it.isBlank() }, format,
        )
        // The TV is marked as holding the provider, so avantLecture blocks the phone and position
        // tracking keeps running.
        ProviderNetworkGate.occuperParTele()
        // A request for the same id is kept with its callbacks; only a different id is replaced by
        // a minimal request that resumes through the host's default path.
        if (demande?.envoi?.id != envoi.id) {
            demande = DemandeEnvoi(envoi, null, null, { position: Long -> hote.reprendreParDefaut(envoi, position) }, null, null, null, null, 0xF6, null)
        }
        suivrePosition()
        ouvrirTelecommande()
    }

    /**
     * Updated by the Cast state listener and by pret; false until Cast is ready.
     */
    fun getAppareils() = appareils

    /** Le sélecteur d'appareils ; nul tant que Cast n'est pas prêt. */
    fun selecteur(): MediaRouteSelector? = contexte?.mergedSelector

    /**
     * Null until pret has stored the context.
     */
    fun etatCast(): Int? = contexte?.castState

    /**
     * Gives 0 when there is no session or remote media client.
     */
    fun etat(): Int = session?.let {
        Preconditions.checkMainThread()
        it.remoteMediaClient
    }?.playerState ?: 0

    /**
     * When the relay knows the film's duration, that value wins. A missing or negative TV duration
     * gives 0.
     */
    fun dureeMs(): Long {
        // La durée connue du relais passe avant celle de la télé.
        val duree = relaisEnvoi.dureeFilmMs().takeIf { it > 0 } ?: 0L
        if (duree > 0L) return duree
        val lue = session?.let {
            Preconditions.checkMainThread()
            it.remoteMediaClient
        }?.streamDuration
        return if (lue == null || lue < 0L) 0L else lue
    }

    /** Position dans le film : celle de la télé, corrigée par le relais. */
    fun positionMs(): Long {
        // A missing or negative TV position becomes 0 before the relay maps it into the film's
        // time.
        val teleMs = session?.let {
            Preconditions.checkMainThread()
            it.remoteMediaClient
        }?.approximateStreamPosition.let { if (it == null || it < 0L) 0L else it }
        return relaisEnvoi.positionFilm(teleMs)
    }

    /**
     * Example: at 30000 ms with a delta of -60000 ms, aller(0) is called and not a negative
     * position.
     */
    fun deplacer(deltaMs: Long) = aller((positionMs() + deltaMs).coerceAtLeast(0L))

    /** Saut vers une position du film ; le relais peut imposer une relance depuis cette position. */
    fun aller(ms: Long) {
        // The relay can translate the film position into a TV position. It can also require a
        // relaunch from that film position, which goes through lancer and not through a seek.
        val s = session ?: return
        Preconditions.checkMainThread()
        val j = s.remoteMediaClient ?: return
        var position = ms
        val saut = relaisEnvoi.saut(ms)
        if (saut != null) {
            when (saut) {
                is RegleSautRelais.Saut.Relance -> {
                    demande?.let { lancer(it.depuis(saut.positionFilmMs)) }
                    return
                }
                is RegleSautRelais.Saut.Direct -> position = saut.positionTeleMs
            }
        }
        // Seek errors are logged, not thrown, so the remote stays usable.
        try {
            j.seek(MediaSeekOptions(position))
        } catch (e: Throwable) {
            Erreurs.noter("cast", "déplacer la lecture sur la télé", e)
        }
    }

    fun enLecture(): Boolean = session?.let {
        Preconditions.checkMainThread()
        it.remoteMediaClient
    }?.isPlaying == true

    /**
     * The command depends on what isPlaying reports right now. The position is saved half a second
     * after the command and not in the same call.
     */
    fun basculerPause() {
        val s = session ?: return
        Preconditions.checkMainThread()
        val j = s.remoteMediaClient ?: return
        try {
            if (j.isPlaying) j.pause() else j.play()
        } catch (e: Throwable) {
            Erreurs.noter("cast", "pause ou lecture sur la télé", e)
        }
        handler.postDelayed({ sauverPosition(fini = false) }, 500L)
    }

    /**
     * The resume point is cleared only after the connection check, so a failed attempt can be
     * retried.
     */
    fun reprendreSurTele() {
        val (envoi, position) = relaisEnvoi.aReprendre ?: return
        if (!connectee()) { hote.message(TextesCast.pasDeReponse()); return }
        relaisEnvoi.aReprendre = null
        lancer(envoi.depuis(position))
    }

    /** Reprend sur le téléphone la lecture en cours sur la télé. */
    fun reprendreSurTelephone() {
        // The countdown is cancelled first. Without a session, the phone simply resumes from 0.
        val s = session
        val envoi = demande ?: return
        handler.removeCallbacks(tic)
        decompte = 0
        if (s == null) {
            envoi.reprendreTelephone(0L)
            return
        }
        // A direct resumes at 0. The position is read before the TV stops and arretVoulu is set,
        // so the coming idle state is not taken for a failure.
        val positionMs = if (!envoi.envoi.direct) positionMs() else 0L
        sauverPosition(fini = false)
        arretVoulu = true
        // Stopping the TV waits on the main thread, so the reprise order runs on fil. The phone
        // resume is posted back to the main thread.
        fil.lancerSurFil {
            try {
                RegleOrdreEnvoi.reprendre(ReprendreTelephone(positionMs, this@CastEnvoi, s, envoi))
            } catch (e: Throwable) {
                Erreurs.noter("cast", "reprendre sur le téléphone", e)
            }
        }
    }

    /** Retient une demande à lancer dès qu'une session s'ouvrira. */
    fun retenir(attente: () -> DemandeEnvoi?) {
        // The request is built lazily, when surSession runs, and the timestamp limits how long it
        // can wait.
        enAttente = attente
        enAttenteDepuis = System.currentTimeMillis()
    }

    /**
     * Returns true when Back was handled by showing the stop confirmation, and false when the
     * remote is closed or the rule does not ask for the dialog.
     */
    fun retourTelecommande(): Boolean {
        if (telecommande?.ouvert != true) return false
        if (RegleSortieTelecommande.effet(RegleSortieTelecommande.Action.RETOUR, envoiEnCours()) != RegleSortieTelecommande.Effet.FENETRE) return false
        try {
            DialogButtons.builder(activite)
                .setMessage(TextesCast.arreterLaLecture())
                .setPositiveButton(Tr.t("Arrêter")) { _, _ -> arreter() }
                .setNegativeButton(Tr.t("Continuer"), null)
                .show()
        } catch (e: Throwable) {
            Erreurs.noter("cast", "demander l'arrêt de la lecture sur la télé", e)
        }
        return true
    }

    /**
     * Nothing is saved without a request, for a direct, for a blank id or without the host's
     * resume store. Example: fini with a duration of 2700000 saves 2700000; a position of 0 is
     * never written.
     */
    private fun sauverPosition(fini: Boolean) {
        val envoi = demande ?: return
        val d = envoi.envoi
        // Rien à reprendre pour un direct ou un envoi sans id.
        if (d.direct || d.id.isBlank()) return
        val reprises = hote.reprises() ?: return
        val durée = dureeMs()
        // Fini : la position notée est la durée entière.
        val positionMs = if (fini && durée > 0) durée else positionMs()
        try { if (positionMs > 0) reprises.save(d.type.cleReprise, d.id, positionMs, durée) }
        catch (e: Throwable) { Erreurs.noter("cast", "noter la position lue sur la télé", e) }
    }

    /** Ouvre Google Cast, à l'ouverture de l'activité. */
    fun brancher() {
        // The diagnostic is logged even when Cast cannot be used. Registration in actifs and
        // everything after it happen only when possible() is true.
        try {
            ActivityLog(activite).record(
                ActivityLog.Event.ENVOI_TELE,
                RegleDiagnosticCast.appareil(true, AppareilEnvoi.permis(activite), servicesGoogle()),
            )
        } catch (_: Throwable) {
        }
        if (!possible()) return
        actifs[activite] = this
        CapaciteRelais.verifier(activite)
        // Actions from the relay service are posted to the main thread, where the TV commands run.
        ServiceRelais.actions = ServiceRelais.Actions({ handler.post { basculerPause() } }, { handler.post { arreter() } })
        try {
            // Both the success and the failure listeners use surEcranExec, so pret always runs on
            // the main thread.
            val tache = CastContext.getSharedInstance(activite.applicationContext, surEcranExec)
            tache.addOnSuccessListener(surEcranExec) { c: CastContext ->
                pret(c)
                try {
                    ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Google Cast prêt · " + RegleDiagnosticCast.etatCast(c.castState))
                } catch (_: Throwable) {
                }
            }
            tache.addOnFailureListener(surEcranExec) { _: Exception ->
                ActivityLog(activite).record(ActivityLog.Event.ENVOI_TELE, "Google Cast ne démarre pas sur cet appareil")
            }
        } catch (e: Throwable) {
            Erreurs.noter("cast", "ouvrir Google Cast", e)
        }
    }

    /** Google Cast est prêt : écoute de l'état, des sessions, et reprise d'une session déjà ouverte. */
    private fun pret(contexte: CastContext) {
        // A destroyed activity gets no listeners. The context is stored first, so selecteur and
        // disponible become usable.
        if (activite.isDestroyed) return
        this.contexte = contexte
        val gestionnaire = contexte.sessionManager
        // The state listener follows the devices from here on.
        contexte.addCastStateListener(etatCast)
        Preconditions.checkMainThread()
        // Session events feed surSession and surFinSession from here on.
        gestionnaire.a(ecouteSession)
        appareils = contexte.castState != 1
        Preconditions.checkMainThread()
        Preconditions.checkMainThread()
        val courante = gestionnaire.currentCastSession
        // A session that already exists, and for which isConnected is true, is taken up as a resume,
        // so a TV that is already playing is recovered.
        val s = (courante as? CastSession)?.takeIf { it.isConnected }
        if (s != null) surSession(s, true)
        prevenir()
    }

    /**
     * Undoes brancher and pret. It also cancels the tracking loop and the countdown, so nothing
     * posted outlives the activity.
     */
    fun debrancher() {
        actifs.remove(activite)
        telecommande?.liberer()
        telecommande = null
        handler.removeCallbacks(suiviPosition)
        handler.removeCallbacks(tic)
        val c = contexte
        if (c != null) {
            try {
                c.removeCastStateListener(etatCast)
                Preconditions.checkMainThread()
                c.sessionManager.d(ecouteSession)
            } catch (e: Throwable) {
                Erreurs.noter("cast", "débrancher Google Cast", e)
            }
        }
        session?.let {
            Preconditions.checkMainThread()
            it.remoteMediaClient
        }?.unregisterCallback(suiviMedia)
        // fil is created only at construction. shutdownNow interrupts blocking waits in progress,
        // such as the sleeps and latches used by the send steps.
        fil.shutdownNow()
    }

    /** Les services Google Play sont-ils disponibles ? */
    private fun servicesGoogle(): Boolean =
        try {
            // Any exception counts as services being unavailable.
            GoogleApiAvailability.d.b(activite, GoogleApiAvailabilityLight.a) == 0
        } catch (_: Throwable) {
            false
        }

    /**
     * True once pret has run.
     */
    fun disponible(): Boolean = contexte != null

    fun possible(): Boolean = AppareilEnvoi.permis(activite) && servicesGoogle()

    /** Vrai le temps que le fil prépare l'envoi. */
    fun getPreparation() = preparation

    fun getDemande() = demande

    /**
     * False without a session.
     */
    fun connectee(): Boolean = session?.isConnected == true

    /**
     * Null when the relay is not preparing anything.
     */
    fun preparationRelais(): Int? = relaisEnvoi.preparation

    fun repriseTelePossible(): Boolean = relaisEnvoi.aReprendre != null

    /**
     * The name comes from the session; a missing or blank name falls back to the generic TV text.
     */
    fun nomTele(): String = session?.let {
        Preconditions.checkMainThread()
        it.castDevice
    }?.friendlyName?.takeIf { it.isNotBlank() } ?: TextesCast.laTele()

    fun permis(direct: Boolean): Boolean = memoire.permis(direct)

    /** Exécute l'action sur le fil principal et attend son résultat (5 s au plus) ; nul en cas d'erreur. */
    internal fun <T> surEcranEtAttendre(action: () -> T?): T? {
        // On the main thread, the action runs directly; posting it and waiting would block the
        // very thread that must run it. Errors are logged and give null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return try { action() } catch (e: Throwable) { Erreurs.noter("cast", "commande de la télé", e); null }
        }
        val rendu = CountDownLatch(1)
        var boite: T? = null
        handler.post {
            val valeur = try { action() } catch (e: Throwable) { Erreurs.noter("cast", "commande de la télé", e); null }
            boite = valeur
            rendu.countDown()
        }
        // After 5 s, null is returned even though the posted action may still run later.
        return if (rendu.await(5, TimeUnit.SECONDS)) boite else null
    }

    /** Demande une fois l'autorisation des notifications. */
    private fun autorisationNotifications() {
        // Asked only from Android 13 on, and at most once. The flag is written before the request,
        // so a refusal is never asked again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (activite.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        val prefs = activite.getSharedPreferences("cast_refus", Context.MODE_PRIVATE)
        if (prefs.getBoolean("notif_demandee", false)) return
        prefs.edit().putBoolean("notif_demandee", true).apply()
        activite.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CODE_NOTIFICATIONS)
    }

    /** Demande une fois l'accès au réseau local, dont Google Cast a besoin. */
    fun autorisationReseauLocal() {
        // Below SDK level 37, or when Cast cannot be used, nothing is asked. The once-only flag
        // lives in the same preference file as the notification flag.
        if (Build.VERSION.SDK_INT < 37 || !possible()) return
        if (activite.checkSelfPermission(RESEAU_LOCAL) == PackageManager.PERMISSION_GRANTED) return
        val prefs = activite.getSharedPreferences("cast_refus", Context.MODE_PRIVATE)
        if (prefs.getBoolean("reseau_demande", false)) return
        prefs.edit().putBoolean("reseau_demande", true).apply()
        activite.requestPermissions(arrayOf(RESEAU_LOCAL), CODE_RESEAU_LOCAL)
    }

    /** Attend que le fournisseur soit libre : fin de lecture sur le téléphone, appels finis, pause respectée. */
    private fun attendreFournisseurLibre(): Boolean {
        // Three waits in a row: the phone's playback ends, API calls go idle, then the provider's
        // pause. Each of the first two allows up to 15 s, with polls every 100 ms.
        if (!ProviderNetworkGate.attendreFinDeLecture(ATTENTE_CONNEXION_MS) { true }) return false
        val limite = System.currentTimeMillis() + ATTENTE_CONNEXION_MS
        while (!ProviderNetworkGate.isApiIdle()) {
            if (System.currentTimeMillis() > limite) return false
            Thread.sleep(PAS_MS)
        }
        return attendrePauseFournisseur()
    }

    /** Attend la pause demandée par le fournisseur entre deux flux ; faux si elle dépasse la limite. */
    internal fun attendrePauseFournisseur(): Boolean {
        // Example: a required wait of 3000 ms is slept in 100 ms steps, rereading the remaining
        // wait each time. If the wait would end more than 70 s after the start, false is returned
        // at once.
        val limite = System.currentTimeMillis() + ATTENTE_PAUSE_MAX_MS
        var attente = ProviderNetworkGate.nextStreamWaitMs()
        while (attente > 0L) {
            if (System.currentTimeMillis() + attente > limite) return false
            Thread.sleep(minOf(attente, PAS_MS))
            attente = ProviderNetworkGate.nextStreamWaitMs()
        }
        return true
    }

    /** Attend que la télé soit au repos ; faux à l'échéance. */
    internal fun attendreArret(s: CastSession): Boolean {
        // A null read, whether from no remote media client, an error or the 5 s limit, counts as
        // stopped. Otherwise the loop polls every 100 ms for up to 5 s.
        val limite = System.currentTimeMillis() + ATTENTE_ARRET_MS
        while (System.currentTimeMillis() < limite) {
            val etat = surEcranEtAttendre<Int> {
                Preconditions.checkMainThread()
                s.remoteMediaClient?.playerState
            } ?: return true
            // 0 and idle (1) both count as stopped.
            if (etat == 0 || etat == 1) return true
            Thread.sleep(PAS_MS)
        }
        return false
    }

    /**
     * Unlike lancer, this gives up at once when the session is not connected.
     */
    fun envoyer(envoi: DemandeEnvoi) {
        if (!connectee()) return
        lancer(envoi)
    }

    /** Vrai si la lecture peut commencer sur le téléphone ; sinon la télé lit et la télécommande s'ouvre. */
    fun avantLecture(): Boolean {
        // Called before phone playback; while the TV holds the provider, the phone must not open a
        // second stream.
        if (!ProviderNetworkGate.occupeParTele()) return true
        hote.message(TextesCast.teleOccupee())
        ouvrirTelecommande()
        return false
    }

    /**
     * No request always means nothing in progress; otherwise RegleSortieTelecommande combines
     * preparation, TV use, relay activity, resume point and countdown.
     */
    fun envoiEnCours(): Boolean {
        if (demande == null) return false
        return RegleSortieTelecommande.enCours(
            preparation,
            ProviderNetworkGate.occupeParTele(),
            relaisEnvoi.preparation != null || relaisEnvoi.actif(),
            relaisEnvoi.aReprendre != null,
            decompte > 0,
        )
    }

    fun teleLit(): Boolean = ProviderNetworkGate.occupeParTele()

    /**
     * Listeners are called from prevenir on the main thread.
     */
    fun ecouter(ecouteur: () -> Unit) { ecouteurs.add(ecouteur) }
    fun oublier(ecouteur: () -> Unit) { ecouteurs.remove(ecouteur) }

    /** Touches de volume pendant que la télé lit : elles règlent le volume de la télé. Vrai si consommée. */
    fun toucheVolume(event: KeyEvent): Boolean {
        // Both key-down and key-up are consumed while the TV plays, so the phone's own volume does
        // not change; only key-down changes the TV.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        val s = session ?: return false
        if (!s.isConnected || !ProviderNetworkGate.occupeParTele()) return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            val sens = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) 1 else -1
            try {
                Preconditions.checkMainThread()
                val ms = s.i
                val courant = if (ms != null && ms.isConnected()) {
                    Preconditions.checkState("Not connected to device", ms.isConnected())
                    ms.volume
                } else {
                    0.0
                }
                // Steps of 0.05 are clamped to [0, 1]: 0.97 goes up to 1.0. If the volume cannot
                // be read, the base is 0, so up gives 0.05.
                s.setVolume((sens * 0.05 + courant).coerceIn(0.0, 1.0))
            } catch (e: Throwable) {
                Erreurs.noter("cast", "volume de la télé", e)
            }
        }
        return true
    }

    fun decompte(): Int = decompte

    /** Annule l'enchaînement vers l'épisode suivant. */
    fun annulerSuivant() {
        // The receiver is told 0 seconds so its countdown display clears. The TV is released,
        // since the countdown had kept it held.
        if (decompte <= 0) return
        decompte = 0
        handler.removeCallbacks(tic)
        envoyerAuRecepteur(JSONObject().put("genreMessage", "decompte").put("secondes", 0))
        ProviderNetworkGate.libererTele()
        prevenir()
    }

    /** Arrête la lecture sur la télé et ferme la télécommande. */
    fun arreter() {
        // The position is saved, and the resume point and relay cleared, before the session end is
        // requested.
        handler.removeCallbacks(tic)
        decompte = 0
        sauverPosition(fini = false)
        fermerTelecommande()
        relaisEnvoi.aReprendre = null
        relaisEnvoi.toutArreter("arrêt demandé")
        val s = session
        val c = contexte
        if (c != null) {
            try {
                Preconditions.checkMainThread()
                c.sessionManager.endCurrentSession(true)
            } catch (e: Throwable) {
                Erreurs.noter("cast", "arrêter la télé", e)
            }
        }
        // Si la fin de session n'arrive pas, elle est traitée après le délai.
        s?.let { handler.postDelayed({ if (session === it) surFinSession(it) }, ATTENTE_ARRET_MS) }
    }

    /** Change de chaîne sur la télé pendant un direct. */
    fun zapper(item: CatalogItem) {
        // Only a request with versChaine (a direct) can change channel. The new request is built
        // on fil, and a null result or an error shows the cannot-open message.
        val versChaine = demande?.versChaine ?: return
        fil.lancerSurFil {
            val envoi = try {
                versChaine(item)
            } catch (e: Throwable) {
                Erreurs.noter("cast", "préparer la chaîne pour la télé", e)
                null
            }
            handler.post {
                if (envoi == null) hote.message(TextesCast.ouvertureImpossible(true)) else envoyer(envoi)
            }
        }
    }

    /**
     * Time limits in milliseconds, with permission request codes the host uses to recognise their
     * results.
     */
    companion object {
        private const val ATTENTE_ARRET_MS = 5000L
        private const val ATTENTE_CHARGEMENT_MS = 20000L
        private const val ATTENTE_CHOIX_MS = 60000L
        private const val ATTENTE_CONNEXION_MS = 15000L
        private const val ATTENTE_PAUSE_MAX_MS = 70000L
        const val CODE_NOTIFICATIONS = 3381
        const val CODE_RESEAU_LOCAL = 3382
        private const val PAS_MS = 100L
        private const val RESEAU_LOCAL = "android.permission.ACCESS_LOCAL_NETWORK"
        private const val SUIVI_MS = 10000L

        /** L'envoi de chaque activité branchée. */
        private val actifs = WeakHashMap<Activity, CastEnvoi>()

        /**
         * With no registered instance for the activity, phone playback is allowed.
         */
        fun avantLecture(activity: Activity?): Boolean = de(activity)?.avantLecture() ?: true

        /**
         * Finds the instance that brancher registered for this activity; returns null before
         * brancher, after debrancher, or when Cast was not possible.
         */
        fun de(activity: Activity?): CastEnvoi? = if (activity != null) actifs[activity] else null
    }
}
