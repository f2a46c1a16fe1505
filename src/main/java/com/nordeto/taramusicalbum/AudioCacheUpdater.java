package com.nordeto.taramusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.taramusicalbum.CacheItem.ItemStatus;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in its registered map if
 * it has one, else as read from the file) and saves that file, then answers SAVED or ERROR with the request's
 * extras. It is started as a foreground service, with the saver's notification.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.nordeto.taramusicalbum.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.nordeto.taramusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) cache = AudioCacheLoader.read(this, filename);
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, ItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nordeto.taramusicalbum.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
