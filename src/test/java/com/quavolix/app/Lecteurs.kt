package com.quavolix.app

import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.ui.PlayerView

/** The players whose picture shows on screen (the player stand-in behind each PlayerView of every window). */
object Lecteurs {
    /** The catalogue of the playback tests: user lea, password mdp19. */
    const val CATALOGUE = "src/test/resources/lecture/catalogue.txt"

    fun lecteurs(): List<ExoPlayerImpl> = Appareil.fenetres().flatMap { vues(it) }
        .mapNotNull { (it as? PlayerView)?.takeIf { v -> v.isShown }?.player as? ExoPlayerImpl }.distinct()

    /** The addresses that reached the players on screen. */
    fun adresses(): List<String> = lecteurs().mapNotNull { it.currentMediaItem?.uri?.toString() }

    /** The player on screen that reads this address. */
    fun lecteur(adresse: String): ExoPlayerImpl? = lecteurs().firstOrNull { it.currentMediaItem?.uri?.toString() == adresse }

    /** On the TV: the provider connected, the one-time notices over the Home closed (OK on each). */
    fun connecterTele(catalogue: String = CATALOGUE): String {
        val adresse = Appareil.fournisseur(catalogue)
        Appareil.lancer(MainActivity::class.java)
        check(Appareil.connecterTele(adresse, "lea", "mdp19")) { Appareil.textes().toString() }
        // The catalogue's organising tells when it has finished; each notice closes with OK.
        Appareil.attendreQue({ Appareil.textes().any { it.startsWith("Catalogue organising:") } }, 30.0)
        repeat(6) { if (Appareil.fenetres().size > 1) Appareil.touche("DPAD_CENTER") }
        return adresse
    }

    private fun vues(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vues(v.getChildAt(it)) } else emptyList()
}
