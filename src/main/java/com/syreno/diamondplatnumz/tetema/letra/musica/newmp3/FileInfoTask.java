/*
 * Reads tags from one path or URL on a background thread and passes the built TrackInfo, or null
 * when reading fails, to the callback on the main thread.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http/https) file and hands them to a
 * TrackInfoLoadCallback.
 */
public class FileInfoTask extends LoaderTask<String, Void, TrackInfo> {

    private final TrackInfoLoadCallback callback;

    public FileInfoTask(TrackInfoLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources use the overload that takes request headers; the empty map adds none.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths so the retriever's native resources are always freed.
                retriever.release();
            } catch (IOException ignored) {
                // The retriever is dropped either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A cancelled task skips this, so the callback is never called.
        callback.onTrackInfoLoaded(trackInfo);
    }
}
