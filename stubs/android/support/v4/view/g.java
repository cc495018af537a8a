// Stand-in for the support library's obfuscated MenuItemCompat base `g`: only the members this app calls, doing the real work.
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

/** Refresh spinner on a menu item: an indeterminate ProgressBar shown as the item's action view. */
public class g {

    /** Starts the spinner. */
    public static void b(MenuItem item) {
        // A MenuItem does not expose its context, but an action view inflated by resource id is
        // built with the menu's context: inflate a framework layout to get it, then swap in the bar.
        item.setActionView(android.R.layout.simple_list_item_1);
        Context context = item.getActionView().getContext();
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        item.setActionView(progressBar);
    }

    /** Stops the spinner: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
