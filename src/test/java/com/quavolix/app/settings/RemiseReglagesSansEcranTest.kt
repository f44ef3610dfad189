/*
 * Seeds three SharedPreferences files with leftover and current keys, runs
 * RemiseReglagesSansEcran.appliquer and checks which keys remain. It then runs appliquer again to
 * show that nothing happens once its flag is set.
 */
package com.quavolix.app.settings

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job: settings left by an earlier version are removed once at start-up, without a screen, and the others are kept. */
@RunWith(RobolectricTestRunner::class)
class RemiseReglagesSansEcranTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opens a private preferences file of the test application by name.
     */
    private fun prefs(nom: String) = app.getSharedPreferences(nom, Context.MODE_PRIVATE)

    @Test
    fun retraitUneSeuleFois() {
        // commit writes synchronously, so the values are stored before appliquer reads them.
        prefs(RemiseReglagesSansEcran.PREFS_REGLAGES).edit()
            .putString("image_quality", "haute").putString("tv_stream_format_provider_7", "ts")
            .putBoolean("lofa_decodage", true).putInt("volume", 5).commit()
        prefs(RemiseReglagesSansEcran.PREFS_GUIDES).edit()
            .putBoolean("iptvepg_actif", true).putBoolean("source_enabled_fr", true).putString("pays", "fr").commit()
        prefs(RemiseReglagesSansEcran.PREFS_DEMARRAGE).edit().putBoolean("forced", true).commit()

        // A true result reports that this run did the removal.
        assertTrue(RemiseReglagesSansEcran.appliquer(app))

        val reglages = prefs(RemiseReglagesSansEcran.PREFS_REGLAGES).all
        // Only volume survives here, along with the flag marking the removal done. The key with a
        // provider suffix is removed too.
        assertEquals(setOf("volume", RemiseReglagesSansEcran.DRAPEAU), reglages.keys)
        assertEquals(setOf("pays"), prefs(RemiseReglagesSansEcran.PREFS_GUIDES).all.keys)
        assertTrue(prefs(RemiseReglagesSansEcran.PREFS_DEMARRAGE).all.isEmpty())
        // The same run also sets RemiseLofa2's own flag.
        assertTrue(prefs(RemiseLofa2.FICHIER).getBoolean(RemiseLofa2.DRAPEAU, false))

        prefs(RemiseReglagesSansEcran.PREFS_REGLAGES).edit().putString("image_quality", "basse").commit()
        // The flag makes the second run return false and change nothing, so the value written just
        // before it stays.
        assertFalse(RemiseReglagesSansEcran.appliquer(app))
        assertEquals("basse", prefs(RemiseReglagesSansEcran.PREFS_REGLAGES).getString("image_quality", null))
    }
}
