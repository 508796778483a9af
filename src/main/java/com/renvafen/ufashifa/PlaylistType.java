/*
 * The two playlist kinds a player screen can show: stream or podcast.
 */
package com.renvafen.ufashifa;

/**
 * The kind of playlist a player screen shows.
 */
public enum PlaylistType {
    STREAM, PODCAST
}
