/*
 * Reads the stored playlist type, or STREAM when none is stored.
 */
package com.renvafen.ufashifa;

import android.content.Context;

/**
 * The player's podcast settings, kept in their own preferences file.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaylistType getPlaylistType(Context context) {
        // If the stored string names no constant, valueOf throws IllegalArgumentException.
        return PlaylistType.valueOf(context.getSharedPreferences("com.renvafen.ufashifa.PodcastPreferences", Context.MODE_PRIVATE)
            .getString("PLAYLIST_TYPE", PlaylistType.STREAM.name()));
    }
}
