/** Stand-in for the support library's LinearLayoutManager: rows in one column; scrolls the list to a row. */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    /** The rows always form a top-down column. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {}

    @Override
    public void scrollToPosition(int position) {
        // This puts the row at the top; the support library only scrolls it into view.
        scrollToPositionWithOffset(position, 0);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        view.scrollToRow(position, offset);
    }
}
