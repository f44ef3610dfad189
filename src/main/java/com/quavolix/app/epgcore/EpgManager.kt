/*
 * Provides the app's programme guide on top of the local guide database: it picks each channel's
 * preferred source, reads programmes one channel at a time or in batches, and falls back to a
 * "sibling" channel with the same displayed name when a channel has nothing. The sibling map is
 * cached per provider key for ten minutes, and the last two batch results are cached against their
 * request key and the database's guide version. Status and progress texts are built from the
 * store's per-source status rows and the importer's counters. Database upkeep and settings changes
 * run on two separate single-thread background executors, so tasks on each one run in the order
 * they were submitted. Callers normally get one process-wide instance through shared().
 */
package com.quavolix.app.epgcore

import android.content.Context
import android.os.Looper
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.download.PrefsDownloadStore
import com.quavolix.app.download.ResumableDownload
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.internal.ConfigGuidesStore
import com.quavolix.app.epgcore.internal.ControleChoix
import com.quavolix.app.epgcore.internal.EmissionsGuides
import com.quavolix.app.epgcore.internal.EpgImporter
import com.quavolix.app.epgcore.internal.EpgStore
import com.quavolix.app.epgcore.internal.EpgXmlParser
import com.quavolix.app.epgcore.internal.FluxGuide
import com.quavolix.app.epgcore.internal.GuideSansChaine
import com.quavolix.app.epgcore.internal.LogosGuides
import com.quavolix.app.epgcore.internal.ReglesGuideDemarrage
import com.quavolix.app.epgcore.internal.SourcesRangees
import com.quavolix.app.epgcore.internal.activeSources
import com.quavolix.app.epgcore.internal.BesoinsGuideKt
import com.quavolix.app.epgcore.internal.detectOffset
import com.quavolix.app.epgcore.internal.EpgStoreHorizonKt
import com.quavolix.app.epgcore.internal.guidePasBon
import com.quavolix.app.epgcore.internal.nommerAbonnementGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DeviceClass
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipException
import org.json.JSONException
import org.xmlpull.v1.XmlPullParserException

/**
 * Source EPG au-dessus du stockage local : choisit la source retenue par
 * chaîne et expose les programmes, avec repli sur les « chaînes sœurs ».
 */
class EpgManager(context: Context, internal val catalogStore: CatalogStore)
{
    /** Dernier résultat de [programmesDesLignes], valable pour une version du guide. */
    @Volatile private var lignesGardees: LotGarde? = null

    /** Dernier résultat de [programsLot], valable pour une version du guide. */
    @Volatile private var lotGarde: LotGarde? = null

    /**
     * Cache des fallbacks « même nom d'affichage » pour la grille guide.
     * Clé = providerKey : changer de fournisseur invalide automatiquement.
     */
    @Volatile private var siblingCache: SiblingCache? = null

    /**
     * The application context is used everywhere so that the process-wide instance never holds on
     * to a shorter-lived context passed in by a caller.
     */
    internal val appContext: Context = context.applicationContext
    internal val store = EpgStore(context.applicationContext)
    internal val configStore = ConfigGuidesStore(context.applicationContext)

    /** Vérifie le schéma de la base puis purge la rétention, hors du fil principal. */
    init {
        // Queued on the single cleanup thread, so it finishes before the stale-import reset and
        // any enFond task queued later. Retention is purged only when the schema check returns
        // true.
        LEGACY_CLEANUP.execute { purgeOldPrograms(this) }
    }

    val sourceSettings = EpgSourceSettings(context.applicationContext)
    /**
     * The low-end device check is passed as a lambda, so it is evaluated each time the importer
     * asks for it rather than once here.
     */
    internal val synchronizer = EpgImporter(
        catalogStore,
        store,
        sourceSettings,
        ResumableDownload(
            File(context.applicationContext.cacheDir, "guides"),
            PrefsDownloadStore(context.applicationContext)
        ),
        context.applicationContext.cacheDir,
        configStore,
        { isLowEndContext(context) },
        context.applicationContext.filesDir
    )

    /** Une seule fois par processus : remet à plat les imports restés « en cours ». */
    init {
        // The companion flag makes this run for the first instance in the process only. The
        // timestamp is taken now, at construction, not when the queued task actually runs.
        if (STALE_RESET_DONE.compareAndSet(false, true)) {
            val now = System.currentTimeMillis()
            LEGACY_CLEANUP.execute {
                // The failure is recorded instead of being thrown, so the error never escapes the
                // cleanup worker's task.
                runCatching { store.resetStaleRunning(now) }.onFailure {
                    Erreurs.noter("epgcore", "reprendre les imports interrompus", it)
                }
            }
        }
    }

    /**
     * Built on first use only. The guide diagnostic goes through this importer rather than through
     * synchronizer.
     */
    internal val chercheur: EpgImporter by lazy {
        EpgImporter(
            catalogStore,
            store,
            sourceSettings,
            ResumableDownload(File(appContext.cacheDir, "guides"), PrefsDownloadStore(appContext)),
            appContext.cacheDir,
            configStore,
            { isLowEndDevice(appContext) }
        )
    }

    /**
     * Keeps the main thread from starting more than one sibling-map build at a time. The building
     * thread clears it in a finally block, even when the build throws.
     */
    private val siblingBuilding = AtomicBoolean(false)

    /**
     * Snapshot of the sibling fallbacks: map maps a channel id to the id of a sibling channel
     * whose programmes can stand in for it.
     */
    class SiblingCache(
        val providerKey: String,
        val builtAt: Long,
        val map: Map<String, String>
    )

    data class SourceProgress(
        val state: String,
        val savedAtMillis: Long,
        val text: String,
        val mergePending: Boolean
    )

    /** Arrête le guide en notant le silence comme raison d'arrêt. */
    fun arreterGuidePourSilence() {
        // The stop reason is set before the requests are cancelled, so it is already in place when
        // cancellation takes effect.
        synchronizer.raisonArret = ReglesGuideDemarrage.Raison.SILENCE.texte
        synchronizer.cancelActiveRequests()
    }

    fun liveProgress(profile: ConnectionProfile?): GuideLiveStatus.Progression? =
        GuideLiveStatus.progression(statusSources(profile))

    fun alternativesNeedRefresh(profile: ConnectionProfile, nowMillis: Long): Boolean =
        BesoinsGuideKt.alternativesNeedRefresh(synchronizer, profile, nowMillis)

    /**
     * Applique les réglages des sources hors du fil appelant : oublie d'abord
     * la source [changeSource] si elle est donnée, reconstruit le guide, puis
     * appelle [onDone].
     */
    fun applySourceSettings(
        profile: ConnectionProfile,
        changeSource: String? = null,
        onDone: () -> Unit = {}
    ) {
        // Runs on the settings worker, so successive settings changes are applied one after
        // another in submission order. If forgetting the source fails, the error is logged and the
        // rebuild still runs. onDone is always called, even after failures, and on the worker
        // thread rather than the caller's.
        SETTINGS_WORKER.execute {
            if (changeSource != null) {
                runCatching { forgetSource(profile, changeSource) }.onFailure {
                    Erreurs.noter("epgcore", "oublier un guide personnel", it)
                }
            }
            runCatching { synchronizer.rebuildWithSettings(profile) }.onFailure {
                Erreurs.noter("epgcore", "reconstruire le guide après un réglage", it)
            }
            onDone()
        }
    }

    fun canonicalProgramCount(profile: ConnectionProfile): Int =
        store.canonicalProgramCount(catalogStore.providerKey(profile))

    fun chainesSansGuide(profile: ConnectionProfile): ChainesSansGuide.Resume =
        analyseSansGuide(profile).second

    fun guideSources(profile: ConnectionProfile?): List<GuideSource>
    {
        // With no profile the provider key is null, and stateText then reports every source as not
        // yet downloaded.
        val providerKey = profile?.let(catalogStore::providerKey)
        // Lists the active base guides first, always enabled and without a URL, then both custom
        // slots 1 and 2. An empty slot still appears, disabled and marked as a free slot, so the
        // screen always shows two custom entries.
        return guidesDeBase().map { key ->
            GuideSource(key, guideSourceLabel(key), Tr.t("Guide public de votre pays"), true, false, null, stateText(providerKey, key))
        } + (1..2).map { slot ->
            val custom = sourceSettings.custom(slot)
            val key = EpgSourceSettings.customKey(slot)
            GuideSource(
                key,
                custom?.name ?: Tr.f("Guide personnel %1\$d", slot),
                Tr.t("Adresse XMLTV de votre choix"),
                custom != null,
                true,
                custom?.url,
                if (custom == null) Tr.t("Emplacement libre") else stateText(providerKey, custom.key)
            )
        }
    }

    /** Clés des guides actifs, hors guides personnels. */
    private fun guidesDeBase(): List<String> =
        synchronizer.activeSources().map { it.key }.filter { !EpgSourceSettings.isCustom(it) }

    /** État de chaque source déjà connue de la base pour ce fournisseur. */
    private fun statusSources(profile: ConnectionProfile?): List<GuideLiveStatus.Source>
    {
        // Without a profile there is nothing to report. The provider source heads the list of
        // candidates, but any source with no stored status row is dropped by mapNotNull.
        val providerKey = profile?.let { catalogStore.providerKey(it) } ?: return emptyList()
        val sources = listOf("PROVIDER_DIRECT_0358" to Tr.t("Fournisseur")) +
            guidesDeBase().map { key -> key to guideSourceLabel(key) } +
            (1..2).mapNotNull { slot -> sourceSettings.custom(slot)?.let { it.key to it.name } }
        return sources.mapNotNull { (key, label) ->
            val status = runCatching { store.status(providerKey, key) }.onFailure {
                Erreurs.noter("epgcore", "lire l'état d'un guide", it)
            }.getOrNull() ?: return@mapNotNull null
            GuideLiveStatus.Source(
                label,
                GuideLiveStatus.effectiveState(status.state, status.savedAtMillis, System.currentTimeMillis()),
                stateText(providerKey, key),
                status.savedAtMillis
            )
        }
    }

    /**
     * Returns the per-source statuses together with the store's rebuild-pending flag, so both come
     * from a single call.
     */
    fun etatsDesGuides(profile: ConnectionProfile?): Pair<List<GuideLiveStatus.Source>, Boolean> =
        statusSources(profile) to store.isRebuildPending()

    fun hasAnyPublished(profile: ConnectionProfile): Boolean = synchronizer.hasAnyPublished(profile)

    val importingProgramCount: Int
        get() = synchronizer.importingProgramCount

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe. Its
     * pattern and locale come from Tr, so the date format follows the app language.
     */
    fun liveStatus(profile: ConnectionProfile?): String =
        GuideLiveStatus.live(statusSources(profile), store.isRebuildPending()) { millis ->
            SimpleDateFormat(Tr.t("dd/MM HH:mm"), Tr.locale()).format(Date(millis))
        }

    fun finishedSummary(profile: ConnectionProfile?): String =
        GuideLiveStatus.finished(statusSources(profile), store.isRebuildPending())

    fun needsRefresh(profile: ConnectionProfile, nowMillis: Long): Boolean =
        BesoinsGuideKt.needsRefresh(synchronizer, profile, nowMillis)

    fun providerGuideEnPause(profile: ConnectionProfile): Boolean
    {
        val providerKey = catalogStore.providerKey(profile)
        return BesoinsGuideKt.enPauseFournisseur(synchronizer, providerKey)
    }

    fun providerNeedsRefresh(profile: ConnectionProfile, nowMillis: Long): Boolean
    {
        // nommerAbonnementGuide runs on every check, before the refresh decision is made.
        synchronizer.nommerAbonnementGuide(profile)
        return BesoinsGuideKt.providerNeedsRefresh(synchronizer, profile, nowMillis)
    }

    val lastProviderErrorDetail
        get() = synchronizer.lastProviderErrorDetail

    val lastProviderPhase
        get() = synchronizer.phaseFournisseur

    val lastOperationTimedOut: Boolean
        get() = synchronizer.lastOperationTimedOut

    val mergeFraction: Float
        get() = synchronizer.mergeFraction

    /** Réessaie une création de base bloquée. */
    fun reessayerSchema(): Boolean = store.reessayerSchema()

    /**
     * Copies the store's failure into the public EchecSchema type (numero, nom), so callers never
     * depend on the store's own type.
     */
    fun echecSchema(): EchecSchema? =
        store.echecSchema()?.let { EchecSchema(it.numero, it.nom) }

    val lastTimings
        get() = synchronizer.lastTimings

    val octetsRecusGuide: Long
        get() = synchronizer.receivedBytes

    val raisonArretGuide
        get() = synchronizer.raisonArret

    val silenceGuideMs: Long
        get() = synchronizer.silenceMs()

    val octetsDerniereCopieGuide: Long
        get() = synchronizer.octetsCopieComplete

    val phasesGuide: List<String>
        get() = synchronizer.phasesFournisseur.toList()

    val ligneOrigines
        get() = synchronizer.ligneOrigines

    fun guidePasBon(profile: ConnectionProfile, item: CatalogItem, onProposition: () -> Boolean): GuidePasBon =
        chercheur.guidePasBon(profile, item, onProposition)

    /**
     * The item's name is turned into a variant key with ChannelVariants.key and compared with each
     * stored choice. The first match wins, and null means there is no manual choice for this
     * channel.
     */
    fun choixGuide(profile: ConnectionProfile, item: CatalogItem): EpgSourceSettings.Choix? =
        sourceSettings.choix(catalogStore.providerKey(profile)).firstOrNull { it.variante == ChannelVariants.key(item.name) }

    fun cancelActiveRequests() = synchronizer.cancelActiveRequests()

    /**
     * Rafraîchit les guides alternatifs, puis contrôle les choix manuels qui
     * n'ont plus d'émission (sauf si l'opération est annulée).
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun refreshAlternativesOnly(
        profile: ConnectionProfile,
        force: Boolean,
        nowMillis: Long,
        untilMillis: Long,
        isCancelled: () -> Boolean,
        surMesure: String? = null
    ): RefreshResult
    {
        // Exceptions from the refresh itself are thrown to the caller. The warm-up and the checks
        // run only after the refresh has returned.
        val result = synchronizer.refreshAlternativesOnly(profile, force, nowMillis, untilMillis, isCancelled, surMesure)
        prechaufferGuidePasBon(this, profile, isCancelled)
        val tempDir = synchronizer.tempDir
        // The check of manual choices needs the importer's temp directory. When there is none, or
        // the caller has cancelled, controles stays empty.
        val controles = if (tempDir != null && !isCancelled()) {
            // Per-channel broadcast lists that come back empty are turned into null by takeIf, so
            // a key with no copied broadcasts counts as having none at all.
            ControleChoix.INSTANCE.sansEmission(
                sourceSettings.choix(catalogStore.providerKey(profile)),
                { key -> EmissionsGuides.lireParCanal(tempDir, key).takeIf { it.isNotEmpty() } },
                System.currentTimeMillis()
            ).map { ControleChoix.INSTANCE.ligne(it) }
        } else {
            emptyList()
        }
        // Copies every field of the importer's result unchanged and adds the check lines.
        return RefreshResult(
            result.providerUpdated,
            result.publicUpdated,
            result.mergeDone,
            result.echecs,
            result.sansObjet,
            result.pauses,
            controles
        )
    }

    /** Efface les émissions et logos copiés, puis remet la base du guide à zéro. */
    fun reinitialiserGuide(): Boolean
    {
        // Copied broadcasts and logos are deleted only when a temp directory is known. The
        // database reset runs either way, and its result is what gets returned.
        synchronizer.tempDir?.let {
            EmissionsGuides.effacerTout(it)
            LogosGuides.effacerTout(it)
        }
        return store.reinitialiserGuide()
    }

    /** Étiquette courte de la source retenue pour une chaîne. */
    fun sourceLabel(profile: ConnectionProfile, variantKey: String): String
    {
        // The label is chosen in this order: the ranked-source label, then "PERSO" for custom
        // guides, then "FOURNISSEUR" for the two provider keys, and otherwise an empty string. A
        // null preferred source skips the ranked-source lookup.
        val preferredSource = store.preferredSource(catalogStore.providerKey(profile), variantKey)
        val offre = preferredSource?.let(SourcesRangees.INSTANCE::etiquette)
        return when
        {
            offre != null -> offre
            EpgSourceSettings.isCustom(preferredSource) -> Tr.t("PERSO")
            preferredSource == "PROVIDER_DIRECT_0358" || preferredSource == "PROVIDER_SHORT_CENTRAL_1084" -> Tr.t("FOURNISSEUR")
            else -> ""
        }
    }

    /**
     * Décalage mesuré d'une source, en minutes, seulement s'il diffère du
     * décalage déjà réglé.
     */
    fun suggestedOffsetMinutes(profile: ConnectionProfile, sourceKey: String = "PROVIDER_DIRECT_0358"): Int?
    {
        val sources = guidesDeBase()
        val current = sourceSettings.offsetMinutes(sourceKey)
        // A detection failure is logged and gives null, so no suggestion is made.
        val detected = runCatching {
            detectOffset(store, catalogStore.providerKey(profile), sourceKey, sources)
        }.onFailure {
            Erreurs.noter("epgcore", "mesurer le décalage d'un guide", it)
        }.getOrNull()
        // The detected offset is in milliseconds, and integer division truncates toward zero:
        // 5_400_000 ms gives 90 minutes and -150_000 ms gives -2. A value equal to the current
        // setting also gives null.
        return detected?.let { (it / 60_000L).toInt() }?.takeIf { it != current }
    }

    /** Lit un guide personnel sans l'enregistrer, pour vérifier l'adresse. */
    fun testGuideUrl(url: String, timeBudgetMillis: Long = 90_000L): String = runCatching {
        val http = QuavoLixHttp.open(url, QuavoLixHttp.epg(url))
        try {
            val responseCode = http.responseCode
            // Any status outside 2xx stops the test at once. For example, a 404 reply returns the
            // failure text with 404 in it.
            if (responseCode !in 200..299) {
                return@runCatching Tr.f("Échec : le serveur répond %1\$d", responseCode)
            }
            // Gzip handling is chosen only from a ".gz" suffix on the lower-cased URL.
            val raw = FluxGuide.ouvrir(BufferedInputStream(http.inputStream), url.lowercase(Locale.ROOT).endsWith(".gz"))
            var channels = 0
            var programs = 0
            val deadline = System.currentTimeMillis() + timeBudgetMillis
            val now = System.currentTimeMillis()
            var interrupted = false
            try {
                EpgXmlParser.stream(
                    raw,
                    now - 86_400_000L,
                    now + 86_400_000L,
                    {
                        // Arrêt volontaire : budget de temps écoulé ou assez de programmes lus.
                        val stop = System.currentTimeMillis() > deadline || programs > 20_000
                        // The flag records that the parser was stopped on purpose, so the
                        // InterruptedException that follows can be told apart from a real
                        // interruption.
                        if (stop) interrupted = true
                        stop
                    },
                    { _, _, _ -> channels++ },
                    { true },
                    { batch -> programs += batch.size }
                )
            } catch (e: InterruptedException) {
                // A real interruption is rethrown, but the surrounding runCatching catches it, so
                // the caller gets the generic "could not be read" text.
                if (!interrupted) throw e
            }
            // No channels and no programmes means the file is not XMLTV. Channels without
            // programmes still pass, with a note that there are no programmes for today.
            if (channels == 0 && programs == 0) {
                Tr.t("Échec : ce n’est pas un fichier XMLTV (aucune chaîne trouvée)")
            } else {
                Tr.f("OK : %1\$d chaînes lues", channels) +
                    Tr.t(if (programs > 0) ", programmes présents" else ", mais aucun programme pour aujourd’hui")
            }
        } finally {
            // The connection is closed on every path, including the early return for a bad HTTP
            // status.
            QuavoLixHttp.disconnectQuietly(http)
        }
    }.getOrElse {
        // Every failure is logged first. The branches are then matched in order, so the first type
        // that fits decides which message the user sees.
        Erreurs.noter("epgcore", "tester l'adresse d'un guide", it)
        when (it) {
            is FluxGuide.ZipSansXml -> Tr.t("Échec : l’archive .zip ne contient pas de fichier XML")
            is ZipException -> Tr.t("Échec : le fichier compressé est abîmé ou ce n’est pas un guide")
            is XmlPullParserException -> Tr.t("Échec : ce n’est pas un fichier XMLTV (aucune chaîne trouvée)")
            else -> Tr.t("Échec : ce guide n’a pas pu être lu")
        }
    }

    /** Texte d'état d'une source pour l'écran des guides. */
    internal fun stateText(providerKey: String?, sourceKey: String): String = if (providerKey == null)
        /**
         * Reached when there is no provider key. A failed or missing status row ends in the same
         * text through the elvis at the end.
         */
        Tr.t("Pas encore téléchargé")
    else
        runCatching { store.status(providerKey, sourceKey) }.onFailure {
            Erreurs.noter("epgcore", "lire l'état d'un guide", it)
        }.getOrNull()?.let { st ->
            val date = SimpleDateFormat(Tr.t("dd/MM HH:mm"), Tr.locale()).format(Date(st.savedAtMillis))
            // OK shows the date and the counts, plus a partial-guide note when the detail mentions
            // "coupé". RUNNING shows the detail unless it is blank or starts with "http". Every
            // other state is treated as "not applicable" or as a failure.
            when (GuideLiveStatus.effectiveState(st.state, st.savedAtMillis, System.currentTimeMillis())) {
                "OK" -> Tr.f(
                    "%1\$s · %2\$d chaînes reliées · %3\$d programmes",
                    date,
                    st.matchedChannelCount,
                    st.programCount
                ) + (if (st.detail.contains("coupé")) " · " + Tr.t("guide partiel (fichier coupé par le fournisseur)") else "")
                "RUNNING" -> st.detail.takeIf { it.isNotBlank() && !it.startsWith("http") }
                    ?: Tr.t("Téléchargement en cours…")
                "CANCELLED" -> Tr.f("%1\$s · interrompu", date)
                else -> if (GuideSansChaine.INSTANCE.estSansObjet(st.detail))
                    // When GuideSansChaine classes the detail as not applicable, only "Couverture
                    // externe insuffisante" gets the fewer-than-3 text. Every other detail gets
                    // the "no channel recognised" text.
                    Tr.f(
                        "%1\$s · sans objet : %2\$s (réessayé une fois par semaine)", date,
                        if (st.detail == "Couverture externe insuffisante") Tr.t("moins de 3 chaînes reconnues dans votre liste")
                        else Tr.t("aucune chaîne reconnue dans votre liste")
                    )
                else Tr.f(
                    "%1\$s · échec : %2\$s",
                    date,
                    when (st.detail) {
                        "Aucun programme importé" -> Tr.t("aucun programme dans le fichier")
                        "Pas de guide chez ce fournisseur" -> Tr.t("pas de guide chez ce fournisseur (réessayé une fois par semaine)")
                        "Guide coupé trop tôt" -> Tr.t("guide coupé trop tôt : l’ancien guide est gardé")
                        "Couverture externe insuffisante" -> Tr.t("moins de 3 chaînes reconnues dans votre liste")
                        "Aucune chaîne reliée au catalogue" -> Tr.t("aucune chaîne reconnue dans votre liste")
                        else -> texteDetailFournisseur(st.detail) ?: st.detail.take(80)
                    }
                )
            }
        } ?: Tr.t("Pas encore téléchargé")

    /** Retire une source EPG, ses programmes gardés et ses émissions copiées. */
    fun forgetSource(profile: ConnectionProfile, sourceKey: String)
    {
        // The source's data is removed from the database first, then its stored failure, and then
        // its copied broadcasts, but only if a temp directory is known.
        store.forgetSource(catalogStore.providerKey(profile), sourceKey)
        synchronizer.forgetFailure(sourceKey)
        synchronizer.tempDir?.let {
            EmissionsGuides.effacer(it, sourceKey)
        }
    }

    /** Taille de la base des guides, en octets. */
    fun tailleBaseOctets(): Long = store.tailleBaseOctets()

    val dernierBilanJson
        get() = synchronizer.dernierBilanJson

    internal fun enFond(action: () -> Unit) {
        // Runs on the cleanup thread, so the action waits for the init tasks and any earlier
        // background work.
        LEGACY_CLEANUP.execute { action() }
    }

    /** Programme en cours de chaque ligne ; les lignes sans programme sont absentes. */
    fun programmeEnCoursDesLignes(
        profile: ConnectionProfile,
        lignes: List<LigneDuGuide>,
        now: Long = System.currentTimeMillis()
    ): Map<String, Program>
    {
        // LinkedHashMap keeps the order of the lines. The one-millisecond window [now, now+1)
        // picks only programmes that cover this instant, and lines with none are left out.
        val result = LinkedHashMap<String, Program>()
        for ((key, guide) in guideDesLignes(profile, lignes, now, now + 1L)) {
            guide.emissions.firstOrNull()?.let { result[key] = toProgram(it) }
        }
        return result
    }

    /** Programme en cours par chaîne, avec repli sur les chaînes sœurs pour celles qui n'en ont pas. */
    fun currentProgramsFew(
        profile: ConnectionProfile,
        items: List<CatalogItem>,
        nowMillis: Long = System.currentTimeMillis()
    ): Map<String, Program>
    {
        val providerKey = catalogStore.providerKey(profile)
        // Duplicate ids are removed before querying. The sibling map is loaded only when at least
        // one channel has no current programme, which saves a build in the common case.
        val ids = items.map { it.externalId }.distinct()
        val endMillis = nowMillis + 1L
        val own = store.programsPreferredLot(providerKey, ids, nowMillis, endMillis)
        val missing = ProgrammeEnCours.INSTANCE.sansProgramme(ids, own)
        val synonymes = if (missing.isEmpty()) emptyMap() else siblings(providerKey)
        // All missing channels get their siblings in one second batch query. For example, with ids
        // A and B, where A has a programme and B maps to C, only C is queried again.
        val siblingIds = missing.mapNotNull { synonymes[it] }.distinct()
        val siblingPrograms = if (siblingIds.isNotEmpty())
            store.programsPreferredLot(providerKey, siblingIds, nowMillis, endMillis)
        else
            emptyMap()
        return ProgrammeEnCours.INSTANCE.choisir(ids, own, synonymes, siblingPrograms).mapValues { toProgram(it.value) }
    }

    @Throws(IOException::class)
    fun finsDesLignes(profile: ConnectionProfile, lignes: List<LigneDuGuide>): Map<String, Long>
    {
        val providerKey = catalogStore.providerKey(profile)
        // Every id a line might read, taken in the order LectureDesLignes.ordre gives for that
        // line, is deduplicated and sent to the store in one end-time query.
        val synonymes = siblings(providerKey)
        return LectureDesLignes.INSTANCE.fins(
            lignes,
            synonymes,
            EpgStoreHorizonKt.finsDuGuide(store, providerKey, lignes.flatMap { ligne -> LectureDesLignes.INSTANCE.ordre(ligne, synonymes) }.distinct())
        )
    }

    /**
     * One cached batch result. It is reused only while both the request key and the database guide
     * version match.
     */
    class LotGarde(
        val cle: String,
        val version: Long,
        val valeur: Map<String, List<Program>>
    )

    fun programmesDesLignes(
        profile: ConnectionProfile,
        lignes: List<LigneDuGuide>,
        startMillis: Long,
        endMillis: Long
    ): Map<String, List<Program>>
    {
        /**
         * The key includes the provider, the time window, and each line's id and versions, for
         * example "p|0|3600000|l1:a+b,l2:c". Any change, including a different line order, misses
         * the cache.
         */
        val cle = catalogStore.providerKey(profile) + "|" + startMillis + "|" + endMillis + "|" +
            lignes.joinToString(",") { ligne -> ligne.id + ":" + ligne.versions.joinToString("+") }
        val versionGuide = store.versionGuide()
        /**
         * A hit returns the very same map instance that was cached. Only one entry is kept, and
         * with concurrent callers the last write wins.
         */
        lignesGardees?.takeIf { it.cle == cle && it.version == versionGuide }?.let { return it.valeur }
        val garder = siblingsPrets(catalogStore.providerKey(profile))
        val guides = guideDesLignes(profile, lignes, startMillis, endMillis)
        /**
         * Every requested line gets an entry, with an empty list when it has no programmes. If two
         * lines share an id, associateBy keeps the later one.
         */
        val result = lignes.associateBy({ it.id }) { ligne ->
            (guides[ligne.id]?.emissions ?: emptyList()).map { toProgram(it) }
        }
        if (garder) lignesGardees = LotGarde(cle, versionGuide, result)
        return result
    }

    internal fun guideDesLignes(
        profile: ConnectionProfile,
        lignes: List<LigneDuGuide>,
        startMillis: Long,
        endMillis: Long
    ): Map<String, GuideDeLaLigne<EpgStore.StoredProgram>>
    {
        val providerKey = catalogStore.providerKey(profile)
        val synonymes = siblings(providerKey)
        // The store is passed in as a loader, so LectureDesLignes decides which channel ids to
        // fetch and fetches them in batches.
        return LectureDesLignes.INSTANCE.lire(lignes, synonymes) { store.programsPreferredLot(providerKey, it, startMillis, endMillis) }
    }

    fun programs(profile: ConnectionProfile, channelId: String, startMillis: Long, endMillis: Long): List<Program>
    {
        val providerKey = catalogStore.providerKey(profile)
        // The channel's own programmes always win. The sibling map is consulted only when this
        // window is empty, and only one sibling is tried.
        val own = store.programsPreferred(providerKey, channelId, startMillis, endMillis)
        if (own.isNotEmpty()) {
            return own.map { toProgram(it) }
        }
        val sibling = siblings(providerKey)[channelId] ?: return emptyList()
        return store.programsPreferred(providerKey, sibling, startMillis, endMillis).map { toProgram(it) }
    }

    fun programs(profile: ConnectionProfile, item: CatalogItem, startMillis: Long, endMillis: Long): List<Program> =
        programs(profile, item.externalId, startMillis, endMillis)

    fun programsLot(
        profile: ConnectionProfile,
        channelIds: List<String>,
        startMillis: Long,
        endMillis: Long
    ): Map<String, List<Program>>
    {
        val providerKey = catalogStore.providerKey(profile)
        // The ids are joined in their given order, so the same channels in a different order miss
        // the cache.
        val cle = "$providerKey|$startMillis|$endMillis|" + channelIds.joinToString(",")
        val versionGuide = store.versionGuide()
        lotGarde?.takeIf { it.cle == cle && it.version == versionGuide }?.let { return it.valeur }
        val lot = store.programsPreferredLot(providerKey, channelIds, startMillis, endMillis)
        val garder = siblingsPrets(providerKey)
        val synonymes = siblings(providerKey)
        // Only channels whose own list is missing or empty are looked up again through their
        // sibling, and all of them go in a single batch.
        val siblingIds = channelIds.filter { lot[it].isNullOrEmpty() }.mapNotNull { synonymes[it] }.distinct()
        val siblingLot = if (siblingIds.isEmpty())
            emptyMap()
        else
            store.programsPreferredLot(providerKey, siblingIds, startMillis, endMillis)
        val result = channelIds.associateWith { id ->
            val own = lot[id] ?: emptyList()
            // A non-empty own list is used as is. Otherwise the sibling's programmes are used, or
            // an empty list when the channel has no sibling or the sibling has nothing.
            val found = if (own.isEmpty()) synonymes[id]?.let { siblingLot[it] ?: emptyList() } ?: emptyList() else own
            found.map { toProgram(it) }
        }
        if (garder) lotGarde = LotGarde(cle, versionGuide, result)
        return result
    }

    /**
     * fromProvider is true only for the two provider source keys. Every other source, custom ones
     * included, gives false.
     */
    private fun toProgram(program: EpgStore.StoredProgram): Program =
        Program(
            program.channelId,
            program.title,
            program.description,
            program.startMillis,
            program.stopMillis,
            program.source == "PROVIDER_DIRECT_0358" || program.source == "PROVIDER_SHORT_CENTRAL_1084"
        )

    /**
     * Chaînes sœurs (même nom affiché) du fournisseur. Sur le fil principal,
     * la table est construite en arrière-plan et l'appel renvoie le cache
     * existant ou une table vide.
     */
    private fun siblings(providerKey: String): Map<String, String>
    {
        val now = System.currentTimeMillis()
        // The cache is reused only for the same provider and an age from 0 up to, but not
        // including, ten minutes. A negative age, for example after the clock moved back, counts
        // as stale. A map built at t is reused at t+9 min and rebuilt at t+11 min.
        siblingCache?.takeIf { it.providerKey == providerKey && (now - it.builtAt) in 0 until SIBLING_TTL_MS }
            ?.let { return it.map }
        // On the main thread a blocking build is avoided: at most one daemon, minimum-priority
        // thread is started to do it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (siblingBuilding.compareAndSet(false, true)) {
                val thread = Thread({
                    try {
                        buildSiblings(providerKey)
                    } finally {
                        siblingBuilding.set(false)
                    }
                }, "quavolix-guide-jumelles")
                thread.isDaemon = true
                thread.priority = 1
                thread.start()
            }
            // Meanwhile the main thread gets the old map for the same provider even if it has
            // expired, or an empty map after a provider change, until the build finishes.
            return siblingCache?.takeIf { it.providerKey == providerKey }?.map ?: emptyMap()
        }
        // Off the main thread the map is built synchronously, and the caller waits for it.
        return buildSiblings(providerKey)
    }

    /** Vrai si [siblings] rendra une table déjà construite pour ce fournisseur. */
    private fun siblingsPrets(providerKey: String): Boolean =
        Looper.myLooper() != Looper.getMainLooper() || siblingCache?.providerKey == providerKey

    private fun buildSiblings(providerKey: String): Map<String, String>
    {
        val now = System.currentTimeMillis()
        val map = runCatching {
            // Siblings are worked out from the stored channel names and from the set of channels
            // that have a programme right now.
            EpgSiblings.INSTANCE.fallbacks(store.channelNames(providerKey), store.currentProgramsPreferred(providerKey, now).keys)
        }.onFailure {
            Erreurs.noter("epgcore", "chercher les chaînes sœurs", it)
        }.getOrDefault(emptyMap())
        // An empty map from a failed build is cached too, so a failing build is not retried until
        // the ten minutes are up.
        siblingCache = SiblingCache(providerKey, now, map)
        return map
    }

    data class EchecSchema(val numero: Int, val nom: String)

    /**
     * A currently airing title and the guide channels found showing it.
     */
    data class TitreEnCours(val titre: String, val chaines: List<GuideEssai>)

    data class GuideEssai(
        val source: String,
        val sourceNom: String,
        val xmlId: String,
        val nom: String,
        val programmes: List<GuideProgramme>,
        val logo: String? = null,
        val etat: GuideEtat = GuideEtat.Libre
    )

    data class GuideProgramme(val debut: Long, val fin: Long, val titre: String)

    /**
     * A candidate guide channel together with its paires and sur counts, as given by the
     * diagnostic.
     */
    data class MemesEmissions(val essai: GuideEssai, val paires: Int, val sur: Int)

    /** Résultat du diagnostic « guide pas bon » pour une chaîne. */
    data class GuidePasBon(
        val lettres: List<GuideLettre>,
        val propositions: List<GuideEssai>,
        val aMettreAJour: Boolean,
        val choixExistant: Boolean,
        val memes: MemesEmissions? = null,
        val titres: List<TitreEnCours> = emptyList(),
        val emissionsFournisseur: Int = 0,
        val mesures: String = "",
        val propositionsTardives: (() -> List<GuideEssai>)? = null
    )

    data class GuideLettre(
        val lettre: String,
        val chaines: List<GuideEssai>
    )

    data class GuideSource(
        val key: String,
        val name: String,
        val description: String,
        val enabled: Boolean,
        val custom: Boolean,
        val url: String?,
        val stateText: String
    )

    /**
     * fromProvider is set by toProgram from the programme's source key.
     */
    data class Program(
        val channelId: String,
        val title: String,
        val description: String,
        val startMillis: Long,
        val stopMillis: Long,
        val fromProvider: Boolean = false
    )

    /**
     * echecs, sansObjet and pauses hold the importer's lists unchanged. controles is added by
     * refreshAlternativesOnly.
     */
    data class RefreshResult(
        val providerUpdated: Boolean,
        val publicUpdated: Boolean,
        val mergeDone: Boolean = false,
        val echecs: List<String> = emptyList(),
        val sansObjet: List<String> = emptyList(),
        val pauses: List<String> = emptyList(),
        val controles: List<String> = emptyList()
    ) {
        /**
         * Failures, not-applicable sources and pauses do not count as an update.
         */
        val anyUpdated: Boolean
            get() = providerUpdated || publicUpdated || mergeDone
    }

    companion object {
        /** Appareil modeste, d'après le contexte de l'application. */
        @JvmStatic
        fun isLowEndContext(context: Context): Boolean = DeviceClass.isLowEnd(context.applicationContext)

        @JvmStatic
        fun isLowEndDevice(context: Context): Boolean = DeviceClass.isLowEnd(context)

        /** Vérifie le schéma de la base puis purge la rétention ; lancé en fond à la création. */
        @JvmStatic
        fun purgeOldPrograms(manager: EpgManager) {
            if (manager.store.assurerSchema()) {
                manager.store.purgerRetention()
            }
        }

        /** Durée de validité du cache des chaînes sœurs. */
        private const val SIBLING_TTL_MS = 10 * 60 * 1000L

        /**
         * Source keys starting with this prefix are labelled "Autre fournisseur" by
         * guideSourceLabel.
         */
        const val SOURCE_AUTRE_FOURNISSEUR = "fournisseur:"

        @Volatile private var sharedInstance: EpgManager? = null
        private val STALE_RESET_DONE = AtomicBoolean(false)

        /** Fil unique, basse priorité, pour l'entretien de la base. */
        private val LEGACY_CLEANUP: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "quavolix-epg-cleanup").apply {
                isDaemon = true
                priority = 1
            }
        }

        /** Fil unique, basse priorité, pour appliquer les réglages des sources. */
        private val SETTINGS_WORKER: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "quavolix-epg-settings").apply {
                isDaemon = true
                priority = 1
            }
        }

        /** Nom affiché d'une source quelconque (canonique, perso, ou stockée hors catalogue). */
        fun guideSourceLabel(key: String): String = when
        {
            // Checked in this order: the other-provider prefix, custom guides, backup country
            // guides marked "(2)", country guides, the two provider keys, and finally the raw key.
            // Country names come from Locale("", country) shown in the app's locale.
            key.startsWith(SOURCE_AUTRE_FOURNISSEUR) -> Tr.t("Autre fournisseur")
            EpgSourceSettings.isCustom(key) -> Tr.t("Guide personnel")
            // The non-null assertion assumes that every key estSecours accepts has a country.
            SourcesRangees.INSTANCE.estSecours(key) -> Tr.f("Guide %1\$s (2)", Locale("", SourcesRangees.INSTANCE.pays(key)!!).getDisplayCountry(Tr.locale()))
            SourcesRangees.INSTANCE.pays(key) != null -> Tr.f("Guide %1\$s", Locale("", SourcesRangees.INSTANCE.pays(key)!!).getDisplayCountry(Tr.locale()))
            key == "PROVIDER_DIRECT_0358" || key == "PROVIDER_SHORT_CENTRAL_1084" -> Tr.t("Fournisseur")
            else -> key
        }

        /**
         * Double-checked locking on the volatile field creates one instance per process. Once it
         * exists, the context and store passed to later calls are ignored.
         */
        fun shared(context: Context, store: CatalogStore): EpgManager =
            sharedInstance ?: synchronized(this) { sharedInstance ?: EpgManager(context.applicationContext, store).also { sharedInstance = it } }
    }
}
