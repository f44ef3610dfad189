/*
 * Checks when RegleLotsCourts commits a batch and the chunked DELETE it builds.
 */
package com.quavolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: catalogue writes are committed in short batches and large deletions run in capped chunks. */
class RegleLotsCourtsTest {
    @Test
    fun validerALaTailleOuALaDuree() {
        val r = RegleLotsCourts()
        // 499 rows with 120 do not commit, while 500 rows, or 400 as the second value, do.
        assertFalse(r.doitValider(499, 120))
        assertTrue(r.doitValider(500, 0))
        assertTrue(r.doitValider(10, 400))
        // The constructor's values replace the defaults: with 10 and 50, ten rows commit.
        assertTrue(RegleLotsCourts(10, 50).doitValider(10, 0))
    }

    @Test
    fun effacementParLots() {
        // The DELETE repeats the condition outside the subquery and caps it with
        // LOT_FILMS_RETIRES, 200 here.
        assertEquals(
            "DELETE FROM films WHERE retire = 1 AND id IN (SELECT id FROM films WHERE retire = 1 LIMIT 200)",
            RegleLotsCourts.Companion(null).requeteEffacement("films", "id", "retire = 1", RegleLotsCourts.LOT_FILMS_RETIRES),
        )
    }
}
