// Stand-in for the ad service: this build shows no ads, so content-ad containers are hidden.
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/** Content ads. No ad is ever served: a container asked to show one is hidden instead. */
public final class AdHelper {
    /** The container the current content ad went to; a repeated load for it does nothing. */
    private static WeakReference<LinearLayout> loadedContainer;

    private AdHelper() {
    }

    /** Loads the content ad into container (hides it, as there is no ad). A null container is ignored. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        // The weak reference is compared by identity, so once a container has been collected it no
        // longer matches and a new container is hidden again.
        if (container == null || (loadedContainer != null && loadedContainer.get() == container)) {
            return;
        }
        container.setVisibility(View.GONE);
        // Held weakly so this static field does not keep a closed screen's views alive.
        loadedContainer = new WeakReference<>(container);
    }

    /** Forgets the loaded ad, so the next load starts afresh. */
    public static void reset() {
        loadedContainer = null;
    }
}
