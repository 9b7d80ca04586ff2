package com.brabevik.thomasarya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    CacheFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
