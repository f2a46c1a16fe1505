package com.nordeto.taramusicalbum;

import com.nordeto.taramusicalbum.CacheItem.ItemStatus;

/**
 * What the album screens ask of the audio cache: name the cache file of their album, and get a track's file.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String from, ItemStatus status);
    }

    void setCurrentFileName(String fileName);

    boolean enqueueDownload(String from);
}
