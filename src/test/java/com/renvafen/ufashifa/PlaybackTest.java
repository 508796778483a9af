/*
 * Drives the player screen against a real AudioService on Robolectric's paused main looper. The
 * four playlist rows get shadow media of known lengths. Taps, clicks and menu picks go through the
 * screen, and Host.pump delivers the service intents they start. Time moves only through idle, so
 * positions and labels are checked at exact virtual times; for example, 2100 ms into a track the
 * clock shows 0:02. The tests cover the controls, the foreground notification, the repeat and
 * shuffle rules at a track's end, saved positions, and playing from a request whose playlist isn't
 * loaded.
 */
package com.renvafen.ufashifa;

import static android.os.Looper.getMainLooper;
import static com.renvafen.ufashifa.AudioService.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Row indices in the screen's playlist: two asset tracks, a web track and a live stream.
     */
    private static final int CHIME = 0, BELL = 1, WEB = 2, LIVE = 3;
    private static final String WEB_URL = "https://example.com/audio/evening.mp3", LIVE_URL = "http://radio.example.com:8000/live";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio438760> controller;
    private Audio438760 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Asset data sources are keyed by file offset, matching the names that asset() builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations run from 3 to 6 s, and each track prepares in 100 ms.
        media(asset("chime.wav"), 3000);
        media(asset("bell.wav"), 4000);
        media(WEB_URL, 5000);
        media(LIVE_URL, 6000);
        // Called before the screen is built, so its service binds connect.
        Host.bindServices();
        service = Host.audio;
        controller = Robolectric.buildActivity(Audio438760.class).setup();
        screen = controller.get();
        Host.pump();
    }

    @Test
    public void tapPlaysTrack() throws Exception {
        play(CHIME);
        assertEquals("Chime", text(R.id.track_title));
        // The total shows the 3000 ms duration.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(CHIME));
        assertFalse(marked(BELL));
        // At 2100 ms the clock rounds down to 0:02.
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 2000);
    }

    @Test
    public void playingHoldsTheForegroundWithTheTracksNotification() throws Exception {
        play(CHIME);
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", shown.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification reopens the screen with fromNotification set.
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
        menu(R.id.stop);
        // Stopping gives up the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseBlinksAndPlayResumes() throws Exception {
        play(BELL);
        idle(1500);
        click(R.id.pause);
        assertEquals(Paused, service.getState());
        // Pausing also gives up the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shown(R.id.play));
        int position = service.getPosition();
        assertTrue(position >= 1500);
        // While paused the clock blinks: it is hidden after 500 ms and shown again after 1000 ms.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(Playing, service.getState());
        // Playback resumes within 50 ms of where it paused.
        assertEquals(position, service.getPosition(), 50);
        assertTrue(shown(R.id.pause));
        idle(1000);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void previousAndNext() throws Exception {
        Playlist other = new Playlist();
        // The service holds a different playlist, so next and prev only move the screen's
        // selection.
        other.playlistId = "other";
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertTrue(marked(BELL));
        click(R.id.prev);
        assertTrue(marked(CHIME));
        // Once the screen's own track is playing, next and prev change the playing track.
        play(CHIME);
        click(R.id.next);
        // Lets the next track prepare.
        idle(200);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(marked(BELL));
        click(R.id.prev);
        idle(200);
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(Playing, service.getState());
    }

    @Test
    public void homeAndBackKeepsThePlayingTrackSelected() throws Exception {
        play(BELL);
        // Leaves the screen while Bell plays, then comes back to it.
        controller.pause().stop();
        Host.pump();
        controller.restart().start().resume();
        Host.pump();
        TextView title = rows().getChildAt(BELL).findViewById(R.id.audio_item_title);
        // The playing row's title is still bold after the return.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        click(R.id.next);
        // Next from Bell plays the web track, so the service still knows where it was.
        assertEquals("Evening", service.getTrackTitle());
    }

    @Test
    public void dragSeekBar() throws Exception {
        play(WEB);
        assertTrue(service.isStreaming());
        SeekBar bar = seekBar();
        bar.setProgress(3500);
        // The listener is called by hand with fromUser true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3500, true);
        idle(0);
        assertEquals(3500, service.getPosition(), 50);
        assertEquals("0:03", text(R.id.time_current));
        // A seek made directly on the service shows in the clock once the looper runs.
        service.seekTo(1000);
        idle(0);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopKeepsPositionForNextPlay() throws Exception {
        play(CHIME);
        idle(1200);
        menu(R.id.stop);
        assertEquals(Stopped, service.getState());
        // Stopping clears the title and resets the clock.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        // Stopping saves the position in the shared cache map, keyed by the asset's name.
        int kept = AudioCacheService.getCacheMap("audio_cache.dat").getItem("chime.wav").position;
        assertEquals(1200, kept, 50);
        play(CHIME);
        // Playing again resumes from the saved position.
        assertEquals(kept, service.getPosition(), 50);
    }

    @Test
    public void endedTrackGoesOnByRepeatMode() throws Exception {
        play(CHIME);
        // With no repeat mode, the end of Chime moves on to Bell.
        finish();
        assertEquals("Bell", text(R.id.track_title));
        assertTrue(marked(BELL));
        // One click sets repeat to the current track.
        click(R.id.indicator_repeat);
        finish();
        assertEquals("Bell", text(R.id.track_title));
        assertEquals(Playing, service.getState());
        // Bell has restarted and is near its start.
        assertEquals(100, service.getPosition(), 50);
    }

    @Test
    public void endOfTrackRules() throws Exception {
        play(LIVE);
        // When a live stream ends, playback stops instead of moving on: the position is -1 and the
        // saved position is 0.
        finish();
        assertEquals(Stopped, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals(0, AudioCacheService.getCacheMap("audio_cache.dat").getItem(LIVE_URL).position);
        click(R.id.indicator_repeat);
        play(BELL);
        finish();
        assertEquals("Bell", service.getTrackTitle());
        assertEquals(100, service.getPosition(), 50);
        // A further click makes the end of the last row wrap around to the first.
        click(R.id.indicator_repeat);
        play(LIVE);
        finish();
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(Playing, service.getState());
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // The track after Chime in the shuffle order, wrapping past the fourth entry.
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(CHIME) + 1) % 4);
        finish();
        assertEquals(playlist.getItem(next).title, service.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatModes() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Modes are saved by enum name in the screen's preferences.
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_all));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void shareListening() throws Exception {
        play(BELL);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerErrorShowsText() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // This track fails 1000 ms into playback.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB_URL), failing);
        play(WEB);
        idle(1000);
        assertEquals("Unable to play this track", text(R.id.track_title));
        assertEquals(Stopped, service.getState());
        // Here the failure comes from setting the data source, and the same error text shows.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE_URL), new IOException());
        tap(LIVE);
        assertEquals("Unable to play this track", text(R.id.track_title));
    }

    @Test
    public void playRequestLoadsUnheldPlaylist() throws Exception {
        // A service that holds no playlist yet.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio438760_PlaylistManager.createLoadIntent(app, "Audio438760_playlist.json");
        // The play request names the track and the playlist id, and carries a PendingIntent that
        // loads the playlist.
        fresh.onStartCommand(new Intent(fresh.getPlayAction()).putExtra("com.renvafen.ufashifa.extra.TRACK_INDEX", BELL)
                .putExtra("com.renvafen.ufashifa.extra.PLAYLIST_ID", service.getPlaylist().playlistId)
                .putExtra("com.renvafen.ufashifa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service can't play yet and still has no playlist after the call.
        assertNull(fresh.getPlaylist());
        // Routes pump's AudioService intents to the new instance.
        Host.audio = fresh;
        Host.pump();
        assertEquals("Bell", fresh.getTrackTitle());
        // The playlist was loaded and Bell started preparing.
        assertEquals(Preparing, fresh.getState());
    }

    private static void media(String source, int ms) {
        // The second argument is a 100 ms prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 100));
    }

    private String asset(String name) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            // This key matches the file descriptor transform set in setUp.
            return "asset@" + fd.getStartOffset();
        }
    }

    private void play(int track) throws Exception {
        tap(track);
        // Covers the 100 ms prepare delay.
        idle(100);
    }

    private void tap(int track) throws Exception {
        rows().getChildAt(track).performClick();
        Host.pump();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Host.pump();
    }

    private boolean checked(int id) {
        // A throwaway menu, filled the way the screen fills its options menu, so the check marks
        // can be read.
        Menu menu = new PopupMenu(screen, seekBar()).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private String prefs(String key) {
        return app.getSharedPreferences("com.renvafen.ufashifa.AudioActivity", 0).getString(key, null);
    }

    /** Lets the track play to its end and the next one, if any, start. */
    private void finish() {
        // The remaining time plus 250 ms, enough to pass the end and let the next track prepare.
        idle(service.getDuration() - service.getPosition() + 250);
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ViewGroup rows() {
        return (ViewGroup)((ViewGroup)screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private boolean marked(int track) {
        // A row counts as marked when its background is a ColorDrawable with a non-zero colour.
        return rows().getChildAt(track).getBackground() instanceof ColorDrawable
                && ((ColorDrawable)rows().getChildAt(track).getBackground()).getColor() != 0;
    }

    private SeekBar seekBar() {
        return screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
