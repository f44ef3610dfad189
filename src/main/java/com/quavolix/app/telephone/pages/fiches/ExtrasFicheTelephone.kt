/*
 * Builds two optional sections of the phone detail sheet, a trailer area and a horizontal poster
 * row, both hidden until content arrives. The trailer frame held in bande is shared state: retour,
 * arreter and liberer act on it, and retirerBande clears it so another trailer can be shown.
 */
package com.quavolix.app.telephone.pages.fiches

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.quavolix.app.bandeannonce.CadreBandeAnnonce
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.pages.Commun

import kotlin.Triple
/** Sections optionnelles de la fiche : bande-annonce et rangée d'affiches. */
class ExtrasFicheTelephone(private val cadre: CadreTelephone) {
    private val kit = cadre.kit
    /**
     * Null when no trailer is shown, which lets montrerBande run again.
     */
    private var bande: CadreBandeAnnonce? = null

    val zoneBande = FrameLayout(kit.context).apply { visibility = View.GONE }
    val rangee = kit.colonne().apply { visibility = View.GONE }

    /**
     * Added during construction, before init adds the scroll view, so the title sits above the
     * posters.
     */
    private val titreRangee = kit.texte("", 16f, 900).apply {
        rangee.addView(this, kit.lpMarges(-1, -2, 20, 18))
    }
    private val ligne = LinearLayout(kit.context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(kit.dp(20), kit.dp(8), kit.dp(12), kit.dp(16))
    }

    init {
        val defilement = HorizontalScrollView(kit.context).apply {
            isHorizontalScrollBarEnabled = false
            addView(ligne)
        }
        rangee.addView(defilement)
    }

    /**
     * Consumes back only while a trailer is open, stopping it without removing it.
     */
    fun retour(): Boolean {
        val courante = bande
        if (courante?.ouvert != true) return false
        courante.arreter()
        return true
    }
    fun arreter() { bande?.arreter() }
    fun liberer() = retirerBande()

    fun montrerBande(videos: List<TmdbClient.VideoTmdb>) {
        // A second call does nothing until retirerBande clears the current frame.
        if (bande != null) return
        val actions = kit.bouton(TextesFiche.bandeAnnonce(), true, 52f, 17f) {}
        actions.setCompoundDrawablesRelativeWithIntrinsicBounds(
            Icone(Icone.Forme.LECTURE, Color.WHITE).apply {
                setBounds(0, 0, kit.dp(20), kit.dp(20))
            },
            null,
            null,
            null,
        )
        actions.compoundDrawablePadding = kit.dp(10)
        LigneLire.ajuster(actions)
        val nouvelle = CadreBandeAnnonce(cadre.activity, videos, kit.p.accent, actions, actions, ::retirerBande)
        // If the frame reports it is not available, nothing is stored and the area stays hidden.
        if (!nouvelle.disponible) return
        bande = nouvelle
        zoneBande.removeAllViews()
        zoneBande.addView(nouvelle.vue, FrameLayout.LayoutParams(-1, -1))
        zoneBande.visibility = View.VISIBLE
    }

    fun retirerBande() {
        bande?.liberer()
        bande = null
        zoneBande.removeAllViews()
        zoneBande.visibility = View.GONE
    }

    /**
     * Replaces any earlier posters. Each poster is 100 by 150 dp and runs its item's action on
     * tap. An empty list hides the row, though the title is still set.
     */
    fun montrerRangee(titre: String, items: List<Triple<String, String?, () -> Unit>>) {
        titreRangee.text = titre
        ligne.removeAllViews()
        items.forEach { item ->
            ligne.addView(
                Commun.affiche(kit, cadre, item.first, item.second).apply {
                    isClickable = true
                    setOnClickListener { item.third() }
                },
                kit.lpMarges(kit.dp(100), kit.dp(150), droite = 10),
            )
        }
        rangee.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }
}
