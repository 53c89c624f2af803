/** Stand-in for the support library's RecyclerView: a scrolling column that rebuilds its rows from the adapter on each change. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    /** Makes and fills one row holder per item, by view type. */
    public abstract static class Adapter {
        private RecyclerView view;

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public final void notifyDataSetChanged() {
            if (view != null) view.rebuild();
        }
    }

    /** Holds one row view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Places the rows; here only scrolling to a row. */
    public abstract static class LayoutManager {
        RecyclerView view;

        public abstract void scrollToPosition(int position);
    }

    private final LinearLayout rows;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingPosition = -1;
    private int pendingOffset;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows here always take their own height. */
    public void setHasFixedSize(boolean fixed) {}

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.view = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws here, though the support library accepts one.
        adapter.view = this;
        rebuild();
    }

    public void scrollToPosition(int position) {
        layoutManager.scrollToPosition(position);
    }

    private void rebuild() {
        // Every change drops all rows and makes new holders; unlike the support library, nothing
        // is recycled.
        rows.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    /** Puts row {@code position} {@code offset} pixels below the top at the next layout. */
    void scrollToRow(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingPosition).getTop() - pendingOffset);
        }
        pendingPosition = -1;
    }
}
