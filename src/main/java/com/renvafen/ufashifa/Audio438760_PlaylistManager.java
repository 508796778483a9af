/*
 * Background worker that loads, expands and saves a playlist, one request at a time on the
 * IntentService queue, and reports each outcome through local broadcasts. LOAD reads a file into a
 * Playlist, EXPAND rebuilds the current playlist from four string-array resources and can chain
 * into a save, and SAVE writes the current playlist to an app-private file. Progress is kept in a
 * status field and mirrored to shared preferences, so static helpers such as isLoading can read it
 * from other components. A CANCEL intent arrives through onStartCommand and flags the running file
 * or expander, which the worker checks afterwards.
 */
package com.renvafen.ufashifa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renvafen.ufashifa.Playlist.PlaylistExpander;
import com.renvafen.ufashifa.Playlist.PlaylistExpander.ExpandState;
import com.renvafen.ufashifa.Playlist.PlaylistFile;
import com.renvafen.ufashifa.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438760_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; this class sets it after a successful load or
     * expansion and reads it for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The expander and file in use are kept in fields so onStartCommand and onDestroy can cancel
     * them from another thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistFile playlistFile;
    /**
     * In-memory copy of the latest status; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD request; the zero maximum age turns off the staleness check in loadPlaylist,
     * so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio438760_PlaylistManager.class);
        intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file, rejects it if cancelled, failed or too old, and otherwise wraps it in a
     * Playlist, marks it FRESH and tells AudioService. Returns null on every failure, having set a
     * status that onHandleIntent reports, except for a cancel, which onHandleIntent detects
     * itself.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliseconds) {
        playlistFile = new PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Captured before the read, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, file);

            // A cancelled read returns null without changing the status; onHandleIntent then
            // reports CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.state == FileState.FAILED) {
                if (playlistFile.state == FileState.FAILED)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // A non-positive maximum age disables the staleness check.
            long age = now - playlistFile.timestamp;
            // Example: with a maximum of 86400000 ms and a file stamped 90000000 ms ago, age
            // exceeds the limit and the result is STALE; a negative age, from a timestamp in the
            // future, is also treated as stale.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Lets other components query progress without talking to the service; an absent STATUS key
     * means UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences("com.renvafen.ufashifa.Audio438760.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.renvafen.ufashifa.Audio438760.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Writes the playlist to an app-private file and broadcasts PLAYLIST_SAVED; a null playlist,
     * an empty name or an I/O failure sets ERROR_SAVING and broadcasts ERROR instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            // WRITING marks a write in progress for onDestroy, which leaves it alone while the
            // status is SAVING.
            playlistFile.state = FileState.WRITING;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.write(out);
                playlistFile.state = FileState.WRITTEN;
            } catch (IOException e) {
                // The file state is marked FAILED before rethrowing, and the outer handler then
                // reports ERROR_SAVING.
                playlistFile.state = FileState.FAILED;
                throw e;
            } finally {
                // close sits in an inner finally so the stream is closed even if flush throws; an
                // exception from either still reaches the outer catch.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }

            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name under STATUS with commit, which writes
     * synchronously, so a static reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings = getSharedPreferences("com.renvafen.ufashifa.Audio438760.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared by the failure paths; the broadcast carries the current status name, plus the file
     * name and playlist id when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, because an expansion ends with a save when
        // SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio438760_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio438760_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every path in onHandleIntent sends through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service stops, a read or write still marked in progress is flagged CANCELLED
        // unless a save is under way, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == FileState.READING || playlistFile.state == FileState.WRITING)) {
            playlistFile.state = FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; each branch sets a status
     * first and sends its outcome as a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            String action = intent.getAction();
            Resources res;
            Playlist expandedPlaylist;
            if (("com.renvafen.ufashifa.Audio438760.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than 86400000 ms count as stale; createLoadIntent
                // passes 0 instead.
                long maxAge = intent.getLongExtra("com.renvafen.ufashifa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel that came in late discards even a playlist
                // that finished loading and reports CANCELLED_LOADING.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastLoaded.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees it.
                        setCurrentPlaylist(playlist);
                        broadcastLoaded.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", filename);
                        broadcastLoaded.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastLoaded);
                    }
                    return;
                }
                // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells receivers
                // which.
                Intent broadcastNotLoaded = new Intent();
                broadcastNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastNotLoaded.addCategory("android.intent.category.DEFAULT");
                broadcastNotLoaded.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.STATUS", status.name());
                broadcastNotLoaded.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastNotLoaded);
            } else if (("com.renvafen.ufashifa.Audio438760.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.playlistId;
                // The four resource ids name string arrays handed to the expander in this order:
                // files, titles, descriptions and track types.
                int filesResId = intent.getIntExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.renvafen.ufashifa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.renvafen.ufashifa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.renvafen.ufashifa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME");
                // A save after expanding needs both a non-empty file name and SAVE_AFTER_EXPANDING
                // set to true.
                boolean filenameSpecified = filename != null && !"".equals(filename);
                boolean saveAfterExpanding = intent.getBooleanExtra("com.renvafen.ufashifa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // This catches a CANCEL that arrived before the expansion started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                } else {
                    res = null;
                }
                if (res != null) {
                    // The expander is seeded with the current playlist's id, name, title,
                    // description, subtitle and summary.
                    playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.name);
                    if (playlistExpander != null) {
                        playlistExpander.title = playlist.title;
                        playlistExpander.description = playlist.description;
                        playlistExpander.subtitle = playlist.subtitle;
                        playlistExpander.summary = playlist.summary;
                        expandedPlaylist = playlistExpander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel during the expansion is detected here through the expander; an expander
                // that was never created counts as not cancelled.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // current one, so a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastExpanded.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastExpanded.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }
                        if (filenameSpecified && saveAfterExpanding) {
                            // The save runs on this same worker thread and sets its own SAVING,
                            // SAVED or ERROR_SAVING status, replacing EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (("com.renvafen.ufashifa.Audio438760.PlaylistManager.action.SAVE").equals(action)) {
                // SAVING is set here and again in savePlaylist; a missing file name is reported by
                // savePlaylist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because queued intents wait behind the one
        // running; the intent still goes to super, which queues it, and onHandleIntent has no
        // branch for it.
        if (intent != null && ("com.renvafen.ufashifa.Audio438760.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
