/*
 * Callback for one AudioItem: a loaded track goes to the outer Audio438760's track-info display,
 * and the URL of an unreadable or unreachable page is stored there as lastBadHtml.
 */
package com.renvafen.ufashifa;

final class Audio438760$16 implements TrackCallback {
    final Audio438760 outer;
    final AudioItem item;

    Audio438760$16(Audio438760 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int errorState) {
        if (errorState == LiveMetadataTask.PAGE_UNREADABLE || errorState == LiveMetadataTask.PAGE_UNREACHABLE) {
            outer.lastBadHtml = url;
        }
    }
}
