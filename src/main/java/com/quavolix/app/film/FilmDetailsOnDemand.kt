/*
 * Loads and fills one film's detail sheet on demand, in up to four steps: a provider request, a
 * TMDb match, a Wikidata lookup with a stored-synopsis fallback, then actor photo linking. plan
 * reads the stored row and check flags to decide which steps are due, and load runs passes of
 * chargerUneFois until one is not cut by playback. Each pass rereads the database row between
 * steps, so later steps see what earlier ones wrote. The TravauxFiches jobs and the actifs set of
 * running synchronizers are shared state that cancel uses to stop everything in flight. Callers
 * get progress through callbacks, and each call to load ends with one Done for the pass it keeps.
 */
package com.quavolix.app.film

import android.content.Context
import android.os.SystemClock
import com.quavolix.app.actors.CastingFiche
import com.quavolix.app.actors.PhotosPersonnes
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DemandesEnCours
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.maintenance.MesureDemandeFiche
import com.quavolix.app.maintenance.OnDemandPacer
import com.quavolix.app.maintenance.RegleEtapeTmdb
import com.quavolix.app.maintenance.RegleFicheComplete
import com.quavolix.app.maintenance.RegleFocusFiche
import com.quavolix.app.maintenance.RegleReessaiALOuverture
import com.quavolix.app.maintenance.ReglesFichesMedias
import com.quavolix.app.maintenance.ReleveFiche
import com.quavolix.app.maintenance.TravauxFiches
import com.quavolix.app.maintenance.VerificationFicheTmdb
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.metadata.JournalTitreTmdb
import com.quavolix.app.metadata.LanguesTmdb
import com.quavolix.app.metadata.LimiteEtapeTmdb
import com.quavolix.app.metadata.RechercheParActeurs
import com.quavolix.app.metadata.ReessaiOuvertureMemoire
import com.quavolix.app.metadata.RegleFicheChoisie
import com.quavolix.app.metadata.TitleCleaner
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.metadata.TraceRechercheTmdb
import com.quavolix.app.metadata.WikidataClient
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.provider.ReglePermisFournisseur
import com.quavolix.app.settings.SettingsStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Charge à la demande les détails d'un FILM : fournisseur, TMDb, Wikidata, puis photos des acteurs.
 */
class FilmDetailsOnDemand(
    context: Context,
    private val profile: ConnectionProfile,
    private val tmdbKey: () -> String? = { create(context) },
    private val tmdbFactory: (String) -> TmdbClient = { TmdbClient(it) },
    private val wikidataFactory: () -> WikidataClient = { WikidataClient() },
) {
    // The application context is held rather than the caller's context, because it is passed on to
    // the synchronizers, the action log and the settings store.
    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(appContext)
    // Provider key used in every database query and check-flag lookup; load's provider parameter
    // is a callback that shadows it, which is why the pass refers to this.provider.
    private val provider = FilmRepository.providerKeyOf(profile)

    /** Les chargements en cours, annulables d'un coup par [cancel]. */
    private val travaux = TravauxFiches()
    // Synchronizers of passes currently running; chargerUneFois adds one at the start of a pass
    // and removes it in a finally, so cancel reaches only live ones.
    private val actifs = ConcurrentHashMap.newKeySet<FilmSynchronizer>()

    // Abandons every tracked job first, so encore turns false before the running synchronizers are
    // cancelled.
    fun cancel() {
        travaux.toutAbandonner()
        actifs.forEach { it.cancel() }
    }

    /** Vrai si une demande au FOURNISSEUR est encore due pour ce film. */
    fun ficheDue(streamId: String): Boolean = encoreDue(streamId)

    /** Vrai si le fournisseur a déjà été interrogé au moins une fois pour ce film. */
    fun ficheRecue(streamId: String): Boolean =
        DetailCheckStore.lastCheck(db.readableDatabase, provider, "MOVIE", streamId) != null

    /** Vrai si une demande au fournisseur est déjà en cours pour ce film. */
    fun ficheEnCours(streamId: String): Boolean =
        OnDemandPacer.fiches.enCours(DemandesEnCours.cle("MOVIE", provider, streamId))

    /**
     * Remplit la fiche du film `streamId` en autant d'étapes que `plan` en demande, puis appelle `done`.
     */
    fun load(
        streamId: String,
        plan: Plan,
        /** Vrai tant que la fiche est encore voulue. */
        busy: () -> Boolean,
        /** Appelé avant les accès réseau. */
        sa: () -> Unit,
        /** Appelé à chaque changement écrit dans la fiche. */
        provider: () -> Unit,
        /** Appelé avec le bilan de la passe retenue. */
        done: (Done) -> Unit,
        /** Appelé à chaque acteur lié, puis à la fin s'il y en a eu. */
        reponse: () -> Unit,
        /** Appelé au début de l'étape des acteurs. */
        actors: () -> Unit = {},
        /** Appelé à la fin de l'étape des acteurs avec le nombre lié, ou -1 si elle a été coupée. */
        persons: (Int) -> Unit = {},
    ) {
        // With no work planned or the sheet no longer wanted, load returns without starting a job,
        // and done is never called.
        if (!plan.needsWork || !busy()) return
        // The job is released in the finally below, even when a pass throws.
        val travail = travaux.commencer(streamId)
        var passe = 0
        // Checked before every step: a pass continues only while its job is not abandoned and the
        // caller still wants the sheet.
        val encore = { !travail.abandonne && busy() }
        try {
            while (true) {
                // The pass counter is passed to ReglePermisFournisseur, which decides from it and
                // from the pass's cut flag whether another pass is run.
                passe++
                var done1: Done? = null
                // Each pass's bilan is captured here instead of being sent, so a pass that is
                // redone never reaches the caller's done.
                val reessayer = chargerUneFois(
                    streamId, plan, travail, encore, sa, provider, { done1 = it },
                    reponse, actors, persons,
                )
                // Passe coupée par une lecture : on attend sa fin, puis on recommence.
                if (ReglePermisFournisseur.refaireApresLecture(reessayer, passe) && encore()) {
                    noterAttente("film $streamId : demande au fournisseur mise en attente, un programme joue")
                    // If waiting for playback to end fails or the sheet stops being wanted,
                    // control falls through and the cut pass's bilan is delivered as it is.
                    if (ProviderNetworkGate.attendreFinDeLecture(encore = encore)) {
                        noterAttente("film $streamId : lecture terminée, demande au fournisseur refaite")
                        continue
                    }
                }
                // Only the kept pass reports, and it does so after its actor step has finished,
                // because chargerUneFois has already returned.
                done1?.let(done)
                return
            }
        } finally {
            travaux.finir(travail)
        }
    }

    /**
     * Une passe sur la fiche. Rend vrai quand la demande au fournisseur a été coupée par une lecture.
     */
    private fun chargerUneFois(
        streamId: String,
        plan: Plan,
        travail: TravauxFiches.Travail,
        encore: () -> Boolean,
        sa: () -> Unit,
        provider: () -> Unit,
        done: (Done) -> Unit,
        reponse: () -> Unit,
        actors: () -> Unit,
        persons: (Int) -> Unit,
    ): Boolean {
        // A fresh synchronizer for each pass; its coupeeParLecture flag, read at the end, is the
        // value this method returns.
        val synchronizer = FilmSynchronizer(appContext)
        actifs.add(synchronizer)
        try {
            var changed = false
            var providerSkipped = false
            val t0 = SystemClock.elapsedRealtime()
            var attenteFournisseur = 0L
            var dureeFournisseur = 0L
            var etat = "-"
            var depassee = false
            var dureeTmdb = 0L
            var dureeEcriture = 0L

            // Étape du fournisseur : faux si elle n'a pas pu avoir lieu.
            fun providerStep(): Boolean {
                val debut = SystemClock.elapsedRealtime()
                val cle = DemandesEnCours.cle("MOVIE", this.provider, streamId)
                // attendreFournisseur is paired with finFournisseur in the finally below, so every
                // exit path closes the bracket.
                travail.attendreFournisseur()
                try {
                    if (!RegleFocusFiche.focusTenu(travail, encore)) return false
                    // The key combines MOVIE, the provider and the stream id, so requests for the
                    // same film from other callers share one turn.
                    when (OnDemandPacer.fiches.prendre(cle, encore)) {
                        DemandesEnCours.Tour.ABANDONNEE -> return false
                        // Another request for this film ran instead: if the provider is still due
                        // afterwards the step counts as skipped, otherwise its result is treated
                        // as a change to this sheet.
                        DemandesEnCours.Tour.ATTENDUE -> {
                            attenteFournisseur = SystemClock.elapsedRealtime() - debut
                            etat = "ATTENDUE : déjà demandée ailleurs"
                            if (encoreDue(streamId)) {
                                providerSkipped = true
                            } else {
                                changed = true
                                provider()
                            }
                        }
                        // This caller owns the key and must hand it back with rendre in the
                        // finally, whatever happens during the request.
                        DemandesEnCours.Tour.A_MOI -> try {
                            // When the turn is refused, requestFinished is not called, because the
                            // request was never started; rendre still runs.
                            if (!OnDemandPacer.awaitTurn(encore)) return false
                            attenteFournisseur = SystemClock.elapsedRealtime() - debut
                            // The provider network is opened if it is not already allowed, before
                            // the request is sent.
                            if (!ProviderNetworkGate.isNetworkAllowed()) ProviderNetworkGate.authorizeRequests()
                            val debutEnvoi = SystemClock.elapsedRealtime()
                            val outcome = try {
                                // The gate is checked when the request is about to be sent, not
                                // when the step began, so a sheet that stopped being wanted or
                                // that another path already refreshed is not requested.
                                synchronizer.fetchOne(profile, streamId) {
                                    encore() && encoreDue(streamId) && travail.envoyer()
                                }
                            } finally {
                                OnDemandPacer.requestFinished()
                            }
                            // Only the send time is added here; the time spent waiting for the
                            // turn is kept separately in attenteFournisseur for the log.
                            dureeFournisseur += SystemClock.elapsedRealtime() - debutEnvoi
                            etat = outcome.name
                            when (outcome) {
                                FilmSynchronizer.FetchOutcome.STORED -> {
                                    changed = true
                                    provider()
                                }
                                FilmSynchronizer.FetchOutcome.EMPTY -> {}
                                FilmSynchronizer.FetchOutcome.SKIPPED -> providerSkipped = true
                                // A request that was not sent is reported as a change only while
                                // the sheet is still wanted.
                                FilmSynchronizer.FetchOutcome.NOT_SENT -> if (encore()) {
                                    changed = true
                                    provider()
                                }
                            }
                        } finally {
                            OnDemandPacer.fiches.rendre(cle)
                        }
                    }
                    return true
                } finally {
                    travail.finFournisseur()
                }
            }

            try {
                val film = row(streamId) ?: return false
                // Because && binds tighter than ||, sa runs when the provider step is planned, or
                // when a full TMDb step or Wikidata is planned and playback has not reserved the
                // network.
                if (plan.provider ||
                    ((plan.tmdb && !plan.verificationSeule || plan.wikidata) && !ProviderNetworkGate.isPlaybackReserved())
                ) {
                    sa()
                }
                // A provider step that could not take place ends the pass; the finally still
                // reports Done, but TMDb, Wikidata and actors are skipped.
                if (plan.provider && encore() && !providerStep()) return false

                // The key is trimmed, so a key made only of spaces counts as empty and skips the
                // TMDb step.
                val key = tmdbKey()?.trim()
                // The row is read again after the provider step, so its year and cast names can be
                // used; the title always comes from the first read.
                val relue = row(streamId) ?: return false
                if (plan.tmdb && !key.isNullOrEmpty() && encore()) {
                    val debutTmdb = SystemClock.elapsedRealtime()
                    val client = tmdbFactory(key)
                    val flags = DetailCheckStore.flags(db.readableDatabase, this.provider, "MOVIE", streamId)
                    val tmdbId = flags.tmdbId
                    // Computed before the search because it feeds the status written after an
                    // invalid key or an unavailable service.
                    val redemandePourLangue = ReglesFichesMedias.redemandePourLangue(
                        flags, true, client.langue, System.currentTimeMillis(),
                    )
                    // La recherche n'est tracée que pour un titre douteux ou déjà introuvable.
                    val trace = if (tmdbId == null &&
                        (TitleCleaner.nombreDansLeTitre(film.name) || flags.tmdbStatus == "NOT_FOUND")
                    ) TraceRechercheTmdb() else null
                    // Closed in the finally below; its depassee flag is read afterwards for the
                    // log and for the status after an Unavailable result.
                    val limite = LimiteEtapeTmdb(client, encore, 0L, null, 12, null)
                    val lookup = try {
                        travail.pendant(client::cancel) {
                            val kind = TmdbClient.Kind.MOVIE
                            // REVOIR and RELIRE dereference the stored id with !!, so
                            // RegleFicheChoisie must return them only when a TMDb id is stored.
                            val trouve = when (RegleFicheChoisie.demande(tmdbId, flags.rules, flags.choisie)) {
                                RegleFicheChoisie.Demande.REVOIR -> client.revalider(
                                    kind, tmdbId!!, film.name, relue.year ?: film.year,
                                )
                                RegleFicheChoisie.Demande.RELIRE -> client.details(kind, tmdbId!!)
                                RegleFicheChoisie.Demande.CHERCHER -> client.lookup(
                                    kind, film.name, relue.year ?: film.year, trace,
                                )
                            }
                            // Titre introuvable : dernier essai par les noms des acteurs, s'il reste du temps.
                            if (trouve == TmdbClient.Lookup.NotFound && tmdbId == null && limite.encore()) {
                                RechercheParActeurs.essayer(
                                    client, kind, film.name, relue.year ?: film.year, relue.castNames,
                                    journal(), trace,
                                )
                            } else {
                                if (trouve == TmdbClient.Lookup.NotFound && tmdbId == null && trace != null) {
                                    trace.interrompue("étape des acteurs pas lancée : temps dépassé ou fiche plus voulue")
                                }
                                trouve
                            }
                        }
                    } finally {
                        limite.close()
                    }
                    depassee = limite.depassee
                    // A title journal entry is written only for searches by title, not for rereads
                    // or revalidations of a stored id.
                    if (tmdbId == null) JournalTitreTmdb.noter(journal(), film.name, lookup, trace)
                    val finRecherche = SystemClock.elapsedRealtime()
                    dureeTmdb = finRecherche - debutTmdb
                    when (lookup) {
                        is TmdbClient.Lookup.Found -> {
                            // En vérification seule, seuls les champs retenus sont écrits.
                            val applique: Collection<*>? = if (plan.verificationSeule) {
                                VerificationFicheTmdb.appliquer(
                                    appContext, db.writableDatabase,
                                    "movies", "MOVIE", this.provider, streamId,
                                    FilmSynchronizerTmdbKt.getCHAMPS_TMDB_FILM(),
                                ) { synchronizer.applyTmdb(profile, streamId, lookup.details) }
                            } else {
                                synchronizer.applyTmdb(profile, streamId, lookup.details)
                                null
                            }
                            // The match is recorded as FOUND with its TMDb id, rules set to 2 and
                            // the client's language.
                            DetailCheckStore.markTmdb(
                                db.writableDatabase, this.provider, "MOVIE", streamId,
                                "FOUND", lookup.details.tmdbId, rules = 2, lang = client.langue,
                            )
                            if (applique == null || applique.isNotEmpty()) {
                                changed = true
                                provider()
                            }
                        }
                        // TMDb a remonté une fiche qui n'est pas la nôtre : on retire ce qui avait été écrit.
                        is TmdbClient.Lookup.Rejected -> {
                            // The TMDb data is removed and the status set to NOT_FOUND with no id,
                            // so a later plan starts from a fresh search.
                            synchronizer.retirerTmdb(profile, streamId, lookup.tmdbYear)
                            DetailCheckStore.markTmdb(
                                db.writableDatabase, this.provider, "MOVIE", streamId, "NOT_FOUND", null,
                            )
                            changed = true
                            provider()
                        }
                        // A reread that finds nothing keeps FOUND and the stored id, so a known
                        // match is not dropped; a title search that finds nothing records
                        // NOT_FOUND.
                        TmdbClient.Lookup.NotFound -> DetailCheckStore.markTmdb(
                            db.writableDatabase, this.provider, "MOVIE", streamId,
                            if (tmdbId != null) "FOUND" else "NOT_FOUND", tmdbId,
                        )
                        TmdbClient.Lookup.InvalidKey -> DetailCheckStore.markTmdb(
                            db.writableDatabase, this.provider, "MOVIE", streamId,
                            ReglesFichesMedias.statutApresEchec(tmdbId, redemandePourLangue), tmdbId,
                        )
                        // A null status writes nothing, which leaves the earlier TMDb state for
                        // the next plan to judge.
                        TmdbClient.Lookup.Unavailable -> {
                            val statut = RegleEtapeTmdb.statutApresArret(
                                limite.depassee, encore(), ProviderNetworkGate.isPlaybackReserved(),
                                tmdbId, redemandePourLangue,
                            )
                            if (statut != null) {
                                DetailCheckStore.markTmdb(
                                    db.writableDatabase, this.provider, "MOVIE", streamId, statut, tmdbId,
                                )
                            }
                        }
                    }
                    dureeEcriture = SystemClock.elapsedRealtime() - finRecherche
                }

                // Read again so the Wikidata check sees fields TMDb may have just filled; var
                // because it is refreshed once more after Wikidata.
                var afterTmdb = row(streamId) ?: return false
                // Wikidata runs only while the sheet still lacks a synopsis or a genre, and never
                // while playback holds the network.
                if (plan.wikidata && !afterTmdb.complete && encore() && !ProviderNetworkGate.isPlaybackReserved()) {
                    val client = wikidataFactory()
                    // The cleaned title and year come from the first read of the row, not from the
                    // rows read after the provider or TMDb step.
                    val cleaned = TitleCleaner.clean(film.name, film.year)
                    val meta = travail.pendant(client::cancel) {
                        client.lookupMedia(cleaned.title, cleaned.year)
                    }
                    // Rien n'est noté si la fiche n'est plus voulue, si une lecture a pris le réseau
                    // ou si la recherche a échoué sans réponse.
                    if (encore() && !ProviderNetworkGate.isPlaybackReserved() && (meta != null || client.failures == 0)) {
                        if (meta != null && synchronizer.applyWikidata(profile, streamId, meta)) {
                            changed = true
                            provider()
                        }
                        // A null overview is stored when Wikidata answered with nothing, so the
                        // lookup is still marked as done.
                        DetailCheckStore.markWikidata(
                            db.writableDatabase, this.provider, "MOVIE", streamId, meta?.overview,
                        )
                    }
                    afterTmdb = row(streamId) ?: return false
                }

                // Dernier filet : si le synopsis manque encore, reprendre celui de Wikidata déjà mis de côté.
                if (!afterTmdb.hasOverview && !providerSkipped) {
                    val tmdbKey78 = tmdbKey()
                    if (ReglesFichesMedias.wikidataAutorise(!tmdbKey78.isNullOrBlank())) {
                        val stocke = DetailCheckStore.flags(db.readableDatabase, this.provider, "MOVIE", streamId)
                        // Uses the Wikidata synopsis stored in the check flags, which may come
                        // from an earlier pass rather than this one.
                        if (synchronizer.applyOverviewFallback(profile, streamId, stocke.wikiOverview)) {
                            changed = true
                            provider()
                        }
                    }
                }
            } finally {
                // Relevé des durées pour les passes lentes, sautées ou coupées.
                val total = SystemClock.elapsedRealtime() - t0
                // Only slow, skipped or time-limited passes are logged: a pass of 9000 ms is
                // logged, one of 3000 ms with no skip and no time limit is not.
                if (total >= 8000L || providerSkipped || depassee) {
                    try {
                        releveDuree(
                            streamId, total, dureeTmdb, dureeEcriture, depassee,
                            attenteFournisseur, dureeFournisseur, synchronizer.mesure, etat,
                        )
                    } catch (e: Throwable) {
                        // Le relevé n'est qu'un journal : son échec ne change rien au chargement.
                    }
                }
                // Runs exactly once per pass, even after an early return or an exception, and
                // always before the actor step below.
                done(Done(changed, providerSkipped))
            }

            // ACTEURS après les détails : les photos manquantes des noms du casting.
            val fiche = row(streamId)
            // Actors are linked when photos are planned or a provider request was planned, and
            // only for names that still lack a photo.
            if (fiche != null && fiche.hasCast && fiche.photosAChercher &&
                (plan.actors || plan.provider) && encore()
            ) {
                actors()
                var compte = false
                // Incremented from the link callback; each increment is paired with one reponse
                // call.
                val acteursLies = AtomicInteger(0)
                try {
                    // Wrapped in travail.pendant with the synchronizer's cancel, as the TMDb and
                    // Wikidata clients are.
                    val ajoute = travail.pendant(synchronizer::cancel) {
                        synchronizer.linkActorsFor(profile, streamId, encore) {
                            acteursLies.incrementAndGet()
                            reponse()
                        }
                    }
                    // Le compte ne vaut que pour une étape menée jusqu'au bout.
                    if (encore() && !ProviderNetworkGate.isPlaybackReserved()) compte = true
                    if (ajoute) reponse()
                } finally {
                    // persons is always called once the actor step starts: with the number linked,
                    // or with -1 when the step was cut or threw.
                    persons(if (compte) acteursLies.get() else -1)
                }
            }
        } finally {
            actifs.remove(synchronizer)
        }
        // Read after the actor step, so a cut found at any point of the pass causes load to redo
        // it.
        return synchronizer.coupeeParLecture
    }

    // A film with no row is never due, so ficheDue and the send gate both stop for deleted sheets.
    private fun encoreDue(streamId: String): Boolean {
        val row = ligne(streamId) ?: return false
        return providerDue(streamId, row.detailsAJour)
    }

    private fun journal(): ActivityLog = ActivityLog(appContext)

    // Text columns are trimmed and null is turned into an empty string, so an emptiness check
    // covers both null and blank values; photosAChercher is always false here, and row fills it.
    private fun ligne(streamId: String): Row? =
        db.readableDatabase.rawQuery(
            "SELECT name,year,COALESCE(TRIM(overview),''),COALESCE(TRIM(genre),''),COALESCE(TRIM(cast_names),''),\n" +
                "           COALESCE(m.details_loaded,0),COALESCE(TRIM(m.image_url),'')\n" +
                "           FROM movies m WHERE m.provider_key=? AND m.external_id=?",
            arrayOf(provider, streamId),
        ).use { c ->
            if (!c.moveToFirst()) {
                null
            } else {
                // Column indexes follow the SELECT: 0 name, 1 year, 2 overview, 3 genre, 4 cast
                // names, 5 details_loaded, 6 image URL.
                val hasOverview = c.getString(2).isNotEmpty()
                val name = c.getString(0)
                val year = if (c.isNull(1)) null else c.getString(1)
                // Une fiche est complète quand elle a un synopsis et un genre.
                val complete = hasOverview && c.getString(3).isNotEmpty()
                val hasCast = c.getString(4).isNotEmpty()
                // Null rather than empty when there is no cast, so row can skip name parsing with
                // ?.
                val castNames = c.getString(4).takeIf { it.isNotEmpty() }
                val detailsAJour = c.getInt(5) != 0
                val hasImage = c.getString(6).isNotEmpty()
                Row(name, year, complete, hasOverview, hasCast, false, detailsAJour, castNames, hasImage)
            }
        }

    // Logging failures are swallowed so that a broken log never stops a pass or its retry.
    private fun noterAttente(message: String) {
        try {
            ActivityLog(appContext).record(ActivityLog.Event.LECTURE_PRIORITE, message)
        } catch (e: Throwable) {
            // Le journal est facultatif.
        }
    }

    // Combines the last provider check time with the details_loaded flag; a film never checked has
    // a null last check.
    private fun providerDue(streamId: String, detailsAJour: Boolean): Boolean =
        ReglesFichesMedias.demandeFournisseurFilm(
            DetailCheckStore.lastCheck(db.readableDatabase, provider, "MOVIE", streamId),
            detailsAJour,
        )

    // Builds one log line with the durations of a pass, the provider outcome, whether playback
    // holds the network, and a summary of the cast.
    private fun releveDuree(
        streamId: String,
        total: Long,
        tmdbMs: Long,
        ecritureMs: Long,
        depassee: Boolean,
        attente: Long,
        fournisseurMs: Long,
        mesure: MesureDemandeFiche,
        etat: String,
    ) {
        // Counts non-blank names between | separators: "A|B||C" gives 3, and a null cast gives 0.
        val acteurs = db.readableDatabase.rawQuery(
            "SELECT cast_names FROM movies WHERE provider_key=? AND external_id=?",
            arrayOf(provider, streamId),
        ).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0).split('|').count { it.isNotBlank() } else 0
        }
        // The cast summary depends on whether a TMDb id is stored for this film.
        val avecTmdb = DetailCheckStore.flags(db.readableDatabase, provider, "MOVIE", streamId).tmdbId != null
        val casting = CastingFiche.ligneRelevee(CastingFiche.source(avecTmdb, acteurs), acteurs, false, null)
        // Short alias for the duration formatter used several times in the message below.
        val s = ReleveFiche::enSecondes
        ActivityLog(appContext).record(
            ActivityLog.Event.FILMS_RELEVE,
            "film $streamId · total ${s(total)} · ${ReleveFiche.tmdb(tmdbMs, ecritureMs)}" +
                (if (depassee) " (arrêtée après 20 s)" else "") +
                " · attente avant le fournisseur ${s(attente)} · ${ReleveFiche.fournisseur(mesure, etat)}" +
                " · fournisseur au total ${s(fournisseurMs)}" +
                " · flux ouvert : ${if (ProviderNetworkGate.isPlaybackReserved()) "oui" else "non"} · $casting",
        )
    }

    /** La ligne du film, avec le drapeau des photos d'acteurs encore à chercher. */
    private fun row(streamId: String): Row? {
        // Names are trimmed, emptied ones dropped, duplicates removed and only the first 8 kept:
        // "A | B|A|" gives [A, B].
        val row = ligne(streamId) ?: return null
        val noms = row.castNames
            ?.split('|')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinct()
            ?.take(8)
        // Photos are searched only when at least one of those names still needs one; a row with no
        // cast checks an empty list.
        return row.copy(
            photosAChercher = PhotosPersonnes.aChercher(
                db.writableDatabase, provider, "MOVIE", streamId, noms ?: emptyList(),
            ).isNotEmpty(),
        )
    }

    // Read from settings on each call, so a changed setting applies to the next plan.
    private fun tmdbRemplissage(): Boolean = SettingsStore(appContext).tmdbBackgroundEnabled()

    // Returns Plan.NONE when the film has no row; otherwise every decision is taken by
    // RegleFicheComplete from the row, the check flags, key presence and the current interface
    // language.
    fun plan(streamId: String, maintenant: Long = System.currentTimeMillis()): Plan {
        val row = row(streamId) ?: return Plan.NONE
        val flags = DetailCheckStore.flags(db.readableDatabase, provider, "MOVIE", streamId)
        val avecCle = !tmdbKey().isNullOrBlank()
        // Whether the retry-on-open rule applies depends on whether it has already been used for
        // this film, as recorded in ReessaiOuvertureMemoire.
        val nouvellesRegles = RegleReessaiALOuverture.nouvellesRegles(
            flags, avecCle, ReessaiOuvertureMemoire.INSTANCE.deja(appContext, provider, "MOVIE", streamId),
        )
        val fiche = RegleFicheComplete.Fiche(
            flags, avecCle, tmdbRemplissage(), row.hasOverview,
            row.hasImage, !row.year.isNullOrBlank(), row.complete,
            providerDue(streamId, row.detailsAJour), row.hasCast && row.photosAChercher, nouvellesRegles,
        )
        val demandes = RegleFicheComplete.demandes(fiche, LanguesTmdb.INSTANCE.code(Tr.language), maintenant)
        // The retry is recorded when the plan is made, not after loading, so it is used at most
        // once even if the load never runs.
        if (nouvellesRegles && demandes.tmdb) {
            ReessaiOuvertureMemoire.INSTANCE.noter(appContext, provider, "MOVIE", streamId)
        }
        // incomplete comes from the row alone (no synopsis or no genre), not from which steps were
        // asked for.
        return Plan(
            demandes.tmdb, demandes.wikidata, demandes.fournisseur, demandes.photos,
            !row.complete, demandes.verificationSeule,
        )
    }

    // changed is true when any step wrote to the sheet; providerSkipped is true when the provider
    // step was left to another caller or skipped by the synchronizer.
    data class Done(val changed: Boolean, val providerSkipped: Boolean)

    // Fields follow the order tmdb, wikidata, provider, actors, incomplete; plan builds it
    // positionally, so reordering them would silently swap steps.
    data class Plan(
        val tmdb: Boolean,
        val wikidata: Boolean,
        val provider: Boolean,
        val actors: Boolean,
        val incomplete: Boolean,
        val verificationSeule: Boolean = false,
    ) {
        /**
         * incomplete and verificationSeule alone never make work; they only change how the planned
         * steps behave.
         */
        val needsWork: Boolean
            get() = tmdb || wikidata || provider || actors

        companion object {
            /**
             * Plan used when the film has no row; load returns at once for it.
             */
            val NONE = Plan(false, false, false, false, false)
        }
    }

    // Built by ligne from one database row and copied by row with the photo flag; complete means
    // both a synopsis and a genre are present.
    data class Row(
        val name: String,
        val year: String?,
        val complete: Boolean,
        val hasOverview: Boolean,
        val hasCast: Boolean,
        val photosAChercher: Boolean,
        val detailsAJour: Boolean,
        val castNames: String?,
        val hasImage: Boolean = false,
    )

    companion object {
        /** La clé TMDB des réglages, lue à chaque demande ; appelée aussi par un répartiteur partagé. */
        @JvmStatic
        fun create(context: Context): String? = SettingsStore(context).tmdbApiKey()
    }
}
