// Stand-in for the support library's LinearLayoutManager (not served as a jar): scrolls the
// RecyclerView stand-in's column of rows. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.rows.getChildCount()) {
            View row = recyclerView.rows.getChildAt(position);
            // Always aligns the row's top with the view's top; the support library scrolls only as
            // far as needed.
            recyclerView.post(() -> recyclerView.scrollTo(0, row.getTop()));
        }
    }

    /** The first row wholly inside the visible part of the list, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
