package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result back on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; the callback must not be null.
        callback.onComplete(deleted);
    }
}
