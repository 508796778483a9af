/*
 * Base for background lookups that end in a LoadedTrack: subclasses produce it off the main thread
 * and deliver it to the listener, while fail sends an unreadable result either to onFailure or to
 * the listener as the shared empty track.
 */
package com.renvafen.ufashifa;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background for the track info dialog. A cancelled task delivers
 * nothing.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, LoadedTrack> {
    interface Listener { void onInfoLoaded(LoadedTrack track); }

    final Listener listener;
    /** Run instead of the listener when the track can't be read. */
    Runnable onFailure;

    InfoTask(Listener listener) { this.listener = listener; }

    /** Reports a track that can't be read: onFailure, else the empty track to the listener. */
    void fail() {
        if (onFailure != null)
            onFailure.run();
        else
            listener.onInfoLoaded(LoadedTrack.empty());
    }
}
