/*
 * A one-method callback that receives the tags a TagTask read.
 */
package com.renvafen.ufashifa;

/** Gets the tags read from an asset or web track (AssetMetadataTask, UrlMetadataTask). */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
