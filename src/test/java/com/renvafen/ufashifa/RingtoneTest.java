/*
 * Tests setting a track as ringtone, notification or alarm sound from the screen's context menu,
 * together with SetRingtoneService, which copies the sound and registers it. setUp mounts external
 * storage, makes the player and cache services unbindable, installs MediaStand as the media store
 * and runs the playlist manager's started intents by hand so the track list exists. select() makes
 * a context-menu choice and returns the service the screen started, or null when it refused. run()
 * executes the service on an intent and returns the first local broadcast it sent. Granted
 * permissions and the write-settings app op decide whether select() starts anything.
 */
package com.renvafen.ufashifa;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio438760 screen;

    @Before
    public void setUp() {
        // Storage is mounted by default; refusesWithoutStorage switches it to removed before
        // selecting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The sound jobs need neither the player nor the download cache.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        // Building the screen starts the playlist manager. The loop below feeds each started
        // intent to a manager built for it and idles the main looper between them, so broadcasts
        // arrive before the next intent.
        screen = Robolectric.buildActivity(Audio438760.class).setup().get();
        // The playlist manager loads the playlist, else expands it from the track arrays.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
            Robolectric.buildIntentService(Audio438760_PlaylistManager.class, i).create().get().onHandleIntent(i);
    }

    /** A media store of a device where apps register their files by path. */
    public static class MediaStand extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert returns id 1 appended to the given URI, so the default sound checked later
         * is the external content URI followed by /1.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return null; }
        /**
         * query returns null for every lookup.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The group picks the sound type (1 ringtone, 2 notification, 3 alarm, as these tests use
     * them) and the item id picks the track row; a null result means the screen started no
     * service.
     */
    private Intent select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package; MODE_ERRORED makes the
     * screen ask for the system settings screen first.
     */
    private void writeSettings(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Prefix of the service's broadcast actions and intent extras.
     */
    private static final String SERVICE = "com.renvafen.ufashifa.SetRingtoneService.";

    /** Runs the service on the intent and returns its broadcast. */
    private Intent run(Intent intent) {
        // Each call gets a fresh list and receiver, so it returns its own run's first broadcast
        // even though receivers from earlier calls stay registered.
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        // onHandleIntent runs on the test thread; idling the main looper then delivers the local
        // broadcasts, and get(0) throws if none was sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return got.get(0);
    }

    /**
     * Track 0 is chime.wav from the assets. The copy must match the asset byte for byte, be
     * inserted with its path and the type's flag, and become the default sound for the type.
     */
    private void assertSetAs(int group, int type, String folder) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(SERVICE + "RINGTONE_SET", run(select(group, 0)).getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "chime.wav");
        assertArrayEquals(app.getAssets().open("chime.wav").readAllBytes(), Files.readAllBytes(file.toPath()));
        // The first insert recorded by the shadow resolver is the one made by this run.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, values.getAsBoolean(type == TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
    }

    /**
     * A refusal starts no service and shows a toast built from the message and its arguments.
     */
    private void assertRefused(int group, int track, int message, Object... args) {
        assertNull(select(group, track));
        assertEquals(screen.getString(message, args), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAssetAsNotificationSound() throws Exception {
        assertSetAs(2, TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void setsAssetAsAlarm() throws Exception {
        assertSetAs(3, TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void refusesRingtoneWithoutPhone() {
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a phone the ringtone group is refused even though storage is granted.
        assertRefused(1, 0, R.string.unable_to_set_ringtone_on_wifi);
    }

    @Test
    public void refusesLiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 3 is the live stream, which is refused for the alarm group with the sound's name
        // in the message.
        assertRefused(3, 3, R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound));
    }

    @Test
    public void refusesWithoutStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertRefused(2, 0, R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound));
    }

    @Test
    public void asksForWriteSettingsThenStorage() {
        // With write settings refused, the positive dialog button opens
        // ACTION_MANAGE_WRITE_SETTINGS. Once the op is allowed and the result comes back, the
        // screen goes on to request storage with code 2, the code deniedStorageSetsNothing
        // answers.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertNull(select(2, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent system = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(system, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deniedStorageSetsNothing() {
        // Without storage granted, the screen requests it and starts nothing, and a denied result
        // leaves nothing started.
        assertNull(select(2, 0));
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void copiesWebFileOrReportsError() throws Exception {
        // A local server on a free port sends four bytes for /web.wav; /none.wav has no handler,
        // so that request fails and the service must broadcast ERROR naming the title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web.wav", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("RIFF".getBytes());
            x.close();
        });
        server.start();
        try {
            AudioItem item = new AudioItem();
            item.title = "Web";
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            item.url = host + "/web.wav";
            // The intent is built directly with the item and type extras, without going through
            // the screen.
            Intent intent = new Intent().putExtra(SERVICE + "AUDIO_ITEM", item).putExtra(SERVICE + "RINGTONE_TYPE", TYPE_ALARM);
            assertEquals(SERVICE + "RINGTONE_SET", run(intent).getAction());
            // The copy is named after the last part of the address and placed in the alarms folder
            // for TYPE_ALARM.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "web.wav");
            assertEquals("RIFF", new String(Files.readAllBytes(file.toPath())));
            item.url = host + "/none.wav";
            Intent error = run(intent);
            assertEquals(SERVICE + "ERROR", error.getAction());
            assertEquals(screen.getString(R.string.unable_to_set_sound, "Web"), error.getStringExtra("com.renvafen.ufashifa.extra.ERROR_MESSAGE"));
        } finally {
            server.stop(0);
        }
    }
}
