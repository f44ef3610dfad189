/*
 * Checks how decider picks how a film leaves for the TV. Its inputs are a first flag, the
 * extension, the sound tracks (or null), the wanted language, whether an encoder exists, and an
 * optional list of other versions' tracks. The result gives the Depart, autre as the index of the
 * chosen other version, and an avertir flag. bonTelQuel and sonATester are also checked on their
 * own.
 */
package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleDepartEnvoi.Depart
import com.quavolix.app.cast.relais.RegleSonRelais.Piste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a film goes to the TV as is, through the phone's relay, or as another known version whose sound plays. */
class RegleDepartEnvoiTest {
    private val mkv = "mkv"
    /**
     * Written with a dot and in capitals.
     */
    private val mp4 = ".MP4"
    /**
     * A French AC3 track, flagged default.
     */
    private val frAc3 = listOf(Piste(0, "audio/ac3", "fre", true))
    /**
     * A French AAC track, flagged default.
     */
    private val frAac = listOf(Piste(0, "audio/mp4a-latm", "fre", true))

    @Test
    fun directeFormatNonTesteSilencieuxOuBonTelQuel() {
        // The first flag set sends directly, even for mkv with AC3.
        assertEquals(Depart.TELE_DIRECTE, RegleDepartEnvoi.decider(true, mkv, frAc3, "fr", true).depart)
        // avi is not a container whose sound is checked, so it goes direct.
        assertEquals(Depart.TELE_DIRECTE, RegleDepartEnvoi.decider(false, "avi", frAc3, "fr", true).depart)
        // A film with no sound tracks goes direct.
        assertEquals(Depart.TELE_DIRECTE, RegleDepartEnvoi.decider(false, mkv, emptyList(), "fr", true).depart)
        // An mkv whose only track is AAC goes direct.
        assertEquals(Depart.TELE_DIRECTE, RegleDepartEnvoi.decider(false, mkv, frAac, "fr", true).depart)
    }

    @Test
    fun relaisSiEncodeurSinonAutreVersion() {
        // mkv with AC3 goes through the relay when an encoder exists.
        assertEquals(Depart.RELAIS, RegleDepartEnvoi.decider(false, mkv, frAc3, "fr", true).depart)
        // Without an encoder, a version whose track is French AAC gives SANS_ENCODEUR.
        assertEquals(Depart.SANS_ENCODEUR, RegleDepartEnvoi.decider(false, mkv, frAc3, "fr", false, listOf(frAac)).depart)
        // With no encoder and no other versions, the film goes direct but with a warning.
        val seul = RegleDepartEnvoi.decider(false, mkv, frAc3, "fr", false)
        assertEquals(Depart.TELE_DIRECTE, seul.depart)
        assertTrue(seul.avertir)
        // Index 2 is chosen. The null entry is skipped, index 1 has the same AC3 track, and index
        // 2 is French AAC.
        val autre = RegleDepartEnvoi.decider(false, mp4, frAc3, "fr", false, listOf(null, frAc3, frAac))
        assertEquals(Depart.AUTRE_CONNUE, autre.depart)
        assertEquals(2, autre.autre)
        // Unknown tracks (null) with German wanted still pick the AAC version at index 0.
        val inconnu = RegleDepartEnvoi.decider(false, mp4, null, "de", false, listOf(frAac))
        assertEquals(Depart.AUTRE_CONNUE, inconnu.depart)
        assertEquals(0, inconnu.autre)
        // A version with the same AC3 track brings nothing, so the film goes direct with a
        // warning.
        val rien = RegleDepartEnvoi.decider(false, mp4, frAc3, "fr", false, listOf(frAc3))
        assertEquals(Depart.TELE_DIRECTE, rien.depart)
        assertTrue(rien.avertir)
    }

    @Test
    fun bonTelQuelDemandeLaLangueQuandIlYAPlusieursPistes() {
        val deux = listOf(Piste(0, "audio/opus", "eng", true), Piste(1, "audio/opus", "fre", false))
        // A single AAC track is good as it is, with no language given.
        assertTrue(RegleDepartEnvoi.bonTelQuel(frAac, null))
        assertFalse(RegleDepartEnvoi.bonTelQuel(deux, null))
        // With two tracks, only the wanted language matching the default track, eng, passes: fr
        // fails and en passes.
        assertFalse(RegleDepartEnvoi.bonTelQuel(deux, "fr"))
        assertTrue(RegleDepartEnvoi.bonTelQuel(deux, "en"))
        // An empty list is never good as it is.
        assertFalse(RegleDepartEnvoi.bonTelQuel(emptyList(), "en"))
        // The text around mkv is trimmed and its case ignored. The answer is false when the first
        // flag is set.
        assertTrue(RegleDepartEnvoi.sonATester(false, " video/X.MKV "))
        assertFalse(RegleDepartEnvoi.sonATester(true, mkv))
    }
}
