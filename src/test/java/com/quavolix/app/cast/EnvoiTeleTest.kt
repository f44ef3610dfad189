package com.quavolix.app.cast

import com.quavolix.app.Appareil
import com.quavolix.app.messages.ActivityLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sending to a TV over Google Cast from the phone, and the remote screen that controls it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
class EnvoiTeleTest {

    @Test
    fun uneChaineVaSurLaTeleChoisie() = TelephoneCast().use { t ->
        t.lancer()
        t.toucher("TV")
        t.attendreTexte("Canal Nord")
        t.toucher("Canal Nord")
        t.toucher(TextesCast.envoyer())
        // No TV chosen yet: the picker offers the one found, and the app's journal says none is connected.
        assertTrue(t.textes().toString(), TelephoneCast.NOM_TELE in t.textes())
        assertTrue(ActivityLog(t.activite).read().any { it.extra == "Google Cast prêt · télés trouvées, aucune connectée" })
        t.toucher(TelephoneCast.NOM_TELE)
        t.attendreTexte(TextesCast.surLaTele(TelephoneCast.NOM_TELE))
        assertTrue(Appareil.attendreQue({ t.tele()?.isPlaying == true }, 30.0))
        val media = t.tele()!!.mediaInfo!!
        assertTrue(media.contentUrl, media.contentUrl.endsWith("/live/lea/cast21/501.m3u8"))
        assertEquals("Canal Nord", media.metadata.d.getString("com.google.android.gms.cast.metadata.TITLE"))
    }
}

/** The remote screen of a cast session; a class of its own, as each app start needs its own process. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
class TelecommandeTeleTest {

    @Test
    fun laTelecommandeMetEnPauseAvanceEtArrete() = TelephoneCast().use { t ->
        t.lancer()
        t.toucher("TV")
        t.attendreTexte("Canal Nord")
        t.toucher("Canal Nord")
        t.envoyer()
        val tele = t.tele()!!
        t.toucher(TextesCast.pause())
        t.attendreTexte(TextesCast.enPause())
        assertEquals(3, tele.playerState)
        val avant = tele.approximateStreamPosition
        t.toucher(TextesCast.avancer())
        assertEquals(avant + 10_000L, tele.approximateStreamPosition)
        t.toucher(TextesCast.arreter())
        assertTrue(Appareil.attendreQue({ TextesCast.surLaTele(TelephoneCast.NOM_TELE) !in t.textes() }, 10.0))
        assertEquals(1, tele.playerState)
        assertTrue(t.tele() == null)
    }
}
