package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Shows the info dialog with only the item's title and description, all other fields empty.
 */
final class Audio488818_TitleOnlyTrackInfo implements Runnable {
	final Audio488818 audio;
	final AudioItem item;
	
	Audio488818_TitleOnlyTrackInfo(final Audio488818 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// The progress dialog is removed before the info dialog is shown so the two never stack.
		audio.removeDialog(Audio488818.GETTING_TRACK_INFO_DIALOG_ID);
		// The reset comes before the fields are filled, so it cannot clear them.
		Audio488818.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Shoutcast text is cleared as well, so metadata from an earlier stream does not appear.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio488818.updateTrackInfoViews(audio);
		// The flag is set before refreshTrackInfoView and showDialog, in the same order the file
		// callback uses.
		audio.showingTrackInfo = true;
		Audio488818.refreshTrackInfoView(audio);
		audio.showDialog(Audio488818.TRACK_INFO_DIALOG_ID);
	}
}
