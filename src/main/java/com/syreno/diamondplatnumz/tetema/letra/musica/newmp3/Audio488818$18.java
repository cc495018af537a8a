package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Shows dialog 2 with only the item's title and description, all other fields empty.
 */
final class Audio488818$18 implements Runnable {
	final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818 audio;
	final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioItem item;
	
	Audio488818$18(final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed before dialog 2 is shown so the two never stack.
		audio.removeDialog(3);
		com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.refreshTrackInfoView(audio);
		audio.showDialog(2);
	}
}
