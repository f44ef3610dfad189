/*
 * Checks how RegleAchat.suite turns the server's JSON code field into the next step, and that
 * empreinte hashes a string.
 */
package com.quavolix.app.licence

import com.quavolix.app.licence.RegleAchat.Suite
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: a purchase unlocks the app only on the server's "ok"; anything unreadable is retried later. */
class RegleAchatTest {
    /**
     * suite takes the raw response body, which may be null, not an already parsed code.
     */
    private fun suite(code: String?) = RegleAchat.suite(code)

    @Test
    fun verdictDuServeurDonneLaSuite() {
        // Several codes share a step: other_device and already_used both give DEJA_UTILISE,
        // revoked and refunded both give REMBOURSE.
        assertEquals(Suite.DEBLOQUER, suite("""{"code":"ok"}"""))
        assertEquals(Suite.EN_ATTENTE, suite("""{"code":"pending"}"""))
        assertEquals(Suite.DEJA_UTILISE, suite("""{"code":"other_device"}"""))
        assertEquals(Suite.DEJA_UTILISE, suite("""{"code":"already_used"}"""))
        assertEquals(Suite.REFUSE, suite("""{"code":"invalid_token"}"""))
        assertEquals(Suite.REFUSE, suite("""{"code":"not_purchased"}"""))
        assertEquals(Suite.REMBOURSE, suite("""{"code":"revoked"}"""))
        assertEquals(Suite.REMBOURSE, suite("""{"code":"refunded"}"""))
    }

    @Test
    fun reponseAbsenteIllisibleOuInconnueDonnePlusTard() {
        assertEquals(Suite.PLUS_TARD, suite(null))
        assertEquals(Suite.PLUS_TARD, suite("pas du json"))
        assertEquals(Suite.PLUS_TARD, suite("{}"))
        // The code is matched with its case, so OK is unknown and deferred.
        assertEquals(Suite.PLUS_TARD, suite("""{"code":"OK"}"""))
    }

    @Test
    fun empreinteEstLeSha256HexaMinuscule() {
        // This is the standard SHA-256 digest of abc, written in lowercase hexadecimal.
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            RegleAchat.empreinte("abc"),
        )
    }
}
