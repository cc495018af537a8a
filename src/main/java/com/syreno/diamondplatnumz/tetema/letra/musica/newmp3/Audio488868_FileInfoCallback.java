/*
 * Receives the tags loaded for one AudioItem and writes them into the Audio488868 screen; title
 * and description always come from the item, and the shoutcast field is always set to an empty
 * string.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Fills the track info fields from loaded metadata, then swaps the progress dialog for the info dialog.
 */
final class Audio488868_FileInfoCallback implements TrackInfoLoadCallback {
    final Audio488868 audio;
    final AudioItem item;

    Audio488868_FileInfoCallback(Audio488868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown, so the two never stack.
        audio.removeDialog(Audio488868.TRACK_INFO_PROGRESS_DIALOG);
        Audio488868.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // A null result, as AssetInfoTask gives when reading the tags throws, leaves artist, album
        // and year empty instead of null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio488868.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio488868.refreshTrackInfoView(audio);
        audio.showDialog(Audio488868.TRACK_INFO_DIALOG);
    }
}
