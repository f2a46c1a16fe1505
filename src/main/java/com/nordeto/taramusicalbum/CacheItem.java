package com.nordeto.taramusicalbum;

/**
 * One entry of an audio cache map: the file its track is downloaded to, whether that download is done, and the
 * status of its latest download.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public ItemStatus status = ItemStatus.READY;

    /**
     * A new item with no file, which belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
