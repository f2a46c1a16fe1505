package com.nordeto.taramusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME of the app's files into a new cache map and registers it under that name
 * (AudioCacheService.putCache), then answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IllegalArgumentException when it holds no
     * cache map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        final AudioCacheMap cache = new AudioCacheMap(null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.readFrom(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.nordeto.taramusicalbum.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nordeto.taramusicalbum.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
