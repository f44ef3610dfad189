/*
 * The fullscreen VOD player: the screen over the activity that shows the engine's picture, the
 * controls, the timeline and the modals. open starts a film, close hides the screen and tells the
 * page through onClose. The vod.player files add the display, modals, skips and subtitles.
 */
package com.quavolix.app.vod.player

import android.app.Activity
import java.util.Locale

class VodFullscreenPlayer(
    internal val activity: Activity,
    val engine: VodPlayerEngine = VodPlayerEngine(activity),
    private val onClose: () -> Unit,
) {
    var isOpen: Boolean = false
        private set

    /** L'épisode suivant proposé en fin de lecture. */
    class Next(val label: String, val start: () -> Unit)

    /** Une autre qualité ou version du même film, lancée à la position donnée. */
    class AutreQualite(val libelle: String, val rang: Int, val lancer: (Long) -> Unit)

    /** Une ligne d'une liste de choix ; action rend le nouveau libellé, ou null pour fermer. */
    class LigneChoix(
        val libelle: String,
        val marquee: Boolean = false,
        val active: Boolean = true,
        val action: () -> String? = LigneChoixNullAction,
    )

    companion object {
        const val INK_SOFT = 0xB3FFFFFF.toInt()

        /** 3 725 000 ms → "1:02:05", 65 000 ms → "01:05". */
        fun formatTime(ms: Long): String {
            val s = (ms / 1000L).coerceAtLeast(0L)
            return if (s >= 3600L) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600L, s / 60L % 60L, s % 60L)
            else String.format(Locale.ROOT, "%02d:%02d", s / 60L, s % 60L)
        }
    }
}
