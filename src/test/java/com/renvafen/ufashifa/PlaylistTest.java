/*
 * Exercises the playlist behind the Audio438760 screen under Robolectric. It covers expanding the
 * track arrays on a new install, loading the saved file later, refresh, row taps and menus, the
 * manager service's error and stale statuses, and the Playlist model's advance, previous, shuffle
 * and file round trip. Screen tests build the activity through open(), which keeps the controller
 * in a field so rows() and title() read the live RecyclerView and later steps can drive pause,
 * stop and restart. Host.bindServices() runs before every test, and Host.pump() follows every step
 * whose result the test then reads.
 */
package com.renvafen.ufashifa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renvafen.ufashifa.Playlist.AdvanceReason;
import com.renvafen.ufashifa.Playlist.PlaylistFile;
import com.renvafen.ufashifa.Playlist.RepeatMode;
import com.renvafen.ufashifa.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio438760_playlist.json";
    /**
     * The prefix is used whole for action names, and with its last character cut off as the name
     * of the manager's shared preferences.
     */
    private static final String PREFIX = Audio438760_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this string followed by a name such as STATUS, FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.renvafen.ufashifa.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); rows(), title() and the lifecycle steps all use it, so they work only after
     * open() has run.
     */
    private ActivityController<Audio438760> screen;

    @Before
    public void setUp() throws Exception {
        Host.bindServices();
    }

    private Audio438760 open() throws Exception {
        // setup() takes the activity through create, start and resume before pumping, so the list
        // is shown before the caller reads it.
        screen = Robolectric.buildActivity(Audio438760.class).setup();
        Host.pump();
        return screen.get();
    }

    /**
     * A fresh PlaylistFile read from FILE each call; its state tells READ from FAILED, and its
     * loaded playlist holds the items as currently saved.
     */
    private PlaylistFile saved() throws Exception {
        PlaylistFile file = new PlaylistFile();
        file.load(app, FILE);
        return file;
    }

    /** Changes the first title in the saved file, to tell a loaded list from an expanded one. */
    private void retitleSaved(String title) throws Exception {
        // Reads the whole saved playlist, changes only the first title and writes it all back, so
        // every other field in the file is kept.
        Playlist p = new Playlist(saved(), app);
        p.items.get(0).title = title;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new PlaylistFile(p).write(out);
        }
    }

    private ViewGroup rows() {
        // Takes the RecyclerView's first child as the row container; rows are its children in list
        // order.
        return (ViewGroup) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0);
    }

    private TextView title(int row) {
        return rows().getChildAt(row).findViewById(R.id.audio_item_title);
    }

    private PlaylistStatus status() {
        return Audio438760_PlaylistManager.readStatus(app);
    }

    @Test
    public void newInstallExpandsTheArraysSavesAndShowsThem() throws Exception {
        assertTrue(Playlist.isExpandable(open()));
        assertFalse(Playlist.isExpandable(app)); // no Application_track_types array
        assertEquals(PlaylistStatus.SAVED, status());
        // A new install expands to four items, saves all four and shows four rows; only the first
        // row shows its description.
        assertEquals(4, saved().loaded.items.size());
        assertEquals(4, rows().getChildCount());
        assertEquals("Chime", title(0).getText().toString());
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.audio_item_description).getVisibility());
        assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.audio_item_description).getVisibility());
        // With no current track the player bar reads "No track" and both times read 0:00.
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
            assertEquals(id == R.id.track_title ? "No track" : "0:00", ((TextView)screen.get().findViewById(id)).getText().toString());
    }

    @Test
    public void reopeningWithinADayLoadsTheSavedPlaylist() throws Exception {
        open();
        // Destroying the first screen and pumping lets its save finish before retitleSaved
        // rewrites the file, so the reopened screen showing the new title proves it loaded the
        // file rather than expanding.
        screen.pause().stop().destroy();
        Host.pump();
        retitleSaved("Saved chime");
        open();
        assertEquals("Saved chime", title(0).getText().toString());
    }

    @Test
    public void refreshExpandsAgainWhileTheItemSpins() throws Exception {
        Audio438760 a = open();
        retitleSaved("Saved chime");
        // A PopupMenu supplies a real Menu for the options to be inflated into, so the refresh
        // item's action view can be checked.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.recycler)).getMenu();
        a.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        a.onOptionsItemSelected(refresh);
        // The spinner is the refresh item's action view: set while expanding, cleared once the
        // pump lets expansion finish, after which the saved first title is back to Chime from the
        // arrays.
        assertNotNull(refresh.getActionView());
        Host.pump();
        assertNull(refresh.getActionView());
        assertEquals("Chime", saved().loaded.items.get(0).title);
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsBySavedStatus() throws Exception {
        open();
        // Deleting the file first shows that stopping the screen writes it anew with all four
        // items.
        app.deleteFile(FILE);
        screen.pause().stop();
        Host.pump();
        assertEquals(4, saved().loaded.items.size());

        retitleSaved("Saved chime");
        screen.restart().start().resume();
        Host.pump();
        assertEquals("Saved chime", title(0).getText().toString());

        screen.pause().stop();
        Host.pump();
        // Forcing STATUS to EXPANDED in the manager's preferences makes the next start expand from
        // the arrays instead of loading, so the first title returns to Chime.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        screen.restart().start().resume();
        Host.pump();
        assertEquals("Chime", title(0).getText().toString());
    }

    @Test
    public void rowTapPlaysAndMarksItLongPressOpensItsMenu() throws Exception {
        Audio438760 a = open();
        // Gives the shadow player media info for the third track's file, with a 600000 ms
        // duration, so tapping its row can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getResources().getStringArray(R.array.Audio438760_track_files)[2]), new ShadowMediaPlayer.MediaInfo(600000, 0));
        rows().getChildAt(2).performClick();
        Host.pump();
        // The playing row's title turns bold while the other rows stay normal.
        assertEquals(Typeface.BOLD, title(2).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, title(1).getTypeface().getStyle());
        assertTrue(rows().getChildAt(2).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // Searches the dialog's entries for the share text so the test does not depend on where
        // share sits in the menu.
        int share = 0;
        while (!entries.getItem(share).toString().equals(a.getString(R.string.audio_context_menu_share)))
            share++;
        shadowOf(menu).clickOnItem(share);
        // Sharing starts an activity whose text is the listening_to string filled with the row's
        // title and address.
        assertEquals(a.getString(R.string.listening_to, "Evening https://example.com/audio/evening.mp3"),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void badFileNamesGiveTheManagersError() throws Exception {
        open();
        List<String> errors = new ArrayList<>();
        // Listens for the manager's error action in the default category; each broadcast's STATUS
        // extra is collected in order.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // An empty file name makes the load fail and then the save fail, giving ERROR_LOADING
        // followed by ERROR_SAVING.
        app.startService(Audio438760_PlaylistManager.createLoadIntent(app, ""));
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio438760_PlaylistManager.class).putExtra(EXTRA + "FILENAME", ""));
        Host.pump();
        assertEquals(List.of("ERROR_LOADING", "ERROR_SAVING"), errors);
    }

    private static Playlist playlist(int size, RepeatMode repeat, ShuffleMode shuffle) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "http://host/" + i + ".mp3";
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        e.repeatMode = repeat;
        e.shuffleMode = shuffle;
        return e.expand(files, new String[] {"a"}, new String[0], new String[] {"asset"}).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        // For every pair of modes with three items, the order is shuffleOrder under SHUFFLE, else
        // 0, 1, 2. At the last item a track end repeats it under ONE_TRACK, wraps to the first
        // under ALL_TRACKS and otherwise gives -1. A manual advance ignores ONE_TRACK, and
        // previous from the first item wraps only under ALL_TRACKS.
        for (ShuffleMode shuffle : ShuffleMode.values()) {
            for (RepeatMode repeat : RepeatMode.values()) {
                Playlist p = playlist(3, repeat, shuffle);
                // Shuffling first fills shuffleOrder before it is read as the expected order.
                p.shuffle();
                List<Integer> order = shuffle == ShuffleMode.SHUFFLE ? p.shuffleOrder : List.of(0, 1, 2);
                boolean wraps = repeat == RepeatMode.ALL_TRACKS;
                // With no current index yet, the first advance returns the first entry of the
                // order.
                assertEquals(order.get(0), (Integer) p.advance(AdvanceReason.MANUAL));
                assertEquals(order.get(1), (Integer) p.advance(AdvanceReason.MANUAL));
                p.setCurrentIndex(order.get(2));
                assertEquals(repeat == RepeatMode.ONE_TRACK ? order.get(2) : wraps ? order.get(0) : -1, (int) p.advance(AdvanceReason.TRACK_ENDED));
                p.setCurrentIndex(order.get(2));
                assertEquals(wraps ? order.get(0) : -1, (int) p.advance(AdvanceReason.MANUAL));
                p.setCurrentIndex(order.get(0));
                assertEquals(wraps ? order.get(2) : -1, p.previous());
                p.setCurrentIndex(order.get(1));
                assertEquals(order.get(0), (Integer) p.previous());
            }
        }
    }

    @Test
    public void shufflePlaysEveryItemOnce() {
        Playlist p = playlist(20, RepeatMode.OFF, ShuffleMode.SHUFFLE);
        List<Integer> played = new ArrayList<>();
        // With RepeatMode OFF, advance on TRACK_ENDED returns -1 after the last item, which ends
        // the loop; twenty distinct indexes matching shuffleOrder show that each item played
        // exactly once.
        for (int i; (i = p.advance(AdvanceReason.TRACK_ENDED)) != -1; )
            played.add(i);
        assertEquals(p.shuffleOrder, played);
        assertEquals(20, new HashSet<>(played).size());
    }

    @Test
    public void savedPlaylistReadsBackEqualAndStaleOrBadFilesAreNotLoaded() throws Exception {
        // Round trip: a shuffled playlist with a folder set is written, read back and compared
        // field by field, so every written field must survive.
        Playlist p = playlist(3, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        p.shuffle();
        p.folder = "audio";
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new PlaylistFile(p).write(out);
        }
        PlaylistFile file = saved();
        assertEquals(PlaylistFile.FileState.READ, file.state);
        Playlist q = new Playlist(file, app);
        assertTrue(q.matches(p));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertArrayEquals(p.titles, q.titles);
        assertEquals(List.of(p.folder, p.repeatMode, p.shuffleMode, p.expandMode), List.of(q.folder, q.repeatMode, q.shuffleMode, q.expandMode));

        // Sleeping 10 ms makes the file older than the 5 ms MAX_AGE_MILLISECS passed to the load,
        // so the manager reports STALE instead of loading it.
        Thread.sleep(10);
        Intent load = Audio438760_PlaylistManager.createLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        // handleIntent runs the load on the test thread, so the status can be read straight after.
        Robolectric.buildIntentService(Audio438760_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.STALE, status());

        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            // A cut-off document makes PlaylistFile end in FAILED, and a load through the manager
            // then reports ERROR_LOADING.
            out.writeBytes("{\"playlistId\":");
        }
        assertEquals(PlaylistFile.FileState.FAILED, saved().state);
        Robolectric.buildIntentService(Audio438760_PlaylistManager.class, Audio438760_PlaylistManager.createLoadIntent(app, FILE)).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }
}
