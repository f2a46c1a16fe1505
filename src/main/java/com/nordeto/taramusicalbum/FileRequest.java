package com.nordeto.taramusicalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one track's file from the audio cache: the file already cached, or downloaded now. When there is a file,
 * the callback's onResult gets it. When there is none, onError gets the reason first and onResult a result with
 * no file: -1 the download failed (with its message), -2 it was cancelled, -3 it could not start.
 */
public class FileRequest extends BroadcastReceiver {

    public interface ResultCallback {
        void onResult(FileResult result);

        void onError(String message, int code);
    }

    private static final String EXTRA = "com.nordeto.taramusicalbum.extra.";

    private final Context context;
    private final String location;
    private final ResultCallback callback;

    public FileRequest(Context context, String location, ResultCallback callback) {
        this.context = context;
        this.location = location;
        this.callback = callback;
    }

    public void start(AudioCacheController cache) {
        final IntentFilter filter = new IntentFilter("com.nordeto.taramusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.nordeto.taramusicalbum.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!cache.enqueueDownload(location)) {
            finish(context.getString(R.string.unable_to_start_download), -3, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!location.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) return;
        final String action = intent.getAction();
        if (action.endsWith(".ERROR")) {
            finish(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1, null);
        } else if (action.endsWith(".CANCELLED")) {
            finish(null, -2, null);
        } else {
            finish(null, 0, intent.getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    private void finish(String message, int code, String file) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        if (file == null) callback.onError(message, code);
        callback.onResult(new FileResult(file));
    }
}
