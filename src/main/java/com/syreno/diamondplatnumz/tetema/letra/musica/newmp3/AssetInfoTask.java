package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the APK assets and hands them to a TrackInfoLoadCallback.
 * The descriptor is closed when the read ends.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, Void, TrackInfo> {

    private final TrackInfoLoadCallback callback;

    public AssetInfoTask(TrackInfoLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. The task owns it from here and closes it on every
        // path.
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on both the success and the failure path, so the native retriever
                // is never left open.
                retriever.release();
            } catch (IOException ignored) {
                // The retriever is dropped either way.
            }
            try {
                asset.close();
            } catch (IOException ignored) {
                // Nothing is left to do with a descriptor that fails to close.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
