/*
 * Holds a list of playlists, with the current one at playlistIndex, and a single MediaPlayer for
 * the current item. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT into calls to play,
 * stop and the playlist's previous and advance. A PLAY for a playlist the service doesn't hold
 * fires the request's load intent and waits for handOver. play chooses the source and prepares
 * asynchronously, onPrepared seeks to the saved position and starts, and release saves the
 * position reached. Every state change goes through setState, which updates the foreground
 * notification and broadcasts the new state.
 */
package com.renvafen.ufashifa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the current item of its current playlist with a MediaPlayer: an asset, the downloaded copy
 * kept by the audio cache, or the web URL. It takes its commands as started intents and reports
 * through local broadcasts. While a track plays or prepares it runs in the foreground, so playback
 * outlives the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.renvafen.ufashifa.audio.action.";
    private static final String BROADCAST = "com.renvafen.ufashifa.broadcast.";
    private static final String EXTRA = "com.renvafen.ufashifa.extra.";
    /** The shared cache, whose entries keep a downloaded copy and the position reached in a track. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";

    /**
     * Set in onCreate and cleared in onDestroy; it is volatile because handOver reads it from the
     * thread that loaded a playlist.
     */
    private static volatile AudioService instance;

    /** Index of the current playlist in playlists; a handed playlist goes first, at 0. */
    public int playlistIndex;
    /**
     * Position 0 holds the most recently set playlist.
     */
    private final List<Playlist> playlists = new ArrayList<>();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private AudioItem item;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and release. Position, duration and seek are ignored at other
     * times, since a MediaPlayer that hasn't been prepared can't serve them.
     */
    private boolean prepared;
    /**
     * Set by play when the track comes from its URL rather than from an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set by setAutoPlay and forced on by requestPlaylist; receivePlaylist plays the waiting track
     * only when this is true.
     */
    private boolean autoPlay;
    /**
     * Taken from the last PLAY intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    // A PLAY request waiting for its playlist from the playlist manager
    private String pendingPlaylistId;
    private int pendingTrack;

    static void onPlaylistLoaded(Playlist playlist) { handOver(playlist); }
    static void onPlaylistExpanded(Playlist playlist) { handOver(playlist); }

    /**
     * A playlist arrives on whatever thread loaded it, so the handover is posted to the main
     * looper, where the service's callbacks run. If no service is running, the playlist is
     * dropped.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(playlist);
                }
            });
    }

    /**
     * Gives a playlist built again for the one playing the index of the track the service plays, so
     * the screen's merge finds the selection in place; then serves a waiting PLAY request.
     */
    private void receivePlaylist(Playlist playlist) {
        // This runs before the pending-id check, so even a playlist nobody is waiting for gets the
        // current index copied into it.
        if (playlist.matches(getPlaylist()))
            playlist.setCurrentIndex(getPlaylist().getCurrentIndex());
        // Any playlist other than the awaited one stops here and is not stored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(playlist.playlistId))
            return;
        pendingPlaylistId = null;
        setPlaylist(playlist);
        // setPlaylist put the playlist at position 0, so index 0 makes it the current one.
        playlistIndex = 0;
        if (autoPlay)
            play(pendingTrack);
    }

    public PlaybackState getState() { return state; }

    public Playlist getPlaylist() {
        // An index outside the list, for example 0 when no playlists are held, yields null.
        return playlistIndex >= 0 && playlistIndex < playlists.size() ? playlists.get(playlistIndex) : null;
    }

    /** Puts the playlist first among those held, in place of one with the same id. */
    public void setPlaylist(Playlist playlist) {
        if (playlist == null)
            return;
        // Only the first match is removed, and the new playlist goes in front, moving the others
        // back by one. playlistIndex is not adjusted here, so callers set it afterwards.
        for (int i = 0; i < playlists.size(); i++)
            if (playlists.get(i).matches(playlist)) {
                playlists.remove(i);
                break;
            }
        playlists.add(0, playlist);
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    /**
     * -1 means nothing is prepared; getDuration uses the same value.
     */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }
    public int getDuration() { return prepared ? player.getDuration() : -1; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isPrepared() { return prepared; }
    public boolean isStreaming() { return streaming; }
    /** Active unless a track is paused, so a paused track is not restarted by autoplay. */
    public boolean isActive() { return state != PlaybackState.Paused; }

    public String getTrackTitle() {
        if (item == null)
            return getString(R.string.no_track);
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    public AudioItem getCurrentItem() { return item; }

    public void seekTo(int position) {
        if (prepared)
            player.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist playlist = getPlaylist();
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist playlist = getPlaylist();
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist playlist = getPlaylist();
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;

        // The channel must exist before startForeground uses it on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the ongoing playback notification silent.
            NotificationChannel chan = new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);

            chan.setShowBadge(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(chan);
        }
    }

    /** Shows the track's title; a tap opens the screen, which is told it comes from here. */
    private Notification getNotification() {
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are refreshed each time the notification is rebuilt.
        Intent open = new Intent(this, Audio438760.class).putExtra("fromNotification", true);

        return new NotificationCompat.Builder(this, CHANNEL).setContentTitle(getTrackTitle())
                   .setCategory(NotificationCompat.CATEGORY_SERVICE)
                   .setSmallIcon(android.R.drawable.ic_media_play)
                   .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false)
                   .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    @Override public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Playlist playlist = getPlaylist();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            // A playlist with no track chosen yet (-1) starts at its first track
            int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a PLAYLIST_ID the current playlist is used; with one, -1 from indexOf means
            // the playlist must be fetched first. For example, id "p2" held at position 1 sets
            // playlistIndex to 1 and plays from there.
            int held = id != null ? indexOf(id) : playlistIndex;
            if (held == -1)
                requestPlaylist(id, index, intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            else {
                playlistIndex = held;
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing; during Preparing or an existing pause it does
            // nothing. The position is saved so the track can resume there even after the service
            // stops.
            if (state == PlaybackState.Playing) {
                player.pause();
                savePosition(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            // previous and advance return -1 when there is no track to move to, and playOrStop
            // then stops playback.
            playOrStop(playlist.previous());
        } else if (getNextAction().equals(action) && playlist != null) {
            playOrStop(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // another command arrives.
        return START_NOT_STICKY;
    }

    private int indexOf(String playlistId) {
        for (int i = 0; i < playlists.size(); i++)
            if (playlistId.equals(playlists.get(i).playlistId))
                return i;
        return -1;
    }

    /** Asks the playlist manager for a playlist the service doesn't hold; its track plays once it is handed over. */
    private void requestPlaylist(String id, int track, PendingIntent loadIntent) {
        // Only one request can wait at a time; a second request replaces the first one's id and
        // track.
        pendingPlaylistId = id;
        pendingTrack = track;
        autoPlay = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent clears the wait, so a playlist with that id that arrives
            // later is not played.
            pendingPlaylistId = null;
        }
    }

    /** Plays the track at index of the current playlist, resuming it when it is the paused one. */
    private void play(int index) {
        Playlist playlist = getPlaylist();
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The index is stored even when that track is already playing, so the list shows the
        // selection.
        playlist.setCurrentIndex(index);
        AudioItem next = playlist.getItem(index);
        if (prepared && AudioItem.isSameTrack(next, item)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // release saves the position under the current item's URL, so it must run before item is
        // replaced.
        release();
        item = next;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        // Preparing already puts the service in the foreground, so playback survives while the
        // source buffers.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Saved positions and downloaded copies come from the shared cache map. When that map
        // isn't registered, the URL is streamed and positions are not kept.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        streaming = false;
        try {
            if (item.isAssetFile()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder; for example, folder "tracks"
                // and url "a.mp3" open tracks/a.mp3, and with no folder the URL is the asset name
                // itself.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)) {
                    // The descriptor may be closed once setDataSource returns, because the player
                    // keeps its own reference to it.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists()) {
                // A cached entry is used only while its file still exists; if the file has been
                // removed, the track is streamed from its URL instead.
                player.setDataSource(cache.getPath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A setDataSource failure stops the service and broadcasts ERROR, just as a player
            // error does.
            fail();
        }
    }

    private void playOrStop(int index) {
        if (index == -1)
            stop();
        else
            play(index);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Releases the player, keeping the position reached in the track's cache entry. */
    private void release() {
        if (player == null)
            return;
        // A player that never prepared has no valid position, so only a prepared one saves where
        // it was.
        if (prepared)
            savePosition(player.getCurrentPosition());
        player.release();
        player = null;
        prepared = false;
    }

    private void savePosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // The position is written under the current item's URL; it stays set after release, so
        // onCompletion can still save it.
        if (cache != null)
            cache.setPosition(item.url, position);
    }

    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_player_error)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist playlist = getPlaylist();
        if (playlist != null)
            playlist.playerState = newState;
        // Playing and Preparing keep the service in the foreground with the track's notification;
        // Paused and Stopped take it out of the foreground and remove the notification.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
            startForeground(R.id.audio_player_notification, getNotification());
        else
            stopForeground(true);
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override public void onPrepared(MediaPlayer mp) {
        prepared = true;
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A saved position resumes the track there; for example, 90000 ms seeks to 1:30 before
        // start. A position of 0, kept after a track has completed, starts from the beginning.
        int position = cache != null ? cache.getItem(item.url).position : 0;
        if (position > 0)
            mp.seekTo(position);
        // start runs right after seekTo without waiting for the seek to finish; the finished seek
        // is reported later as POSITION_CHANGED.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The finished track starts over next time; the playlist's repeat and shuffle modes pick the next one. */
    @Override public void onCompletion(MediaPlayer mp) {
        // release saves the end position, and savePosition(0) then overwrites it, so the track
        // plays from the start next time.
        release();
        savePosition(0);
        // An index of -1 from advance ends playback through playOrStop.
        playOrStop(getPlaylist().advance(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }
}
