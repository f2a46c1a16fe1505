package com.nordeto.taramusicalbum;

import android.app.ActivityThread;

import com.nordeto.taramusicalbum.CacheItem.ItemStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An audio cache: one CacheItem for each key (a track's URL). Its files are downloaded into the folder
 * getDirectory names. A status change goes to statusListener; a file that setPath replaces is deleted, and
 * deleteCallback is told. Saved as plain properties, one line for each key.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDelete(String from, String file, boolean deleted);
    }

    /**
     * Stands for no cache. Nothing is to be written into it.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    AudioCacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * CacheItem.empty() for a key that is not in the map.
     */
    CacheItem getItem(String key) {
        final CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem itemToChange(String key) {
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * True when the key's download is done. Whether its file is still there is not checked.
     */
    boolean hasFile(String key) {
        final CacheItem item = getItem(key);
        return item.downloaded && item.path.length() > 0;
    }

    /**
     * The audio folder in the application's cache folder: a map has no context of its own.
     */
    String getDirectory() {
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
    }

    /**
     * A new file in the cache folder for the key, named after the end of its URL.
     */
    String createPath(String key) {
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "-" + name).getPath();
    }

    void setPath(String key, String path) {
        final CacheItem item = itemToChange(key);
        final String old = item.path;
        item.path = path;
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            final boolean deleted = new File(old).delete();
            if (deleteCallback != null) deleteCallback.onDelete(key, old, deleted);
        }
    }

    void setStatus(String key, ItemStatus status) {
        final CacheItem item = itemToChange(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        itemToChange(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        itemToChange(key).progress = progress;
    }

    /**
     * Takes in the other map's items for keys that are missing here, or that have a file there and none here.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            if (!contains(key) || (!hasFile(key) && other.hasFile(key))) {
                items.put(key, entry.getValue());
            }
        }
    }

    void writeTo(OutputStream out) throws IOException {
        final Properties properties = new Properties();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            properties.setProperty(entry.getKey(), item.status.name() + "\t" + item.downloaded + "\t" + item.path);
        }
        properties.store(out, null);
    }

    /**
     * Throws IOException, or IllegalArgumentException for a line that is not an item.
     */
    void readFrom(InputStream in) throws IOException {
        final Properties properties = new Properties();
        properties.load(in);
        for (String key : properties.stringPropertyNames()) {
            final String[] fields = properties.getProperty(key).split("\t", 3);
            if (fields.length < 3) throw new IllegalArgumentException(key);
            final CacheItem item = itemToChange(key);
            item.status = ItemStatus.valueOf(fields[0]);
            item.downloaded = Boolean.parseBoolean(fields[1]);
            item.path = fields[2];
        }
    }
}
