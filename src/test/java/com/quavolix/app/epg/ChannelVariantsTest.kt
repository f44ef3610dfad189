/*
 * Unit tests for ChannelVariants, which reduces channel names to a grouping key and a display name
 * and ranks each name's quality. The tests call its functions directly.
 */
package com.quavolix.app.epg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the TV list groups the quality variants of one channel and ranks them from SD to UHD. */
class ChannelVariantsTest {
    @Test
    fun cleDeRegroupement() {
        // The key keeps the country prefix in upper case, lowers the name and drops quality tags,
        // so "FR | TF1 HD" and "fr: TF1 FHD" fall in one group.
        assertEquals("FR|tf1", ChannelVariants.key("FR | TF1 HD"))
        assertEquals(ChannelVariants.key("FR | TF1 HD"), ChannelVariants.key("fr: TF1 FHD"))
        assertEquals("TF1", ChannelVariants.displayName("TF1 HEVC HD"))
        // A name made only of a tag keeps it, and "HDTV" is not treated as the tag "HD".
        assertEquals("HD", ChannelVariants.displayName("HD"))
        assertEquals("TF1 HDTV", ChannelVariants.displayName("TF1 HDTV"))
        assertTrue(ChannelVariants.isEvent("Match 4K"))
        assertFalse(ChannelVariants.isEvent("Eventail"))
    }

    @Test
    fun rangDeQualite() {
        assertEquals(5, ChannelVariants.quality("TF1 UHD"))
        // When several tags appear, the highest one wins: HD with FHD ranks 4.
        assertEquals(4, ChannelVariants.quality("TF1 HD FHD"))
        assertEquals(4, ChannelVariants.quality("TF1 Full HD"))
        assertEquals(3, ChannelVariants.quality("TF1 HD"))
        assertEquals(2, ChannelVariants.quality("TF1"))
        assertEquals(1, ChannelVariants.quality("TF1 SD"))
    }
}
