/*
 * Checks CodeActivation.analyser on the server's JSON. A usable answer yields a code object, and
 * anything else yields null, except the already-licensed answer.
 */
package com.quavolix.app.licence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The activation screen shows a code and an https QR only when the server gave them. */
class CodeActivationTest {
    @Test
    fun reponseCompleteAvecReplis() {
        // Spaces around the code are trimmed, a missing code_display falls back to the code, and
        // an expires_in of 0 falls back to the default validity.
        val c = CodeActivation.analyser("""{"ok":true,"code":" AB12 ","qr_url":"https://q/AB12","expires_in":0}""")!!
        assertEquals("AB12", c.code)
        assertEquals("AB12", c.codeAffiche)
        assertEquals(CodeActivation.VALIDITE_PAR_DEFAUT_S, c.valideS)
        val d = CodeActivation.analyser("""{"ok":true,"code":"AB12","code_display":"AB-12","qr_url":"https://q","expires_in":60}""")!!
        assertEquals("AB-12", d.codeAffiche)
        assertEquals(60, d.valideS)
    }

    @Test
    fun rienAMontrerDonneNullSaufAppareilDejaLicencie() {
        // Text that is not JSON, ok false, an empty code or a plain http QR address each give
        // null.
        assertNull(CodeActivation.analyser("pas du json"))
        assertNull(CodeActivation.analyser("""{"ok":false,"code":"AB12","qr_url":"https://q"}"""))
        assertNull(CodeActivation.analyser("""{"ok":true,"code":"","qr_url":"https://q"}"""))
        assertNull(CodeActivation.analyser("""{"ok":true,"code":"AB12","qr_url":"http://q"}"""))
        assertTrue(CodeActivation.analyser("""{"ok":true,"already_licensed":true}""")!!.dejaLicencie)
    }
}
