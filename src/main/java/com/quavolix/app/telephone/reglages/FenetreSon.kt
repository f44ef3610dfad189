/*
 * Shows the equalizer panel centred in a full-screen dialog over a translucent black backdrop. The
 * panel callbacks go to lectureEnCours. Without an engine, applying a setting reports true and the
 * two status queries return null. Taps on the backdrop dismiss the dialog.
 */
package com.quavolix.app.telephone.reglages

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import com.quavolix.app.equalizer.EqualizerPanel
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.moteur.MoteurLecture
import com.quavolix.app.telephone.cadre.CadreTelephone

/**
 * RÉGLAGE — fenêtre de l'égaliseur.
 */
object FenetreSon {
    fun ouvrir(telephone: CadreTelephone, lectureEnCours: MoteurLecture? = null) {
        val contexte = telephone.activity
        val fenetre = Dialog(contexte)
        fenetre.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val contenu = EqualizerPanel(
            contexte,
            { state: EqualizerSettings.State -> lectureEnCours?.appliquerEgaliseur(state) ?: true },
            { fenetre.dismiss() },
            { lectureEnCours?.problemeEgaliseur() },
            { lectureEnCours?.moteurEgaliseur() },
        ).build().root
        val racine = FrameLayout(contexte)
        // Panel width is 94% of the screen width, for example 1080 px × 0.94 = 1015.2, truncated
        // to 1015.
        val marge = (contexte.resources.displayMetrics.widthPixels * 0.94f).toInt()
        racine.addView(contenu, FrameLayout.LayoutParams(marge, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        racine.setOnClickListener { fenetre.dismiss() }
        fenetre.setContentView(racine)
        fenetre.show()
        // Alpha 150 of 255 dims the content behind, and the layout makes the dialog window fill
        // the whole screen so the backdrop can receive taps.
        fenetre.window?.setBackgroundDrawable(ColorDrawable(Color.argb(150, 0, 0, 0)))
        fenetre.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

}
