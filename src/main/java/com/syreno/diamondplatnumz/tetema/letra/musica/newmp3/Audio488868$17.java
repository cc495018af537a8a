package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Fills the track info fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio488868$17 implements TrackInfoLoadCallback {
    final Audio488868 this$0;
    final AudioItem val$track;

    Audio488868$17(Audio488868 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$track = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio488868.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        // With no metadata the fields are set to empty strings, not left at their old values, so
        // the dialog shows nothing stale.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio488868.updateTrackInfoViews(this.this$0);
        // The flag is set before refreshTrackInfoView, which reads it.
        this.this$0.showingTrackInfo = true;
        Audio488868.refreshTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
