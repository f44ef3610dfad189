/*
 * The guide analyses of the settings: « Guide à vérifier » reads in the background the channels
 * whose guide deserves a look and shows them; both analyses show their result as a list in which
 * every channel opens « Mes chaînes et leurs guides » on it. offsetLabel writes a guide offset in
 * minutes as the rows show it.
 */
package com.quavolix.app.ui.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.BlocChaine
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.GuidesAVerifier
import com.quavolix.app.epgcore.chercherGuidesAVerifier
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.showUnique
import com.quavolix.app.ui.guides.ouvrirMesChainesGuides

/** « Guide à vérifier » : le bilan dans la ligne d'état, puis la liste des chaînes concernées. */
internal fun analyserGuideAVerifier(p: SettingsPage, manager: EpgManager, profile: ConnectionProfile, status: ActionStatus) {
    status.running(Tr.t("Analyse des guides…"))
    chercherGuidesAVerifier(manager, profile) { resume ->
        p.activity.runOnUiThread {
            if (p.released) return@runOnUiThread
            if (resume == null) {
                status.fail(Tr.t("Analyse impossible pour l’instant."))
                return@runOnUiThread
            }
            status.ok(GuidesAVerifier.bilan(resume))
            if (resume.aVerifier.isNotEmpty()) p.showChainesCliquables(GuidesAVerifier.blocs(resume), Tr.t("Guide à vérifier"))
        }
    }
}

/**
 * Montre [blocs] en plein écran : les textes tels quels, chaque chaîne en ligne cliquable qui ouvre
 * « Mes chaînes et leurs guides » sur elle ; [exporter] ajoute un bouton qui enregistre la liste.
 */
internal fun SettingsPage.showChainesCliquables(blocs: List<BlocChaine>, titre: String, exporter: (() -> Unit)? = null) {
    val catalog = organizationCatalog ?: return
    val profile = organizationProfile ?: return
    val fenetre = Dialog(activity)
    fenetre.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val liste = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.04f), ui.vh(0.04f), ui.vw(0.04f), ui.vh(0.04f))
        addView(label(titre, 0.034f, true, Pal.TEXT))
    }
    for (bloc in blocs) {
        when (bloc) {
            is BlocChaine.Texte -> liste.addView(note(bloc.texte))
            is BlocChaine.Chaine -> liste.addView(label(bloc.nom + (if (bloc.memeLigne) "  " else "\n") + bloc.detail, 0.019f, color = Pal.CTEXT).apply {
                isFocusable = true
                isClickable = true
                setPadding(ui.vw(0.01f), ui.vh(0.01f), ui.vw(0.01f), ui.vh(0.01f))
                background = Pal.card(ui, false)
                setOnFocusChangeListener { v, focus -> v.background = Pal.card(ui, focus) }
                setOnClickListener {
                    ouvrirMesChainesGuides(activity, profile, EpgManager.shared(activity, catalog), bloc.id) {}
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.008f) })
        }
    }
    exporter?.let { action ->
        liste.addView(label(Tr.t("Enregistrer la liste") + "  ›", 0.02f, true, Pal.CTEXT).apply {
            isFocusable = true
            isClickable = true
            setPadding(ui.vw(0.012f), ui.vh(0.012f), ui.vw(0.012f), ui.vh(0.012f))
            background = Pal.card(ui, false)
            setOnFocusChangeListener { v, focus -> v.background = Pal.card(ui, focus) }
            setOnClickListener {
                fenetre.dismiss()
                action()
            }
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.vh(0.02f) })
    }
    fenetre.setContentView(ScrollView(activity).apply {
        setBackgroundColor(Pal.BG)
        addView(liste)
    })
    showUnique(fenetre)
    fenetre.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    fenetre.window?.setLayout(-1, -1)
    (0 until liste.childCount).map { liste.getChildAt(it) }.firstOrNull { it.isFocusable }?.requestFocus()
}

/** Un décalage de guide en minutes : « aucun », « +1 h », « −30 min », « +1 h 30 ». */
internal fun offsetLabel(minutes: Int): String {
    if (minutes == 0) return Tr.t("aucun")
    val signe = if (minutes > 0) "+" else "−"
    val heures = Math.abs(minutes) / 60
    val reste = Math.abs(minutes) % 60
    return signe + when {
        heures == 0 -> Tr.f("%1\$d min", reste)
        reste == 0 -> Tr.f("%1\$d h", heures)
        else -> Tr.f("%1\$d h %2\$02d", heures, reste)
    }
}
