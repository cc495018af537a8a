// Stand-in for the support library's LinearLayoutManager: only the members this app calls, doing the real work.
package android.support.v7.widget;

import android.content.Context;

/** Vertical layout of the RecyclerView it is set on; answers scroll queries from the laid-out rows. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /** The list is always vertical and top-to-bottom, so the context sets nothing. */
    public LinearLayoutManager(Context context) {
    }

    /** Adapter position of the first row fully on screen, or -1 when none is (or none is laid out). */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.findFirstCompletelyVisible();
    }

    /** Scrolls so the row at position is at the top (as far as the list can scroll) on the next layout. */
    @Override
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToItem(position);
        }
    }
}
