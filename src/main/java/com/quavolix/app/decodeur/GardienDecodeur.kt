/*
 * Ties the player to decoder selection, one playback at a time. nouvelleLecture writes the
 * previous play's récit and resets the per-play state. surFormat then either refuses the format
 * before playback or builds a ChaineRepli from the remembered choice and the device candidates.
 * While the video plays, decodeurVoulu steers the decoder that opens, apresEchec moves along the
 * chain after video errors, and premiereImage stores the decoder that worked. All public methods
 * share one monitor, so the chain and keys change consistently.
 */
package com.quavolix.app.decodeur

import android.content.Context
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

/** La liaison entre le lecteur et le choix du décodeur : chaîne de repli du format en cours,
 *  mémoire des décodeurs retenus et récit de chaque lecture dans le journal. */
class GardienDecodeur(context: Context, private var lecteur: String) {

    /** Appelé sur le thread principal quand le format est refusé avant la lecture. */
    @Volatile var surFormatNonLisible: (() -> Unit)? = null

    /** Appelé sur le thread principal quand la mémoire ne retient aucun décodeur pour ce format. */
    @Volatile var surAucunDecodeur: (() -> Unit)? = null

    /**
     * The application context is kept so that this object does not hold on to an Activity.
     */
    private val app = context.applicationContext

    private val memoire = MemoireDecodeur(app)

    private val principal = Handler(Looper.getMainLooper())

    /**
     * Title and series keys of the current play are passed with each memory read and write, even
     * when null.
     */
    private var cleTitre: String? = null
    private var cleSerie: String? = null

    /**
     * This stays null until surFormat builds a chain for the current format, and nouvelleLecture
     * sets it back to null.
     */
    private var chaine: ChaineRepli? = null
    /**
     * When this is null, fin derives the outcome from the chain.
     */
    private var issue: RecitDecodeur.Issue? = null
    /**
     * It starts true so that fin writes nothing before the first nouvelleLecture, which sets it to
     * false.
     */
    private var raconte = true
    private var derniereErreur: String? = null
    private val fluidite = RegleFluidite()

    /** Vrai quand le format de la lecture en cours a été refusé avant la lecture. */
    @Volatile var refuseAvantLecture = false
        private set

    private val actif get() = true

    /** Vrai si l'erreur ou l'une de ses causes signale un codec sans ressources libres. */
    private fun ressourcesManquantes(e: PlaybackException): Boolean =
        generateSequence<Throwable>(e) { it.cause }.take(8).any { e1 ->
            (e1 is MediaCodec.CodecException && (e1.errorCode == 1100 || e1.errorCode == 1101)) ||
                e1.message?.contains("insufficient resource", ignoreCase = true) == true
        }

    /** Décide de la suite après une erreur de lecture : passer au décodeur suivant de la chaîne,
     *  constater qu'elle est épuisée, ou laisser l'erreur à d'autres si elle ne concerne pas l'image. */
    @Synchronized
    fun apresEchec(e: PlaybackException, seuil: Long): Suite {
        if (!actif) return Suite.NON_CONCERNE
        // In Media3, type 1 is a renderer error, the only kind that carries the failing renderer's
        // format; for any other error the MIME type stays null.
        val mime = (e as? ExoPlaybackException)?.takeIf { it.type == 1 }?.rendererFormat?.sampleMimeType
        if (!RegleEchec.INSTANCE.echecImage(e.errorCode, mime, e.cause?.javaClass?.simpleName)) return Suite.NON_CONCERNE
        // With no chain, or with a chain that is exhausted, the error is left to the caller.
        val cask = chaine?.takeIf { !it.epuisee } ?: return Suite.NON_CONCERNE
        val ouverts = CompteurDecodeurs.INSTANCE.ouverts()
        // The cause combines the error code, a resource check over up to eight nested causes, and
        // the number of decoders open right now.
        val cause = RegleEchec.INSTANCE.cause(e.errorCode, ressourcesManquantes(e), RegleEchec.INSTANCE.ouvertsAilleurs(e.errorCode, ouverts))
        derniereErreur = "${e.errorCodeName} (${e.errorCode}) · profil ${RegleFormat.INSTANCE.nomProfil(cask.format.mime, cask.format.profil)} · ${cask.format.bits} bits"
        // Un décodeur seulement occupé n'est pas oublié de la mémoire.
        cask.enCours()?.let { leque ->
            if (cause != CauseEchec.OCCUPE) memoire.oublier(cleTitre, cleSerie, cask.format.cle, leque)
        }
        // The chain receives the cause, the threshold and the open count, and returns null once no
        // decoder remains.
        val suivant = cask.apresEchec(cause, seuil, ouverts)
        if (suivant != null) return Suite.REPRENDRE
        // Chaîne épuisée : on retient qu'aucun décodeur ne convient à ce format.
        if (cask.repliAApprendre()) memoire.retenir(cleTitre, cleSerie, cask.format.cle, ChoixDecodeur.AUCUN)
        return Suite.EPUISEE
    }

    /** Note le décodeur réellement ouvert pour la chaîne en cours. */
    @Synchronized
    fun decodeurOuvert(t: String) {
        // Unlike decodeurVoulu, this makes no MIME check; without a chain, nothing is recorded.
        chaine?.decodeurReel = t
    }

    /** Le décodeur à ouvrir pour ce type MIME, s'il correspond au format de la chaîne en cours. */
    @Synchronized
    fun decodeurVoulu(t: String): String? {
        val c = chaine ?: return null
        // A MIME type other than the chain's gets null, so only the chain's own format is steered.
        if (c.format.mime != t) return null
        return c.courant()
    }

    /** Suite à donner après un échec de lecture. */
    enum class Suite { NON_CONCERNE, REPRENDRE, EPUISEE }

    /** Clôt le récit de la lecture précédente et repart de zéro pour une nouvelle. */
    @Synchronized
    fun nouvelleLecture(cleTitre: String?, cleSerie: String?, lecteur: String) {
        // fin runs first, while the previous keys, player name and chain are still set, so the old
        // play is written with its own data.
        fin()
        this.cleTitre = cleTitre
        this.cleSerie = cleSerie
        this.lecteur = lecteur
        chaine = null
        issue = null
        raconte = false
        derniereErreur = null
        refuseAvantLecture = false
        fluidite.raz()
    }

    /** L'issue de la lecture, pour écrire le récit. */
    @Synchronized
    fun issue(issue: RecitDecodeur.Issue) {
        this.issue = issue
    }

    /** Vrai si le décodeur en cours est logiciel. */
    @Synchronized
    fun logiciel(): Boolean = chaine?.logiciel(chaine?.enCours()) == true

    /** Note des images perdues ; vrai quand la règle de fluidité juge la lecture à revoir. */
    @Synchronized
    fun imagesPerdues(n: Int, maintenant: Long): Boolean {
        // logiciel takes the same monitor again; Java monitors are reentrant, so this call does
        // not block.
        return fluidite.noter(logiciel(), n, maintenant)
    }

    /** Prépare la chaîne de repli pour le format de la piste vidéo qui arrive. */
    @Synchronized
    fun surFormat(formatPiste: Format) {
        if (!actif) return
        // A track that formatImage cannot describe leaves the current chain untouched.
        val format = DecodeursAppareil.INSTANCE.formatImage(formatPiste) ?: return
        // Même format que la chaîne en cours : rien à refaire.
        if (chaine?.let { it.format.cle == format.cle && it.format.mime == format.mime } == true) return
        val app = app
        val diffusables = DecodeursAppareil.INSTANCE.candidats(app, formatPiste)
        // On refuse d'entrer plutôt que de lancer une lecture que ce lecteur ne tiendra pas.
        if (RegleFormatNonLisible.INSTANCE.lecteurConcerne(lecteur) &&
            RegleFormatNonLisible.INSTANCE.refuser(format, diffusables)) {
            // The flag is set before the callback is posted, so the callback already sees the
            // refusal.
            refuseAvantLecture = true
            cleTitre?.let { MemoireFormatNonLisible(app).retenir(it, format) }
            // A logging failure is noted rather than thrown, so the callback is still posted.
            runCatching {
                ActivityLog(app).record(
                    ActivityLog.Event.LECTURE_DECODEUR,
                    RegleFormatNonLisible.INSTANCE.ligne(format.cle, lecteur, format.texte(), false),
                )
            }.onFailure { Erreurs.noter("decodeur", "écrire le refus avant lecture", it) }
            // The callback is read only when the post runs on the main looper, after this lock is
            // released.
            principal.post { surFormatNonLisible?.invoke() }
            // No chain is built for this format.
            return
        }
        val memo = memoire.preference(cleTitre, cleSerie, format.cle)
        // A remembered AUCUN makes this order empty; any other remembered name that is still a
        // candidate comes first.
        val baurier = ChoixDecodeur.ordre(diffusables, memo?.decodeur)
        // L'origine n'est gardée que si le décodeur retenu est bien en tête de l'ordre.
        val origine = memo?.takeIf { it.decodeur == ChoixDecodeur.AUCUN || baurier.firstOrNull() == it.decodeur }?.origine
        chaine = ChaineRepli(format, baurier, origine, diffusables)
        // With an empty order the chain exists but offers nothing, and fin defaults the outcome to
        // ECHEC.
        if (memo?.decodeur == ChoixDecodeur.AUCUN) {
            principal.post { surAucunDecodeur?.invoke() }
        }
    }

    /** La première image est à l'écran : le décodeur qui l'a rendue est retenu. */
    @Synchronized
    fun premiereImage() {
        val c = chaine ?: return
        // Only a chain's first image counts; any later image returns here.
        if (c.imageVue) return
        c.imageVue = true
        val decodeur = c.aRetenir() ?: return
        memoire.retenir(cleTitre, cleSerie, c.format.cle, decodeur)
    }

    /** Écrit une seule fois le récit de la lecture dans le journal. */
    @Synchronized
    fun fin() {
        if (raconte) return
        // The flag is set before the chain check, so a play without a chain is never written later
        // either.
        raconte = true
        val c = chaine ?: return
        if (!c.aRaconter()) return
        // With no explicit issue, an exhausted chain or an empty order counts as ECHEC, and
        // anything else counts as REUSSI.
        val issue = issue ?: if (c.epuisee || c.ordre.isEmpty())
            RecitDecodeur.Issue.ECHEC else RecitDecodeur.Issue.REUSSI
        val texte = RecitDecodeur.INSTANCE.texte(c, lecteur, issue, derniereErreur)
        runCatching { ActivityLog(app).record(ActivityLog.Event.LECTURE_DECODEUR, texte) }
            .onFailure { Erreurs.noter("decodeur", "écrire le choix du décodeur", it) }
    }

    companion object {
        /**
         * Ten tries, 200 ms apart: while decoders are still open, the calls with essai 0 to 9 post
         * again. The call with essai 10 runs the action anyway, about two seconds after the first
         * call.
         */
        const val ATTENTES_RENDU = 10
        const val PAS_RENDU_MS = 200L

        /** Lance [action] une fois les décodeurs fermés, en réessayant au plus [ATTENTES_RENDU]
         *  fois toutes les [PAS_RENDU_MS] millisecondes. */
        fun apresRendu(handler: Handler, action: () -> Unit, essai: Int = 0) {
            if (CompteurDecodeurs.INSTANCE.ouverts() != 0 && essai < ATTENTES_RENDU) {
                handler.postDelayed({ apresRendu(handler, action, essai + 1) }, PAS_RENDU_MS)
                return
            }
            action()
        }

        /** Empreinte hexadécimale du texte sans sa partie après '?', ou null s'il est vide. */
        fun empreinte(t: String?) = t?.takeUnless { it.isBlank() }?.let { Integer.toHexString(it.substringBefore('?').hashCode()) }
    }
}
