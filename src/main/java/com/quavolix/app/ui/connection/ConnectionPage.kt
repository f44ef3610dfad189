/*
 * The provider connection page: the form (XTREAM credentials or an M3U link, built by renderForm),
 * the add panel with the phone QR card and the file card (buildAddPanel, shown for a new
 * provider), a status line, and the local catalogue panel with its sync button. The host fills it
 * from the active profile (bindProfile), drives the status while a connection or a sync runs
 * (setBusy), and receives the form through onConnect. Data typed on a phone reaches the form
 * through the phone session and starts the connection like a press on connect.
 */
package com.quavolix.app.ui.connection

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.fournisseur.Saisie
import com.quavolix.app.i18n.Tr
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.loading.LoadingPanel

class ConnectionPage(
    internal val activity: Activity,
    private val onConnect: (ConnectionFormData) -> Unit,
    onSync: () -> Unit,
    private val onRequestMenuFocus: () -> Unit,
    internal val onDeleteRequested: () -> Unit,
    internal val onImportRequested: () -> Unit,
) {
    internal val ui = UiKit(activity)
    internal val toon = AppTheme.fripon
    internal val formContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    internal lateinit var xtreamButton: Button
    internal lateinit var m3uButton: Button
    internal lateinit var connectButton: Button
    internal lateinit var cancelButton: Button
    internal lateinit var importButton: Button
    internal lateinit var deleteButton: Button
    internal var selectedType = ConnectionType.XTREAM
    internal val fields = LinkedHashMap<String, EditText>()
    internal val fieldColumns = LinkedHashMap<String, LinearLayout>()
    internal val loadingPanel = LoadingPanel(activity, onSync)
    internal var activeProfile: ConnectionProfile? = null
        private set
    internal var addMode = false
    internal lateinit var addPanel: LinearLayout
    internal lateinit var qrCard: LinearLayout
    internal lateinit var fileCard: LinearLayout
    internal lateinit var qrImage: ImageView
    internal lateinit var qrNote: TextView
    internal var phoneSession: SaisieTelephone.Session? = null
    internal val addHandler = Handler(Looper.getMainLooper())
    /** Watches the phone session; a session that stopped on its own is closed here. */
    internal val surveillanceQr: Runnable = object : Runnable {
        override fun run() {
            val session = phoneSession ?: return
            if (!session.actif) stopPhoneSession() else addHandler.postDelayed(this, SURVEILLANCE_MS)
        }
    }
    var onRequestTopFocus: () -> Unit = {}
    private var busy = false
    /** The form as last filled from the profile, to tell edits apart and undo them. */
    private var initial: ConnectionFormData? = null
    private val statusText = addText("", 0.016f, muted = true)
    val view: View

    init {
        buildAddPanel()
        renderForm(ConnectionType.XTREAM)
        formContainer.background = ui.roundedBackground(cardFill(), 18f, AppTheme.line(Color.rgb(228, 233, 241)), 1)
        statusText.setPadding(0, ui.vh(0.012f), 0, ui.vh(0.012f))
        view = ScrollView(activity).apply {
            isFillViewport = true
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.vw(0.01f), 0, ui.vw(0.01f), ui.vh(0.02f))
                addView(addPanel)
                addView(formContainer)
                addView(statusText)
                addView(loadingPanel.view)
            })
        }
    }

    internal fun ombre(dp: Float = 4f): Int = if (toon) ui.dp(dp) else 0

    internal fun encre(couleur: Int): Int = if (toon) Toon.ENCRE else AppTheme.ink(couleur)

    internal fun doux(couleur: Int): Int = if (toon) Toon.ENCRE_DOUCE else AppTheme.ink(couleur)

    fun currentType(): ConnectionType = selectedType

    fun currentFormData(): ConnectionFormData =
        ConnectionFormData(selectedType, value("name"), value("server"), value("username"), value("password"), value("playlist"))

    fun isBusy(): Boolean = busy

    fun setBusy(enabled: Boolean, status: String, failed: Boolean = false) {
        busy = enabled
        statusText.text = status
        statusText.setTextColor(if (failed) Color.rgb(208, 52, 52) else doux(Color.rgb(102, 118, 150)))
        connectButton.isEnabled = !enabled
        loadingPanel.setEnabled(!enabled && activeProfile != null)
    }

    fun showProviderRequired() {
        setBusy(false, Tr.t("Ajoutez d'abord un fournisseur IPTV pour regarder la télé, les films et les séries."), true)
    }

    fun setActiveProfile(profile: ConnectionProfile?) {
        activeProfile = profile
        applyMode()
    }

    /** Fills the form from the profile (or empties it), and leaves the add panel. */
    fun bindProfile(profile: ConnectionProfile?) {
        activeProfile = profile
        addMode = false
        stopPhoneSession()
        renderForm(profile?.type ?: ConnectionType.XTREAM)
        if (profile != null) {
            fields["name"]?.setText(profile.name)
            fields["server"]?.setText(profile.serverUrl.orEmpty())
            fields["username"]?.setText(profile.username.orEmpty())
            fields["password"]?.setText(profile.password.orEmpty())
            fields["playlist"]?.setText(profile.playlistUrl.orEmpty())
        }
        initial = currentFormData()
        refreshDirty()
    }

    /** An empty form with the add panel, for a provider to add. */
    fun prepareNewProvider() {
        activeProfile = null
        addMode = true
        initial = null
        renderForm(ConnectionType.XTREAM)
        // The QR card shows its code at once, as the welcome assistant's does.
        startPhoneSession()
    }

    fun fillImported(fichier: Saisie.Fichier) {
        if (selectedType != ConnectionType.XTREAM) renderForm(ConnectionType.XTREAM)
        fields["server"]?.setText(fichier.serveur)
        fields["username"]?.setText(fichier.identifiant)
        fields["password"]?.setText(fichier.motDePasse)
    }

    fun requestInitialFocus() {
        view.post {
            val cible = if (addMode) qrCard else fields.values.firstOrNull() ?: connectButton
            cible.requestFocus()
        }
    }

    fun refreshHighlightColor() {
        refreshTabs()
        loadingPanel.refreshHighlightColor()
    }

    /** Up from the tabs (in add mode, from the add panel) leaves the page for the frame above, left from the first tab for the menu. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val focus = activity.currentFocus ?: return false
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focus === xtreamButton) {
            onRequestMenuFocus()
            return true
        }
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
        if (addMode && (focus === xtreamButton || focus === m3uButton)) return qrCard.requestFocus()
        val enHaut = focus === xtreamButton || focus === m3uButton || (addMode && (focus === qrCard || focus === fileCard))
        if (!enHaut) return false
        onRequestTopFocus()
        return true
    }

    /** Back inside the form goes to the tabs first; false when focus is already there. */
    fun backToTabs(): Boolean {
        val focus = activity.currentFocus
        if (focus == null || !formContainer.hasFocus() || focus === xtreamButton || focus === m3uButton) return false
        focus.let { hideSystemKeyboard(it) }
        return (if (selectedType == ConnectionType.XTREAM) xtreamButton else m3uButton).requestFocus()
    }

    internal fun requestConnect() {
        if (busy) return
        stopPhoneSession()
        onConnect(currentFormData())
    }

    internal fun restoreInitial() {
        val avant = initial ?: return
        if (avant.type != selectedType) renderForm(avant.type)
        fields["name"]?.setText(avant.name)
        fields["server"]?.setText(avant.server)
        fields["username"]?.setText(avant.username)
        fields["password"]?.setText(avant.password)
        fields["playlist"]?.setText(avant.playlist)
        refreshDirty()
    }

    internal fun refreshDirty() {
        val avant = initial
        cancelButton.visibility = if (avant != null && currentFormData() != avant) View.VISIBLE else View.GONE
    }

    internal fun applyMode() {
        addPanel.visibility = if (addMode) View.VISIBLE else View.GONE
        importButton.visibility = if (!addMode && activeProfile == null) View.VISIBLE else View.GONE
        deleteButton.visibility = if (activeProfile != null) View.VISIBLE else View.GONE
    }

    internal fun configureAddFocusOrder() {
        qrCard.nextFocusRightId = fileCard.id
        fileCard.nextFocusLeftId = qrCard.id
        qrCard.nextFocusDownId = xtreamButton.id
        fileCard.nextFocusDownId = xtreamButton.id
        xtreamButton.nextFocusUpId = qrCard.id
        m3uButton.nextFocusUpId = qrCard.id
    }

    internal fun wireSyncButtonFocus() {
        val sync = loadingPanel.syncButton
        if (sync.id == View.NO_ID) sync.id = View.generateViewId()
        connectButton.nextFocusDownId = sync.id
        sync.nextFocusUpId = connectButton.id
    }

    /** Opens the phone session and shows its QR code; what the phone sends fills the form and connects. */
    internal fun startPhoneSession() {
        stopPhoneSession()
        when (val ouverture = SaisieTelephone.ouvrirSession { donnees -> activity.runOnUiThread { recevoir(donnees) } }) {
            is SaisieTelephone.Ouverture.Prete -> {
                val session = ouverture.session
                phoneSession = session
                qrImage.setImageBitmap(SaisieTelephone.qrBitmap(session.adresse, 6))
                qrNote.text = Tr.t("Scannez ce code avec votre téléphone, sur le même réseau.")
                addHandler.postDelayed(surveillanceQr, SURVEILLANCE_MS)
            }
            is SaisieTelephone.Ouverture.Echec -> qrNote.text = ouverture.message
        }
    }

    private fun recevoir(donnees: Any?) {
        when (donnees) {
            is Saisie.Fichier -> fillImported(donnees)
            is Saisie.Playlist -> {
                if (selectedType != ConnectionType.M3U) renderForm(ConnectionType.M3U)
                fields["playlist"]?.setText(donnees.lien)
            }
            else -> return
        }
        requestConnect()
    }

    private companion object {
        const val SURVEILLANCE_MS = 1_000L
    }
}
