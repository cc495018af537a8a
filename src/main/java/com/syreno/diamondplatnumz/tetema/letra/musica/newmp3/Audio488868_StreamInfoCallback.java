package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Gets the result of loading a single playlist item for the track it captured.
 */
final class Audio488868_StreamInfoCallback implements DownloadTask.TrackCallback {
    final Audio488868 audio;
    final AudioItem item;

    Audio488868_StreamInfoCallback(Audio488868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata playlistItem) {
        audio.showTrackInfo(item, playlistItem);
    }

    @Override
    public final void onError(String s, int n) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are dropped.
        if (n == -3 || n == -1) {
            audio.lastBadHtml = s;
        }
    }
}
