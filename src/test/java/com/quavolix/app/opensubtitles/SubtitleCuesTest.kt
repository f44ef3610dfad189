/*
 * Feeds raw SRT text to SubtitleCues.parseSrt and looks up cues by playback time with at.
 */
package com.quavolix.app.opensubtitles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The SRT file's reading: lines, the timing's fields and milliseconds, tags and entities. */
class SubtitleCuesTest {
    @Test
    fun lesRepliquesDUnFichierSrt() {
        // Covers a byte-order mark, CRLF line ends, a dot before the milliseconds and extra text
        // after the end time.
        val srt = "\uFEFF1\r\n00:00:01,500 --> 00:00:04,000\r\n<i>Il faut partir</i>\r\navant l&apos;aube &amp; vite.\r\n\r\n" +
            "2\r\n01:02:03.25 --> 01:02:05,000 X1:0\r\n{\\an8}La mer &lt;calme&gt;.\r\n"
        val cues = SubtitleCues.parseSrt(srt)
        assertEquals(listOf(
            SubtitleCues.Cue(1_500, 4_000, "Il faut partir\navant l&apos;aube & vite."),
            SubtitleCues.Cue(3_723_250, 3_725_000, "La mer <calme>."),
        ), cues.cues)
        assertEquals("La mer <calme>.", cues.at(3_724_000)?.text)
        // End times are exclusive: the first cue ends at 4 000.
        assertNull(cues.at(4_000))
    }

    @Test
    fun uneLongueRepliqueResteAfficheeSousDesRepliquesPlusCourtes() {
        val srt = "1\n00:00:00,000 --> 00:00:10,000\nLongue\n\n" +
            "2\n00:00:01,000 --> 00:00:02,000\nA\n\n" +
            "3\n00:00:03,000 --> 00:00:04,000\nB\n"
        val cues = SubtitleCues.parseSrt(srt)
        assertEquals("Longue", cues.at(5_000)?.text)
        // Where cues overlap, the one that starts later is shown, and the long cue shows again
        // once the short one ends.
        assertEquals("A", cues.at(1_500)?.text)
        assertNull(cues.at(10_000))
    }
}
