/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and shoutcast empty, after closing the progress dialog.
 */
package com.renvafen.ufashifa;

final class Audio438760$18 implements Runnable {
    final Audio438760 outer;
    final AudioItem item;

    Audio438760$18(Audio438760 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio438760.AUDIO_GETTING_TRACK_INFO_DIALOG);
        outer.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, unlike the listener path.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio438760.AUDIO_TRACK_INFO_DIALOG);
    }
}
