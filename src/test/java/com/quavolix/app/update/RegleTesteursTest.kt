/*
 * Checks RegleTesteurs.choisir, which takes the general release, the test release and the device
 * id, and returns the release that device is offered; when either release is null, it returns the
 * other one.
 */
package com.quavolix.app.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

/** Job: a tester device sees the newer test release, never as mandatory; other devices see the general release. */
class RegleTesteursTest {
    private fun info(code: Long, obligatoire: Boolean = false, appareils: List<String> = emptyList()) =
        UpdateInfo(code, "v$code", "a.apk", "0".repeat(64), "", obligatoire, appareils)

    @Test
    fun versionDeTestPourLesTesteurs() {
        val grand = info(10)
        val test = info(11, obligatoire = true, appareils = listOf("AB12"))
        // The id " ab12 " matches the listed "AB12", so spaces around the id and letter case are
        // ignored.
        val choisie = RegleTesteurs.choisir(grand, test, " ab12 ")!!
        assertEquals(11L, choisie.versionCode)
        assertFalse(choisie.obligatoire)
        assertSame(grand, RegleTesteurs.choisir(grand, test, "ZZ99"))
        assertSame(grand, RegleTesteurs.choisir(grand, test, " "))
        // A test release whose code, 10, is the same as the general one's is not taken, even for a
        // listed device.
        assertSame(grand, RegleTesteurs.choisir(grand, info(10, appareils = listOf("AB12")), "AB12"))
        assertEquals(11L, RegleTesteurs.choisir(null, test, "AB12")!!.versionCode)
        assertSame(grand, RegleTesteurs.choisir(grand, null, "AB12"))
    }
}
