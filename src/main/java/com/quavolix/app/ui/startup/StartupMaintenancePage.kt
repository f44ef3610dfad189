/*
 * The blocking update screen shown at startup while the provider's catalogue is brought up to
 * date: the startup scene (one cabinet per step, a title and a detail line) over the whole window,
 * and a stop button at the bottom. showRings puts it up with its steps, updateRings refreshes
 * them every second, hide takes it down. mediaRings gives the steps of a Films / Séries fill,
 * after the local TV, which is always kept.
 */
package com.quavolix.app.ui.startup

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.UiKit

class StartupMaintenancePage(private val activity: Activity) {
    enum class RingState { WAITING, RUNNING, DONE, SKIPPED, FAILED }

    /** One step: its label, where it stands, its measured progress (0 to 1) and an optional short detail. */
    class Ring(val label: String, val state: RingState, val fraction: Float, val detail: String? = null)

    private var scene: SceneDemarrage? = null
    private var onStop: (() -> Unit)? = null

    fun showRings(reason: String, rings: List<Ring>, detail: String, onStop: () -> Unit) {
        this.onStop = onStop
        val scene = scene ?: SceneDemarrage(activity).also { nouvelle ->
            scene = nouvelle
            val ui = UiKit(activity)
            nouvelle.bas.addView(ui.secondaryButton(Tr.t("Arrêter")) { this.onStop?.invoke() },
                FrameLayout.LayoutParams(-2, -1, android.view.Gravity.CENTER))
            activity.findViewById<FrameLayout>(android.R.id.content)?.let { showIn(this, it) }
        }
        updateRings(reason, rings, detail)
        scene.bas.getChildAt(0)?.requestFocus()
    }

    fun updateRings(reason: String, rings: List<Ring>, detail: String) {
        val scene = scene ?: return
        scene.titre.text = reason
        scene.detail.text = detail
        val mots = RegleLignesChargement.Mots(Tr.t("Terminé"), Tr.t("À jour"), Tr.t("Échec"), Tr.t("En attente"))
        val regle = RegleLignesChargement.INSTANCE
        scene.armoires.montrer(rings.map { ring ->
            val fraction = regle.fraction(ring.state, ring.fraction, 0.02f)
            VueArmoires.Etape(
                regle.genre(ring.label, TV, FILMS, SERIES, GUIDE),
                ring.label,
                ring.state,
                fraction,
                regle.statut(ring.state, fraction, ring.detail, null, mots) { nombre -> nombre.toString() },
                if (ring.state == RingState.FAILED) Color.rgb(230, 126, 34) else scene.detail.currentTextColor,
                regle.opacite(ring.state),
            )
        })
    }

    fun hide() {
        val vue = scene?.vue ?: return
        (vue.parent as? ViewGroup)?.removeView(vue)
        scene = null
        onStop = null
    }

    companion object {
        private val TV get() = Tr.t("Chaînes TV")
        private val FILMS get() = Tr.t("Films")
        private val SERIES get() = Tr.t("Séries")
        private val GUIDE get() = Tr.t("Guide TV")

        @JvmStatic
        fun showIn(page: StartupMaintenancePage, racine: FrameLayout) {
            val vue = page.scene?.vue ?: return
            if (vue.parent == null) racine.addView(vue, FrameLayout.LayoutParams(-1, -1))
        }

        /**
         * The Films / Séries fill after the kept TV: [permille] is the fill's progress (-1 before it
         * reports), [filmsOk] null while the films run, then whether they succeeded.
         */
        fun mediaRings(permille: Int, filmsOk: Boolean?): List<Ring> {
            val fraction = if (permille < 0) 0f else permille / 1000f
            val enCours = if (permille < 0) RingState.WAITING else RingState.RUNNING
            return listOf(
                Ring(TV, RingState.SKIPPED, 1f),
                when (filmsOk) {
                    null -> Ring(FILMS, enCours, fraction)
                    true -> Ring(FILMS, RingState.DONE, 1f)
                    false -> Ring(FILMS, RingState.FAILED, 1f)
                },
                if (filmsOk == null) Ring(SERIES, RingState.WAITING, 0f) else Ring(SERIES, RingState.RUNNING, fraction),
            )
        }
    }
}
