package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info could not be fetched.
 */
final class Audio488868_TrackInfoFailedNotice implements Runnable {
    final Audio488868 audio;

    Audio488868_TrackInfoFailedNotice(Audio488868 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio488868.TRACK_INFO_PROGRESS_DIALOG);
        // A long toast is used because no dialog follows, and the progress dialog is already gone.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
