/*
 * Checks RegleCompression's gzip detection from the first two bytes, and the measurement lines it
 * writes in French number format.
 */
package com.quavolix.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: provider lists are fetched gzipped when the server sends GZIP, and each update logs its timings. */
class RegleCompressionTest {
    @Test
    fun octetsMagiquesGzip() {
        assertTrue(RegleCompression.compresse(0x1F, 0x8B))
        // A gzip header opens with 0x1F then 0x8B, so the reversed order does not count as
        // compressed.
        assertFalse(RegleCompression.compresse(0x8B, 0x1F))
    }

    @Test
    fun lignesDeMesure() {
        // 3 145 728 bytes is 3 × 1 048 576 and shows as «3,0 Mo». 1 500 ms and 200 ms become «1,5
        // s» and «0,2 s».
        assertEquals(
            "films : 3,0 Mo reçus · compressée : oui · copie 1,5 s · enregistrement 0,2 s",
            RegleCompression.ligne(RegleCompression.Mesure("films", 3_145_728, true, 1_500, 200)),
        )
        // Null parts are left out of the parenthesis, and when all three are null the parenthesis
        // disappears.
        assertEquals("Mise à jour : durée totale 9 s (TV 3 s · guide 4 s)", RegleCompression.ligneTotale(9, 3, null, 4))
        assertEquals("Mise à jour : durée totale 9 s", RegleCompression.ligneTotale(9, null, null, null))
    }
}
