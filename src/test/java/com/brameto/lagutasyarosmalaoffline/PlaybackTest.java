/*
 * Drives the Audio597561 screen through taps, clicks, menu picks and simulated time, then checks
 * the player state held by the AudioService instance from the same Host, along with the title,
 * time, seek bar and mode indicators on screen. Each helper ends with host.run() so the effects of
 * an action are processed before the assertions read them. Track endings and blinking are produced
 * by advancing the main looper's clock instead of waiting in real time.
 */
package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Audio597561 activity;
    private AudioService service;

    /**
     * Every test starts with a freshly launched screen and the AudioService from the same Host, so
     * the assertions on service state and on views describe one player.
     */
    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = host.<Audio597561>launch().get();
        service = host.service(AudioService.class);
    }

    /**
     * The RecyclerView has no children until it is measured and laid out, so getChildAt would
     * return null; the 480x800 layout fixes which rows exist to be tapped.
     */
    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /**
     * Idling one millisecond past Host.TRACK_MS moves the clock beyond the end of any track
     * started at position 0, so the completion handling runs.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 1));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tappingATrackPlaysIt() {
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("2:30", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(Host.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    /**
     * After five seconds of play and a pause, the current time hides at 500 ms and shows again at
     * 1000 ms, so it blinks on a half-second period; resuming must not reset the position.
     */
    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.getPosition() >= 5000);
    }

    @Test
    public void nextAndPrevMoveToTheNeighbouringTrack() {
        // Next with nothing playing only moves the selection: the first press lands on index 0 and
        // the second on 1, while the state stays Stopped.
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(0, service.getPlaylist().currentIndex());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().currentIndex());
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone C", service.getTitle());
        click(R.id.prev);
        assertEquals("Tone A", service.getTitle());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void seekBarMoveSeeksTheService() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Sends the listener a user-made change to 60000 ms, as if the thumb were dragged; the
        // service seeks there and the current time shows "1:00".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.run();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void stopReturnsToTheNoTrackTitle() {
        tapRow(2);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    /**
     * With the default repeat mode, row 1 (Tone C) ends into row 2 (Tone E), and the end of the
     * last row stops playback; then repeat-one replays row 0, repeat-all wraps from row 2 to row
     * 0, and shuffle follows the shuffled order from its first entry to its second.
     */
    @Test
    public void trackEndFollowsRepeatModeAndPlayOrder() {
        tapRow(1);
        endTrack();
        assertEquals("Tone E", service.getTitle());
        endTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        menu(R.id.repeat_mode_single);
        tapRow(0);
        endTrack();
        assertEquals("Tone A", service.getTitle());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        menu(R.id.repeat_mode_all);
        tapRow(2);
        endTrack();
        assertEquals("Tone A", service.getTitle());

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        Playlist playlist = service.getPlaylist();
        // Starting at the first shuffled position makes the next track ending move to the second
        // shuffled position, whatever permutation was drawn.
        tapRow(playlist.shuffled.get(0));
        endTrack();
        assertEquals(playlist.itemAt(playlist.shuffled.get(1)).title, service.getTitle());
    }

    @Test
    public void modeButtonsStepThroughTheirModes() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView play = activity.findViewById(R.id.play);
        // The shuffle indicator is compared with the play button's tint rather than a fixed
        // colour: it differs while shuffle is off and matches once shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each click on the repeat indicator steps ONE_TRACK, ALL_TRACKS, OFF; each step must show
        // its toast, store the mode name under REPEAT_MODE in the named preferences file, and
        // check the matching menu item while shuffle stays checked.
        for (int i = 0; i < 3; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.getSharedPreferences("com.brameto.lagutasyarosmalaoffline.AudioActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            // A new menu is created and prepared on every pass, so its checked items come from the
            // activity's current modes and not from an earlier pass.
            Menu menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(items[i]).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void playerErrorReachesTheTitle() {
        // Every source reports a length of Host.TRACK_MS and schedules a player error 1000 ms in;
        // idling for 2000 ms passes that point, so the error must reach the title text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        host.run();
        assertEquals(activity.getString(R.string.error_playing_track, "Tone A"), text(R.id.track_title));
    }
}
