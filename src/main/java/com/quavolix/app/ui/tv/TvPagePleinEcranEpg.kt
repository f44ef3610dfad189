/*
 * The channel's guide in fullscreen: a window on the day's programmes (from the start of the day
 * to its end), shown in a fullscreen window where the current programme is marked and a past
 * programme with replay opens from its start.
 */
package com.quavolix.app.ui.tv

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import java.util.Calendar
import java.util.Date

private const val TAG_GUIDE = "guide_plein_ecran"

/** The programmes of today, in order. */
fun TvPage.fullscreenEpgWindow(programs: List<TvRepository.EpgProgram>): List<TvRepository.EpgProgram> {
    val jour = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val debut = jour.timeInMillis
    jour.add(Calendar.DAY_OF_MONTH, 1)
    val fin = jour.timeInMillis
    return programs
        .filter { (it.endMillis ?: Long.MAX_VALUE) > debut && (it.startMillis ?: Long.MIN_VALUE) < fin }
        .sortedBy { it.startMillis ?: Long.MIN_VALUE }
}

fun TvPage.showEpg(item: CatalogItem, programs: List<TvRepository.EpgProgram>) {
    if (released || fullscreenOverlay == null) return
    val panel = modalPanel(Tr.f("Guide de %1\$s", NomChaine.affiche(item)))
    panel.tag = TAG_GUIDE
    val maintenant = System.currentTimeMillis()
    val enCours = currentProgramAt(programs)
    val lignes = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val boutons = mutableListOf<View>()
    var focus: View? = null
    for (programme in fullscreenEpgWindow(programs)) {
        val debut = programme.startMillis
        val heure = debut?.let { timeFormat.format(Date(it)) } ?: "--:--"
        val passe = (programme.endMillis ?: Long.MAX_VALUE) <= maintenant
        val bouton = modalButton("$heure  ${programme.title}", programme == enCours) {
            // A past programme opens in replay from its start when the channel has replay.
            if (passe && debut != null && retourDisponible()) {
                closeFullscreenModal()
                ouvrirRetour(debut, programme.title)
            }
        }
        lignes.addView(bouton, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
        boutons += bouton
        if (programme == enCours) focus = bouton
    }
    panel.addView(ScrollView(activity).apply { addView(lignes) }, LinearLayout.LayoutParams(-1, ui.vh(0.6f)))
    val retour = modalButton(Tr.t("← Retour")) { closeFullscreenModal() }
    panel.addView(retour, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))))
    boutons += retour
    wireVerticalFocus(boutons)
    openFullscreenModal(panel, fullscreenPlusButton, focus ?: boutons.firstOrNull())
}

/** Draws the guide again with a newer list, only while it is the window open. */
fun TvPage.refreshEpg(item: CatalogItem, programs: List<TvRepository.EpgProgram>) {
    if (modalPanelView?.tag == TAG_GUIDE) showEpg(item, programs)
}
