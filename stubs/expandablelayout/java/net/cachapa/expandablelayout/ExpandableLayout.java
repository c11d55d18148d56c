/*
 * Stand-in for net.cachapa.expandablelayout.ExpandableLayout, which no package registry serves.
 * A FrameLayout that starts expanded; toggle shows or hides its content at once (no animation)
 * and isExpanded says which. Only the members the SDK calls are here.
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private boolean expanded = true;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Unlike the library, animate is ignored here.
     */
    public void toggle(boolean animate) {
        expanded = !expanded;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
    }
}
