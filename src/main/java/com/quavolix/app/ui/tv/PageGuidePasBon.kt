/*
 * "Wrong guide" page for one channel, in its own full-screen window: the guides that could fit
 * the channel (read by the host's lire on a background thread), each with what it airs now, a
 * button back to the automatic guide, and the preview of the channel when the host gives one.
 * Choosing a guide hands it to surChoix and closes the page. The host hears of the page through
 * surOuverte and surFermee; closing sets the cancel flag that the reading checks.
 */
package com.quavolix.app.ui.tv

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

fun ouvrirPageGuidePasBon(hote: HotePageGuidePasBon, item: CatalogItem) {
    val activity = hote.activity
    if (activity.isFinishing || hote.estLiberee.invoke() == true) return
    hote.avantOuverture.invoke()
    val ui = UiKit(activity)
    val annule = AtomicBoolean(false)
    val fenetre = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val ouvert = PanneauGuideOuvert(item, fenetre, annule)
    val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val etat = TextView(activity).apply {
        text = Tr.t("Recherche des guides possibles…")
        setTextColor(AppTheme.ink(Color.rgb(102, 118, 150)))
        ui.textPx(this, 0.018f)
    }
    val automatique = ui.secondaryButton(Tr.t("Revenir au guide automatique")) {
        hote.surRemise.invoke(item)
        ouvert.fermer()
    }
    val apercu = hote.apercu?.let { PlayerView(activity) }
    val corps = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = ui.pageBackground()
        setPadding(ui.vw(0.03f), ui.vh(0.04f), ui.vw(0.03f), ui.vh(0.03f))
        addView(TextView(activity).apply {
            text = Tr.f("Le guide de %1\$s n'est pas bon ?", NomChaine.affiche(item))
            setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
            ui.textPx(this, 0.032f)
        })
        addView(etat)
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(ScrollView(activity).apply { addView(liste) }, LinearLayout.LayoutParams(0, -1, 1f))
            if (apercu != null) {
                addView(FrameLayout(activity).apply { addView(apercu, FrameLayout.LayoutParams(-1, -1)) },
                    LinearLayout.LayoutParams(ui.vw(0.3f), ui.vh(0.3f)).apply { marginStart = ui.vw(0.02f) })
            }
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.vh(0.02f) })
        addView(automatique, LinearLayout.LayoutParams(-2, ui.vh(0.06f)).apply { topMargin = ui.vh(0.015f) })
    }
    fenetre.setContentView(corps)
    fenetre.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
    fenetre.setOnKeyListener { _, code, event ->
        if (code != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) {
            code == KeyEvent.KEYCODE_BACK
        } else {
            // The page may step back inside itself first; otherwise Back closes it.
            if (ouvert.retour.invoke() != true) ouvert.fermer()
            true
        }
    }
    fenetre.setOnDismissListener {
        annule.set(true)
        hote.apercu?.rendre()
        hote.surFermee.invoke(ouvert)
    }
    fenetre.show()
    if (apercu != null) hote.apercu?.brancher(apercu)
    hote.surOuverte.invoke(ouvert)
    automatique.requestFocus()

    fun montrer(guide: EpgManager.GuidePasBon) {
        if (annule.get()) return
        liste.removeAllViews()
        val propositions = guide.propositions
        etat.text = if (propositions.isEmpty()) Tr.t("Aucun autre guide ne correspond à cette chaîne.")
        else Tr.f("%1\$d guides possibles", propositions.size)
        var premier: Button? = null
        for (essai in propositions) {
            val bouton = ligneEssai(ui, essai) {
                hote.surChoix.invoke(item, essai)
                ouvert.fermer()
            }
            liste.addView(bouton, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.vh(0.008f) })
            if (premier == null) premier = bouton
        }
        premier?.requestFocus()
    }

    var lu: EpgManager.GuidePasBon? = null
    // Late propositions are announced through this callback; they are read and shown then.
    val tardives = {
        activity.runOnUiThread {
            val guide = lu
            val suite = guide?.propositionsTardives
            if (guide != null && suite != null && !annule.get()) {
                thread { runCatching { suite() }.getOrNull()?.let { l -> activity.runOnUiThread { montrer(guide.copy(propositions = l)) } } }
            }
        }
        !annule.get()
    }
    thread(name = "guide-pas-bon") {
        val guide = runCatching { hote.lire.invoke(item, tardives) as EpgManager.GuidePasBon }
            .onFailure { Erreurs.noter("epg", "chercher un autre guide pour la chaîne", it) }
            .getOrNull()
        activity.runOnUiThread {
            lu = guide
            if (guide != null) montrer(guide) else if (!annule.get()) etat.text = Tr.t("Les guides n'ont pas pu être lus.")
        }
    }
}

/** One proposed guide: its name and source, and what it airs now. */
private fun ligneEssai(ui: UiKit, essai: EpgManager.GuideEssai, choisir: () -> Unit): Button {
    val maintenant = System.currentTimeMillis()
    val heure = SimpleDateFormat("HH:mm", Locale.getDefault())
    val enCours = essai.programmes.firstOrNull { it.debut <= maintenant && maintenant < it.fin }
    val detail = enCours?.let { "${heure.format(Date(it.debut))}  ${it.titre}" } ?: Tr.t("Pas de programme en ce moment")
    return ui.secondaryButton("${essai.nom} · ${essai.sourceNom}\n$detail", choisir).apply {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(ui.vw(0.012f), ui.vh(0.01f), ui.vw(0.012f), ui.vh(0.01f))
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }
}

/** A click on the page's outside area closes it. */
fun handleClick(ouvert: PanneauGuideOuvert, view: View) {
    ouvert.fermer()
}
