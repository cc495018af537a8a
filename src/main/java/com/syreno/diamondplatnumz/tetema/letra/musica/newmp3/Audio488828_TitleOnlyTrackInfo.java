package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Shows the info dialog with only the item's title and description, all other fields empty.
 */
final class Audio488828_TitleOnlyTrackInfo implements Runnable {
	final Audio488828 audio;
	final AudioItem item;
	
	Audio488828_TitleOnlyTrackInfo(final Audio488828 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// The progress dialog is removed before the info dialog is shown so the two never stack.
		audio.removeDialog(Audio488828.DOWNLOAD_DIALOG_ID);
		// The reset comes before the fields are filled, so it cannot clear them.
		Audio488828.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Shoutcast text is cleared as well, so metadata from an earlier stream does not appear.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio488828.updateTrackInfoViews(audio);
		// The flag is set before refreshTrackInfoView and showDialog, in the same order the file
		// callback uses.
		audio.showingTrackInfo = true;
		Audio488828.refreshTrackInfoView(audio);
		audio.showDialog(Audio488828.TRACK_INFO_DIALOG_ID);
	}
}
