// Stand-in for the support library's MenuItemCompat: only the members this app calls, doing the real work.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    /** Shows the layout as the item's action view in place of its icon. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    /** Shows the view as the item's action view; null gives the icon back. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
