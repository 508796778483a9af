/*
 * Feeds an asset track to TagTask's MediaMetadataRetriever by descriptor, start offset and length,
 * because an asset can be a slice of a larger file rather than a file of its own.
 */
package com.renvafen.ufashifa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its AssetFileDescriptor, which it closes. */
class AssetMetadataTask extends TagTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) { super(listener); }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) throws IOException {
        // try-with-resources closes the descriptor even when setDataSource throws.
        try (AssetFileDescriptor file = track) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }
}
