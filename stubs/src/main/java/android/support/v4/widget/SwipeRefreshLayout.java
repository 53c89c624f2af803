/** Stand-in for the support library's SwipeRefreshLayout: a frame around one child; a downward pull starts a refresh. No spinner is drawn. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public static final int LARGE = 0;

    /** Called when a pull asks for a refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Spinner colours; nothing is drawn here. */
    public void setColorSchemeColors(int... colors) {}

    /** Spinner size; nothing is drawn here. */
    public void setSize(int size) {}

    /** Spinner position; nothing is drawn here. */
    public void setProgressViewOffset(boolean scale, int start, int end) {}

    /** True once the finger went far enough down while the child is at its top. */
    private boolean pulled(MotionEvent e) {
        return isEnabled() && !refreshing && e.getY() - downY > 64 * getResources().getDisplayMetrics().density
                && (getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downY = e.getY();
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && pulled(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP && pulled(e)) {
            refreshing = true;
            if (listener != null) listener.onRefresh();
        }
        return isEnabled();
    }
}
