/*
 * A pair of callbacks for a live stream status fetch: a loaded track, or a failure.
 */
package com.renvafen.ufashifa;

/** Told the outcome of a live stream's status page fetch (LiveMetadataTask). */
interface TrackCallback {
    void onTrackLoaded(LoadedTrack track);
    /** The status page for the stream at url can't be read: errorState -1 unreachable, -3 garbled. */
    void onError(String url, int errorState);
}
