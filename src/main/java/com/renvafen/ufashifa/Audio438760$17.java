/*
 * Receives looked-up metadata for one AudioItem and shows it: the progress dialog is removed, the
 * stored track fields are cleared and refilled, the views are updated, and the track-info dialog
 * is prepared and shown.
 */
package com.renvafen.ufashifa;

final class Audio438760$17 implements TrackInfoListener {
    final Audio438760 outer;
    final AudioItem item;

    Audio438760$17(Audio438760 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio438760.AUDIO_GETTING_TRACK_INFO_DIALOG);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio438760.AUDIO_TRACK_INFO_DIALOG);
    }
}
