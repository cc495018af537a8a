package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Passes the stream's metadata to the screen and records the URL whose info query failed.
 */
final class Audio488868_StreamInfoCallback implements DownloadTask.TrackCallback {
    final Audio488868 audio;
    final AudioItem item;

    Audio488868_StreamInfoCallback(Audio488868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata) {
        // The item goes along with the metadata, so the screen has the title and description too.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Only DownloadTask.ERROR_PARSE and ERROR_IO keep the URL in lastFailedUrl; other codes are dropped.
        if (error == DownloadTask.ERROR_PARSE || error == DownloadTask.ERROR_IO) {
            // This overwrites any earlier value, so only the latest failing URL is kept.
            audio.lastFailedUrl = url;
        }
    }
}
