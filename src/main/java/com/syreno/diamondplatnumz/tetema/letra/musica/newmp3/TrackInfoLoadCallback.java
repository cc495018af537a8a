package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask.
 */
public interface TrackInfoLoadCallback {

    /** Called once on the UI thread; null means the tags could not be read. */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
