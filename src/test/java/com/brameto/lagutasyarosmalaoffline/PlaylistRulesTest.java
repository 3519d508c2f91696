/*
 * Tests the pure playlist rules with no screen or service: time formatting, how advance and
 * previous move the current index under each repeat mode and play order, and that shuffle gives a
 * permutation that advance then follows. Each test builds its own three-track playlist.
 */
package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Three AUDIO entries with their file names used as titles and descriptions; only the repeat
     * mode varies between tests.
     */
    private static Playlist playlist(Playlist.RepeatMode mode) {
        String[] files = {"a.wav", "b.wav", "c.wav"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.repeatMode = mode;
        return expander.setEntries(files, files, files, new String[]{"AUDIO", "AUDIO", "AUDIO"}).build();
    }

    @Test
    public void timeFormatShowsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms gives "1:05", so partial seconds are dropped rather than rounded up to "1:06".
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("12:00", TimeFormat.format(720000));
    }

    @Test
    public void advanceStopsAfterTheLastTrackWithRepeatOff() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        // On a new playlist the first TRACK_ENDED advance selects index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.currentIndex());
        p.setCurrentIndex(2);
        // At the last index with repeat off, both an ended track and a manual next return false
        // and leave the index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void repeatOneKeepsTheTrackOnlyWhenItEnds() {
        Playlist p = playlist(Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // Repeat-one keeps index 1 only when the track ended; a manual next still moves to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.currentIndex());
        // With repeat-all, previous from index 0 wraps to the last index, 2.
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackWithoutRepeatAll() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        assertTrue(p.previous());
        assertEquals(0, p.currentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleIsAPermutationThatAdvanceFollows() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffled);
        Collections.sort(sorted);
        assertEquals(List.of(0, 1, 2), sorted);
        // Each advance takes the index at the next shuffled position, from position 0 to 2, and
        // the advance after the last position returns false because repeat is off.
        for (int position = 0; position < 3; ++position) {
            assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
            assertEquals(p.shuffled.get(position).intValue(), p.currentIndex());
        }
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }
}
