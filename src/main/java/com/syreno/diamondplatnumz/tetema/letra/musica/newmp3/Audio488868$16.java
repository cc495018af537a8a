package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Gets the result of loading a single playlist item for the track it captured.
 */
final class Audio488868$16 implements DownloadTask.TrackCallback {
    final Audio488868 this$0;
    final AudioItem val$track;

    Audio488868$16(Audio488868 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$track = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata playlistItem) {
        this.this$0.showTrackInfo(val$track, playlistItem);
    }

    @Override
    public final void onError(String s, int n) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are dropped.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
