/*
 * Implements HoteMagazine by passing the magazine's questions and actions to GuidePage and its
 * repository. The magazine only knows ChaineMagazine and EmissionMagazine values. ligne() maps a
 * channel back to a guide row by externalId, and programme() rebuilds an EpgGuideProgram from an
 * emission. Actions that report a message clear page.message, call the page and return whatever
 * the page left there.
 */
package com.quavolix.app.ui.marvin.guide

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epg.EpgGuideProgram
import com.quavolix.app.epgcore.LigneDuGuide
import com.quavolix.app.guidemagazine.ChaineMagazine
import com.quavolix.app.guidemagazine.EmissionMagazine
import com.quavolix.app.guidemagazine.HoteMagazine
import com.quavolix.app.guidemagazine.LienVod
import com.quavolix.app.guidemagazine.LigneAide
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.SuiviPreparation
import com.quavolix.app.ui.common.suivrePreparationGuide
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.lancerSurFil

import java.io.IOException

import unnamed.TimeWindow
// Hôte du magazine : traduit les lignes et les actions du guide pour la VueMagazine,
// sans plus (Touche et LigneAide.Touche, Aide et LigneAide : même forme, types différents).
internal class HoteGuideMarvin(private val page: GuidePage) : HoteMagazine {
    /**
     * These are getters, so each read reflects the page's current values.
     */
    override fun getActivity() = page.activity
    override fun getImages() = page.images
    override fun getFournisseur() = page.repository.providerKey
    override fun fermee() = page.released
    override fun suivrePreparation(rangee: FrameLayout) {
        val repository = page.repository
        // Arguments are positional: the worker runner, the released check and the repository
        // queries drive the preparation display in the given row.
        suivrePreparationGuide(
            SuiviPreparation(
                rangee, page.handler,
                { runnable: Runnable -> lancerSurFil(page.worker) { runnable.run() } },
                { page.released },
                { repository.guideEnPreparation() },
                { repository.chainesPretes() },
                { TextView(page.activity).apply { textSize = 15f } },
                page.v.px(20), { }, { repository.ancienGuideEnRangement() },
                Gravity.CENTER_VERTICAL or Gravity.START,
            ),
        )
    }

    override fun getAvecRaccourcis() = true

    /**
     * Numbers are 1-based, so the third row gets 3; the list of variant ids lets the magazine
     * match any variant of the channel.
     */
    override fun chaines() = page.lignes.mapIndexed { i, ligne ->
        ChaineMagazine(
            ligne.item.externalId, ligne.groupe.variants.map { it.externalId },
            NomChaine.afficheEpg(ligne.item), i + 1, ligne.item.imageUrl,
        )
    }

    override fun chainesEnChargement() = page.grille.chargement

    /**
     * Linear search by externalId; it gives null if the channel is no longer among page.lignes,
     * and callers then do nothing or return null or false.
     */
    private fun ligne(c: ChaineMagazine) = page.lignes.firstOrNull { it.item.externalId == c.id }

    private fun programme(c: ChaineMagazine, e: EmissionMagazine) =
        EpgGuideProgram(c.id, e.titre, e.resume, e.debut, e.fin)

    /**
     * IOException from the repository passes straight through to the magazine.
     */
    @Throws(IOException::class)
    override fun lireEmissions(lignes: List<LigneDuGuide>, quand: TimeWindow): Map<String, List<EmissionMagazine>> =
        page.repository.emissionsDesLignes(lignes, quand)

    override fun versGrille() = montrerGrille(page)
    override fun regarder(c: ChaineMagazine) {
        val l = ligne(c) ?: return
        // Opens the group's fullscreen variant rather than c.id itself.
        page.ouvrirChaine(ChannelVariants.fullscreenVariant(l.groupe).externalId)
    }

    override fun lancer(action: () -> Any?) {
        // Runs the action on page.worker, not on the calling thread.
        lancerSurFil(page.worker) { action() }
    }

    override fun aRevoir(c: ChaineMagazine, e: EmissionMagazine) =
        page.replay.available(c.id, programme(c, e))

    override fun rappelPose(c: ChaineMagazine, e: EmissionMagazine) =
        ligne(c)?.let { page.rappelPose(it, programme(c, e)) } ?: false

    override fun revoir(c: ChaineMagazine, e: EmissionMagazine): String? {
        val l = ligne(c) ?: return null
        // Clearing first makes the returned string only what revoir set during this call, or null
        // if it set nothing.
        page.message = null
        page.revoir(l, programme(c, e))
        return page.message
    }

    override fun basculerRappel(c: ChaineMagazine, e: EmissionMagazine): String? {
        val l = ligne(c) ?: return null
        page.message = null
        page.basculerRappel(l, programme(c, e))
        return page.message
    }

    override fun ouvrirFiche(lien: LienVod.Lien) = page.ouvrirFiche(lien.genre, lien.id)

    /**
     * Fixed design sizes, 834 and 1728, scaled through v.px.
     */
    override fun getHauteurDisponible() = page.v.px(834)

    override fun getLargeurDisponible() = page.v.px(1728)

    // Les lignes d'aide du magazine alimentent la barre d'aide de la page.
    private val aide: (List<LigneAide>) -> Unit = { lignes ->
        page.gabarit.aide.montrer(lignes.map { Aide(it.touche.touche(), it.texte) })
    }
    override fun getAide() = aide

    override fun lecteurOuvert() = page.lecture.isOpen

    /**
     * The when is exhaustive, so adding a LigneAide.Touche constant requires a new branch here.
     */
    private fun LigneAide.Touche.touche() = when (this) {
        LigneAide.Touche.GAUCHE_DROITE -> Touche.GAUCHE_DROITE
        LigneAide.Touche.HAUT_BAS -> Touche.HAUT_BAS
        LigneAide.Touche.OK -> Touche.OK
        LigneAide.Touche.RETOUR -> Touche.RETOUR
    }
}
