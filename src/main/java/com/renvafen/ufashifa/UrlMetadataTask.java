/*
 * Points TagTask's retriever at a web URL.
 */
package com.renvafen.ufashifa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a web track from its URL. */
class UrlMetadataTask extends TagTask<String> {
    UrlMetadataTask(Listener listener) { super(listener); }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map, so the request carries no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
