package com.renvafen.ufashifa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its AssetFileDescriptor, which it closes. */
class AssetMetadataTask extends InfoTask<AssetFileDescriptor> {
    /** Gets the tags read from the track. */
    TrackInfoListener infoListener;
    private TrackInfo info;

    AssetMetadataTask(Listener listener) { super(listener); }

    @Override
    protected LoadedTrack doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return LoadedTrack.empty();
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null)
            fail();
        else if (infoListener != null)
            infoListener.onTrackInfo(info);
        else
            listener.onInfoLoaded(track);
    }
}
