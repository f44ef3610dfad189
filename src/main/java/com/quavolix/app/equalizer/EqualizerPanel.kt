/*
 * Builds the equalizer window: an on/off switch, the presets, one slider per band (MIN_DB to
 * MAX_DB), a status line and a back button. Every change is saved through EqualizerSettings and
 * handed to appliquer, after which the status line shows what the engine reports (moteur) or why
 * the sound is not processed (probleme).
 */
package com.quavolix.app.equalizer

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit

/** La fenêtre de l'égaliseur, commune à la TV et au téléphone. */
class EqualizerPanel(
    private val context: Context,
    private val appliquer: (EqualizerSettings.State) -> Boolean,
    private val fermer: () -> Unit,
    private val probleme: () -> String?,
    private val moteur: () -> String?,
) {
    /** Le panneau bâti et la vue qui prend le focus à l'ouverture. */
    class Vue(val panel: LinearLayout, val focus: View?) {
        /**
         * Exposes the same LinearLayout as panel, typed as a plain View.
         */
        val root: View get() = panel
    }

    private val ui = UiKit(context)
    private val reglages = EqualizerSettings(context)
    /**
     * Read once from reglages when the panel is created, then replaced by changer on every edit;
     * the sliders and labels are always painted from this value.
     */
    private var etat = reglages.state()
    /**
     * Filled by build in the order of EqualizerPresets.BANDS, so index i here, in valeurs and in
     * BANDS is the same band; peindre indexes all three together.
     */
    private val curseurs = mutableListOf<SeekBar>()
    private val valeurs = mutableListOf<TextView>()
    /**
     * Set only in build; peindre and changer touch these, so build must run before any change can
     * happen.
     */
    private lateinit var interrupteur: Button
    private lateinit var statut: TextView

    fun build(): Vue {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.02f), ui.vh(0.02f), ui.vw(0.02f), ui.vh(0.02f))
            background = ui.roundedBackground(AppTheme.fill(Color.rgb(248, 250, 253)), 14f)
        }
        panel.addView(texte(Tr.t("Égaliseur"), 0.022f))
        // Flips only enabled and keeps the preset and gains, so switching off and on again
        // restores the same curve.
        interrupteur = ui.primaryButton("") { changer(etat.copy(enabled = !etat.enabled)) }
        panel.addView(interrupteur, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(0.056f))))
        val prereglages = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        EqualizerPresets.PRESETS.forEach { preset ->
            val bouton = ui.secondaryButton(Tr.t(preset.label)) {
                // Picking a preset also switches the equalizer on and replaces all gains at once.
                changer(etat.copy(enabled = true, presetId = preset.id, gains = preset.gains))
            }
            prereglages.addView(bouton, LinearLayout.LayoutParams(0, ui.touch(ui.vh(0.052f)), 1f))
        }
        panel.addView(prereglages)
        EqualizerPresets.BANDS.forEachIndexed { index, bande ->
            val valeur = texte("", 0.015f)
            valeurs += valeur
            panel.addView(valeur)
            val curseur = SeekBar(context).apply {
                // Progress 0 stands for MIN_DB, so the slider spans MAX_DB - MIN_DB steps; for a
                // range of -12 to +12 dB, max is 24 and progress 12 means 0 dB.
                max = EqualizerPresets.MAX_DB - EqualizerPresets.MIN_DB
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // peindre sets progress itself, which fires this listener; without this
                        // guard each repaint would save, re-apply and turn the preset into CUSTOM.
                        if (!fromUser) return
                        // Copies the gains, changes only this band, and marks the curve as CUSTOM
                        // with the equalizer switched on.
                        val gains = etat.gains.toMutableList()
                        gains[index] = progress + EqualizerPresets.MIN_DB
                        changer(etat.copy(enabled = true, presetId = EqualizerPresets.CUSTOM, gains = gains))
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

                    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                })
            }
            curseur.contentDescription = bande.name
            curseurs += curseur
            panel.addView(curseur, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(0.05f))))
        }
        statut = texte("", 0.014f)
        panel.addView(statut)
        val retour = ui.secondaryButton(Tr.t("← Retour")) { fermer() }
        panel.addView(retour, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(0.056f))))
        // Paints once so the switch text, band labels, slider positions and status match etat
        // before the panel is shown.
        peindre()
        return Vue(panel, interrupteur)
    }

    /**
     * Order matters: the new state is kept and saved, then handed to the engine, and only then
     * painted, so the status line reads moteur and probleme after the change took effect; the
     * Boolean returned by appliquer is not used.
     */
    private fun changer(nouvel: EqualizerSettings.State) {
        etat = nouvel
        reglages.save(nouvel)
        appliquer(nouvel)
        peindre()
    }

    private fun peindre() {
        interrupteur.text = if (etat.enabled) Tr.t("Égaliseur : activé") else Tr.t("Égaliseur : désactivé")
        EqualizerPresets.BANDS.forEachIndexed { index, bande ->
            val gain = etat.gains.getOrElse(index) { 0 }
            valeurs[index].text = "${Tr.t(bande.name)} · ${bande.frequencyLabel} : ${EqualizerPresets.gainLabel(gain)}"
            // Inverse of the listener's mapping: a gain of MIN_DB puts the thumb at 0.
            curseurs[index].progress = gain - EqualizerPresets.MIN_DB
        }
        // The preset label always comes first, followed by the engine and problem texts only when
        // they are non-null, all joined with " · ".
        statut.text = (listOf(EqualizerPresets.label(etat.presetId)) + listOfNotNull(moteur(), probleme())).joinToString(" · ")
    }

    private fun texte(contenu: String, taille: Float) = TextView(context).apply {
        text = contenu
        setTextColor(AppTheme.ink(Color.rgb(69, 79, 99)))
        ui.textPx(this, taille)
    }
}
