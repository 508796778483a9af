/*
 * Holds a track's mutable cache status as public fields that users of the map read and write
 * directly; a fresh item is uncached, with an empty path, state NONE and zero progress and
 * position.
 */
package com.renvafen.ufashifa;

/**
 * One entry of an AudioCacheMap: whether the track's file is downloaded and where, the state of
 * its download or playback, the download progress and the saved playback position.
 */
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public String path = "";
    public State state = State.NONE;
    public int progress;
    /** Playback position in ms, kept by setPosition. */
    public int position;

    /** A new entry that belongs to no map, for keys a map doesn't hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
