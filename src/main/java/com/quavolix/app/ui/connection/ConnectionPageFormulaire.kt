/*
 * Builds and rewires the connection form on a ConnectionPage, with one layout for XTREAM
 * credentials and another for an M3U playlist link. renderForm throws away the previous form and
 * rebuilds the header, the type tabs, the input fields and the action buttons, then sets up D-pad
 * focus. addField creates each labelled EditText and registers it in fields and fieldColumns by
 * key; configureFocusOrder later reads fields to chain focus and keyboard actions. The paint
 * helpers restyle buttons on every focus change, using peindreToon when toon is set and rounded
 * backgrounds otherwise.
 */
package com.quavolix.app.ui.connection

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import unnamed.styleText
/**
 * Every call starts from an empty form: fields, fieldColumns and formContainer are cleared so that
 * switching tabs leaves no stale inputs. Views are added as header, tabs, fields, spacer and
 * action row, and the import button is then inserted under the tabs. Focus wiring and applyMode
 * run only after every view exists.
 */
fun ConnectionPage.renderForm(type: ConnectionType) {
    selectedType = type
    fields.clear()
    fieldColumns.clear()
    formContainer.removeAllViews()
    formContainer.setPadding(ui.vw(0.02f), ui.vh(0.021f), ui.vw(0.02f), ui.vh(0.018f) + ombre())
    formContainer.addView(TextView(activity).apply {
        text = Tr.t("Connexion IPTV")
        setTextColor(encre(Color.rgb(17, 28, 55)))
        ui.styleText(this, 0.024f, Typeface.BOLD, false)
    })
    formContainer.addView(TextView(activity).apply {
        text = if (type == ConnectionType.XTREAM) {
            Tr.t("Entrez les identifiants fournis par votre service IPTV.")
        } else {
            Tr.t("Entrez le lien de votre playlist M3U.")
        }
        setTextColor(doux(Color.rgb(102, 118, 150)))
        ui.textPx(this, 0.015f)
        includeFontPadding = false
        setPadding(0, ui.vh(0.006f), 0, ui.vh(0.015f))
    })

    val tabs = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.START
    }
    // The click re-renders the whole form, which assigns a new button to xtreamButton, so
    // requestFocus afterwards reaches the freshly built tab and not the detached one.
    xtreamButton = ui.tabButton("XTREAM CODES") {
        renderForm(ConnectionType.XTREAM)
        xtreamButton.requestFocus()
    }.apply {
        // Ids are generated because configureFocusOrder links views through nextFocus*Id, which
        // needs a real id on each view.
        id = View.generateViewId()
        ui.textPx(this, 0.014f)
        flattenButton(this) { refreshTabs() }
    }
    m3uButton = ui.tabButton("M3U") {
        renderForm(ConnectionType.M3U)
        m3uButton.requestFocus()
    }.apply {
        id = View.generateViewId()
        ui.textPx(this, 0.014f)
        flattenButton(this) { refreshTabs() }
    }
    tabs.addView(
        xtreamButton,
        LinearLayout.LayoutParams(ui.vw(0.106f), ui.touch(ui.vh(0.047f))).apply {
            marginEnd = ui.vw(0.009f)
        }
    )
    tabs.addView(m3uButton, LinearLayout.LayoutParams(ui.vw(0.066f), ui.touch(ui.vh(0.047f))))
    formContainer.addView(tabs, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        ui.touch(ui.vh(0.063f))
    ))
    // This is taken before any field is added, so it indexes the slot just after the tabs. With
    // the title, subtitle and tabs present it is 3, and the import button is later inserted at
    // index 3, pushing the fields down.
    val tabsEndIndex = formContainer.childCount
    refreshTabs()

    // Fields are added in order from top to bottom, and configureFocusOrder walks fields.values in
    // that map's iteration order.
    addField("name", Tr.t("Nom du profil (facultatif)"), Tr.t("Proposé automatiquement"), false)
    if (type == ConnectionType.XTREAM) {
        addField("server", Tr.t("Adresse serveur"), "serveur.com:8080", false)
        addField("username", Tr.t("Identifiant"), "username", false)
        addField("password", Tr.t("Mot de passe"), "password", true)
    } else {
        addField("playlist", Tr.t("Lien playlist M3U"), "http://.../get.php?...", false)
    }

    formContainer.addView(
        Space(activity),
        LinearLayout.LayoutParams(1, ui.vh(0.008f))
    )
    connectButton = ui.primaryButton(Tr.t("SE CONNECTER")) { requestConnect() }.apply {
        id = View.generateViewId()
        ui.textPx(this, 0.0145f)
        flattenButton(this)
        // In toon mode every focus change repaints the button and resets elevation to 0 and scale
        // to 1, so the focused connect button stays flat and at its normal size.
        if (toon) {
            setPadding(paddingLeft, 0, paddingRight, ombre(3f))
            peindreConnect(this, false)
            setOnFocusChangeListener { view, hasFocus ->
                peindreConnect(this, hasFocus)
                view.elevation = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
        }
    }
    cancelButton = boutonSecondaire(Tr.t("ANNULER LES MODIFICATIONS")) { restoreInitial() }.apply {
        visibility = View.GONE
    }
    importButton = boutonSecondaire(Tr.t("IMPORTER : TÉLÉPHONE OU FICHIER")) { onImportRequested() }.apply {
        // Import is shown only when there is no active profile, and delete (below) only when there
        // is one, so the two never appear together.
        visibility = if (activeProfile != null) View.GONE else View.VISIBLE
    }
    deleteButton = Button(activity).apply {
        id = View.generateViewId()
        text = Tr.t("SUPPRIMER CE FOURNISSEUR")
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = false
        ui.textPx(this, 0.0145f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        stateListAnimator = null
        elevation = 0f
        setPadding(ui.vw(0.012f), 0, ui.vw(0.012f), ombre(3f))
        paintDelete(this, false)
        setOnFocusChangeListener { _, hasFocus ->
            paintDelete(this, hasFocus)
        }
        setOnClickListener { onDeleteRequested() }
        visibility = if (activeProfile != null) View.VISIBLE else View.GONE
    }

    formContainer.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        connectButton.minimumWidth = ui.vw(0.14f)
        addView(connectButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            ui.touch(ui.vh(0.049f))
        ))
        addView(cancelButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            ui.touch(ui.vh(0.049f))
        ).apply { marginStart = ui.vw(0.012f) })
        addView(deleteButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            ui.touch(ui.vh(0.049f))
        ).apply { marginStart = ui.vw(0.016f) })
    }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        ui.touch(ui.vh(0.049f))
    ))
    // The import button sits right below the tabs.
    formContainer.addView(importButton, tabsEndIndex, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        ui.touch(ui.vh(0.049f))
    ).apply { bottomMargin = ui.vh(0.014f) })

    // The argument is true only when an active profile exists and its type matches the tab on
    // screen. A null activeProfile gives null, which never equals selectedType, so the result is
    // false.
    loadingPanel.resetForProfile(activeProfile?.type == selectedType)
    configureFocusOrder()
    if (addMode) {
        layoutAddForm()
        configureAddFocusOrder()
    }
    applyMode()
}

/**
 * Shared builder for the outlined secondary buttons. They take D-pad focus but not touch-mode
 * focus, and they repaint through paintSecondary whenever focus changes.
 */
fun ConnectionPage.boutonSecondaire(text: String, action: () -> Unit): Button =
    Button(activity).apply {
        id = View.generateViewId()
        this.text = text
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = false
        ui.textPx(this, 0.0145f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        stateListAnimator = null
        elevation = 0f
        setPadding(ui.vw(0.012f), 0, ui.vw(0.012f), ombre(3f))
        paintSecondary(this, false)
        setOnFocusChangeListener { _, hasFocus ->
            paintSecondary(this, hasFocus)
        }
        setOnClickListener { action() }
    }

/**
 * Focused buttons get a highlight fill with a white border and white text. Unfocused ones get a
 * white fill, a highlight-coloured border and dark ink text.
 */
private fun ConnectionPage.paintSecondary(button: Button, focused: Boolean) {
    if (toon) {
        peindreToon(button, focused, Toon.CREME2, Toon.ENCRE)
    } else {
        button.background = if (focused) {
            ui.roundedBackground(ui.highlightColor(), 12f, Color.WHITE, 4)
        } else {
            ui.roundedBackground(AppTheme.fill(Color.WHITE), 12f, ui.highlightColor(), 3)
        }
        button.setTextColor(if (focused) Color.WHITE else AppTheme.ink(Color.rgb(17, 28, 55)))
    }
}

/**
 * The text colour comes from Toon.surAccent of the current highlight colour, so it follows the
 * highlight used as the fill.
 */
private fun ConnectionPage.peindreConnect(button: Button, focused: Boolean) {
    val highlightColor = ui.highlightColor()
    peindreToon(button, focused, highlightColor, Toon.surAccent(highlightColor))
}

/**
 * If there are no fields it returns at once and leaves the tabs unlinked. Up from the first field
 * goes to whichever tab is selected, and down from the last field goes to the connect button. For
 * XTREAM with name, server, username and password, "up" on name reaches xtreamButton, and password
 * gets IME_ACTION_DONE with "down" leading to connectButton.
 */
fun ConnectionPage.configureFocusOrder() {
    val ordered = fields.values.toList()
    if (ordered.isEmpty()) return
    xtreamButton.nextFocusRightId = m3uButton.id
    m3uButton.nextFocusLeftId = xtreamButton.id
    xtreamButton.nextFocusDownId = ordered.first().id
    m3uButton.nextFocusDownId = ordered.first().id

    ordered.forEachIndexed { index, field ->
        val previousId = if (index == 0) {
            if (selectedType == ConnectionType.XTREAM) xtreamButton.id else m3uButton.id
        } else {
            ordered[index - 1].id
        }
        val nextId = if (index == ordered.lastIndex) connectButton.id else ordered[index + 1].id
        field.nextFocusUpId = previousId
        field.nextFocusDownId = nextId
        field.imeOptions = if (index == ordered.lastIndex) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        // NEXT moves to the following field and opens the keyboard there, while DONE closes the
        // keyboard and moves to connect. Any other action returns false so the default handling
        // still runs.
        field.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    // getOrNull leaves focus where it is when there is no following field, yet the
                    // action is still consumed.
                    ordered.getOrNull(index + 1)?.let {
                        it.requestFocus()
                        // Posting lets the focus change finish before the keyboard is asked for on
                        // the new field.
                        it.post { showSystemKeyboard(it) }
                    }
                    true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    hideSystemKeyboard(field)
                    connectButton.requestFocus()
                    true
                }
                else -> false
            }
        }
    }

    // The link back up from connect is set here because the last field is known only after the
    // loop.
    connectButton.nextFocusUpId = ordered.last().id
    wireSyncButtonFocus()
}

/**
 * Delete uses a red palette: a red fill and white text when focused, and red text on a cream or
 * white fill when not. The toon branch returns early so the rounded-background styling is skipped.
 */
private fun ConnectionPage.paintDelete(button: Button, focused: Boolean) {
    if (toon) {
        peindreToon(
            button,
            focused,
            if (focused) Color.rgb(209, 52, 56) else Toon.CREME2,
            if (focused) Color.WHITE else Color.rgb(176, 32, 40),
        )
        return
    }
    button.background = if (focused) {
        ui.roundedBackground(Color.rgb(176, 32, 40), 12f, Color.WHITE, 4)
    } else {
        ui.roundedBackground(AppTheme.fill(Color.WHITE), 12f, Color.rgb(209, 52, 56), 3)
    }
    button.setTextColor(if (focused) Color.WHITE else Color.rgb(176, 32, 40))
}

/**
 * Builds a vertical column holding an upper-cased label and a single-line EditText, and appends it
 * to formContainer. The same key is used in fields and fieldColumns, so reusing a key replaces
 * both map entries, but the earlier column stays in the layout.
 */
fun ConnectionPage.addField(
    key: String,
    label: String,
    hint: String,
    password: Boolean,
) {
    val column = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }
    column.addView(TextView(activity).apply {
        text = label.uppercase()
        setTextColor(doux(Color.rgb(102, 118, 150)))
        ui.textPx(this, 0.0115f)
        setTypeface(typeface, Typeface.BOLD)
        letterSpacing = 0.07f
        includeFontPadding = false
        setPadding(0, ui.vh(0.004f), 0, ui.vh(0.005f))
    })
    val editText = EditText(activity).apply {
        id = View.generateViewId()
        this.hint = hint
        setHintTextColor(if (toon) Color.rgb(150, 135, 175) else AppTheme.ink(Color.rgb(142, 151, 168)))
        setTextColor(encre(Color.rgb(28, 39, 63)))
        ui.textPx(this, 0.016f)
        setSingleLine(true)
        setPadding(ui.vw(0.01f), 0, ui.vw(0.01f), 0)
        background = fieldBackground()
        minHeight = 0
        minimumHeight = 0
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isFocusableInTouchMode = true
        // Focus alone never raises the keyboard. It opens on click, on DPAD_CENTER or ENTER, or on
        // focus while in touch mode, which keeps D-pad navigation through the fields free of
        // popups.
        showSoftInputOnFocus = false
        setSelectAllOnFocus(false)
        // Password fields get the password variation, the "server" and "playlist" keys get the URI
        // variation, and every other key gets plain text.
        this.inputType = if (password) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else if (key != "server" && key != "playlist") {
            InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        setOnClickListener { showSystemKeyboard(this) }
        // Only the key-down of CENTER or ENTER is consumed to open the keyboard. Other keys and
        // key-up events return false and pass on to normal handling.
        setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                showSystemKeyboard(this)
                true
            } else {
                false
            }
        }
        onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Puts the cursor at the end of any existing text, or at 0 when the text is null.
                setSelection(text?.length ?: 0)
                if (isInTouchMode) {
                    post { showSystemKeyboard(this) }
                }
            }
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit calls refreshDirty, which runs after the change is applied to the text.
            override fun afterTextChanged(s: Editable?) {
                refreshDirty()
            }
        })
    }
    // The EditText is registered under its key so that configureFocusOrder and other readers of
    // fields can find it.
    fields[key] = editText
    column.addView(editText, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        ui.touch(ui.vh(0.045f))
    ).apply { bottomMargin = ui.vh(0.007f) })
    fieldColumns[key] = column
    formContainer.addView(column, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ))
}

/** Fond d'un champ de saisie : arrondi, cerné de la couleur d'accent quand il a le focus. */
private fun ConnectionPage.fieldBackground(): StateListDrawable = StateListDrawable().apply {
    addState(intArrayOf(android.R.attr.state_focused), ui.roundedBackground(AppTheme.fill(Color.WHITE), 10f, ui.highlightColor(), 3))
    addState(intArrayOf(), ui.roundedBackground(AppTheme.fill(Color.rgb(246, 248, 252)), 10f, AppTheme.line(Color.rgb(220, 226, 236)), 1))
}
