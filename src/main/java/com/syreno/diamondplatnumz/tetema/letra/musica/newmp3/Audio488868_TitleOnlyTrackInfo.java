/*
 * Shows the Audio488868 info dialog for an AudioItem without reading any tags: only title and
 * description come from the item, and artist, album, year and shoutcast are set empty.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

final class Audio488868_TitleOnlyTrackInfo implements Runnable {
    final Audio488868 audio;
    final AudioItem item;

    Audio488868_TitleOnlyTrackInfo(Audio488868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removed first so the progress and info dialogs never stack.
        audio.removeDialog(Audio488868.TRACK_INFO_PROGRESS_DIALOG);
        Audio488868.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio488868.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio488868.refreshTrackInfoView(audio);
        audio.showDialog(Audio488868.TRACK_INFO_DIALOG);
    }
}
