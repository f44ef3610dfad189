/*
 * Serves the guide screens (grid and magazine) by forwarding every catalogue, organisation and
 * guide query with the current profile. Catalogue calls go through a TvRepository built over the
 * same catalogue, guide and store. Guide calls go either to EpgManager or to the epgcore top-level
 * functions. Programme queries turn each guide entry into an EpgGuideProgram, keeping
 * fromProvider, and then pass the list through programmesDuJour with the requested window. Every
 * windowed query sends fenetre.fin + 1 as its upper bound, so the grid, the per-line view and the
 * magazine ask the guide for the same range.
 */
package com.quavolix.app.epg

import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.GuideLiveStatus
import com.quavolix.app.epgcore.LigneDuGuide
import com.quavolix.app.guidemagazine.EmissionMagazine
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import java.io.IOException
import kotlin.Pair
import unnamed.TimeWindow
import com.quavolix.app.epg.EpgGuideModelKt.programmesDuJour

/**
 * Point d'accès de l'UI du guide TV (grille, magazine) au catalogue, à
 * l'organisation TV et au guide du profil courant.
 */
class EpgRepository(
    private val catalog: CatalogStore,
    private val guide: EpgManager,
    private val profile: ConnectionProfile,
    store: TvOrganizationStore? = null,
) {
    /**
     * Receives the same catalogue and guide as this class, so organisation results and guide
     * queries stay consistent with each other.
     */
    private val tv: TvRepository = TvRepository(catalog, guide, organization = store)

    // --- Catalogue / organisation ---

    fun categories(): List<CatalogCategory> = tv.categories(profile)

    /**
     * Keys of the programme maps below are checked against these items' ids by callers, so both
     * come from the same profile.
     */
    fun channels(categoryId: String?): List<CatalogItem> = tv.channels(profile, categoryId)

    /**
     * Returns every candidate stream for the item as the TV layer orders it; opening a channel
     * picks among them.
     */
    fun streamCandidates(item: CatalogItem): List<String> = tv.streamCandidates(profile, item)

    /**
     * Recomputed from the catalogue on each read, so it follows any change in the profile's
     * provider key.
     */
    val providerKey: String
        get() = catalog.providerKey(profile)

    /** URL du serveur du profil. */
    val providerServer: String?
        get() = profile.serverUrl

    // --- Guide ---

    fun ancienGuideEnRangement(): Boolean = com.quavolix.app.epgcore.ancienGuideEnRangement(guide)

    /**
     * Delegates to epgcore with the shared guide; no state is kept here between calls.
     */
    fun guideEnPreparation(): Boolean = com.quavolix.app.epgcore.guideEnPreparation(guide)

    /**
     * Unlike the other status calls, also needs the profile, because channel readiness depends on
     * it.
     */
    fun chainesPretes(): Pair<*, *> = com.quavolix.app.epgcore.chainesPretes(guide, profile)

    /** Vrai tant qu'une fusion du guide est en cours. */
    fun fusionGuideEnCours(): Boolean = guide.mergeFraction >= 0f

    /** Émissions du magazine pour les lignes données, sur la fenêtre. */
    @Throws(IOException::class)
    fun emissionsDesLignes(lignes: List<LigneDuGuide>, fenetre: TimeWindow): Map<String, List<EmissionMagazine>> {
        // A window from 0 to 1 000 is requested as 0 to 1 001, the same bounds that programsLot
        // and programesDesLignes use.
        return com.quavolix.app.epgcore.LectureMagazineKt.emissionsDesLignes(guide, profile, lignes, fenetre.debut, fenetre.fin + 1)
    }

    /**
     * Null when the guide has no progress to report for this profile.
     */
    fun avancementGuide(): GuideLiveStatus.Progression? = guide.liveProgress(profile)

    /** Programmes des chaînes demandées sur la fenêtre, par chaîne. */
    fun programsLot(
        channelIds: List<String>,
        fenetre: TimeWindow,
    ): Map<String, List<EpgGuideProgram>> {
        // One call for all the channels; the result map keeps the guide's keys, and each list is
        // converted and then clipped by programmesDuJour.
        val courants = guide.programsLot(profile, channelIds, fenetre.debut, fenetre.fin + 1)
        return courants.mapValues { (_, programmes) ->
            programmesDuJour(
                programmes.map { EpgGuideProgram(it.channelId, it.title, it.description, it.startMillis, it.stopMillis, it.fromProvider) },
                fenetre,
            )
        }
    }

    /**
     * Returns one end timestamp per line; I/O failures reach the caller unchanged.
     */
    @Throws(IOException::class)
    fun finsDesLignes(lignes: List<LigneDuGuide>): Map<String, Long> =
        guide.finsDesLignes(profile, lignes)

    /** Programmes des lignes du guide sur la fenêtre, par ligne. */
    fun programmesDesLignes(
        lignes: List<LigneDuGuide>,
        fenetre: TimeWindow,
    ): Map<String, List<EpgGuideProgram>> {
        // Same conversion as programsLot, but keyed by guide line instead of by channel id.
        val courants = guide.programmesDesLignes(profile, lignes, fenetre.debut, fenetre.fin + 1)
        return courants.mapValues { (_, programmes) ->
            programmesDuJour(
                programmes.map { EpgGuideProgram(it.channelId, it.title, it.description, it.startMillis, it.stopMillis, it.fromProvider) },
                fenetre,
            )
        }
    }

    /** Programmes d'une chaîne sur la fenêtre demandée. */
    fun programs(
        channelId: String,
        fenetre: TimeWindow,
    ): List<EpgGuideProgram> {
        // Borne haute passée au guide : fin de fenêtre + 1.
        return programmesDuJour(
            guide.programs(profile, channelId, fenetre.debut, fenetre.fin + 1)
                .map { EpgGuideProgram(it.channelId, it.title, it.description, it.startMillis, it.stopMillis, it.fromProvider) },
            fenetre,
        )
    }
}
