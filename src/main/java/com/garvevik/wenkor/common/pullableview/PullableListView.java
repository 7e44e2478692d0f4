/*
 * Tells PullToRefreshLayout whether the list sits at its top or bottom edge, so that a pull may
 * start there; an empty list allows both.
 */
package com.garvevik.wenkor.common.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that PullToRefreshLayout may pull down at its top and up at its bottom.
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        if (getCount() == 0) {
            return true;
        }
        // At the top only when item 0 is shown and its top has not scrolled above the top padding;
        // the getChildCount check keeps getChildAt(0) from running on a list with no laid-out
        // rows.
        return getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        if (getCount() == 0) {
            return true;
        }
        return getLastVisiblePosition() == getCount() - 1 && getChildCount() > 0
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
    }
}
