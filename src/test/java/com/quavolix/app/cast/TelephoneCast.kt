package com.quavolix.app.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.quavolix.app.Appareil
import com.quavolix.app.telephone.TelephoneActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/**
 * For the cast tests: the provider stand-in run as a child process on a free port with a small
 * catalogue, and the real phone activity started, connected and driven with Appareil like a user
 * (keys on the subscription form, then taps).
 */
class TelephoneCast : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    private val fichier = File.createTempFile("catalogue", ".txt").apply { writeText(CATALOGUE) }
    private val serveur = ProcessBuilder("java", "stubs/provider/ServeurFournisseur.java", fichier.path, port.toString())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    lateinit var activite: TelephoneActivity

    /** Starts the phone and connects it to the stand-in: the Home shows. */
    fun lancer(): TelephoneCast {
        assertTrue("provider stand-in", Appareil.attendreQue({ runCatching { Socket("127.0.0.1", port).close() }.isSuccess }, 30.0))
        Appareil.preparer()
        activite = Robolectric.buildActivity(TelephoneActivity::class.java).setup().get()
        Appareil.attendre(Duration.ofSeconds(2))
        // Name (optional), server address, user, password, then the connect button.
        repeat(3) { Appareil.touche("DPAD_DOWN") }
        Appareil.taper("127.0.0.1:$port"); Appareil.touche("DPAD_DOWN")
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
    fun tele(): RemoteMediaClient? = CastEnvoi.de(activite)?.contexte?.c?.c()?.j

    /** The cast button, then the stand-in TV in the device picker: the TV plays what was sent. */
    fun envoyer() {
        toucher(TextesCast.envoyer())
        toucher(NOM_TELE)
        assertTrue("${textes()}", Appareil.attendreQue({ tele()?.l() == true }, 30.0))
    }

    /** Stops what the TV plays, so that the TV no longer holds the provider for the tests after. */
    override fun close() {
        runCatching { CastEnvoi.de(activite)?.arreter() }
        Appareil.attendreReel(1.0)
        serveur.destroy()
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
