/*
 * « Mes guides », in a full-screen window: the countries whose public guides complete the
 * provider's, one checkable row each (LignePays), plus, for Xtream, the provider's own guide. At
 * the first launch (premiereFois) the rows come from the channels' countries and at most
 * ChoixPaysGuides.MAX_PAYS_AJOUTES can be checked; from the settings, every known country is
 * listed. The state is read on a worker, polled while the channels are still arriving, and the
 * choice is saved with enregistrerChoixGuides. surFermee gets true when a choice was saved.
 */
package com.quavolix.app.ui.guides

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EtatChoixGuides
import com.quavolix.app.epgcore.choixPremiereFois
import com.quavolix.app.epgcore.choixReglages
import com.quavolix.app.epgcore.enregistrerChoixGuides
import com.quavolix.app.epgcore.internal.ChoixPaysGuides
import com.quavolix.app.epgcore.EtatGuideManagerKt
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.common.FullPageFrame
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.showUnique
import java.util.concurrent.Executors

/**
 * The window opens as soon as the object is built. Closing it always leads to surFermeture, which
 * calls surFermee once with whether a save succeeded.
 */
class PageMesGuides(
    private val activity: Activity,
    private val epg: EpgManager,
    private val profile: ConnectionProfile,
    private val premiereFois: Boolean,
    private val surFermee: (Boolean) -> Unit,
) {
    private val ui = UiKit(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so reads and re-reads run one at a time in order. surFermeture shuts it
     * down.
     */
    private val fil = Executors.newSingleThreadExecutor()
    private val fenetre = Dialog(activity)
    private val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val message = TextView(activity).apply {
        setTextColor(Color.WHITE)
        ui.textPx(this, 0.024f)
        setLineSpacing(0f, 1.2f)
    }
    /**
     * Hidden until a state is read. When the read fails, montrer relabels it « Fermer » and
     * rewires it to close the window instead of saving.
     */
    private val valider = Button(activity).apply {
        text = Tr.t("OK")
        isAllCaps = false
        visibility = View.GONE
        setOnClickListener { enregistrer() }
    }
    /**
     * Each country box is kept next to the row that shows it, so enregistrer can copy the row's
     * checked state back into the box.
     */
    private val lignes = ArrayList<Pair<ChoixPaysGuides.Case, LignePays>>()
    private var ligneFournisseur: LignePays? = null
    /**
     * Taken when the page is built. lire passes the time since then to choixPremiereFois; a read 3
     * s after opening passes about 3000 ms.
     */
    private var depuisMs = System.currentTimeMillis()
    /**
     * Set by surFermeture. Checked by every late callback so none touches a closed window.
     */
    private var fermee = false
    /**
     * Set only by the save's success callback, then reported by surFermee.
     */
    private var enregistre = false
    private val frame: FullPageFrame

    init {
        val corps = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.04f), ui.vh(0.02f), ui.vw(0.04f), ui.vh(0.02f))
            addView(message, LinearLayout.LayoutParams(-1, -2))
            addView(ScrollView(activity).apply {
                isFocusable = false
                addView(liste)
            }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.vh(0.016f) })
            addView(valider, LinearLayout.LayoutParams(-2, ui.touch(ui.vh(0.07f))).apply { topMargin = ui.vh(0.016f) })
        }
        frame = FullPageFrame(activity, Tr.t("Mes guides"), corps, { fenetre.dismiss() }, { entrer() })
        fenetre.requestWindowFeature(Window.FEATURE_NO_TITLE)
        fenetre.setContentView(frame.view)
        // Every Back event is consumed, whether down or up. Only the first key-down, with
        // repeatCount 0, dismisses the window, so holding Back dismisses it only once.
        fenetre.setOnKeyListener { _, key, ev ->
            if (key == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) fenetre.dismiss()
            key == KeyEvent.KEYCODE_BACK
        }
        // Every way of closing, whether Back, the frame or a successful save, goes through
        // dismiss, so the cleanup in surFermeture runs in one place.
        fenetre.setOnDismissListener { surFermeture() }
        // The window is shown before its background and size are set. The layout of -1, -1
        // (MATCH_PARENT) makes it fill the screen.
        showUnique(fenetre)
        fenetre.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        fenetre.window?.setLayout(-1, -1)
        message.text = Tr.t("Je lis la liste des guides…")
        lire()
    }

    /** Lit l'état de la page en fond ; tant que les chaînes arrivent, relit chaque seconde. */
    private fun lire() {
        // Any failure in the read is logged and becomes null. montrer then shows the "not arrived
        // yet" message.
        fil.execute {
            val etat = runCatching {
                if (premiereFois) epg.choixPremiereFois(profile, System.currentTimeMillis() - depuisMs)
                else epg.choixReglages(profile)
            }.onFailure { Erreurs.noter("guides", "lire les pays des guides", it) }.getOrNull()
            // The window may close while the read runs, so fermee is checked on the UI thread
            // before anything is shown.
            activity.runOnUiThread { if (!fermee) montrer(etat) }
        }
    }

    /**
     * Attente schedules the next read on the handler, so surFermeture's removeCallbacksAndMessages
     * stops the polling. Both null and any other state lead to the close-only button.
     */
    private fun montrer(etat: EtatChoixGuides?) {
        when (etat) {
            is EtatChoixGuides.Pret -> remplir(etat)
            is EtatChoixGuides.Attente -> handler.postDelayed({ if (!fermee) lire() }, ChoixPaysGuides.PAS_ATTENTE_MS)
            else -> {
                message.text = Tr.t("La liste des guides n’est pas encore arrivée. Réessayez dans un moment.")
                valider.text = Tr.t("Fermer")
                valider.setOnClickListener { fenetre.dismiss() }
                valider.visibility = View.VISIBLE
                valider.requestFocus()
            }
        }
    }

    /**
     * Each ready state rebuilds the list from scratch, clearing both the views and lignes. The
     * provider row comes first, and it can always be toggled.
     */
    private fun remplir(pret: EtatChoixGuides.Pret) {
        message.text = Tr.t(
            if (premiereFois) "Cochez les pays dont vous voulez aussi le guide, en plus de celui de votre fournisseur."
            else "Le guide de votre fournisseur et ceux des pays : cochez ceux que vous voulez.",
        )
        liste.removeAllViews()
        lignes.clear()
        pret.fournisseur?.let { actif ->
            val ligne = LignePays(activity, ui, Tr.t("Guide du fournisseur"), null, "TV", ui.highlightColor(), actif,
                { true }, { _: Any? -> null })
            ligneFournisseur = ligne
            liste.addView(ligne, LinearLayout.LayoutParams(-1, -2))
        }
        for (case in pret.cases) {
            val sous = if (case.chaines > 0) Tr.f("%1\$d chaînes", case.chaines) else null
            // On the first launch, a box can be checked only if ChoixPaysGuides.peutCocher accepts
            // the number of rows already checked. That count is taken when the user acts, so it
            // covers every row built here. From the settings, every box can be checked.
            val ligne = LignePays(activity, ui, EtatGuideManagerKt.nomDuPays(epg, case.code), sous, case.code, ui.highlightColor(), case.cochee,
                { !premiereFois || ChoixPaysGuides.peutCocher(lignes.count { it.second.cochee }) },
                { _: Any? -> null })
            lignes += case to ligne
            liste.addView(ligne, LinearLayout.LayoutParams(-1, -2))
        }
        valider.visibility = View.VISIBLE
        entrer()
    }

    /**
     * Focus goes to the provider row first, then to the first country, then to the button if it is
     * shown. If none of these exists, focus does not move.
     */
    private fun entrer() {
        (ligneFournisseur ?: lignes.firstOrNull()?.second ?: valider.takeIf { it.isShown })?.requestFocus()
    }

    /**
     * The button is disabled at once, so a second press cannot start a second save. The provider
     * choice is null when there is no provider row. The window closes only from the success
     * callback, on the UI thread.
     */
    private fun enregistrer() {
        if (fermee) return
        valider.isEnabled = false
        val cases = lignes.map { (case, ligne) -> case.copy(cochee = ligne.cochee) }
        epg.enregistrerChoixGuides(
            profile,
            cases,
            ligneFournisseur?.cochee,
            {
                activity.runOnUiThread {
                    enregistre = true
                    if (!fermee) fenetre.dismiss()
                }
            },
            {},
        )
    }

    /**
     * Marks the page closed before stopping pending reads and the worker. Only then does it report
     * the result, so no late read reaches a closed window.
     */
    internal fun surFermeture() {
        fermee = true
        handler.removeCallbacksAndMessages(null)
        fil.shutdown()
        surFermee(enregistre)
    }
}
