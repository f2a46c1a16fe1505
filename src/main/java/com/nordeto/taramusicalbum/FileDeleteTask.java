package com.nordeto.taramusicalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then tells its listener on the UI thread whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... files) {
        boolean deleted = true;
        for (String file : files) {
            deleted &= new File(file).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
