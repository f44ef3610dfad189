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
    fun connecterTele(catalogue: String = CATALOGUE, utilisateur: String = "lea", motDePasse: String = "mdp19"): String {
        val adresse = Appareil.fournisseur(catalogue)
        Appareil.lancer(MainActivity::class.java)
        check(Appareil.connecterTele(adresse, utilisateur, motDePasse)) { Appareil.textes().toString() }
        // The notices over the Home (privacy, the catalogue's organising, then its end) close with OK, each.
        var fini = false
        val fin = System.nanoTime() + 60_000_000_000L
        while (!(fini && Appareil.fenetres().size == 1) && System.nanoTime() < fin) {
            fini = fini || Appareil.textes().any { it.startsWith("Catalogue organising:") }
            if (Appareil.fenetres().size > 1) Appareil.touche("DPAD_CENTER") else Appareil.attendreReel(0.5)
        }
        return adresse
    }

    /** On the phone: the first subscription added from the form; gives the provider's address. */
    fun connecterTelephone(catalogue: String = CATALOGUE): String {
        val adresse = Appareil.fournisseur(catalogue)
        Appareil.lancer(com.quavolix.app.telephone.TelephoneActivity::class.java)
        repeat(2) { Appareil.touche("DPAD_DOWN") }
        Appareil.taper(adresse)
        Appareil.touche("DPAD_DOWN")
        Appareil.taper("lea")
        Appareil.touche("DPAD_DOWN")
        Appareil.taper("mdp19")
        check(toucher("Se connecter"))
        check(Appareil.attendreQue({ "Qu’est-ce qu’on regarde ?" in Appareil.textes() }, 30.0)) { Appareil.textes().toString() }
        return adresse
    }

    /** A finger's tap at the centre of the view that shows this text (the top window first); false if none shows. */
    fun toucher(texte: String): Boolean {
        for (fenetre in Appareil.fenetres().reversed()) {
            val cible = vues(fenetre).firstOrNull { it.isShown && (it as? android.widget.TextView)?.text?.toString() == texte } ?: continue
            val xy = IntArray(2)
            cible.getLocationInWindow(xy)
            val t = android.os.SystemClock.uptimeMillis()
            for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
                val e = android.view.MotionEvent.obtain(t, t, action, xy[0] + cible.width / 2f, xy[1] + cible.height / 2f, 0)
                e.source = android.view.InputDevice.SOURCE_TOUCHSCREEN
                fenetre.viewRootImpl.dispatchInputEvent(e)
                Appareil.attendre(java.time.Duration.ofMillis(100))
            }
            return true
        }
        return false
    }

    private fun vues(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vues(v.getChildAt(it)) } else emptyList()
}
