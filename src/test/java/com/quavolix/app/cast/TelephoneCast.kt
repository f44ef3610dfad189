package com.quavolix.app.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.quavolix.app.Appareil
import com.quavolix.app.telephone.TelephoneActivity
import org.junit.Assert.assertTrue
import java.io.File

/**
 * For the cast tests: the provider stand-in on a small catalogue, and the real phone activity
 * started, connected and driven with Appareil like a user (keys on the subscription form, then taps).
 */
class TelephoneCast : AutoCloseable {
    private val fichier = File.createTempFile("catalogue", ".txt").apply { writeText(CATALOGUE) }
    lateinit var activite: TelephoneActivity

    /** Starts the phone and connects it to the stand-in: the Home shows. */
    fun lancer(): TelephoneCast {
        val adresse = Appareil.fournisseur(fichier.path)
        activite = Appareil.lancer(TelephoneActivity::class.java)
        // Name (optional), server address, user, password, then the connect button.
        repeat(2) { Appareil.touche("DPAD_DOWN") }
        Appareil.taper(adresse); Appareil.touche("DPAD_DOWN")
        Appareil.taper("lea"); Appareil.touche("DPAD_DOWN")
        Appareil.taper("cast21"); Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_CENTER")
        attendreTexte("Canal Nord", 40.0)
        return this
    }

    fun textes(): List<String> = Appareil.textes()

    fun attendreTexte(texte: String, secondes: Double = 20.0) =
        assertTrue("$texte : ${textes()}", Appareil.attendreQue({ texte in textes() }, secondes))

    /** Taps the view that shows the text, once it shows. */
    fun toucher(texte: String) = assertTrue("$texte : ${textes()}", Appareil.attendreQue({ Appareil.toucher(texte) }, 10.0))

    /** The player of the TV in the cast session, null without a session. */
    fun tele(): RemoteMediaClient? = CastEnvoi.de(activite)?.contexte?.sessionManager?.currentCastSession?.remoteMediaClient

    /** The cast button, then the stand-in TV in the device picker: the TV plays what was sent. */
    fun envoyer() {
        toucher(TextesCast.envoyer())
        toucher(NOM_TELE)
        assertTrue("${textes()}", Appareil.attendreQue({ tele()?.isPlaying == true }, 30.0))
    }

    /** Stops what the TV plays, so that the TV no longer holds the provider for the tests after. */
    override fun close() {
        runCatching { CastEnvoi.de(activite)?.arreter() }
        Appareil.attendreReel(1.0)
        fichier.delete()
    }

    companion object {
        const val NOM_TELE = "Stand-in TV (Google Cast stand-in)"
        private val CATALOGUE = """
            account	lea	cast21	1	Active	1893456000
            category	live	5	Actualités
            category	vod	50	Policier
            channel	501	5	Canal Nord		canal.nord	0
            film	5102	50	Nuit Blanche	2020	mp4		3.5	Une nuit sans sommeil.	Eva Blanc	Luc Noir	Policier	6000
        """.trimIndent()
    }
}
