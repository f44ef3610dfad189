package com.quavolix.app.cast.relais

import com.quavolix.app.cast.TelephoneCast
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL

/**
 * The relay serves an MP4 film to the TV from the phone, at its address on the LAN. The TV
 * must reach the phone there, so this machine needs a LAN (site-local IPv4) address, as a phone on
 * Wi-Fi has.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
class RelaisTest {

    @Test
    fun leRelaisSertLeFilmALaTele() = TelephoneCast().use { t ->
        assertTrue("this machine has no LAN (site-local IPv4) address, where the TV would reach the phone",
            NetworkInterface.getNetworkInterfaces().toList().any { i ->
                i.isUp && !i.isLoopback && i.inetAddresses.toList().any { it is Inet4Address && it.isSiteLocalAddress }
            })
        t.lancer()
        t.toucher("Movies")
        t.attendreTexte("Nuit Blanche")
        t.toucher("Nuit Blanche")
        t.envoyer()
        val adresse = t.tele()!!.mediaInfo!!.contentUrl
        assertTrue(adresse, adresse.matches(Regex("http://[0-9.]+:[0-9]+/[0-9a-f]{32}/film\\.mp4")))
        // The TV fetches it: the relay's start (ftyp, moov), then the fragment that carries the provider's file.
        val film = String(URL(adresse).readBytes(), Charsets.ISO_8859_1)
        assertTrue(film.take(64), film.substring(4, 8) == "ftyp" && "moov" in film && "moof" in film)
        assertTrue("ftypisom" in film.substringAfter("moof").substringAfter("mdat"))
    }
}
