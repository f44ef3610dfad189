/*
 * The activation code area of the licence window: the code to type on the activation page, its
 * QR code and the address to open by hand, refreshed by SuiviActivation each time a code arrives.
 * Without a code (the request failed or was refused), it says a new code is being asked for.
 */
package com.quavolix.app.licence

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.ui.common.UiKit

/** La zone du code d'activation. */
class ZoneCodeActivation(private val activity: Activity) {
    private val kit = UiKit(activity)
    private val code = TextView(activity).apply {
        setTypeface(typeface, Typeface.BOLD)
        kit.textPx(this, 0.05f)
        letterSpacing = 0.15f
        gravity = Gravity.CENTER
    }
    private val qr = ImageView(activity)
    private val adresse = TextView(activity).apply {
        kit.textPx(this, 0.016f)
        gravity = Gravity.CENTER
    }

    val vue: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(code)
        addView(qr, LinearLayout.LayoutParams(kit.vh(0.22f), kit.vh(0.22f)))
        addView(adresse)
    }

    init {
        montrer(null)
    }

    /** Affiche [activation], ou l'attente d'un nouveau code. */
    fun montrer(activation: CodeActivation?) {
        if (activation == null) {
            code.text = "…"
            qr.visibility = View.GONE
            adresse.text = Tr.t("Demande d’un code d’activation…")
            return
        }
        code.text = activation.codeAffiche
        adresse.text = Tr.f("Ou ouvrez %1\$s et tapez ce code.", activation.adresseManuelle)
        val image = if (activation.qrUrl.isBlank()) null else runCatching { SaisieTelephone.qrBitmap(activation.qrUrl, kit.vh(0.22f)) }
            .onFailure { Erreurs.noter("licence", "dessiner le QR d'activation", it) }.getOrNull()
        qr.setImageBitmap(image)
        qr.visibility = if (image == null) View.GONE else View.VISIBLE
    }
}
