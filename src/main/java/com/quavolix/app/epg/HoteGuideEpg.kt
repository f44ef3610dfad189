/*
 * Implements the magazine host over an EpgPage, so the magazine view can read channels, size,
 * reminders and replay state, and can act on them through the page. Every question the magazine
 * asks is answered live from the page or its repository, and nothing is cached here. Magazine
 * types are turned into EpgGuideProgram by programme before they reach the replay or action code.
 * Background work goes through lancerFil, and handler is passed on to the preparation tracker.
 * Beside it, the page's switch between the grid (top zone, toolbar and grid) and the magazine.
 */
package com.quavolix.app.epg

import android.app.Activity
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.epgcore.LigneDuGuide
import com.quavolix.app.guidemagazine.AffichageGuide
import com.quavolix.app.guidemagazine.ChaineMagazine
import com.quavolix.app.guidemagazine.EmissionMagazine
import com.quavolix.app.guidemagazine.HoteMagazine
import com.quavolix.app.guidemagazine.LienVod
import com.quavolix.app.guidemagazine.VueMagazine
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.SuiviPreparation
import com.quavolix.app.ui.common.suivrePreparationGuide
import java.io.IOException
import unnamed.TimeWindow
import com.quavolix.app.epg.EpgPageChainesKt.stopPreview

/**
 * Adapte la page du guide EPG à l'hôte du magazine.
 */
internal class HoteGuideEpg(
    private val page: EpgPage,
    private val lancerFil: ((Any?) -> Any?),
    private val handler: Handler,
) : HoteMagazine {
    override fun getImages(): RemoteImageLoader = page.images

    /**
     * Starts from page.ui.vw(1f), subtracts page.ui.vh(0.128f) only when AppTheme.rail is on, and
     * always subtracts twice page.ui.vw(0.018f).
     */
    override fun getLargeurDisponible(): Int =
        page.ui.vw(1f) -
            (if (AppTheme.rail) page.ui.vh(0.064f * 2f) else 0) -
            page.ui.vw(0.018f) * 2
    /**
     * Subtracts twice page.ui.vh(0.008f) from the page height.
     */
    override fun getHauteurDisponible(): Int = page.ui.vh(page.pageHeight) - page.ui.vh(0.008f) * 2

    /**
     * Mutable: the magazine sets these itself, and the host only stores them.
     */
    private var raccourcis: Boolean = false
    private var aideMagazine: ((Any?) -> Any?)? = null
    override fun getAvecRaccourcis(): Boolean = raccourcis
    override fun getAide(): ((Any?) -> Any?)? = aideMagazine
    override fun getFournisseur(): String = page.repository.providerKey
    override fun getActivity(): Activity = page.activity
    /**
     * Relies on the replay channels that the page has already loaded, so it returns false for
     * every programme until that load completes.
     */
    override fun aRevoir(chaine: ChaineMagazine, emission: EmissionMagazine): Boolean =
        page.replay.available(chaine.id, programme(chaine, emission))

    override fun fermee(): Boolean = page.released
    override fun lecteurOuvert(): Boolean = page.hasOpenPlayer()

    /**
     * Positions are numbered from 1 in page order. A channel without a group gets an empty variant
     * list.
     */
    override fun chaines(): List<ChaineMagazine> = page.channels.mapIndexed { index, item ->
        val group = page.channelGroups[item.externalId]
        val variantes = group?.variants?.map { it.externalId }.orEmpty()
        ChaineMagazine(item.externalId, variantes, NomChaine.afficheEpg(item), index + 1, item.imageUrl)
    }

    override fun chainesEnChargement(): Boolean = page.guide.isLoading
    /**
     * Any exception from the reminder store reads as "no reminder", so a storage failure never
     * breaks the rendering.
     */
    override fun rappelPose(chaine: ChaineMagazine, emission: EmissionMagazine): Boolean =
        runCatching {
            Reminders.has(page.activity, page.repository.providerKey, chaine.id, emission.debut)
        }.getOrDefault(false)

    @Throws(IOException::class)
    override fun lireEmissions(lignes: List<LigneDuGuide>, fenetre: TimeWindow): Map<String, List<EmissionMagazine>> =
        page.repository.emissionsDesLignes(lignes, fenetre)

    override fun regarder(chaine: ChaineMagazine) {
        // Stops the preview before the channel opens. The fullscreen variant of the channel's
        // group is opened when one exists, and otherwise the channel's own id.
        stopPreview(page)
        page.onOpenChannel(page.channelGroups[chaine.id]?.let { ChannelVariants.fullscreenVariant(it) }?.externalId ?: chaine.id)
    }

    override fun suivrePreparation(fenetre: FrameLayout) {
        val repository = page.repository
        // Hands over the tracker's inputs: a closed-page check, guide preparation state, channel
        // readiness, a label factory and a spacing size. One callback is a lambda that does
        // nothing.
        suivrePreparationGuide(SuiviPreparation(
            fenetre, handler, lancerFil,
            { page.released },
            { repository.guideEnPreparation() },
            { repository.chainesPretes() },
            { page.label(0.0135f, -1) },
            page.ui.vh(0.012f),
            { _ -> },
            { repository.ancienGuideEnRangement() },
            Gravity.START or Gravity.CENTER_VERTICAL,
        ))
    }

    /**
     * Every magazine action runs through lancerFil rather than directly on the calling thread.
     */
    override fun lancer(action: (() -> Any?)) { lancerFil { action() } }

    override fun basculerRappel(chaine: ChaineMagazine, emission: EmissionMagazine): String? {
        // Cleared first, so the value returned afterwards is only a hint set by this action, or
        // null when the action set none.
        page.transientHint = null
        page.handleProgramAction(chaine.id, programme(chaine, emission))
        return page.transientHint
    }

    override fun ouvrirFiche(lien: LienVod.Lien) = page.ouvrirFiche(lien.genre, lien.id)
    /**
     * Follows the same path as basculerRappel; handleProgramAction decides what to do for the
     * programme.
     */
    override fun revoir(chaine: ChaineMagazine, emission: EmissionMagazine): String? {
        page.transientHint = null
        page.handleProgramAction(chaine.id, programme(chaine, emission))
        return page.transientHint
    }

    override fun versGrille() = montrerGrilleEpg(page)

    /**
     * fromProvider is not set here, so it keeps EpgGuideProgram's default value.
     */
    private fun programme(chaine: ChaineMagazine, emission: EmissionMagazine): EpgGuideProgram =
        EpgGuideProgram(
            channelId = chaine.id,
            title = emission.titre,
            description = emission.resume,
            startMillis = emission.debut,
            stopMillis = emission.fin,
        )
}

/** Le magazine de la page du guide EPG, qui travaille en fond par [lancer]. */
internal fun EpgPage.creerMagazineEpg(lancer: (Runnable) -> Unit, handler: Handler): VueMagazine =
    VueMagazine(HoteGuideEpg(this, { action -> lancer(Runnable { (action as () -> Any?)() }) }, handler))

/** Vrai quand la vue magazine est affichée à la place de la grille. */
internal fun EpgPage.magazineVisible() = magazine.view.visibility == View.VISIBLE

/** Cache le magazine posé dans la page, puis le remet si c'était l'affichage choisi, sans prendre le focus. */
internal fun EpgPage.installerMagazineEpg() {
    magazine.view.visibility = View.GONE
    if (AffichageGuide.INSTANCE.lire(activity) == AffichageGuide.Affichage.MAGAZINE) montrerMagazineEpg(focus = false)
}

/** Le magazine prend la place de la zone du haut, de la barre et de la grille, sur la chaîne choisie. */
internal fun EpgPage.montrerMagazineEpg(focus: Boolean = true) {
    // The preview window is hidden with the top zone, so its stream stops.
    stopPreview(this)
    vuesGrille.forEach { it.visibility = View.GONE }
    magazine.view.visibility = View.VISIBLE
    magazine.ouvrir(channels.indexOfFirst { it.externalId == guide.selectedChannel()?.externalId }.coerceAtLeast(0))
    if (focus) magazine.prendreFocus()
}

/** Retour à la grille ; le focus va sur la pastille « Grille » de la barre. */
internal fun montrerGrilleEpg(page: EpgPage) {
    page.magazine.view.visibility = View.GONE
    page.vuesGrille.forEach { it.visibility = View.VISIBLE }
    page.pastilleBarre?.segGrille?.requestFocus()
}
