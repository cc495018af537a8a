package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Shows the track info dialog using only the title and description, with every other field blank.
 */
final class Audio488868$18 implements Runnable {
    final Audio488868 this$0;
    final AudioItem val$track;

    Audio488868$18(Audio488868 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$track = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio488868.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio488868.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio488868.refreshTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
