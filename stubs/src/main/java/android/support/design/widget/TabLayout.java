/** Stand-in for the design library's TabLayout: a row of tab views; a tap or select() selects its tab. */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TabLayout extends LinearLayout {
    /** Told when the selected tab changes or is selected again. */
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /** One tab: its view and its place in the row. */
    public class Tab {
        private View customView;

        public Tab setCustomView(View view) {
            customView = view;
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        public int getPosition() {
            return tabs.indexOf(this);
        }

        public void select() {
            Tab previous = selected;
            selected = this;
            if (listener == null) return;
            if (previous == this) {
                listener.onTabReselected(this);
            } else {
                if (previous != null) listener.onTabUnselected(previous);
                listener.onTabSelected(this);
            }
        }
    }

    private final ArrayList<Tab> tabs = new ArrayList<>();
    private Tab selected;
    private OnTabSelectedListener listener;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tab newTab() {
        return new Tab();
    }

    /**
     * The design library selects the first tab that is added; this stub never selects on add, so
     * selected stays null until a tap or select().
     */
    public void addTab(final Tab tab) {
        tabs.add(tab);
        addView(tab.customView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.customView.setOnClickListener(v -> tab.select());
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }
}
