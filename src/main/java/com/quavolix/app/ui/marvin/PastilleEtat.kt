/*
 * The status pill in the top corner of the Marvin pages: a dot, green while a validated network
 * is up and red once NetworkWatcher reports it lost, with an optional label. suivre starts
 * listening for the page of a provider, arreter stops.
 */
package com.quavolix.app.ui.marvin

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.net.NetworkWatcher

/**
 * Pastille d'état de la connexion.
 */
class PastilleEtat(private val v: MarvinVues, avecTexte: Boolean) {

    private var enLigne = true
    private var ecoute: NetworkWatcher.Listener? = null

    private val point = View(v.activity)
    private val libelle = v.texte(20, MarvinCouleurs.texteDoux, true)

    val view: LinearLayout = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(v.px(16), 0, v.px(16), 0)
        background = v.fond(MarvinCouleurs.caseFond, 22)
        addView(point, LinearLayout.LayoutParams(v.px(14), v.px(14)))
        if (avecTexte) addView(libelle, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(10) })
    }

    init {
        peindre()
    }

    /** Le réseau est-il là, d'après le dernier avis de NetworkWatcher ? */
    fun internet(): Boolean = enLigne

    /** Suit l'état du réseau pour la page du fournisseur cle. */
    fun suivre(cle: String?) {
        if (ecoute != null) return
        val nouvelle = object : NetworkWatcher.Listener {
            override fun onLost() { enLigne = false; peindre() }
            override fun onRestored(offlineMs: Long) { enLigne = true; peindre() }
        }
        ecoute = nouvelle
        NetworkWatcher.addListener(nouvelle)
    }

    fun arreter() {
        ecoute?.let { NetworkWatcher.removeListener(it) }
        ecoute = null
    }

    private fun peindre() {
        point.background = v.fond(if (enLigne) VERT else MarvinCouleurs.rouge, 7)
        libelle.text = if (enLigne) Tr.t("En ligne") else Tr.t("Hors ligne")
    }

    private companion object {
        val VERT = Color.rgb(52, 199, 89)
    }
}
