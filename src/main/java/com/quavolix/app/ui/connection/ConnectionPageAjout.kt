/*
 * Builds and lays out the add-provider screen on ConnectionPage. buildAddPanel makes a vertical
 * panel that starts hidden. It holds a title row and two focusable cards: the QR card calls
 * startPhoneSession on click, and the file card calls onImportRequested. It stores the panel,
 * cards, image and note in ConnectionPage fields. layoutAddForm takes the page's existing connect
 * button, field columns and type-button row out of their parents and rebuilds formContainer as a
 * header, the button row and two field rows chosen by selectedType. stopPhoneSession ends the
 * phone flow by removing the pending surveillanceQr callback and stopping the session.
 */
package com.quavolix.app.ui.connection

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon

internal fun ConnectionPage.buildAddPanel(): LinearLayout {
    // Focusable card used for both ways of adding a provider
    fun card(): LinearLayout {
        return LinearLayout(activity).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            // With focus in touch mode turned off, a tap fires the click listener at once instead
            // of first taking focus.
            isFocusableInTouchMode = false
            isClickable = true
            // The bottom padding adds ombre() to the same base as the top, so the content stays
            // above that extra band.
            setPadding(
                ui.vw(0.012f),
                ui.vh(0.01f),
                ui.vw(0.014f),
                ui.vh(0.01f) + ombre()
            )
            // Paint the unfocused look first, because the listener below only runs once focus
            // changes.
            paintCard(this, false)
            setOnFocusChangeListener { vue, focus -> paintCard(vue, focus) }
        }
    }

    // One side length is used for both the square QR image and the width of the file button, so
    // the two cards line up.
    val qrSize = ui.vh(0.13f) + ui.vh(0.02f)
    // Starts as GONE, so the panel takes no space until other code shows it.
    addPanel = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    addPanel.addView(
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            addView(addText(Tr.t("Ajouter mon fournisseur"), 0.027f, true).also { titre ->
                if (toon) Toon.titre(ui, titre)
            })
            addView(
                addText(
                    Tr.t("Trois façons d’entrer vos identifiants IPTV. La première est la plus simple."),
                    0.0145f,
                    muted = true
                ).apply { setPadding(ui.vw(0.012f), 0, 0, ui.vh(0.003f)) }
            )
        },
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = ui.vh(0.01f) }
    )
    qrCard = card().apply {
        setOnClickListener { startPhoneSession() }
    }
    // Created with no bitmap; the white fill and padding give the code a plain margin once an
    // image is set.
    qrImage = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.WHITE)
        setPadding(ui.vh(0.006f), ui.vh(0.006f), ui.vh(0.006f), ui.vh(0.006f))
    }
    qrCard.addView(qrImage, LinearLayout.LayoutParams(qrSize, qrSize))
    // Begins as empty text and is kept in a field so the card can show a status line under the
    // steps.
    qrNote = addText("", 0.0135f, muted = true)
        .apply { setPadding(0, ui.vh(0.006f), 0, 0) }
    qrCard.addView(
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.016f), 0, 0, 0)
            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(addText(Tr.t("Avec mon téléphone"), 0.0225f, true))
                    addView(TextView(activity).apply {
                        text = Tr.t("Le plus simple")
                        setTextColor(Color.WHITE)
                        ui.textPx(this, 0.012f)
                        includeFontPadding = false
                        background = ui.roundedBackground(ui.highlightColor(), 8f)
                        setPadding(ui.vw(0.006f), ui.vh(0.003f), ui.vw(0.006f), ui.vh(0.003f))
                        // In toon mode the badge's colour, background and padding are replaced.
                        // The extra bottom padding and the -3° tilt apply only there.
                        if (toon) {
                                setTextColor(Toon.ENCRE)
                                background = Toon.autocollant(ui, Toon.CYAN)
                                setPadding(ui.vw(0.006f), ui.vh(0.003f), ui.vw(0.006f), ui.vh(0.003f) + ui.dp(2f))
                                rotation = -3f
                            }
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = ui.vw(0.008f) })
                }
            )
            addView(
                addText(
                    Tr.t(
                        "1. Même Wi-Fi que la télé, puis scannez ce code avec l’appareil photo.\n2. Tapez l’adresse, l’identifiant et le mot de passe (ou un lien de playlist M3U), puis « Envoyer à la télé »."
                    ),
                    0.0175f
                ).apply {
                    setLineSpacing(0f, 1.15f)
                    setPadding(0, ui.vh(0.008f), 0, 0)
                }
            )
            addView(qrNote)
        },
        LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
    )
    addPanel.addView(
        qrCard,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = ui.vh(0.012f) }
    )

    fileCard = card().apply {
        setOnClickListener { onImportRequested() }
    }
    fileCard.addView(
        TextView(activity).apply {
            text = Tr.t("CHOISIR UN FICHIER")
            gravity = Gravity.CENTER
            setTextColor(encre(Color.rgb(17, 28, 55)))
            ui.textPx(this, 0.016f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            background = ui.roundedBackground(AppTheme.fill(Color.rgb(246, 248, 252)), 12f, ui.highlightColor(), 2)
            // The toon card background replaces the rounded one set just above, so only one of the
            // two is ever shown.
            if (toon) {
                background = Toon.carte(ui, Toon.JAUNE, 14f, 3, 3)
                setPadding(0, 0, 0, ui.dp(3f))
            }
        },
        LinearLayout.LayoutParams(qrSize, ui.vh(0.06f))
    )
    fileCard.addView(
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.016f), 0, 0, 0)
            addView(addText(Tr.t("À partir d’un fichier texte"), 0.0205f, true))
            addView(
                addText(
                    Tr.t(
                        "Sur une clé USB ou dans la mémoire de la télé : un fichier .txt de 3 lignes (serveur, identifiant, mot de passe)."
                    ),
                    0.0165f
                ).apply { setPadding(0, ui.vh(0.004f), 0, 0) }
            )
        },
        LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
    )
    addPanel.addView(
        fileCard,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = ui.vh(0.01f) }
    )
    // The same view is also kept in addPanel, so callers can use either the return value or the
    // field.
    return addPanel
}

internal fun ConnectionPage.layoutAddForm() {
    (connectButton.parent as? ViewGroup)?.removeView(connectButton)
    fieldColumns.values.forEach { colonne ->
        (colonne.parent as? ViewGroup)?.removeView(colonne)
    }
    // The row is found through xtreamButton's parent, so m3uButton is assumed to sit in the same
    // LinearLayout. If there is no such parent, the row is left out.
    val buttonRow = xtreamButton.parent as? LinearLayout
    if (buttonRow != null) {
        (buttonRow.parent as? ViewGroup)?.removeView(buttonRow)
    }
    importButton.visibility = View.GONE
    // All other children are cleared only after the reused views have been detached, so those
    // views are kept. The header text is then added first.
    formContainer.removeAllViews()
    formContainer.setPadding(ui.vw(0.016f), ui.vh(0.01f), ui.vw(0.016f), ui.vh(0.004f) + ombre())
    formContainer.addView(
        addText(Tr.t("ou saisissez à la télécommande"), 0.0175f, true).apply {
            setPadding(0, 0, 0, ui.vh(0.008f))
        }
    )
    ui.textPx(xtreamButton, 0.0185f)
    ui.textPx(m3uButton, 0.0185f)
    xtreamButton.layoutParams = LinearLayout.LayoutParams(
        ui.vw(0.140f), ui.touch(ui.vh(0.064f))
    ).apply { marginEnd = ui.vw(0.009f) }
    m3uButton.layoutParams =
        LinearLayout.LayoutParams(ui.vw(0.090f), ui.touch(ui.vh(0.064f)))
    if (buttonRow != null) {
        formContainer.addView(
            buttonRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ui.vh(0.070f)
            )
        )
    }
    // Each column is expected to hold its label at index 0 and its EditText at index 1. Other
    // children are skipped by the safe casts.
    fieldColumns.values.forEach { colonne ->
        (colonne.getChildAt(0) as? TextView)?.let { ui.textPx(it, 0.0155f) }
        (colonne.getChildAt(1) as? EditText)?.let { champ ->
            ui.textPx(champ, 0.0225f)
            // The cast is unchecked, so the field must already have LinearLayout params. Only the
            // height changes and the other params are kept.
            champ.layoutParams = (champ.layoutParams as LinearLayout.LayoutParams).apply {
                height = ui.touch(ui.vh(0.066f))
            }
        }
    }
    ui.textPx(connectButton, 0.0195f)
    // This gap is the end margin between fields in a row.
    val gap = ui.vw(0.010f)
    fun row(): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
    }
    // The last field of a row gets no end margin
    fun weight(poids: Float, dernier: Boolean = false): LinearLayout.LayoutParams {
        // A zero width with a weight shares the row's free width by weight. For example, a weight
        // of 1 next to a weight of 2 gives the first field about a third.
        return LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, poids).apply {
            if (!dernier) marginEnd = gap
        }
    }
    val primaryRow = row()
    val secondaryRow = row()
    fieldColumns["name"]?.let { primaryRow.addView(it, weight(1f)) }
    // Xtream puts name and server on the first row in a 1:2 split, and username, password and the
    // fixed-width connect button on the second. In other modes the playlist takes the server's
    // place. The second row then holds only the button, and the username and password columns stay
    // detached.
    if (selectedType == ConnectionType.XTREAM) {
        fieldColumns["server"]?.let { primaryRow.addView(it, weight(2f, true)) }
        fieldColumns["username"]?.let { secondaryRow.addView(it, weight(1f)) }
        fieldColumns["password"]?.let { secondaryRow.addView(it, weight(1f)) }
    } else {
        fieldColumns["playlist"]?.let { primaryRow.addView(it, weight(2f, true)) }
    }
    // Clearing the minimum width lets the fixed width below decide the button's size.
    connectButton.minimumWidth = 0
    secondaryRow.addView(
        connectButton,
        LinearLayout.LayoutParams(
            ui.vw(0.190f),
            ui.touch(ui.vh(0.066f))
        ).apply { bottomMargin = ui.vh(0.007f) }
    )
    formContainer.addView(
        primaryRow,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )
    formContainer.addView(
        secondaryRow,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )
}

internal fun ConnectionPage.stopPhoneSession() {
    // The pending poll is removed before the session stops, so it cannot run against a stopped
    // session.
    addHandler.removeCallbacks(surveillanceQr)
    phoneSession?.arreter()
    // Clearing the field makes later calls skip the stop, because the safe call finds null.
    phoneSession = null
}
