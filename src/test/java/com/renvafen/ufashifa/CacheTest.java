/*
 * Tests the download cache end to end on Robolectric. A local HttpServer serves a 20,000-byte body
 * for the screen's web track, and Host binds the audio and cache services and runs each service
 * that gets started. Each test drives the screen's context menu or the cache service's intents,
 * then checks the CacheItem state, the file on disk and the saved cache map. The server sends the
 * body in two 10,000-byte halves, so a test can hold back the second half and cancel mid-transfer.
 * The later tests check AudioCacheMap on its own: merge rules, createPath naming and a
 * byte-identical save round trip.
 */
package com.renvafen.ufashifa;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Downloads: the screen's context menu on its web track (served from 127.0.0.1), the cache
 * service's intents, the screen's cache file and sync task, and the map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * A web URL that no test serves; it is used where only the map key matters or where no request
     * goes out.
     */
    private static final String WEB = "https://example.com/audio/evening.mp3", X = "com.renvafen.ufashifa.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All zero bytes. Its length is also the progress maximum that the download notification must
     * show.
     */
    private final byte[] body = new byte[20000];
    private HttpServer server;
    /**
     * The Content-Type the server answers with; tests set an HTML type to make the download be
     * refused.
     */
    private String type = "audio/mpeg", url;
    /**
     * halfSent opens once the first half is flushed. gate, when a test sets it, holds back the
     * second half for up to five seconds.
     */
    private CountDownLatch halfSent = new CountDownLatch(1), gate;
    private ActivityController<Audio438760> controller;
    private Audio438760 screen;
    private AudioCacheService cache;

    @Before
    public void serve() throws IOException {
        // Clears any shared map left over from an earlier test before anything reads it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            // Declares the full 20,000-byte length even though the body goes out in two writes.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 10000);
                out.flush();
                halfSent.countDown();
                // Only the cancel test sets gate; in every other test the second half follows at
                // once.
                if (gate != null)
                    gate.await(5, SECONDS);
                out.write(body, 10000, 10000);
            } catch (InterruptedException e) {
                // The handler may throw only IOException among checked types, so the interruption
                // is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        // Keeps evening.mp3 as the last segment, so paths derived from url end the same way.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/evening.mp3";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the screen with map as the shared cache (none: it is loaded), its web track served here. */
    private void open(AudioCacheMap map) throws Exception {
        // This must come before registering map, because bindServices clears the shared maps, and
        // before the screen is built, so its binds connect.
        Host.bindServices();
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        controller = Robolectric.buildActivity(Audio438760.class).setup();
        screen = controller.get();
        // Runs the services the screen started while it was being created.
        Host.pump();
        cache = Host.cache;
        // The screen's playlist is private, so reflection is used to point the web track, item 2,
        // at the local server.
        Field playlist = Audio438760.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        ((Playlist)playlist.get(screen)).getItem(2).url = url;
    }

    /**
     * Builds a map holding one entry for url with the given path, cached flag and saved position.
     */
    private AudioCacheMap entry(String path, boolean cached, int position) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, path);
        map.setCached(url, cached);
        map.setPosition(url, position);
        return map;
    }

    /** Picks the web track's context menu entry of the group, which the menu must offer. */
    private void select(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemMenu(menu, 2);
        MenuItem picked = null;
        // When several entries share the group, the last one wins.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                picked = menu.getItem(i);
        assertNotNull("group " + group, picked);
        screen.onContextItemSelected(picked);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds in all. The main looper is idled on each
     * pass so posted results land, and the test fails if the condition is still false at the end.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void download() throws Exception {
        open(null);
        // Group 12 starts the download; the next started service intent is then handed to
        // FileDownloader.
        select(12);
        shadowOf(getMainLooper()).idle();
        // Runs the download on the test thread instead of through Host.pump, so the looper tasks
        // it posts can be stepped one at a time.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).runOneTask(); // DOWNLOADING
        shadowOf(getMainLooper()).runOneTask(); // first PROGRESS
        // The progress maximum must equal the server's declared length of 20,000 bytes.
        Notification shown = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Host.pump(); // DOWNLOADED, then the saver

        CacheItem item = cache.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // The file sits in the map's directory and holds exactly the bytes that were served.
        assertEquals(cache.cacheMap.getDirectory(), new File(item.path).getParent());
        assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
        // The map is reloaded from disk, which shows that the saver wrote it and the entry isn't
        // only in memory.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void downloadAndPlay() throws Exception {
        open(null);
        // The shadow player prepares only known sources, so the local path the cache will use for
        // url is registered in advance.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cacheMap.createPath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Group 11 downloads the track and then plays it.
        select(11);
        Host.pump();
        assertEquals(url, Host.audio.getCurrentItem().url);
        // Playback comes from the downloaded file, not from the network.
        assertFalse(Host.audio.isStreaming());
    }

    @Test
    public void cancel() throws Exception {
        // Holds back the server's second half, so the cancel arrives mid-transfer.
        gate = new CountDownLatch(1);
        open(null);
        select(12);
        Intent download = shadowOf(app).getNextStartedService();
        // startCommand hands the intent to the IntentService's worker thread, which leaves the
        // test thread free to send the cancel.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1).get();
        // Waits until the first 10,000 bytes are out, so the transfer is under way.
        assertTrue(halfSent.await(5, SECONDS));
        // Group 13 cancels. Its intent goes to the same downloader instance with start id 2, so
        // the running instance receives it.
        select(13);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the held second half.
        gate.countDown();
        waitFor(() -> cache.getItem(url).state == CacheItem.State.CANCELLED);
        // The partly written file must be gone.
        assertFalse(new File(cache.getItem(url).path).exists());
    }

    @Test
    public void refusesHtml() throws Exception {
        // An HTML answer must be refused even though the status is 200.
        type = "text/html; charset=utf-8";
        open(null);
        select(12);
        Host.pump();
        assertEquals(CacheItem.State.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getItem(url).path).exists());
    }

    @Test
    public void deleteDownload() throws Exception {
        // A real file, recorded below as a cached download, so its deletion can be seen on disk.
        File file = new File(app.getFilesDir(), "evening.mp3");
        file.createNewFile();
        open(entry(file.getPath(), true, 0));
        // Group 19 deletes the download; both the cached flag and the file must go.
        select(19);
        waitFor(() -> !cache.isCached(url) && !file.exists());
    }

    @Test
    public void rewind() throws Exception {
        // An entry that is not cached but has a saved position of 5000 ms.
        open(entry("", false, 5000));
        // Group 18 resets the saved position to 0.
        select(18);
        assertEquals(0, cache.getItem(url).position);
    }

    @Test
    public void serviceIntents() throws Exception {
        // There is no screen here; the intents go straight to the cache service and Host.pump runs
        // them.
        Host.bindServices();
        cache = Host.cache;
        app.startService(new Intent("com.renvafen.ufashifa.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
        Host.pump();
        String path = cache.getItemPath(url);
        assertTrue(cache.isCached(url) && new File(path).exists());
        // The same download again, for a URL that is already cached.
        app.startService(new Intent("com.renvafen.ufashifa.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
        Host.pump(); // already in the cache: nothing is left holding the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Saves the current map as x.dat, then loads x.dat as a map of its own.
        app.startService(new Intent("com.renvafen.ufashifa.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "x.dat"));
        app.startService(new Intent("com.renvafen.ufashifa.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "x.dat"));
        Host.pump();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("x.dat");
        // The loaded map is a separate object from the service's map, yet it holds the downloaded
        // entry.
        assertTrue(loaded != cache.cacheMap && loaded.isCached(url));
        // Overwrites x.dat with an empty map.
        new AudioCacheMap(null).save(app, "x.dat");
        app.startService(new Intent("com.renvafen.ufashifa.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "x.dat"));
        Host.pump(); // a second load of the file is read again
        assertFalse(AudioCacheService.getCacheMap("x.dat").isCached(url));

        app.startService(new Intent("com.renvafen.ufashifa.AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
        Host.pump();
        // Deletion finishes in the background, hence waitFor.
        waitFor(() -> !cache.isCached(url) && !new File(path).exists());

        // With no active network, download must refuse at once and give up the foreground.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(WEB, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadAfterSwitchingCacheFilesIsReleased() throws Exception {
        // The first attempt is refused as HTML.
        type = "text/html";
        Host.bindServices();
        cache = Host.cache;
        // A second map, cleared so that the service loads it, becomes current while the download
        // is queued.
        AudioCacheService.registerCacheMap("other.dat", null);
        cache.queueDownload(url);
        cache.switchCurrentFile("other.dat", false);
        Host.pump();
        // The failed download must still give up the foreground after the switch.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Once the server sends audio again, the same URL must download normally, so no leftover
        // state from the failed attempt blocks it.
        type = "audio/mpeg";
        cache.queueDownload(url);
        Host.pump();
        assertTrue(cache.isCached(url));
    }

    @Test
    public void autoplayDownloadForAnotherCacheFilePlaysAndIsReportedOnce() throws Exception {
        Host.bindServices();
        cache = Host.cache;
        // A ready empty map for the switch, so nothing is read from disk.
        AudioCacheService.registerCacheMap("other.dat", new AudioCacheMap(null));
        List<String> told = new ArrayList<>();
        // Collects the actions of both broadcasts: test.PLAY is sent globally, DOWNLOADED locally.
        BroadcastReceiver note = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { told.add(intent.getAction()); }
        };
        app.registerReceiver(note, new IntentFilter("test.PLAY"));
        IntentFilter downloaded = new IntentFilter("com.renvafen.ufashifa.AudioCache.broadcast.DOWNLOADED");
        // The filter lists the default category as well, because an intent matches only if the
        // filter lists every category the intent carries.
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(note, downloaded);
        cache.switchCurrentFile("audio_cache.dat", false);
        // Started while audio_cache.dat is current, with a PendingIntent that sends test.PLAY.
        cache.download(url, false, true, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // The current file is switched before the download runs.
        cache.switchCurrentFile("other.dat", true);
        Host.pump();
        // The two broadcasts arrive in no fixed order, so the list is sorted before comparing;
        // each must appear exactly once.
        told.sort(null);
        assertEquals(List.of("com.renvafen.ufashifa.AudioCache.broadcast.DOWNLOADED", "test.PLAY"), told);
        // The entry is written to the file the download started under, and the service still
        // reports the URL as cached.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url) && cache.isCached(url));
    }

    @Test
    public void screenCacheMergedAndDeleted() throws Exception {
        // The screen's own older cache file, holding a position for the web URL.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPosition(WEB, 7000);
        own.save(app, "Audio438760_cache.dat");
        open(null);
        // Once merged into the shared map, the screen's file is deleted, and the shared map now
        // holds its 7000 ms position.
        waitFor(() -> !app.getFileStreamPath("Audio438760_cache.dat").exists());
        assertEquals(7000, AudioCacheService.getCacheMap("audio_cache.dat").getItem(WEB).position);
    }

    @Test
    public void syncClearsFlagOfMissingFile() throws Exception {
        // The entry key must match the playlist's web URL, so the served URL is not used here.
        url = WEB;
        // The entry claims to be cached at a path that doesn't exist.
        open(entry("/missing/evening.mp3", true, 0));
        controller.stop().start(); // back on the screen, its playlist is there for the sync
        waitFor(() -> !cache.isCached(WEB));
    }

    @Test
    public void mergeKeepsEntryInUseAndDownloads() throws Exception {
        List<String> deleted = new ArrayList<>();
        // mine's callback records the second argument it receives; the assertion at the end shows
        // this is the path of the deleted file.
        AudioCacheMap mine = new AudioCacheMap((f, key, ok) -> deleted.add(key)), theirs = new AudioCacheMap(null);
        File old = new File(app.getFilesDir(), "old.mp3");
        old.createNewFile();
        // Entry a is cached in both maps, at different paths.
        mine.setPath("a", old.getPath());
        mine.setCached("a", true);
        theirs.setPath("a", "/new.mp3");
        theirs.setCached("a", true);
        // Entry b is cached in mine, while theirs holds only a position.
        mine.setCached("b", true);
        theirs.setPosition("b", 3);
        // Entry c has a position in both maps.
        mine.setPosition("c", 1);
        theirs.setPosition("c", 2);
        // Entry d exists only in theirs, and is queued.
        theirs.setStatus("d", CacheItem.State.QUEUED);
        mine.merge(theirs);

        // For a, theirs' path replaces mine's.
        assertEquals("/new.mp3", mine.getPath("a"));
        // b stays cached and keeps position 0; theirs' 3 is ignored.
        assertTrue(mine.isCached("b") && mine.getItem("b").position == 0);
        // For c, theirs' position 2 replaces mine's 1.
        assertEquals(2, mine.getItem("c").position);
        // d is added with its queued state.
        assertEquals(CacheItem.State.QUEUED, mine.getState("d"));
        // The replaced file is deleted in the background and reported through the callback.
        waitFor(() -> !old.exists() && deleted.contains(old.getPath()));
    }

    @Test
    public void createPath() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Two URLs on different hosts that share the same last segment.
        String a = map.createPath("http://a.example/x/track.mp3"), b = map.createPath("http://b.example/track.mp3");
        assertNotEquals(a, b);
        // The same URL always yields the same path.
        assertEquals(a, map.createPath("http://a.example/x/track.mp3"));
        for (String path : new String[] {a, b}) {
            assertEquals(map.getDirectory(), new File(path).getParent());
            // Each path lies in the map's directory and ends with an underscore followed by the
            // URL's file name.
            assertTrue(path.endsWith("_track.mp3"));
        }
    }

    @Test
    public void saveReadsBackEqual() throws Exception {
        // Covers a path, a flag, a position and two states, one of them on an entry that has no
        // path.
        AudioCacheMap map = entry("/a.mp3", true, 42);
        map.setStatus(url, CacheItem.State.PAUSED);
        map.setStatus("other", CacheItem.State.QUEUED);
        map.save(app, "a.dat");
        // Loading and then saving again must produce a byte-identical file, so no field is lost or
        // reordered.
        AudioCacheMap.load(app, "a.dat").save(app, "b.dat");
        assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("a.dat").toPath()), Files.readAllBytes(app.getFileStreamPath("b.dat").toPath()));
        assertEquals(42, AudioCacheMap.load(app, "a.dat").getItem(url).position);
    }
}
