// Stand-in for the support library's RecyclerView: only the members this app calls, doing the real work.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain vertical list. Every adapter item has its own ViewHolder (no recycling: the lists here are
 * short); the item views are laid out top to bottom and scrolled by
 * {@link LayoutManager#scrollToPosition(int)}. notifyDataSetChanged rebinds the rows.
 */
public class RecyclerView extends ViewGroup {
    private static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    private final List<ViewHolder> holders = new ArrayList<>();
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With a fixed size the list's height follows its parent, not its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            populate();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Binds a holder to every item, creating holders for new items and dropping surplus ones. */
    @SuppressWarnings("unchecked")
    private void populate() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            removeView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // View type is always 0 here; the library passes the adapter's getItemViewType.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                addView(holder.itemView);
            }
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        requestLayout();
    }

    void scrollToItem(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /** Adapter position of the first row shown whole, or -1. */
    int findFirstCompletelyVisible() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (ViewHolder holder : holders) {
            View view = holder.itemView;
            if (view.isLaidOut() && view.getTop() >= top && view.getBottom() <= bottom) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, rowHeightSpec);
            contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
            contentHeight += child.getMeasuredHeight();
        }
        int height = hasFixedSize && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
        if (pendingScrollPosition != NO_POSITION && getChildCount() > 0) {
            View target = getChildAt(Math.min(pendingScrollPosition, getChildCount() - 1));
            pendingScrollPosition = NO_POSITION;
            scrollTo(0, target.getTop() - getPaddingTop());
        } else {
            scrollTo(0, getScrollY());
        }
    }

    /** Keeps the scroll offset between the first row at the top and the last row at the bottom. */
    @Override
    public void scrollTo(int x, int y) {
        // The library's RecyclerView ignores scrollTo and only logs a warning; this stub scrolls,
        // clamped to the content.
        int contentBottom = getChildCount() == 0 ? 0
                : getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom();
        int maxScroll = Math.max(0, contentBottom - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, maxScroll)));
    }

    /** Supplies and binds the rows. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds every row of the list showing this adapter. */
        public final void notifyDataSetChanged() {
            // Rebinds at once; the library defers rebinding to the next layout pass.
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    /** A row: its view and the adapter position it is bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The bound position, or -1 once the row left the list. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Positions the rows; here only scrolling is delegated to it. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public abstract void scrollToPosition(int position);
    }
}
