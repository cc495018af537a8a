package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Fills the track-info fields once loading ends and shows dialog 2, replacing progress dialog 3.
 */
final class Audio488818$17 implements com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.TrackInfoLoadCallback {
	final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818 audio;
	final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioItem item;

	Audio488818$17(final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.TrackInfo trackInfo) {
		audio.removeDialog(3);
		com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing the title and description with empty
		// artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared because this item's info comes from the loader, not from stream metadata.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.refreshTrackInfoView(audio);
		audio.showDialog(2);
	}
}
