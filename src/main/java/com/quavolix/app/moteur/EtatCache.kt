/*
 * Holds one snapshot of the slowdown player's cache and turns it into a status line: seconds held
 * against the target, a five-block bar, the screen rate when positive, and a note for slowed
 * playback or direct sound. blocs scales the cache to the target, and texte builds the line
 * through the Tr translation helpers.
 */
package com.quavolix.app.moteur

import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * État du coussin d'image du ralentisseur.
 */
data class EtatCache(
    /** Cache courant, en ms. */
    val cacheMs: Long,
    /** Valeur de départ du décompte. */
    val departMs: Long,
    /** Taille visée : le dénominateur des blocs. */
    val cibleMs: Long,
    /** Vitesse courante du ralentisseur. */
    val vitesse: Float,
    /** Son envoyé tel quel : pas de ralentissement. */
    val sonDirect: Boolean,
    /** Fréquence d'écran, affichée si positive. */
    val hz: Float? = null,
) {
    /** Vitesse sous 1 : la lecture est ralentie. */
    val ralenti: Boolean get() = vitesse < 0.9995f

    /**
     * Nombre de blocs remplis sur [total]. Le demi-intervalle ajouté avant la
     * division arrondit au plus proche.
     */
    fun blocs(total: Int = 5): Int {
        // A target of zero or less gives an empty bar instead of dividing by zero.
        if (cibleMs <= 0) return 0
        val decodees = (if (cacheMs < 0) 0L else cacheMs) * total
        // Example with total 5 and target 5000: a 1300 cache gives (6500 + 2500) / 5000 = 1 block,
        // and a 2600 cache gives 3. A cache above the target is clamped to total.
        return ((decodees + cibleMs / 2) / cibleMs).toInt().coerceIn(0, total)
    }

    fun texte(): String {
        // A negative cache is shown as 0.0, with the locale's decimal separator.
        val s = String.format(Locale.getDefault(), "%.1f", (if (cacheMs < 0) 0L else cacheMs) / 1000.0)
        val b = blocs()
        // The empty count assumes the default total of 5 used by blocs().
        val barre = "▮".repeat(b) + "▯".repeat(5 - b)
        // The target is shown in whole seconds by integer division, so 2500 shows as 2.
        val base = Tr.f("Cache %1\$s s / %2\$d s", s, cibleMs / 1000) + " " + barre +
            hz?.takeIf { it > 0f }?.let { " · ${Math.round(it)} Hz" }.orEmpty()
        // A slowed speed takes precedence over the direct-sound note. Speeds from 0.9995 up count
        // as normal, and 0.98 adds "ralenti 0.98×".
        if (ralenti) {
            return base + " · " + Tr.f(
                "ralenti %1\$s×",
                String.format(Locale.getDefault(), "%.2f", vitesse),
            )
        }
        if (sonDirect) return base + " · " + Tr.t("son envoyé tel quel : pas de ralentissement")
        return base
    }
}
