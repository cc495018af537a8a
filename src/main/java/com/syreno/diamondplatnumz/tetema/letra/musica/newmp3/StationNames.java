package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.Activity;
import android.content.Context;

/**
 * What the listener is tuned to, for "Listening to %s" when no track is known. The app offers one
 * station per screen, index 0: the screen itself, named by its title (or, outside a screen, by the
 * app's label).
 */
public final class StationNames {

    private StationNames() {
    }

    /** The station a screen starts on. */
    public static int getDefaultIndex(Context context) {
        // Always 0, because each screen offers only its own station.
        return 0;
    }

    /** The station's name: the screen title, or the app label when context is not a screen. */
    public static String getName(Context context, int index) {
        // index is not used, so every index names the current screen or the app.
        CharSequence name = context instanceof Activity
                ? ((Activity) context).getTitle()
                : context.getApplicationInfo().loadLabel(context.getPackageManager());
        return name.toString();
    }
}
