/*
 * Checks RegleFinPresDuDirect.suite, which picks ending, reopening as live or waiting from a flag,
 * an optional value, a number and a time in milliseconds.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.lofareplay.RegleFinPresDuDirect.Suite
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: a replay that catches up with live either ends, waits, or reopens as live. */
class RegleFinPresDuDirectTest {
    @Test
    fun suitePresDuDirect() {
        // With the first flag false it ends; the two waiting cases differ from the reopen case by
        // 10 000 against 35 000 ms, or by 61 against 40.
        assertEquals(Suite.FINIR, RegleFinPresDuDirect.suite(false, null, 5.0, 99_000))
        assertEquals(Suite.FINIR, RegleFinPresDuDirect.suite(true, 9.0, 5.0, 99_000))
        assertEquals(Suite.ROUVRIR, RegleFinPresDuDirect.suite(true, 11.0, 15.0, 0))
        assertEquals(Suite.ROUVRIR, RegleFinPresDuDirect.suite(true, null, 40.0, 35_000))
        assertEquals(Suite.ATTENDRE, RegleFinPresDuDirect.suite(true, null, 40.0, 10_000))
        assertEquals(Suite.ATTENDRE, RegleFinPresDuDirect.suite(true, null, 61.0, 99_000))
    }
}
