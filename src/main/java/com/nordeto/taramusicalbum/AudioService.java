package com.nordeto.taramusicalbum;

/**
 * The audio service as the playlist managers see it: it keeps the playlist loaded last, and drops it when an
 * expansion replaces that playlist. It plays nothing: the album screens only show their tracks.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist replaced) {
        if (playlist == replaced) playlist = null;
    }
}
