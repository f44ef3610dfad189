package com.quavolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job: a database held too long is reported once a minute per query, with the repeats counted. */
class RegleBaseOccupeeTest {
    @Test
    fun seuilIntervalleEtRepetitions() {
        val r = RegleBaseOccupee()
        assertNull(r.decider("q", 2_000, 0))
        assertEquals("q — base tenue 2,5 s", r.decider("q", 2_500, 0))
        assertNull(r.decider("q", 3_000, 30_000))
        assertEquals("autre — base tenue 3,0 s", r.decider("autre", 3_000, 30_000))
        assertEquals("q — base tenue 2,1 s (+1 autres depuis la dernière ligne)", r.decider("q", 2_100, 70_000))
        assertNull(r.decider("q", 2_100, 129_999))
    }
}
