/*
 * The TV page of the user's own messages (BoiteMessages): new ones first, then those already
 * read, each with its origin and date. OK on a message opens it, marks it read and offers to
 * delete it. A button opens the device status page. The list follows BoiteMessages' changes
 * while the page lives, and the server's history is fetched again when the page opens; Back goes
 * from the list to the status button, then to the menu.
 */
package com.quavolix.app.messagesclient

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.MessagesServeur
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit

/** La page « Messages » de la télé : les messages de la personne. */
class PageMessagesClient(
    private val activity: Activity,
    private val onMenu: () -> Unit,
    private val onEtat: () -> Unit,
) {
    private val ui = UiKit(activity)
    private val list = ListView(activity)
    /**
     * Rows in display order: every unread message first, then every read one, as split by
     * RegleMessagesClient.groupes in refresh.
     */
    private var lignes: List<MessageClient> = emptyList()
    /**
     * Count of unread rows, which is also the index of the first read row; getView uses it to
     * place the section headers.
     */
    private var nombreNouveaux = 0
    /**
     * Set by release so that late callbacks, such as the server history fetch or a dialog button,
     * no longer rebuild the list.
     */
    private var liberee = false
    /**
     * Kept as one instance because release must pass the same reference to cesserDEcouter that
     * init gave to ecouter.
     */
    private val ecouteur: () -> Unit = { refresh() }

    private val etatButton = ui.secondaryButton(Tr.t("État de l’appareil")) { onEtat() }

    private val empty = TextView(activity).apply {
        gravity = Gravity.CENTER
        ui.textPx(this, 0.020f)
        text = Tr.t("Rien de nouveau, tout va bien !")
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = lignes.size
        override fun getItem(position: Int): Any = lignes[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val m = lignes[position]
            // Headers go in front of a row's own text. With 2 unread and 3 read, row 0 gets
            // "Nouveaux (2)" and row 2 gets "Déjà lus". With 0 unread, row 0 matches first and
            // shows "Déjà lus" once. When all rows are unread, no row sits at index
            // nombreNouveaux, so no "Déjà lus" header appears.
            val entete = when (position) {
                0 -> if (nombreNouveaux > 0) Tr.f("Nouveaux (%1\$d)", nombreNouveaux) + "\n" else Tr.t("Déjà lus") + "\n"
                nombreNouveaux -> Tr.t("Déjà lus") + "\n"
                else -> ""
            }
            // A new TextView is built on every call; convertView is not reused.
            return TextView(activity).apply {
                // The dot marks unread rows; the third line holds only an extract of the text, and
                // the full text is shown by ouvrir.
                text = entete + (if (m.lu) "" else "● ") + m.titre + "\n" +
                    Tr.t(m.origine.texte) + " · " + RegleMessagesClient.dateEcrite(m.instantMs, System.currentTimeMillis()) + "\n" +
                    RegleMessagesClient.extrait(m.texte)
                setTextColor(AppTheme.ink(Color.rgb(20, 32, 52)))
                ui.textPx(this, 0.019f)
                setPadding(ui.vw(0.018f), ui.vh(0.014f), ui.vw(0.018f), ui.vh(0.014f))
                background = ui.roundedBackground(AppTheme.fill(if (m.lu) Color.WHITE else Color.rgb(234, 243, 255)), 10f)
            }
        }
    }

    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.04f), ui.vh(0.015f), ui.vw(0.04f), ui.vh(0.02f))
        addView(TextView(activity).apply {
            text = Tr.t("Messages")
            ui.textPx(this, 0.038f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
        })
        addView(TextView(activity).apply {
            text = Tr.t("Vos messages • les nouveaux en premier • OK sur un message pour le lire")
            ui.textPx(this, 0.016f)
        })
        addView(etatButton, LinearLayout.LayoutParams(ui.vw(0.22f), ui.vh(0.062f)).apply {
            topMargin = ui.vh(0.012f); bottomMargin = ui.vh(0.014f)
        })
        val corps = FrameLayout(activity)
        corps.addView(list, FrameLayout.LayoutParams(-1, -1))
        corps.addView(empty, FrameLayout.LayoutParams(-1, -1))
        // The ListView shows this text instead of itself while the adapter has no rows.
        list.emptyView = empty
        // Zero height with weight 1 gives the list all the height left under the header and
        // button.
        addView(corps, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    init {
        list.adapter = adapter
        list.dividerHeight = ui.vh(0.008f)
        list.selector = ui.roundedBackground(Color.TRANSPARENT, 10f, ui.highlightDarkColor(), 3)
        list.setDrawSelectorOnTop(true)
        // getOrNull skips a click whose position no longer exists because lignes was replaced by a
        // refresh.
        list.setOnItemClickListener { _, _, position, _ -> lignes.getOrNull(position)?.let { ouvrir(it) } }
        // Down from the status button enters the list only when it has rows; returning false
        // otherwise leaves the key to default handling.
        etatButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && lignes.isNotEmpty()) {
                list.requestFocus()
                true
            } else false
        }
        BoiteMessages.ecouter(ecouteur)
        // The local box is shown at once; the server history then triggers a second refresh when
        // its fetch completes.
        refresh()
        MessagesServeur.actualiserHistorique(activity) { refresh() }
    }

    /** Relit la boîte : nouveaux puis déjà lus. */
    fun refresh() {
        if (liberee) return
        val groupes = RegleMessagesClient.groupes(BoiteMessages.lister(activity))
        nombreNouveaux = groupes.nouveaux.size
        lignes = groupes.nouveaux + groupes.lus
        adapter.notifyDataSetChanged()
    }

    private fun ouvrir(client: MessageClient) {
        // The message is marked read before its dialog opens, so every way of closing the dialog
        // refreshes the list to drop its unread dot.
        BoiteMessages.marquerLu(activity, client.id)
        var details = ""
        // Only provider messages add contact lines; a null subscription prints as empty, and a
        // blank server line is left out.
        if (client.origine == OrigineMessage.FOURNISSEUR) {
            val serveur = client.serveur?.takeIf { it.isNotBlank() }
            details = "\n\n" + Tr.t("Contactez le fournisseur de cet abonnement :") + "\n" +
                Tr.t("Abonnement") + " : " + (client.abonnement ?: "") +
                (if (serveur != null) "\n" + Tr.t("Serveur") + " : " + serveur else "")
        }
        val box = DialogButtons.builder(activity)
            .setTitle(client.titre)
            .setMessage(Tr.t(client.origine.texte) + "\n\n" + client.texte + details)
            .setPositiveButton(Tr.t("J’ai compris")) { _, _ -> refresh() }
            .setNegativeButton(Tr.t("Supprimer le message")) { _, _ ->
                BoiteMessages.supprimer(activity, client.id)
                refresh()
            }
            .setOnCancelListener { refresh() }
            .create()
        // Styling runs in the show listener, once the dialog is on screen.
        box.setOnShowListener { DialogButtons.style(activity, box) }
        box.show()
    }

    fun requestInitialFocus() {
        if (lignes.isNotEmpty()) list.requestFocus() else etatButton.requestFocus()
    }

    /**
     * Returns whether the chosen view actually took focus.
     */
    fun restoreLastContentFocus(): Boolean = if (lignes.isNotEmpty()) list.requestFocus() else etatButton.requestFocus()

    /** Touche Retour : de la liste vers le bouton d'état, sinon vers le menu. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only the key-down of Back is consumed; every other event returns false to the caller.
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_BACK) return false
        // The first Back leaves the list for the status button; a Back from anywhere else goes to
        // the menu.
        if (list.hasFocus()) etatButton.requestFocus() else onMenu()
        return true
    }

    /**
     * Must be called when the page is dropped, or BoiteMessages keeps calling refresh on it.
     */
    fun release() {
        liberee = true
        BoiteMessages.cesserDEcouter(ecouteur)
    }
}
