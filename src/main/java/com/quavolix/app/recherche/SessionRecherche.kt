/*
 * Runs one search over a source's catalogue, with a fallback to the shared database when its own
 * connection can't be opened. At construction it opens a read-only write-ahead-logging connection
 * to quavolix.db; if that fails it uses the application's shared readable database, and wraps the
 * chosen one in BaseAndroid and MoteurRecherche. A search computes the index state and masks once,
 * submits the live, movie and series parts to a three-thread pool, optionally runs the guide
 * search on the calling thread meanwhile, then waits on the three futures and passes them to
 * moteur.assembler. After close, the public methods return empty results, and exceptions that
 * surface after closing are swallowed rather than rethrown.
 */
package com.quavolix.app.recherche

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.quavolix.app.actors.PhotosPersonnes
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.titres.CorrectionsTitres
import com.quavolix.app.titres.CorrectionsTitresStore
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.tv.TvOrganizationStore
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory

/**
 * Recherche dans le catalogue d'une source : les trois rangees sont parcourues en parallele.
 */
class SessionRecherche(context: Context) : Closeable {

    /**
     * Set only by close and read from the caller and pool threads, so it is volatile; it decides
     * whether a failure is logged and rethrown or silenced.
     */
    @Volatile
    private var fermee = false

    /**
     * Used for the settings, organisation and parental stores and for the shared database.
     */
    private val app: Context = context.applicationContext

    /** Connexion en lecture seule propre a la session, ou a defaut celle partagee de l'application. */
    private val db: SQLiteDatabase

    /** Vrai si [db] a ete ouverte ici et doit donc etre fermee avec la session. */
    private val aFermer: Boolean

    /**
     * Wraps db; every query of this session goes through it.
     */
    val base: BaseRecherche

    val moteur: MoteurRecherche

    init {
        // If this dedicated open throws, the error is logged and the shared connection is used
        // instead.
        val ouverte = runCatching {
            SQLiteDatabase.openDatabase(
                app.getDatabasePath("quavolix.db").path,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
            )
        }
        ouverte.exceptionOrNull()?.let { Erreurs.noter("recherche", "ouvrir la lecture de la recherche", it) }
        val lecture = ouverte.getOrNull()
        db = lecture ?: AppDatabase.getInstance(app).readableDatabase
        // Only a connection opened here is owned, so close never closes the application's shared
        // one.
        aFermer = lecture != null
        base = BaseAndroid(db, null, 2, null)
        moteur = MoteurRecherche(base)
    }

    /**
     * Keeps the LigneLimitee counts; it is given the window, the current elapsedRealtime and the
     * counting lambda.
     */
    private val memoire = LigneLimitee.Memoire()

    /**
     * One thread per catalogue part, so the three rows run at once; daemon threads don't keep the
     * process alive, and close interrupts them with shutdownNow.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(
        3,
        ThreadFactory { course -> Thread(course, "quavolix-recherche").apply { isDaemon = true } },
    )

    /**
     * No guide callback is passed, so only the catalogue result is kept.
     */
    fun catalogue(fenetre: String, requete: String): Resultat =
        chercher(fenetre, requete, null).resultat

    /** Le resultat du catalogue et, si elles ont ete demandees, les emissions trouvees dans le guide. */
    class Complet(val resultat: Resultat, val emissions: EmissionsGuide.Trouvees?)

    /** Une fois la session fermee, les erreurs sont tues et le resultat est vide. */
    fun chercher(
        fenetre: String,
        requete: String,
        emissions: ((BaseRecherche) -> EmissionsGuide.Trouvees)?,
        aPartieTerminee: (Partie) -> Unit = { texteDePartie(it) },
    ): Complet {
        // Returns before touching the pool, which rejects new tasks once shut down.
        if (fermee) {
            return Complet(Resultat.RIEN, null)
        }
        return try {
            chercherOuverte(fenetre, requete, emissions, aPartieTerminee)
        } catch (e: Exception) {
            // A failure arriving after close, such as a rejected submit or a query on a closed
            // connection, counts as cancellation and gives an empty result; before close it
            // propagates.
            if (fermee) {
                Complet(Resultat.RIEN, null)
            } else {
                throw e
            }
        }
    }

    private fun chercherOuverte(
        fenetre: String,
        requete: String,
        emissions: ((BaseRecherche) -> EmissionsGuide.Trouvees)?,
        aPartieTerminee: (Partie) -> Unit,
    ): Complet {
        val mots = Normalisation.INSTANCE.motsRequete(requete)
        // When the query yields no words, nothing is submitted.
        if (mots.isEmpty()) {
            return Complet(Resultat.RIEN, null)
        }
        // The measured time covers the guide search and the wait for all three parts.
        val depart = SystemClock.elapsedRealtime()
        // Computed once and shared, so the three parts see the same index state and masks.
        val indexPret = indexPret(fenetre)
        val masques = masques(fenetre)
        // The callbacks of these parts run on pool threads, in whatever order the parts finish.
        val live = lancerPartie(fenetre, mots, masques, indexPret, aPartieTerminee, CatalogKind.LIVE, Partie.CHAINES)
        val films = lancerPartie(fenetre, mots, masques, indexPret, aPartieTerminee, CatalogKind.MOVIE, Partie.FILMS)
        val series = lancerPartie(fenetre, mots, masques, indexPret, aPartieTerminee, CatalogKind.SERIES, Partie.SERIES)
        // Les emissions s'executent ICI, sur le fil qui attend de toute facon les autres parties.
        val trouvees = emissions?.let { chercheur ->
            runCatching { chercheur(base) }
                .onFailure { e -> if (!fermee) Erreurs.noter("recherche", "chercher dans le guide", e) }
                .getOrNull()
                .also { aPartieTerminee(Partie.GUIDE) }
        }
        // get blocks in the order live, films, series; a failure inside a part comes back wrapped
        // in ExecutionException and goes through chercher's closed check. A guide failure instead
        // leaves trouvees null, and GUIDE is still reported.
        val resultat = moteur.assembler(
            requete,
            live.get(),
            films.get(),
            series.get(),
            SystemClock.elapsedRealtime() - depart,
            indexPret,
        )
        return Complet(resultat, trouvees)
    }

    private fun lancerPartie(
        fenetre: String,
        mots: List<String>,
        masques: Masques,
        indexPret: Boolean,
        aPartieTerminee: (Partie) -> Unit,
        kind: CatalogKind,
        partie: Partie,
    ): Future<MoteurRecherche.Partiel> = pool.submit<MoteurRecherche.Partiel> {
        // The callback fires only if moteur.partie returns; a throwing part never reports
        // completion.
        val partiel = moteur.partie(fenetre, kind, mots, masques, indexPret)
        aPartieTerminee(partie)
        partiel
    }

    override fun close() {
        // A second call does nothing.
        if (fermee) return
        // The flag is raised first so that errors from the queries interrupted next are silenced
        // rather than logged.
        fermee = true
        pool.shutdownNow()
        if (aFermer) {
            // Une erreur a la fermeture n'a plus de consequence pour la session.
            try {
                db.close()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * A failure is logged only while the session is open and reads as false.
     */
    fun indexPret(fenetre: String): Boolean =
        runCatching { moteur.indexPret(fenetre) }
            .onFailure { if (!fermee) Erreurs.noter("recherche", "lire l'état de l'index", it) }
            .getOrDefault(false)

    fun ligneLimitee(fenetre: String, resultat: Resultat, indexPret: Boolean): String? {
        // Gives null when closed, when LigneLimitee.utile finds the line useless, or, further
        // down, when counting fails.
        if (fermee || !LigneLimitee.utile(indexPret, resultat.personnes.size, resultat.titresParCasting)) {
            return null
        }
        val couverture = runCatching {
            memoire.lire(fenetre, SystemClock.elapsedRealtime()) { LigneLimitee.compter(base, fenetre) }
        }.onFailure { if (!fermee) Erreurs.noter("recherche", "compter les titres aux acteurs connus", it) }
            .getOrNull() ?: return null
        val reglages = SettingsStore(app)
        val cle = reglages.tmdbApiKey()
        // A blank key, such as "  ", counts as TMDB inactive just like a missing one.
        val tmdbActif = !cle.isNullOrBlank()
        val cas = LigneLimitee.cas(
            couverture,
            tmdbActif,
            reglages.tmdbBackgroundEnabled(),
            indexPret,
            resultat.personnes.size,
            resultat.titresParCasting,
        )
        return LigneLimitee.texte(cas, couverture)
    }

    /** Categories cachees ou verrouillees par le controle parental, et chaines cachees, par type de catalogue. */
    fun masques(fenetre: String): Masques {
        // cachees gathers hidden categories plus parentally locked lists; verrous holds the hidden
        // channels.
        val cachees = HashMap<CatalogKind, Set<String>>()
        val verrous = HashMap<CatalogKind, Set<String>>()
        for (k in listOf(CatalogKind.LIVE, CatalogKind.MOVIE, CatalogKind.SERIES)) {
            // The kind's name serves as the source key for both stores.
            val source = k.name
            val organisation = TvOrganizationStore(app, source)
            val categories = organisation.read(fenetre, "categories")
            cachees[k] = categories.hidden + ParentalLock.lockedLists(app, fenetre, source)
            val chaines = organisation.read(fenetre, "channels")
            verrous[k] = chaines.hidden
        }
        return Masques(
            cachees,
            verrous,
            NomsChoisis.lire(app, fenetre),
            CorrectionsTitres.titres(CorrectionsTitresStore.lire(app, fenetre)),
        )
    }

    /** Adresse de la photo connue d'une personne, seulement si c'est une adresse http(s). */
    fun photo(nom: String): String? {
        // Reads the shared writable database and doesn't check fermee, so it still answers after
        // close.
        val connue = PhotosPersonnes.connue(AppDatabase.getInstance(app).writableDatabase, nom.trim())
        val url = connue?.url
        // Both http and https addresses start with "http"; any other value gives null.
        return if (url != null && url.startsWith("http")) url else null
    }

    fun titresActeur(fenetre: String, acteur: String): List<Trouve> {
        if (fermee) return emptyList()
        return try {
            // Masks and index state are recomputed on every call; the closed handling matches
            // chercher.
            moteur.titresDe(fenetre, acteur, masques(fenetre), indexPret(fenetre))
        } catch (e: Exception) {
            if (fermee) {
                emptyList()
            } else {
                throw e
            }
        }
    }

    companion object {
        /** Par défaut, rien n'est fait quand une partie de la recherche se termine. */
        @JvmStatic
        fun texteDePartie(partie: Partie): Any = Unit
    }
}
