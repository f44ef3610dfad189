/*
 * Drives the startup loading of a profile's TV, film and series lists and acts as the callback
 * side of DeroulementChargement, which calls back into it to download, record, count and time
 * lists. telecharger(premiereFois, armoires) must run first: it stores the cabinet display and,
 * for Xtream profiles, runs every download through a Suivi that lets TV go first. Films and series
 * are only shown as started and checked for new titles once the TV list is recorded (tvOk). The
 * sets demarrees and faites, the tvOk flag and the pageGuides/choixGuides pair are shared between
 * the download callbacks, nouveautes() and attendreChoixGuides().
 */
package com.quavolix.app.hote

import android.os.SystemClock
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogSyncResult
import com.quavolix.app.chargement.AffichageEnregistrement
import com.quavolix.app.chargement.AvancementArmoire
import com.quavolix.app.chargement.DeroulementChargement
import com.quavolix.app.chargement.DossierListes
import com.quavolix.app.chargement.JournalChargement
import com.quavolix.app.chargement.RegleChargement
import com.quavolix.app.chargement.RegleChargement.Liste
import com.quavolix.app.chargement.TelechargeurListe
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayArchiveCache
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.net.ListDownload
import com.quavolix.app.series.SeriesBootstrap
import com.quavolix.app.film.FilmBootstrap
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Chargement des listes au démarrage, piloté par le DeroulementChargement.
 */
internal class ChargementDemarrage(
    val activity: MainActivity,
    val profile: ConnectionProfile,
    private val force: Boolean,
    private val arret: () -> Boolean,
    private val detail: (String) -> Unit = {},
) : DeroulementChargement.Actions {

    // Non-Xtream profiles skip every download, new-title check and TV file path in this class.
    private val xtream = profile.type == ConnectionType.XTREAM
    // Provider key that names this profile's list folder and keys the catalog store, filter and
    // organization lookups.
    private val cle = activity.catalogStore.providerKey(profile)

    /** Affichage de l'avancée des armoires. */
    interface Armoires {
        // Receives a progress value and an optional text, which is a megabyte figure when no
        // fraction can be computed.
        fun avancer(liste: RegleChargement.Liste, progression: Float, detail: String?)
        fun demarrer(liste: RegleChargement.Liste)
        // Called with the result of the new-title check, and not called at all when the load was
        // cancelled.
        fun finir(liste: RegleChargement.Liste, succes: Boolean)
        /** Enregistre la TV ; vrai si elle est prête. */
        fun enregistrerTv(): Boolean
    }

    // Stays null until telecharger(premiereFois, armoires) runs, and progress updates are silently
    // dropped until then.
    @Volatile private var armoires: Armoires? = null
    // One downloader serves every list, so arreter() stops them all and annule() then reports
    // true.
    private val telechargeur = TelechargeurListe()
    // Each provider gets its own folder under filesDir/listes, and the last argument logs finished
    // blocks as catalog events.
    val deroulement = DeroulementChargement(
        DossierListes(File(activity.filesDir, "listes/$cle")), this,
        { bloc -> activity.activityLog.record(ActivityLog.Event.CATALOG_OK, bloc) },
    )

    /** Libère l'attente du choix de guides. */
    val choixGuides = java.util.concurrent.CountDownLatch(1)
    // Set once, when the guide-choice page is posted, so the page is never posted twice.
    val pageGuides = java.util.concurrent.atomic.AtomicBoolean(false)
    // Gate for films and series: they are neither shown as started nor checked until the TV list
    // is recorded.
    @Volatile var tvOk = false

    // Lists whose cabinet was shown as started; download progress for any other list is ignored.
    private val demarrees = HashSet<Liste>()
    // Lists whose new-title check has already run, so nouveautes() does not repeat them.
    private val faites = HashSet<Liste>()

    /** Déclare qu'une armoire est en jeu et l'affiche comme démarrée. */
    fun demarrer(liste: Liste) {
        demarrees += liste
        armoires?.demarrer(liste)
    }

    // True if either the caller's stop test fires or the shared downloader was stopped.
    override fun annule(): Boolean = arret() || telechargeur.estArrete

    /** Avance l'armoire, points de détail à l'appui. */
    private fun avancerTelechargement(liste: Liste, octets: Long) {
        val armoire = armoires ?: return
        if (liste !in demarrees) return
        // The TV cabinet gets no fraction, only the megabytes received so far.
        if (liste == Liste.TV) {
            armoire.avancer(liste, 0f, formaterMo(octets))
            return
        }
        // When the expected size is unknown (zero or less), the megabyte text is shown instead of
        // a computed fraction.
        val total = deroulement.dossier.tailleTitres(liste)
        armoire.avancer(
            liste, AvancementArmoire.telechargement(octets, total),
            if (total > 0) null else formaterMo(octets),
        )
    }

    /** Taille en Mo pour l'affichage. */
    private fun formaterMo(bytes: Long): String =
        Tr.f("%1$.1f Mo", bytes / 1_048_576.0)

    /** Télécharge les listes du profil Xtream. */
    fun telecharger(premiereFois: Boolean, armoires: Armoires) {
        this.armoires = armoires
        if (xtream) {
            deroulement.telechargerTout(force, object : DeroulementChargement.Suivi {
                override fun debut(liste: Liste) {
                    // Les listes autres que la TV attendent que la TV soit enregistrée.
                    if (liste != Liste.TV && !tvOk) return
                    // TV always reaches here, and other lists only after tvOk.
                    demarrer(liste)
                }
                override fun recue(liste: Liste) {
                    if (liste == Liste.TV) {
                        // On a first run, the guide chooser is opened on the UI thread and its
                        // callback releases choixGuides and asks for a guide pass (as Réglages does),
                        // which the loading does not wait for; otherwise the latch is released after
                        // the downloads.
                        if (premiereFois && pageGuides.compareAndSet(false, true)) {
                            activity.runOnUiThread { choisirGuidesPremiereFois(activity, profile) { choixGuides.countDown(); activity.runExternalEpgIfDue(false) } }
                        }
                        // The TV cabinet decides tvOk, so a failed TV recording also blocks the
                        // new-title checks for films and series.
                        tvOk = armoires.enregistrerTv()
                    } else if (tvOk) {
                        nouveautesDe(liste)
                    }
                }
            })
        }
        // Aucun choix de guides ne se prépare : on laisse attendreChoixGuides partir.
        if (!pageGuides.get()) choixGuides.countDown()
    }

    /** Vérifie les nouveautés d'une liste et met son armoire à jour. */
    fun nouveautesDe(liste: Liste) {
        // Does nothing before telecharger has supplied the cabinets.
        val armoires = armoires ?: return
        // Marked done before the work, so even a cancelled check is not rerun by nouveautes().
        faites += liste
        if (liste !in demarrees) demarrer(liste)
        detail(Tr.t(if (liste == Liste.FILMS) "Nouveautés films…" else "Nouveautés séries…"))
        // If a list file already exists on disk, the cabinet jumps to 70% before the check reports
        // its own progress.
        if (deroulement.dossier.present(liste)) armoires.avancer(liste, 0.7f, null)
        val mises = deroulement.nouveautes(liste) { armoires.avancer(liste, it, null) }
        // On cancellation the cabinet is left unfinished rather than marked failed.
        if (!annule()) armoires.finir(liste, mises)
    }

    /** Vérifie les nouveautés des films et des séries pas encore traitées. */
    fun nouveautes() {
        // Picks up films and series that the TV gate kept from being checked during download.
        if (xtream) {
            for (liste in listOf(Liste.FILMS, Liste.SERIES)) {
                if (liste !in faites) nouveautesDe(liste)
            }
        }
    }

    /** Télécharge les catégories puis les titres d'une liste ; rend le total des octets reçus. */
    @Throws(TelechargeurListe.PasDePermis::class, TelechargeurListe.Refus::class)
    override fun telecharger(liste: Liste, fichier: File, teaser: File): Long {
        // Throws IllegalStateException when the profile has no server URL; a trailing slash is
        // removed to avoid a double slash.
        val base = profile.serverUrl?.trimEnd('/') ?: error("serveur manquant")
        // Missing credentials are sent as empty values.
        val auth = "username=${enc(profile.username.orEmpty())}&password=${enc(profile.password.orEmpty())}"
        // Player API actions per list: categories first, then the streams or series themselves.
        val (categories, flux) = when (liste) {
            Liste.TV -> "get_live_categories" to "get_live_streams"
            Liste.FILMS -> "get_vod_categories" to "get_vod_streams"
            Liste.SERIES -> "get_series_categories" to "get_series"
        }
        val onglet = when (liste) {
            Liste.TV -> "tv_catalogue"
            Liste.FILMS -> "films_catalogue"
            Liste.SERIES -> "series_catalogue"
        }
        val message: (String) -> String = when (liste) {
            Liste.TV -> fun(s: String): String = Tr.f("Téléchargement de la liste des chaînes : %1\$s", s)
            Liste.FILMS -> fun(s: String): String = Tr.f("Téléchargement de la liste des films : %1\$s", s)
            Liste.SERIES -> fun(s: String): String = Tr.f("Téléchargement de la liste des séries : %1\$s", s)
        }
        // Shows 0 MB before any byte arrives.
        detail(message(ListDownload.megabytes(0L)))
        // Categories go to fichier and streams to teaser, but only the stream download reports
        // progress; the result is the sum of bytes from both.
        val apresFichier = telechargeur.telecharger(
            "$base/player_api.php?$auth&action=$categories",
            if (liste == Liste.TV) QuavoLixHttp.CATALOG else QuavoLixHttp.FILM_SERIES,
            onglet, fichier,
        )
        return apresFichier + telechargeur.telecharger(
            "$base/player_api.php?$auth&action=$flux",
            if (liste == Liste.TV) QuavoLixHttp.CATALOG else QuavoLixHttp.FILM_SERIES_LIST,
            onglet, teaser,
        ) { bytes -> detail(message(ListDownload.megabytes(bytes))); avancerTelechargement(liste, bytes) }
    }

    // Series are recorded by SeriesBootstrap and every other list by FilmBootstrap; the count is
    // returned on success, null otherwise.
    override fun enregistrer(
        liste: Liste, fichier: File, catalogue: File, dernierChangement: Long,
        miroir: Boolean, complete: Boolean, detaillerTitres: (Int) -> Unit,
    ): Int? = when (liste) {
        // Each progress tick asks the bootstrap to cancel once annule() is true, and otherwise
        // forwards positive title counts.
        Liste.SERIES -> SeriesBootstrap.enregistrerDepuis(activity, profile, fichier, catalogue, dernierChangement, miroir, complete) { p ->
            if (annule()) SeriesBootstrap.cancel()
            else if (p.current > 0) detaillerTitres(p.current)
        }.let { if (it.success) it.count else null }
        else -> FilmBootstrap.enregistrerDepuis(activity, profile, fichier, catalogue, dernierChangement, miroir, complete) { p ->
            if (annule()) FilmBootstrap.cancel()
            else if (p.current > 0) detaillerTitres(p.current)
        }.let { if (it.success) it.count else null }
    }

    override fun titresEnBase(liste: Liste): Int {
        val counts = activity.catalogStore.counts(cle)
        return when (liste) {
            Liste.TV -> counts.live
            Liste.FILMS -> counts.movies
            Liste.SERIES -> counts.series
        }
    }

    // Returns 0 or 1: LIMIT 1 only tests whether the table has a row at all, and every list except
    // series checks movies.
    override fun lignesDansLaTable(liste: Liste): Long = android.database.DatabaseUtils.longForQuery(
        com.quavolix.app.data.AppDatabase.getInstance(activity).readableDatabase,
        if (liste == Liste.SERIES) "SELECT COUNT(*) FROM (SELECT 1 FROM series LIMIT 1)"
        else "SELECT COUNT(*) FROM (SELECT 1 FROM movies LIMIT 1)",
        null,
    )

    override fun maintenantMs(): Long = System.currentTimeMillis()

    // Any failure while reading hidden categories is logged and treated as nothing hidden.
    override fun masquees(liste: Liste): Set<String> = runCatching {
        when (liste) {
            Liste.TV -> com.quavolix.app.tv.TvOrganizationStore(activity, "LIVE").read(cle, "categories").hidden
            Liste.FILMS -> com.quavolix.app.catalog.CatalogFilter.skipped(activity, cle,
                com.quavolix.app.catalog.CatalogKind.MOVIE,
                com.quavolix.app.catalog.CatalogFilter.categoryIds(
                    com.quavolix.app.data.AppDatabase.getInstance(activity).readableDatabase, "movie_categories", cle))
            Liste.SERIES -> com.quavolix.app.catalog.CatalogFilter.skipped(activity, cle,
                com.quavolix.app.catalog.CatalogKind.SERIES,
                com.quavolix.app.catalog.CatalogFilter.categoryIds(
                    com.quavolix.app.data.AppDatabase.getInstance(activity).readableDatabase, "series_categories", cle))
        }
    }.getOrElse { Erreurs.noter("chargement", "lire les catégories masquées", it); emptySet() }

    /** Attend le choix de guides tant que tantQue() reste vrai. */
    fun attendreChoixGuides(tantQue: () -> Boolean) {
        // Waits in 200 ms slices so tantQue is re-checked, and stops when no page was posted, the
        // latch was released or tantQue turns false; an interrupt restores the thread's flag.
        try { while (pageGuides.get() && choixGuides.count > 0L && tantQue()) choixGuides.await(200, TimeUnit.MILLISECONDS) }
        catch (e: InterruptedException) { Thread.currentThread().interrupt() }
    }

    fun arreter() = telechargeur.arreter()

    /** Message à afficher après l'ouverture de la TV, ou null s'il est vide. */
    fun apresOuverture(siLoin: String?, replis: Boolean): String? {
        val messages = mutableListOf<String?>()
        // For a fallback opening, no elapsed-time line is built or logged.
        val elan = if (replis) "" else { JournalChargement.tvOuverte(SystemClock.elapsedRealtime() - activity.appStartedAt) }
        if (!replis) activity.activityLog.record(ActivityLog.Event.CATALOG_OK, elan)
        val attendues = if (xtream && !replis) deroulement.aEnregistrerEnFond() else emptyList()
        // Background indexing starts only when no list is still waiting to be recorded.
        if (attendues.isEmpty()) activity.travailIndex.lancer(cle)
        messages += siLoin
        messages += AffichageEnregistrement.messageOuverture(attendues)
        // Nulls are dropped and the rest joined by newlines; if both parts are null, the empty
        // result becomes null.
        return listOfNotNull(*messages.toTypedArray()).joinToString("\n").takeIf { it.isNotBlank() }
    }

    /** Enregistre la liste TV téléchargée, ou garde la base si elle n'a pas changé. */
    fun enregistrerTv(synchroniser: (Pair<File, File>?) -> CatalogSyncResult): CatalogSyncResult {
        // Non-Xtream profiles synchronise with no downloaded files.
        if (!xtream) return synchroniser(null)
        val tenue = activity.loadingController.summary(profile)
        // An unchanged TV list keeps the database, rewrites the replay archive and reports success
        // with the current summary.
        if (deroulement.tvInchangee()) { garderArchiveReplay(); return CatalogSyncResult.Success(tenue) }

        // Missing TV files mean cancellation if a stop was requested, and failure otherwise.
        val fichiers = deroulement.fichiersTv()
            ?: return if (annule()) CatalogSyncResult.Cancelled(tenue)
            else CatalogSyncResult.Failure(Tr.t("Synchronisation impossible"), tenue, null)

        // The sync is timed and its outcome, live count and duration are reported back to
        // deroulement.
        val depart = SystemClock.elapsedRealtime()
        val resultat = synchroniser(fichiers)
        deroulement.tvTerminee(resultat is CatalogSyncResult.Success,
            resultat is CatalogSyncResult.Cancelled,
            (resultat as? CatalogSyncResult.Success)?.counts?.live ?: 0,
            SystemClock.elapsedRealtime() - depart)
        return resultat
    }

    /** Réécrit l'archive replay enregistrée quand la liste TV n'a pas changé. */
    private fun garderArchiveReplay() {
        if (profile.serverUrl.isNullOrBlank()) return
        runCatching {
            val cache = ReplayArchiveCache.pour(activity.filesDir, profile)
            // Reads the stored archive and writes the same archive back; if nothing is stored,
            // nothing is written.
            cache.read()?.let { cache.write(it.archive) }
        }.onFailure { Erreurs.noter("chargement", "garder la liste des chaînes avec replay", it) }
    }

    // Form encoding in UTF-8, so a space in a username becomes '+'.
    private fun enc(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
