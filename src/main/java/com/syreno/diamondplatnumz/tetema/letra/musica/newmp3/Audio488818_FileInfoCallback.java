/*
 * Called with the result of a track-info load for one AudioItem; it writes that result into the
 * Audio488818 screen's fields, title and description always from the item, artist, album and year
 * from the tags.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Fills the track-info fields once loading ends and shows the info dialog in place of the progress dialog.
 */
final class Audio488818_FileInfoCallback implements TrackInfoLoadCallback {
	final Audio488818 audio;
	final AudioItem item;

	Audio488818_FileInfoCallback(final Audio488818 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(Audio488818.GETTING_TRACK_INFO_DIALOG_ID);
		Audio488818.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		// A null result, as AssetInfoTask gives when reading the tags throws, leaves these fields
		// empty, not null.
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio488818.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio488818.refreshTrackInfoView(audio);
		audio.showDialog(Audio488818.TRACK_INFO_DIALOG_ID);
	}
}
