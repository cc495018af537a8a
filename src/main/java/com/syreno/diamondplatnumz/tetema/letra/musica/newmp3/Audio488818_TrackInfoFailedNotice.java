package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be loaded.
 */
final class Audio488818_TrackInfoFailedNotice implements Runnable {
	final Audio488818 audio;

	Audio488818_TrackInfoFailedNotice(final Audio488818 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio488818.GETTING_TRACK_INFO_DIALOG_ID);
		// A long toast is used because no dialog follows, and the progress dialog is already gone.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
