/*
 * Checks ReglesEnvoi.verdict, which maps an HTTP status, a body, a Retry-After, a refusal count
 * and an attempt number to a Suite, a delay and a cause text. Also checks the delay tables behind
 * it.
 */
package com.quavolix.app.rapports

import com.quavolix.app.rapports.ReglesEnvoi.Suite
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: reports are sent to the server with backoff on failures, dropped or split on refusals, paused on a refused key. */
class ReglesEnvoiTest {
    /**
     * Flattens a verdict into a Triple, so each case compares suite, delay and cause in one
     * assert.
     */
    private fun v(code: Int, corps: String = "", retry: Long? = null, refus400: Int = 0, tentative: Int = 0) =
        ReglesEnvoi.verdict(code, corps, retry, refus400, tentative).let { Triple(it.suite, it.delaiMs, it.cause) }

    @Test
    fun verdictSelonLeCode() {
        assertEquals(Triple(Suite.ENVOYE, 0L, ""), v(204))
        assertEquals(Triple(Suite.JETER, 0L, "rapport refusé (400)"), v(400, refus400 = 1))
        // A first 400 drops the report; a second 400 asks for it to be split.
        assertEquals(Suite.SEPARER, v(400, refus400 = 2).first)
        assertEquals(Triple(Suite.ATTENDRE, ReglesEnvoi.PAUSE_CLE_MS, "clé refusée (403)"), v(403))
        // Only a 404 whose JSON body says unknown_device gives VERIFIER_APPAREIL; a bare 404 waits
        // 30 000 ms.
        assertEquals(Suite.VERIFIER_APPAREIL, v(404, corps = """{"error":"unknown_device"}""").first)
        assertEquals(Triple(Suite.ATTENDRE, 30_000L, "appareil inconnu du serveur (404)"), v(404))
        // A Retry-After of 5 000 ms is raised to 60 000.
        assertEquals(Triple(Suite.ATTENDRE, 60_000L, "trop de demandes (429)"), v(429, retry = 5_000))
        assertEquals(Triple(Suite.ATTENDRE, 30_000L, "pas de réseau ou serveur injoignable"), v(0, tentative = 4))
        assertEquals(Triple(Suite.ATTENDRE, 120_000L, "serveur en erreur (502)"), v(502, tentative = 2))
        assertEquals("réponse inattendue (302)", ReglesEnvoi.cause(302))
    }

    @Test
    fun delaisParTentative() {
        assertEquals(600_000L, ReglesEnvoi.delaiEchec(7))
        // Attempt 7 is capped at 600 000, and a negative attempt gets the first step.
        assertEquals(30_000L, ReglesEnvoi.delaiEchec(-1))
        assertEquals(300_000L, ReglesEnvoi.delai429(0, null))
        assertEquals(3_600_000L, ReglesEnvoi.delai429(9, 0))
        // delai429 stops at one hour when driven by attempts, as with attempt 9 and a zero
        // Retry-After. It stops at two hours when driven by Retry-After.
        assertEquals(7_200_000L, ReglesEnvoi.delai429(0, 9_000_000))
    }
}
