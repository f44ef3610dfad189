/*
 * Feeds version files to UpdateInfo.parse, checks the fields it keeps and the files it turns down
 * with null, and tests bloquePour on a mandatory release.
 */
package com.quavolix.app.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the self-update reads its version file and refuses any file with a bad APK name or checksum. */
class UpdateInfoTest {
    private val sha = "AB" + "0".repeat(62)

    @Test
    fun fichierValide() {
        // The file opens with a byte order mark and gives versionCode as a string, and both are
        // still accepted; of the three appareils, "x" is dropped.
        val json = "\uFEFF{\"versionCode\":\"42\",\"versionName\":\"1.4\",\"apk\":\"app.apk\",\"sha256\":\"$sha\"," +
            "\"notes\":\"a\\nb \\\"c\\\"\",\"obligatoire\":true,\"appareils\":[ \"AB12\" , \"x\", \"dev-01\" ]}"
        val info = UpdateInfo.parse(json)!!
        assertEquals(42L, info.versionCode)
        // The checksum is kept in lower case.
        assertEquals(sha.lowercase(), info.sha256)
        assertEquals("a\nb \"c\"", info.notes)
        assertEquals(listOf("AB12", "dev-01"), info.appareils)
        // Mandatory release 42 blocks an installed 41 but not an installed 42.
        assertTrue(info.bloquePour(41))
        assertFalse(info.bloquePour(42))
    }

    @Test
    fun fichierRefuse() {
        assertNull(UpdateInfo.parse(null))
        // A null text, an apk name with a slash or a colon or without the .apk ending, a short
        // checksum, or a missing versionCode each make parse return null.
        assertNull(UpdateInfo.parse("""{"versionCode":1,"apk":"a/b.apk","sha256":"$sha"}"""))
        assertNull(UpdateInfo.parse("""{"versionCode":1,"apk":"c:x.apk","sha256":"$sha"}"""))
        assertNull(UpdateInfo.parse("""{"versionCode":1,"apk":"a.zip","sha256":"$sha"}"""))
        assertNull(UpdateInfo.parse("""{"versionCode":1,"apk":"a.apk","sha256":"abc"}"""))
        assertNull(UpdateInfo.parse("""{"apk":"a.apk","sha256":"$sha"}"""))
        assertFalse(UpdateInfo.parse("""{"versionCode":1,"apk":"a.apk","sha256":"$sha"}""")!!.obligatoire)
    }
}
