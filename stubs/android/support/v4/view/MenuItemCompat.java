// Stand-in for the support library's MenuItemCompat: its callers use only the refresh-spinner statics inherited from g.
package android.support.v4.view;

public class MenuItemCompat extends g {
}
