/*
 * The day guide of the Marvin TV page: the list of a channel's programmes for one day, opened on
 * the programme running now. Up and down move through the list, left and right change the day
 * within what RegleGuideJour allows, Back closes. The programmes are read on the page's catalogue
 * worker.
 */
package com.quavolix.app.ui.marvin.tv

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.tv.TvPage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Guide du jour d'une chaîne, sur la page TV Marvin.
 */
class GuideDuJourTv(private val page: TvPage, v: MarvinVues, parent: FrameLayout) {

    private val liste = ListeDeroulanteTv(v, parent)
    private val heure = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val jour = SimpleDateFormat("EEEE d MMMM", Tr.locale())
    private var chaine: CatalogItem? = null
    private var decalage = 0
    private var demande = 0

    val ouvert: Boolean get() = liste.ouverte

    /** Ouvre le guide du jour de la chaîne, sur aujourd'hui. */
    fun ouvrir(chaine: CatalogItem) {
        this.chaine = chaine
        decalage = 0
        charger()
    }

    fun touche(keyCode: Int) {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> changerDeJour(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> changerDeJour(1)
            else -> liste.touche(keyCode)
        }
    }

    fun fermer() {
        demande++
        liste.fermer()
    }

    private fun changerDeJour(sens: Int) {
        if (!RegleGuideJour.jourPermis(decalage + sens, 0)) return
        decalage += sens
        charger()
    }

    private fun charger() {
        val courante = chaine ?: return
        val numero = ++demande
        val maintenant = System.currentTimeMillis()
        val debut = RegleGuideJour.debutJour(maintenant, decalage)
        val fin = RegleGuideJour.debutJour(maintenant, decalage + 1)
        page.catalogWorker.execute {
            val resultat = runCatching { page.repository.epgBetween(page.profile, courante, debut, fin) }
            val programmes = resultat
                .getOrDefault(emptyList())
                .filter { it.startMillis != null }
            page.activity.runOnUiThread {
                if (page.released || numero != demande) return@runOnUiThread
                val libelles = programmes.map { heure.format(Date(it.startMillis!!)) + "   " + it.title }
                    .ifEmpty {
                        listOf(
                            if (resultat.isFailure) Tr.t("Programmes indisponibles pour le moment.")
                            else Tr.t("Pas de programme ce jour-là."),
                        )
                    }
                val choisie = RegleGuideJour.choisieAuDepart(
                    programmes.map { it.startMillis!! }, programmes.map { it.endMillis ?: Long.MAX_VALUE }, maintenant, decalage == 0,
                )
                val titre = NomChaine.afficheEpg(courante) + " · " +
                    (if (decalage == 0) Tr.t("Aujourd’hui") else jour.format(Date(debut)).replaceFirstChar { it.uppercase() })
                liste.ouvrir(libelles, choisie, titre) { liste.fermer() }
            }
        }
    }

    companion object {
        /** Un toucher hors de la liste la ferme. */
        @JvmStatic
        fun handleClick(guide: GuideDuJourTv, vue: View) {
            guide.fermer()
        }
    }
}
