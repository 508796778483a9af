/*
 * Tests the activity's track info action end to end: each test starts a local HTTP server on a
 * free port, builds and settles the activity, then picks Track info for one playlist entry through
 * its context menu and inspects the resulting dialog or toast. Asset and web tracks get their tags
 * from Robolectric's metadata retriever shadow, while the live entry fetches a status page from
 * the server. The fields page, hold, release and fetches control that server's answer, whether it
 * blocks and how many requests it has seen. Before selecting, playlist entries are reached by
 * reflection and their URLs pointed at the server.
 */
package com.renvafen.ufashifa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist positions of an asset track, a web track and a live stream; they serve as context
     * menu item IDs and as indexes for item().
     */
    private static final int ASSET = 0, WEB = 2, LIVE = 3;
    private HttpServer server;
    private String base;
    /** The server's answer; null answers 404. */
    private volatile String page;
    /**
     * When set, every request blocks on release, which only tearDown counts down, so a fetch stays
     * in flight for the cancel test.
     */
    private volatile boolean hold;
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request the server receives, including one still held.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private ActivityController<Audio438760> controller;
    private Audio438760 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            try {
                if (hold)
                    release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String answer = page;
            byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
            // A length of -1 sends no body, which the 404 uses; otherwise the header carries the
            // exact UTF-8 byte count.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Host.bindServices();
        // The controller is kept so a test can recreate the activity.
        controller = Robolectric.buildActivity(Audio438760.class).setup();
        screen = controller.get();
        Host.pump();
    }

    @After
    public void tearDown() {
        // Releases any held request before stopping, so its handler thread can finish; stop(0)
        // waits for no open exchange.
        release.countDown();
        server.stop(0);
    }

    private AudioItem item(int position) throws Exception {
        // The playlist is private, so reflection reads it; tests set the returned item's url to
        // point that track at the local server.
        Field field = Audio438760.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return ((Playlist)field.get(screen)).getItem(position);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where result callbacks and dialogs are
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses Track info in the track's context menu; returns the fetch it started. */
    private InfoTask<?> select(int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        // Null when the selection started no fetch, as when a live track's status is already
        // known.
        return screen.infoTask;
    }

    private InfoTask<?> trackInfo(int position) throws Exception {
        InfoTask<?> task = select(position);
        // Blocks up to five seconds on the background work and throws TimeoutException past that;
        // idle then delivers the result, so the dialog or toast exists before a test inspects it.
        if (task != null)
            task.get(5, TimeUnit.SECONDS);
        idle();
        return task;
    }

    /** A text of the info dialog, null when hidden. */
    private static String text(int id) {
        // Always reads the most recently shown dialog; an ID that dialog lacks gives
        // NullPointerException.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Every data source opened from a file descriptor, as an asset is, becomes the key
        // "asset", so metadata added under that key answers it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        trackInfo(ASSET);
        assertEquals("Chime", text(R.id.title_text));
        assertEquals("Ann", text(R.id.artist_text));
        // No album tag was added, so that row is hidden and text returns null.
        assertNull(text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A short chime", text(R.id.description_text));
    }

    @Test
    public void webTrackShowsItsTags() throws Exception {
        item(WEB).url = base + "/evening.mp3";
        // Metadata is keyed by the same URL string the item now carries.
        ShadowMediaMetadataRetriever.addMetadata(base + "/evening.mp3", METADATA_KEY_ALBUM, "Dusk");
        trackInfo(WEB);
        assertEquals("Evening", text(R.id.title_text));
        assertEquals("Dusk", text(R.id.album_text));
        assertNull(text(R.id.artist_text));
        assertEquals("A track on the web", text(R.id.description_text));
    }

    @Test
    public void unreadableTrackToasts() throws Exception {
        item(WEB).url = base + "/bad.mp3";
        // The retriever throws for this source, so the screen shows a toast instead of opening the
        // info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/bad.mp3"),
            new IllegalArgumentException());
        trackInfo(WEB);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void liveTrackShowsServerStatus() throws Exception {
        // The fields read as current listeners, online flag, peak, maximum, unique, bitrate and
        // song title; the title keeps its own commas, as "Ann - Song, live" shows.
        page = "<html><body>3,1,10,100,5,128,Ann - Song, live</body></html>";
        item(LIVE).url = base + "/live";
        trackInfo(LIVE);
        assertEquals("Radio\n\nAnn - Song, live", text(R.id.title_text));
        assertEquals("Server is online\nListeners: 3 (5 unique)\nPeak listeners: 10\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("A live stream", text(R.id.description_text));
    }

    @Test
    public void liveTrackWithoutStatusPageShowsTitleAndIsNotFetchedAgain() throws Exception {
        // page stays null, so the server answers 404 and only the track title shows.
        item(LIVE).url = base + "/live";
        trackInfo(LIVE);
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A live stream", text(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The second choice starts no fetch and reopens the info already held, so the server has
        // seen only one request in all.
        assertNull(trackInfo(LIVE));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(R.id.title_text));
        assertEquals(1, fetches.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        hold = true;
        item(LIVE).url = base + "/live";
        InfoTask<?> task = select(LIVE);
        // The latest dialog here is the progress dialog shown while the held fetch runs;
        // cancelling it must cancel the task and clear infoTask.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void infoDialogIsKeptAcrossRecreation() throws Exception {
        // A bare line without the HTML wrapper parses too.
        page = "1,1,1,1,1,64,Song";
        item(LIVE).url = base + "/live";
        trackInfo(LIVE);
        // The activity is destroyed and rebuilt, and the new one must show the same info dialog
        // with the fetched status.
        controller.recreate();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio\n\nSong", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    }

    /**
     * Set by the callback in status(); if neither callback method runs, status() returns the
     * previous call's value.
     */
    private Object told;

    /** Fetches the status page answered by page; returns the track or "url errorState". */
    private Object status(String answer) throws Exception {
        page = answer;
        LiveMetadataTask task = new LiveMetadataTask(track -> { });
        task.onFailure = () -> { };
        // Only this callback records anything; the constructor's listener and onFailure do nothing
        // here.
        task.callback = new TrackCallback() {
            @Override public void onTrackLoaded(LoadedTrack track) { told = track; }
            @Override public void onError(String url, int errorState) { told = url + " " + errorState; }
        };
        // get waits for the background fetch, and idle then runs the callback on the main looper
        // before told is read.
        task.execute(base + "/live").get(5, TimeUnit.SECONDS);
        idle();
        return told;
    }

    @Test
    public void statusPageParsing() throws Exception {
        // Leading spaces are tolerated: " 2,0,4,8,1,96,A, B" gives online 0, current 2, unique 1,
        // peak 4, max 8, bitrate 96 and title "A, B".
        LoadedTrack track = (LoadedTrack)status("<html><body> 2,0,4,8,1,96,A, B</body></html>");
        assertEquals("0 2 1 4 8 96 A, B", track.onlineStatus + " " + track.currentListeners + " "
            + track.uniqueListeners + " " + track.peakListeners + " " + track.maxListeners + " "
            + track.bitrate + " " + track.getInfo());
        // Fewer than seven fields, or non-numeric ones, end in onError with the URL and errorState
        // -3.
        assertEquals(base + "/live -3", status("<html><body>1,1,5</body></html>"));
        assertEquals(base + "/live -3", status("<html><body>Not here, a,b,c,d,e,f</body></html>"));
    }
}
