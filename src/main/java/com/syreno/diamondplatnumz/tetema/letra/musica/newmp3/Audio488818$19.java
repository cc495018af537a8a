package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be loaded.
 */
final class Audio488818$19 implements Runnable {
	final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818 audio;

	Audio488818$19(final com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
