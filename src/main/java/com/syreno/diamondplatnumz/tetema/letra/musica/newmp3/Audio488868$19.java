package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio488868$19 implements Runnable {
    final Audio488868 this$0;

    Audio488868$19(Audio488868 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
