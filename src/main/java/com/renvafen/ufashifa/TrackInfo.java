/*
 * Holds artist, album and year. read fills them from a retriever and turns any absent tag into an
 * empty string.
 */
package com.renvafen.ufashifa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags read from an asset or web track; a missing tag is "". */
class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";

    /** Reads the tags of the retriever's track, then releases the retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever) throws IOException {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The retriever is released only after all three reads, because extractMetadata can't be
        // used on it afterwards; callers must not reuse it.
        retriever.release();
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a key the track lacks.
        return value != null ? value : "";
    }
}
