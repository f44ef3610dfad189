/*
 * Loads one series' details on demand and records the outcome in the local database and the
 * activity log. plan() reads the stored row and the TMDB check flags, then asks RegleFicheComplete
 * which sources are still needed, all before any network call. load() runs that plan through
 * chargerUneFois() and replays the whole pass once playback ends if a playing stream cut the
 * provider request. Each pass goes TMDB, provider, Wikidata and a stored-overview fallback, then
 * actor photos and Wikidata again; TMDB runs after the provider when seasons must come first.
 * Active jobs and synchronizers are kept in shared sets so that cancel() can stop them all.
 */
package com.quavolix.app.series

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
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.provider.ReglePermisFournisseur
import com.quavolix.app.settings.SettingsStore
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Charge, à la demande, les détails d'UNE série : TMDB, le fournisseur (saisons et
 * épisodes), Wikidata et les photos des acteurs. Chaque source n'est demandée que si
 * la fiche en base en a besoin, et les chargements lents ou vides sont notés au journal.
 */
class SeriesDetailsOnDemand(
    context: Context,
    private val profile: ConnectionProfile,
    /** Lu à chaque demande : rien ne fige la clé au moment du montage. */
    private val tmdbKey: () -> String? = { lireCleTmdb(context) },
    private val tmdbFactory: (String) -> TmdbClient = { chargerDetails(it) },
    private val wikidataFactory: () -> WikidataClient = { creerClientWikidata() },
) {
    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(appContext)
    // The provider key scopes every query and every DetailCheckStore read or write below, so two
    // profiles never share rows or flags.
    private val provider = SeriesRepository.providerKeyOf(profile)

    /** Les chargements en cours, un par série ; `cancel()` les abandonne tous. */
    private val travaux = TravauxFiches()

    /** Les synchroniseurs en cours, pour que `cancel()` les arrête d'un seul coup. */
    private val actifs = ConcurrentHashMap.newKeySet<SeriesSynchronizer>()

    /** Les saisons TMDB de la série, chargées à part. */
    val saisons =
        SaisonsTmdbOnDemand(appContext, profile, tmdbKey, tmdbFactory, ::ficheComplete)

    // Running jobs are abandoned first, which flips every `encoreVoulue` to false. Then the live
    // synchronizers and the seasons loader are cancelled, so no pass starts a new request after
    // this returns.
    fun cancel() { travaux.toutAbandonner(); actifs.forEach { it.cancel() }; saisons.cancel() }

    /** Ce qui a été fait pour une série, pour ce qu'il faut dire en s'ouvrant. */
    data class Done(val changed: Boolean, val providerSkipped: Boolean, val detail: String = "")

    /**
     * L'ordre de travail d'une série, décidé d'après la base AVANT toute demande réseau.
     *
     * @param actors il manque les photos de ses acteurs.
     * @param incomplete la série n'a pas de résumé ou aucun épisode.
     */
    data class Plan(
        val tmdb: Boolean,
        val wikidata: Boolean,
        val provider: Boolean,
        val actors: Boolean,
        val incomplete: Boolean,
        val verificationSeule: Boolean = false,
    ) {
        /**
         * Neither `incomplete` nor `verificationSeule` counts here. Plan.NONE therefore needs no
         * work, and load() returns at once without calling any callback.
         */
        val needsWork: Boolean get() = tmdb || wikidata || provider || actors
        companion object { val NONE = Plan(false, false, false, false, false) }
    }

    /** Ce qu'il reste à demander pour cette série, d'après ce qui est en base. */
    fun plan(search: String, nowMs: Long = System.currentTimeMillis()): Plan {
        // A series that is absent from the database gets Plan.NONE, so nothing is requested for
        // it.
        val row = row(search) ?: return Plan.NONE
        val fiche = fiche(search, row)
        // The retry-on-open memory is keyed by provider, media kind and series id. The rule reads
        // it to decide whether the fiche gets the new rules before the decision is made.
        val nouvellesRegles = RegleReessaiALOuverture.nouvellesRegles(
            fiche.flags, fiche.cleTmdb, ReessaiOuvertureMemoire.INSTANCE.deja(appContext, provider, "SERIES", search)
        )
        // The rule receives a copy of the fiche with the computed `nouvellesRegles`, plus the TMDB
        // language code of the current UI language, and returns one flag per source.
        val decision = RegleFicheComplete.demandes(
            fiche.copy(reessaiNouvellesRegles = nouvellesRegles), LanguesTmdb.INSTANCE.code(Tr.language), nowMs
        )
        // On ne note le nouvel essai que s'il part vraiment vers TMDB.
        if (nouvellesRegles && decision.tmdb) {
            // Recording the attempt here keeps the retry-on-open from firing again for the same
            // series while the memory holds it.
            ReessaiOuvertureMemoire.INSTANCE.noter(appContext, provider, "SERIES", search)
        }
        // `incomplete` is derived from the row alone. For example, a series with an overview but 0
        // episodes gives true even when the decision asks for nothing.
        return Plan(
            tmdb = decision.tmdb,
            wikidata = decision.wikidata,
            provider = decision.fournisseur,
            actors = decision.photos,
            incomplete = !row.hasOverview || row.episodes == 0,
            verificationSeule = decision.verificationSeule
        )
    }

    /**
     * Exécute le plan. Si la demande au fournisseur a été coupée par une lecture, elle
     * est refaite une fois la lecture terminée.
     */
    fun load(
        search: String,
        plan: Plan,
        until: () -> Boolean,
        onStart: () -> Unit,
        onChanged: () -> Unit,
        onDone: (Done) -> Unit,
        onActor: () -> Unit,
        onActorsStart: () -> Unit = { rienFaire() },
        onActorsDone: (Int) -> Unit = { chargerParId(it) },
    ) {
        // `until` is checked once before registering the job, so an unwanted series never takes a
        // slot in `travaux`.
        if (plan.needsWork && until()) {
            val travail = travaux.commencer(search)
            // The predicate combines cancel() or abandonment of this job with the caller's own
            // wish. Every step below is gated by it.
            val encoreVoulue = { !travail.abandonne && until() }
            var essai = 0
            try {
                while (true) {
                    essai++
                    var fait: Done? = null
                    // `fait` is filled by the onDone that chargerUneFois always calls in its inner
                    // finally. A pass that gets replayed is therefore never reported, and only the
                    // last one reaches the caller.
                    val coupee = chargerUneFois(
                        search, plan, travail, encoreVoulue, onStart, onChanged, { fait = it },
                        onActor, onActorsStart, onActorsDone
                    )
                    // The rule receives both the cut flag and the attempt count, so it alone
                    // decides whether a cut provider request deserves another pass.
                    if (ReglePermisFournisseur.refaireApresLecture(coupee, essai) && encoreVoulue()) {
                        noterAttente("série $search : demande au fournisseur mise en attente, un programme joue")
                        // If waiting for playback to end returns false, the loop falls through and
                        // reports the pass that was cut.
                        if (ProviderNetworkGate.attendreFinDeLecture { encoreVoulue() }) {
                            noterAttente("série $search : lecture terminée, demande au fournisseur refaite")
                            continue
                        }
                    }
                    fait?.let(onDone)
                    return
                }
            } finally {
                // The job is released on every exit, including exceptions and the return after a
                // replay is declined.
                travaux.finir(travail)
            }
        }
    }

    /**
     * Un passage complet : TMDB (avant ou après le fournisseur), le fournisseur,
     * Wikidata, puis les photos des acteurs. Rend `true` si une lecture a coupé la
     * demande au fournisseur.
     */
    private fun chargerUneFois(
        search: String,
        plan: Plan,
        travail: TravauxFiches.Travail,
        until: () -> Boolean,
        onStart: () -> Unit,
        onChanged: () -> Unit,
        onDone: (Done) -> Unit,
        onActor: () -> Unit,
        onActorsStart: () -> Unit,
        onActorsDone: (Int) -> Unit,
    ): Boolean {
        // A fresh synchronizer is used for each pass. Its `mesure`, `derniereCause` and
        // `coupeeParLecture` therefore describe only this attempt.
        val sync = SeriesSynchronizer(appContext)
        // Registering the synchronizer lets cancel() reach it while it is in flight. The outer
        // finally removes it.
        actifs.add(sync)
        try {
            var changed = false
            val t0 = SystemClock.elapsedRealtime()
            var rechercheTmdbMs = 0L
            var ecritureTmdbMs = 0L
            var tmdbDepassee = false
            var etatFournisseur = "-"
            var tmdbNonTrouvee = false
            var titreNonTrouve: String? = null
            var attenteMs = 0L
            var fournisseurMs = 0L
            var tmdbApresSaisons = false
            var fournisseurSaute = false
            try {
                // Returning here still runs the finally below, so onDone receives Done(false,
                // false, "-") for a series that has vanished.
                val row = this.row(search) ?: return false

                // This local step is called either before or after the provider depending on
                // `tmdbApresSaisons`. It captures and updates the timing and state variables of
                // the pass.
                fun etapeTmdb() {
                    // A blank or absent key skips the whole step, even when the plan asks for
                    // TMDB.
                    val key = tmdbKey()?.trim()
                    if (plan.tmdb && !key.isNullOrEmpty() && until()) {
                        val tmdbStart = SystemClock.elapsedRealtime()
                        val client = tmdbFactory(key)
                        // The flags are re-read inside the step. When it runs after the provider,
                        // it sees any status written in the meantime.
                        val flags = DetailCheckStore.flags(db.readableDatabase, provider, "SERIES", search)
                        val existing = flags.tmdbId
                        val redemandePourLangue = ReglesFichesMedias.redemandePourLangue(
                            flags, true, client.langue, System.currentTimeMillis()
                        )
                        // A search trace is kept only for a series without a stored TMDB id whose
                        // title contains a number or whose last status was NOT_FOUND. Otherwise
                        // null is passed to every later trace use.
                        val tmdb = if (existing == null && (TitleCleaner.nombreDansLeTitre(row.name) ||
                                flags.tmdbStatus == "NOT_FOUND")) TraceRechercheTmdb() else null
                        // The limit watches the client while the lookup runs. It is closed in the
                        // finally, and `depassee` is read only after that.
                        val limite = LimiteEtapeTmdb(client, until, 0L, null, 12, null)
                        val found = try {
                            // While the lookup runs, abandoning the job calls client.cancel.
                            travail.pendant(client::cancel) {
                                val kind = TmdbClient.Kind.TV
                                // The `!!` on `existing` relies on REVOIR and RELIRE being
                                // returned only when a TMDB id is stored.
                                val lookup = when (RegleFicheChoisie.demande(existing, flags.rules, flags.choisie)) {
                                    RegleFicheChoisie.Demande.REVOIR ->
                                        client.revalider(kind, existing!!, row.name, row.year)
                                    RegleFicheChoisie.Demande.RELIRE -> client.details(kind, existing!!)
                                    RegleFicheChoisie.Demande.CHERCHER -> client.lookup(kind, row.name, row.year, tmdb)
                                }
                                // Titre introuvable : on essaie par les acteurs de la fiche, s'il reste du temps.
                                if (lookup == TmdbClient.Lookup.NotFound && existing == null && limite.encore()) {
                                    // The row is re-read because a provider pass run earlier may
                                    // have filled cast names. If the row is gone, the one read at
                                    // the start is used.
                                    val fiche2 = this.row(search) ?: row
                                    RechercheParActeurs.essayer(
                                        client, kind, row.name, row.year, fiche2.castNames,
                                        ActivityLog(appContext), tmdb
                                    )
                                } else {
                                    // When the actor search is skipped for a new series that was
                                    // not found, the trace records why.
                                    if (lookup == TmdbClient.Lookup.NotFound && existing == null && tmdb != null) {
                                        tmdb.interrompue("étape des acteurs pas lancée : temps dépassé ou fiche plus voulue")
                                    }
                                    lookup
                                }
                            }
                        } finally {
                            limite.close()
                        }
                        tmdbDepassee = limite.depassee
                        // Only searches without a stored id are written to the title log, together
                        // with their trace.
                        if (existing == null) JournalTitreTmdb.noter(ActivityLog(appContext), row.name, found, tmdb)
                        val tmdbFinMs = SystemClock.elapsedRealtime()
                        rechercheTmdbMs += tmdbFinMs - tmdbStart

                        if (found is TmdbClient.Lookup.NotFound) {
                            tmdbNonTrouvee = true
                            val cleaned = TitleCleaner.clean(row.name, row.year)
                            // The logged title is the cleaned name, plus the year in brackets when
                            // one is found. For example, it gives "Title (2010)", or just "Title"
                            // with no year.
                            titreNonTrouve = cleaned.title + (cleaned.year?.let { " ($it)" } ?: "")
                        }
                        when (found) {
                            is TmdbClient.Lookup.Found -> {
                                // Vérification seule : champ par champ ; sinon la fiche TMDB est appliquée entière.
                                val restants = if (plan.verificationSeule) VerificationFicheTmdb.appliquer(
                                    appContext, db.writableDatabase, "series", "SERIES", provider, search,
                                    SeriesSynchronizer.CHAMPS_TMDB
                                ) { sync.applyTmdb(profile, search, found.details) } else {
                                    // With no verification, the whole TMDB record is applied, and
                                    // `restants` stays null to mark a full write.
                                    sync.applyTmdb(profile, search, found.details)
                                    null
                                }
                                // rules = 2 is written with every FOUND. tmdbApresSaisons
                                // therefore stops forcing TMDB after the provider on later passes
                                // unless a provider request is planned.
                                DetailCheckStore.markTmdb(
                                    db.writableDatabase, provider, "SERIES", search, "FOUND",
                                    found.details.tmdbId, rules = 2, lang = client.langue
                                )
                                // A full apply always counts as a change. A verification counts as
                                // one only when it returns a non-empty list.
                                if (restants == null || restants.isNotEmpty()) { changed = true; onChanged() }
                            }
                            is TmdbClient.Lookup.Rejected -> {
                                // A rejected match removes the TMDB data from the series and sets
                                // the status to NOT_FOUND without an id.
                                sync.retirerTmdb(profile, search, found.tmdbYear)
                                DetailCheckStore.markTmdb(
                                    db.writableDatabase, provider, "SERIES", search, "NOT_FOUND", null
                                )
                                // The removal always counts as a change, so the caller reloads the
                                // page.
                                changed = true; onChanged()
                            }
                            // Une fiche existante n'est jamais retirée faute de confirmation.
                            TmdbClient.Lookup.NotFound -> DetailCheckStore.markTmdb(
                                db.writableDatabase, provider, "SERIES", search,
                                if (existing != null) "FOUND" else "NOT_FOUND", existing
                            )
                            // An invalid key records a status chosen from whether an id exists and
                            // whether a language re-request was pending. The stored id is kept.
                            TmdbClient.Lookup.InvalidKey -> DetailCheckStore.markTmdb(
                                db.writableDatabase, provider, "SERIES", search,
                                ReglesFichesMedias.statutApresEchec(existing, redemandePourLangue), existing
                            )
                            TmdbClient.Lookup.Unavailable -> {
                                // A null status means the interruption is left unrecorded, so the
                                // previous status stays and the next plan can ask again.
                                RegleEtapeTmdb.statutApresArret(
                                    limite.depassee, until(), ProviderNetworkGate.isPlaybackReserved(),
                                    existing, redemandePourLangue
                                )?.let {
                                    DetailCheckStore.markTmdb(db.writableDatabase, provider, "SERIES", search, it, existing)
                                }
                            }
                        }
                        // Write time is measured from the end of the search, so the log splits
                        // TMDB time into searching and writing.
                        ecritureTmdbMs += SystemClock.elapsedRealtime() - tmdbFinMs
                    }
                }

                // onStart fires for a planned provider request, or for a full TMDB or Wikidata
                // pass while no playback holds the network.
                if (plan.provider ||
                    (((plan.tmdb && !plan.verificationSeule) || plan.wikidata) && !ProviderNetworkGate.isPlaybackReserved())
                ) {
                    onStart()
                }
                val flags = DetailCheckStore.flags(db.readableDatabase, provider, "SERIES", search)
                // TMDB waits for the seasons when the provider is planned, or when a stored id has
                // rules below 2. For example, tmdbId 123 with rules null gives 0 < 2, so TMDB runs
                // after the provider.
                tmdbApresSaisons = plan.provider || (flags.tmdbId != null && (flags.rules ?: 0) < 2)
                if (!tmdbApresSaisons) etapeTmdb()

                // `juste` always holds the latest row. It is re-read after each step that can
                // write, so the overview tests below see fresh data.
                var juste = this.row(search) ?: return false

                if (plan.provider && until()) {
                    val fetchStart = SystemClock.elapsedRealtime()
                    val fetchKey = DemandesEnCours.cle("SERIES", provider, search)
                    // Entering the provider phase is paired with finFournisseur in the finally,
                    // whichever branch returns.
                    travail.attendreFournisseur()
                    try {
                        // Returning false here still runs both finallies, so the job leaves the
                        // provider phase and onDone is still called.
                        if (!RegleFocusFiche.focusTenu(travail, until)) return false
                        // The slot taken for this series key is given back with rendre in the
                        // finally of the branch that sends.
                        val tour = OnDemandPacer.fiches.prendre(fetchKey, until)
                        when (tour.ordinal) {
                            // Notre tour : la demande part au fournisseur.
                            0 -> {
                                try {
                                    // awaitTurn spaces on-demand requests. Giving up returns
                                    // without sending, and attenteMs stays 0.
                                    if (!OnDemandPacer.awaitTurn(until)) return false
                                    attenteMs = SystemClock.elapsedRealtime() - fetchStart
                                    // Requests are reopened for this explicit demand if they were
                                    // closed.
                                    if (!ProviderNetworkGate.isNetworkAllowed()) {
                                        ProviderNetworkGate.authorizeRequests()
                                    }
                                    val envoiStart = SystemClock.elapsedRealtime()
                                    val outcome = try {
                                        sync.fetchOne(profile, search) {
                                            // The gate is checked by fetchOne before sending.
                                            // encoreDue re-reads the database, so episodes stored
                                            // meanwhile by another path stop the request.
                                            until() && encoreDue(search) && travail.envoyer()
                                        }
                                    } finally {
                                        // The pacer is told the request is over even when fetchOne
                                        // throws. Otherwise the next awaitTurn would keep waiting.
                                        OnDemandPacer.requestFinished()
                                    }
                                    fournisseurMs = SystemClock.elapsedRealtime() - envoiStart
                                    val cause = sync.derniereCause.takeUnless { it.isBlank() }
                                    // The state appears in the log and in Done.detail as the
                                    // outcome name plus the cause when there is one, for example
                                    // "EMPTY : cause".
                                    etatFournisseur = outcome.name + (cause?.let { " : $it" } ?: "")
                                    when (outcome) {
                                        SeriesSynchronizer.FetchOutcome.STORED -> { changed = true; onChanged() }
                                        SeriesSynchronizer.FetchOutcome.EMPTY -> {}
                                        SeriesSynchronizer.FetchOutcome.SKIPPED -> fournisseurSaute = true
                                        // NOT_SENT counts as a change only while the series is
                                        // still wanted, so the caller re-reads the database.
                                        SeriesSynchronizer.FetchOutcome.NOT_SENT ->
                                            if (until()) { changed = true; onChanged() }
                                    }
                                } finally {
                                    OnDemandPacer.fiches.rendre(fetchKey)
                                }
                            }
                            // Déjà demandée ailleurs : on ne la refait pas.
                            1 -> {
                                // The other request is not waited on again. The wait time measures
                                // only the queue.
                                attenteMs = SystemClock.elapsedRealtime() - fetchStart
                                etatFournisseur = "ATTENDUE : déjà demandée ailleurs"
                                // If episodes are still due, the other request has not filled them
                                // yet. The pass is marked as skipped, which also blocks the
                                // overview fallback below.
                                if (encoreDue(search)) {
                                    fournisseurSaute = true
                                } else {
                                    changed = true; onChanged()
                                }
                            }
                            // Demande refusée : rien n'est envoyé.
                            else -> return false
                        }
                    } finally {
                        travail.finFournisseur()
                    }
                    // The row is re-read after the provider so that TMDB and Wikidata see fresh
                    // names, overview and episode count.
                    juste = this.row(search) ?: return false
                }

                if (tmdbApresSaisons) {
                    etapeTmdb()
                    juste = this.row(search) ?: return false
                }

                if (!juste.hasOverview) {
                    // Wikidata uses the row captured at the start for name and year, not the
                    // refreshed one.
                    if (etapeWikidata(sync, search, plan, travail, row.name, row.year, until, onChanged)) {
                        changed = true
                    }
                    juste = this.row(search) ?: return false
                }

                // Toujours sans résumé : celui que Wikidata a laissé en base sert de repli.
                if (!juste.hasOverview && !fournisseurSaute &&
                    ReglesFichesMedias.wikidataAutorise(!tmdbKey().isNullOrBlank())
                ) {
                    // This is the overview that etapeWikidata stored through markWikidata, even
                    // when the record was not applied to the series.
                    val wikiOverview = DetailCheckStore.flags(db.readableDatabase, provider, "SERIES", search).wikiOverview
                    if (sync.applyOverviewFallback(profile, search, wikiOverview)) {
                        changed = true; onChanged()
                    }
                }
            } finally {
                // Relève écrite seulement pour un chargement lent, sauté, vide ou sans fiche TMDB.
                val dureeMs = SystemClock.elapsedRealtime() - t0
                // A missing row or a failed query defaults to 1 episode, so only a confirmed 0
                // after an EMPTY answer counts as empty. `dejaNotees.add` is false for a key
                // already present, so each series is logged empty at most once.
                val vide = etatFournisseur.startsWith("EMPTY") &&
                    (runCatching { this.row(search)?.episodes }.getOrNull() ?: 1) == 0 &&
                    dejaNotees.add("vide:$search")
                // A series not found on TMDB is logged only the first time, through the same set.
                val tmdbClot = tmdbNonTrouvee && dejaNotees.add("tmdb:$search")
                // For example, a 9 s pass (≥ 8 000 ms) is always logged. A 2 s pass is logged only
                // if the provider was skipped, the series came back empty, TMDB missed it for the
                // first time or the TMDB limit was reached.
                if (dureeMs >= SLOW_ON_DEMAND_MS || fournisseurSaute || vide || tmdbClot || tmdbDepassee) {
                    // A failure while writing the log is swallowed, so it cannot prevent onDone.
                    runCatching {
                        releveDuree(
                            search, dureeMs, rechercheTmdbMs, ecritureTmdbMs, tmdbDepassee, tmdbApresSaisons,
                            attenteMs, fournisseurMs, sync.mesure, etatFournisseur, tmdbNonTrouvee, titreNonTrouve
                        )
                    }
                }
                // onDone runs on every exit from the try, early returns included. Actor photos and
                // the second Wikidata step come after it.
                onDone(Done(changed, fournisseurSaute, etatFournisseur))
            }

            // Les photos des acteurs, puis Wikidata pour une fiche qui a maintenant son résumé.
            val fin = this.row(search)
            // Photos are searched only when the row has cast and missing photos and the plan asked
            // for actors or a provider request, since the provider can bring new cast.
            if (fin != null && fin.hasCast && fin.photosAChercher && (plan.actors || plan.provider) && until()) {
                onActorsStart()
                val lies = AtomicInteger(0)
                var compte = false
                try {
                    // Abandoning the job calls sync.cancel while the actors are linked. Each
                    // linked actor increments the counter and calls onActor.
                    val ajoute = travail.pendant(sync::cancel) {
                        sync.linkActorsFor(profile, search, until) { lies.incrementAndGet(); onActor() }
                    }
                    // The count is trusted only when the job is still wanted and no playback is
                    // reserved.
                    compte = until() && !ProviderNetworkGate.isPlaybackReserved()
                    // One more onActor signals that the call reported something added, beyond the
                    // per-actor notifications.
                    if (ajoute) onActor()
                } finally {
                    // An interrupted or unwanted step reports -1 instead of a partial count.
                    onActorsDone(if (compte) lies.get() else -1)
                }
            }
            // A series that gained its overview is sent to Wikidata again. etapeWikidata acts only
            // while the row is not complete, which means the genre is still missing.
            if (fin != null && fin.hasOverview && until()) {
                etapeWikidata(sync, search, plan, travail, fin.name, fin.year, until, onChanged)
            }
            // load() reads this flag to decide whether to wait for playback to end and replay.
            return sync.coupeeParLecture
        } finally {
            actifs.remove(sync)
        }
    }

    // The series is still due for the provider when it exists and the provider rule, fed with the
    // last check time, the seasons flag and the episode count, says so.
    private fun encoreDue(search: String): Boolean {
        val row = ligne(search) ?: return false
        return providerDue(search, row.episodes, row.saisonsAJour)
    }

    // This step queries Wikidata for the cleaned title and year, applies the result and records
    // the check. It returns true only when applying the record changed the series.
    private fun etapeWikidata(
        sync: SeriesSynchronizer,
        search: String,
        plan: Plan,
        travail: TravauxFiches.Travail,
        name: String,
        year: String?,
        until: () -> Boolean,
        onChanged: () -> Unit,
    ): Boolean {
        val fiche = row(search)
        // The step is skipped when the plan does not include Wikidata, when the row is complete,
        // when the job is unwanted or when playback holds the network.
        if (fiche != null && plan.wikidata && !fiche.complete && until() && !ProviderNetworkGate.isPlaybackReserved()) {
            val wikidata = wikidataFactory()
            val title = TitleCleaner.clean(name, year)
            val media = travail.pendant(wikidata::cancel) {
                wikidata.lookupMedia(title.title, title.year)
            }
            // Étape coupée ou en échec : rien n'est noté comme consulté.
            if (until() && !ProviderNetworkGate.isPlaybackReserved() && (media != null || wikidata.failures == 0)) {
                // Having no media, or a record that changes nothing, gives false, and the check is
                // still recorded.
                val changed = if (media != null && sync.applyWikidata(profile, search, media)) {
                    onChanged(); true
                } else false
                // The overview is stored with the check, even null, so the fallback in
                // chargerUneFois can use it later.
                DetailCheckStore.markWikidata(db.writableDatabase, provider, "SERIES", search, media?.overview)
                return changed
            }
        }
        return false
    }

    /** La fiche de la série, telle que la juge [RegleFicheComplete]. */
    private fun fiche(
        search: String,
        row: Row,
    ): RegleFicheComplete.Fiche = RegleFicheComplete.Fiche(
        DetailCheckStore.flags(db.readableDatabase, provider, "SERIES", search),
        !tmdbKey().isNullOrBlank(),
        tmdbRemplissage(),
        row.hasOverview,
        row.hasImage,
        !row.year.isNullOrBlank(),
        row.complete,
        providerDue(search, row.episodes, row.saisonsAJour),
        row.hasCast && row.photosAChercher,
    )

    // A missing row is never complete. This rule is what the seasons loader receives.
    private fun ficheComplete(search: String): Boolean { return RegleFicheComplete.complete(fiche(search, ligne(search) ?: return false)) }

    // Columns 2 to 4 and 7 come back trimmed and coalesced to '', so emptiness is tested on
    // strings, never on null. Column 5 counts this series' episodes, and column 6 is the
    // details_loaded flag.
    private fun ligne(search: String): Row? = db.readableDatabase.rawQuery(
        """SELECT name,year,COALESCE(TRIM(overview),''),COALESCE(TRIM(genre),''),COALESCE(TRIM(cast_names),''),
           (SELECT COUNT(*) FROM episodes e WHERE e.provider_key=s.provider_key AND e.series_id=s.external_id),
           COALESCE(s.details_loaded,0),COALESCE(TRIM(s.image_url),'')
           FROM series s WHERE s.provider_key=? AND s.external_id=?""", arrayOf(provider, search)
    ).use { c ->
        if (!c.moveToFirst()) {
            null
        } else {
            // An overview made only of spaces trims to '' and counts as missing.
            val hasOverview = c.getString(2).isNotEmpty()
            Row(
                name = c.getString(0),
                year = if (c.isNull(1)) null else c.getString(1),
                // Complète : résumé ET genre présents.
                complete = hasOverview && c.getString(3).isNotEmpty(),
                hasOverview = hasOverview,
                episodes = c.getInt(5),
                hasCast = c.getString(4).isNotEmpty(),
                photosAChercher = false,
                saisonsAJour = c.getInt(6) != 0,
                castNames = c.getString(4).takeIf(String::isNotEmpty),
                hasImage = c.getString(7).isNotEmpty()
            )
        }
    }

    // This is the row from ligne() plus the photo check, which needs a writable database.
    private fun row(search: String): Row? {
        val fiche = ligne(search) ?: return null
        // Les huit premiers acteurs distincts décident s'il reste des photos à chercher.
        val noms = fiche.castNames?.split('|')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct()?.take(8).orEmpty()
        // For example, a cast value of "A | B|A||C" gives the names A, B and C. The row has photos
        // to fetch when any of them is still waiting.
        val aChercher = PhotosPersonnes.aChercher(db.writableDatabase, provider, "SERIES", search, noms)
        return fiche.copy(photosAChercher = aChercher.isNotEmpty())
    }

    /** Ce qui a déjà été noté au journal depuis le lancement, pour ne le noter qu'une fois. */
    private val dejaNotees = ConcurrentHashMap.newKeySet<String>()

    // The rule combines the last provider check, the seasons flag, the episode count and
    // ReglesFichesMedias.DEBUT_LANCEMENT_MS.
    private fun providerDue(
        search: String,
        episodes: Int,
        saisonsAJour: Boolean,
    ): Boolean = ReglesFichesMedias.demandeFournisseurSerie(DetailCheckStore.lastCheck(db.readableDatabase, provider, "SERIES", search), saisonsAJour, episodes, ReglesFichesMedias.DEBUT_LANCEMENT_MS)

    // The setting is read again on every call, so a change takes effect at the next plan.
    private fun tmdbRemplissage(): Boolean = SettingsStore(appContext).tmdbBackgroundEnabled()

    private fun noterAttente(detail: String) {
        // Any failure while logging is swallowed, so it cannot break the wait-and-replay loop in
        // load().
        try { ActivityLog(appContext).record(ActivityLog.Event.LECTURE_PRIORITE, detail) } catch (_: Throwable) {}
    }

    /** Note au journal une série sans épisode que le fournisseur ne reverra pas avant le prochain lancement. */
    @Throws(IOException::class)
    fun noterSansDemande(search: String) {
        val row = row(search)
        // A series with episodes is never logged here, and each one is logged at most once through
        // `dejaNotees`.
        if (row != null && row.episodes <= 0 && dejaNotees.add("sans:$search")) {
            val last = DetailCheckStore.lastCheck(db.readableDatabase, provider, "SERIES", search)
            // The age uses integer minutes. For example, 90 s ago gives 90 000 / 60 000 = 1, which
            // is written as "il y a 1 min".
            val quand = if (last == null) "jamais" else "il y a ${(System.currentTimeMillis() - last) / 60000L} min"
            val nbSaisons = db.readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM seasons WHERE provider_key=? AND series_id=?", arrayOf(provider, search)
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            try {
                ActivityLog(appContext).record(
                    ActivityLog.Event.SERIES_RELEVE,
                    "série $search · fournisseur PAS redemandé : dernière réponse $quand" +
                        " (série sans épisode : une seule nouvelle demande par lancement) · en base : " +
                        "$nbSaisons saisons, 0 épisode"
                )
            } catch (_: Throwable) {}
        }
    }

    // This writes one log line about a pass: the total time, the TMDB, queue and provider times,
    // the stream and cooldown state, the season and episode counts and a casting summary.
    private fun releveDuree(
        search: String,
        dureeMs: Long,
        rechercheTmdbMs: Long,
        ecritureTmdbMs: Long,
        tmdbDepassee: Boolean,
        tmdbApresSaisons: Boolean,
        attenteMs: Long,
        fournisseurMs: Long,
        mesure: MesureDemandeFiche,
        etatFournisseur: String,
        tmdbNonTrouvee: Boolean,
        titreNonTrouve: String?,
    ) {
        // Only non-blank names are counted. For example, "A||B" gives 2, and a null column gives
        // 0.
        val acteurs = db.readableDatabase.rawQuery(
            "SELECT cast_names FROM series WHERE provider_key=? AND external_id=?", arrayOf(provider, search)
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0).split('|').count { it.isNotBlank() } else 0 }
        // The casting source depends on whether a TMDB id is now stored and on the number of
        // actors.
        val tmdbAvecId = DetailCheckStore.flags(db.readableDatabase, provider, "SERIES", search).tmdbId != null
        val casting = CastingFiche.ligneRelevee(CastingFiche.source(tmdbAvecId, acteurs), acteurs, tmdbNonTrouvee, titreNonTrouve)
        val nbSaisons = db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM seasons WHERE provider_key=? AND series_id=?", arrayOf(provider, search)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        val nbEpisodes = db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM episodes WHERE provider_key=? AND series_id=?", arrayOf(provider, search)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // The remaining provider cooldown is read at logging time, not when the pass started.
        val pause = ProviderSessionModule.remainingCooldownMs()
        // A failure here is thrown to the caller. In chargerUneFois that caller is inside
        // runCatching.
        ActivityLog(appContext).record(
            ActivityLog.Event.SERIES_RELEVE,
            "série $search · total ${ReleveFiche.enSecondes(dureeMs)} · ${ReleveFiche.tmdb(rechercheTmdbMs, ecritureTmdbMs)}${if (tmdbDepassee) " (arrêtée après 20 s)" else ""}${if (tmdbApresSaisons) " (faite après les saisons)" else ""} · attente avant le fournisseur ${ReleveFiche.enSecondes(attenteMs)} · ${ReleveFiche.fournisseur(mesure, etatFournisseur)} · fournisseur au total ${ReleveFiche.enSecondes(fournisseurMs)} · flux ouvert : ${if (ProviderNetworkGate.isPlaybackReserved()) "oui" else "non"} · pause du fournisseur : ${ReleveFiche.enSecondes(pause)} · en base : $nbSaisons saisons, $nbEpisodes épisodes · $casting",
        )
    }

    /** Une série telle qu'elle est en base. */
    data class Row(
        val name: String,
        val year: String?,
        /** Résumé et genre présents. */
        val complete: Boolean,
        val hasOverview: Boolean,
        val episodes: Int,
        val hasCast: Boolean,
        /** Il reste des photos d'acteurs à chercher. */
        val photosAChercher: Boolean,
        val saisonsAJour: Boolean,
        val castNames: String?,
        val hasImage: Boolean = false,
    )

    companion object {
        /** Au-delà de cette durée, le chargement est toujours noté au journal. */
        private const val SLOW_ON_DEMAND_MS = 8_000L

        // Les valeurs par défaut du constructeur et de load, appelées aussi par les répartiteurs partagés.
        @JvmStatic
        fun lireCleTmdb(context: Context): String? = SettingsStore(context).tmdbApiKey()

        @JvmStatic
        fun chargerDetails(cle: String): TmdbClient = TmdbClient(cle)

        @JvmStatic
        fun creerClientWikidata(): WikidataClient = WikidataClient()

        @JvmStatic
        fun rienFaire(): Any = Unit

        @JvmStatic
        fun chargerParId(lies: Int): Any = Unit
    }
}
