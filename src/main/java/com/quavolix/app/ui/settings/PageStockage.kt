/*
 * Builds the settings row that opens a full-page storage breakdown, and that breakdown's contents.
 * When the row is pressed during playback, it only shows a warning and measures nothing. Otherwise
 * ouvrirDetailStockage shows a dialog with a status label and a progress bar, then runs
 * MesureStockage on the common ForkJoinPool. Each announced step and the final result are posted
 * back with runOnUiThread, and nothing is changed once the dialog is closed. On success,
 * remplirDetailStockage adds one row per entry, built by ligne, below the status label.
 */
package com.quavolix.app.ui.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.stockage.MesureStockage
import com.quavolix.app.stockage.TableauStockage
import com.quavolix.app.stockage.TexteStockage
import com.quavolix.app.ui.common.FullPageFrame
import com.quavolix.app.ui.common.showUnique
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ForkJoinPool

/**
 * Only forwards to TexteStockage.taille, so every size on the page is formatted the same way.
 */
fun texteTaille(octets: Long): String = TexteStockage.taille(octets)

// Ligne « Détail du stockage » : pendant une lecture, la mesure est refusée pour ne
// pas la gêner, et on le dit.
fun SettingsPage.ligneDetailStockage() {
    actionRowStatus(
        Tr.t("Détail du stockage"),
        Tr.t("Ce que l’appli garde sur la TV, partie par partie."),
        Tr.t("Voir")
    ) { status ->
        if (ProviderNetworkGate.isPlaybackReserved()) {
            status.warn(Tr.t("Une lecture est en cours : mesure impossible pour ne pas la gêner."))
        } else {
            ouvrirDetailStockage()
        }
    }
}

// Une ligne du détail : intitulé à gauche, valeur à droite ; focusable, le fond de
// carte suit le focus.
private fun SettingsPage.ligne(entrée: TableauStockage.Entree): View {
    val bloc = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        isFocusable = true
        setPadding(ui.vw(0.012f), ui.vh(0.008f), ui.vw(0.012f), ui.vh(0.008f))
        background = Pal.card(ui, false)
        // The drawable is rebuilt on every focus change, so the row follows the current theme
        // mode.
        onFocusChangeListener = View.OnFocusChangeListener { v, has ->
            v.background = Pal.card(ui, has)
        }
    }
    // Texte de droite : taille (si connue), part et détail, séparés par un point médian.
    val droite = listOfNotNull(
        entrée.octets.takeIf { it >= 0 }?.let { texteTaille(it) },
        entrée.pourcent?.let { "$it %" },
        entrée.detail
    ).joinToString("  ·  ")
    // The 0.6 and 0.4 weights with zero width split the row 60/40 between label and value,
    // whatever the text length.
    bloc.addView(
        label(entrée.nom, 0.018f, color = Pal.CTEXT),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f)
    )
    bloc.addView(
        label(droite, 0.018f, true, Pal.CTEXT)
            .apply { gravity = Gravity.END },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f)
    )
    bloc.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = ui.vh(0.006f) }
    return bloc
}

// Le détail s'ouvre dans une Dialog pleine page ; la mesure tourne en arrière-plan et
// la barre avance à chaque étape annoncée, avec son intitulé sur la ligne du dessus.
private fun SettingsPage.ouvrirDetailStockage() {
    // The focused view is kept so focus can go back to it when the dialog closes.
    val dejaFocus = activity.currentFocus
    val dlg = Dialog(activity)
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val liste = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.01f), ui.vh(0.01f), ui.vw(0.01f), ui.vh(0.03f))
    }
    val corps = ScrollView(activity).apply {
        isFillViewport = true
        addView(liste, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    // The second callback focuses the list's last child only if it is focusable; after filling,
    // that child is the send button.
    val ecran = FullPageFrame(activity, Tr.t("Détail du stockage"), corps,
        { dlg.dismiss() }, {
            (liste.getChildAt(liste.childCount - 1))?.takeIf { it.isFocusable }?.requestFocus()
        })

    val situation = label(Tr.t("Mesure en cours…"), 0.02f, color = Pal.TEXT)
    // The maximum is fixed at 3, whatever `sur` the measurement reports.
    val barre = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 3; progress = 0
    }
    liste.addView(situation)
    liste.addView(barre, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.02f))
        .apply { topMargin = ui.vh(0.01f) })

    dlg.setContentView(ecran.view)
    dlg.setOnDismissListener { rendreFocus(dejaFocus) }
    showUnique(dlg)
    // The background and size are set after showing; -1 is MATCH_PARENT, so the transparent window
    // covers the whole screen.
    dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dlg.window?.setLayout(-1, -1)
    // The back button gets focus at once, so the remote can close the dialog while the measurement
    // runs.
    ecran.back.requestFocus()

    // The measurement runs off the UI thread; every view change below is posted back to it.
    ForkJoinPool.commonPool().execute {
        // Un échec de la mesure est noté dans les erreurs, puis affiché.
        val résultat = runCatching {
            MesureStockage(activity).mesurer { étape: Int, sur: Int, intitulé: String ->
                activity.runOnUiThread {
                    // Updates that arrive after the dialog is closed are dropped instead of
                    // touching detached views.
                    if (!dlg.isShowing) return@runOnUiThread
                    // The bar trails the announced step by one: step 2 of 3 shows 1/3, and only a
                    // finished measurement fills it.
                    barre.progress = étape - 1
                    situation.text = Tr.f("Mesure en cours : %1\$s (%2\$d sur %3\$d)", intitulé, étape, sur)
                }
            }
        }.onFailure { Erreurs.noter("stockage", "mesurer le stockage", it) }.getOrNull()
        activity.runOnUiThread {
            if (!dlg.isShowing) return@runOnUiThread
            // On failure the bar is hidden and only a message remains; no rows are added.
            if (résultat == null) {
                barre.visibility = View.GONE
                situation.text = Tr.t("Mesure impossible sur cette TV.")
                return@runOnUiThread
            }
            barre.progress = barre.max
            barre.visibility = View.GONE
            remplirDetailStockage(liste, situation, résultat)
        }
    }
}

// Mesure terminée : le total, les parties non vides, les tables de la base, la place
// libre, le dernier rangement, ce qui est hors de l'appli, puis le bouton d'envoi dans
// Messages.
private fun SettingsPage.remplirDetailStockage(
    liste: LinearLayout,
    situation: TextView,
    résultat: MesureStockage.Resultat
) {
    // The status label becomes the total heading, so the rows are added below it in the same list.
    situation.text = Tr.f("Total : %1\$s", texteTaille(résultat.parties.total))
    situation.setTypeface(situation.typeface, Typeface.BOLD)

    // Seules les parties qui pèsent quelque chose.
    val pesées = résultat.parties.lignes.filter { it.octets != 0L }
    pesées.forEachIndexed { _, entrée ->
        liste.addView(ligne(entrée))
    }

    // La base de données, table par table : en octets si la TV le permet, sinon en lignes.
    liste.addView(note("${Tr.t("Dans la base :")}  " + if (résultat.tablesEnOctets)
        Tr.t("place exacte de chaque table") else Tr.t("nombre de lignes (place exacte indisponible sur cette TV)")))
    // Table rows come in the order given by résultat.tables.lignes.
    résultat.tables.lignes.forEach { entrée -> liste.addView(ligne(entrée)) }

    // La place libre dans la base et le dernier rangement, s'il y en a eu un.
    liste.addView(note(Tr.f("Place libre dans la base : %1\$s", texteTaille(résultat.libreDansBase))))
    // A zero or negative timestamp means no cleanup has happened; otherwise the pattern passes
    // through Tr.t, so each language can set its own date format.
    liste.addView(note(if (résultat.dernierRangement <= 0)
        Tr.t("Aucun rangement pour l’instant.")
    else
        Tr.f(
            "Dernier rangement : %1\$s, %2\$s → %3\$s",
            SimpleDateFormat(
                Tr.t("dd/MM HH:mm"), Tr.locale()).format(Date(résultat.dernierRangement)),
            texteTaille(résultat.rangementAvant), texteTaille(résultat.rangementApres)
        )))

    // Hors de l'appli : la ligne mesurée, ou la raison quand le chiffre manque.
    liste.addView(note(Tr.t("Hors de l’appli")))
    // The outside entry is rebuilt with no percentage, so its row shows only the size and the
    // detail.
    liste.addView(résultat.horsAppli?.let { ligne(TableauStockage.Entree(it.nom, it.octets, null, it.detail)) }
        ?: note(Tr.t("Sauvegardes dans Documents : non lisibles sans autorisation.")))

    val btnEnvoyer = ui.primaryButton(Tr.t("Envoyer dans Messages")) {
        // Le détail complet part dans Messages ; la ligne du haut le confirme.
        ActivityLog(activity).record(ActivityLog.Event.STOCKAGE_DETAIL, TexteStockage.messages(résultat))
        situation.text = "${Tr.f("Total : %1\$s", texteTaille(résultat.parties.total))}  ·  ${Tr.t("Envoyé dans Messages.")}"
    }.apply { id = View.generateViewId() }
    liste.addView(btnEnvoyer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.touch(ui.vh(0.065f)))
        .apply { topMargin = ui.vh(0.02f) })
}

internal fun rendreFocus(dejaFocus: View?) {
    // Focus is restored only if the view is still attached, because the page may have been
    // rebuilt meanwhile.
    if (dejaFocus != null && dejaFocus.isAttachedToWindow) dejaFocus.requestFocus()
}
