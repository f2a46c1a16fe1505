package com.nordeto.taramusicalbum;

/**
 * Takes the tags read from a track's file, on the UI thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
