/*
 * Plain stand-in for org.taptwo.android.widget.ViewFlow (not served), not the real widget, for the
 * banner of find.FindActivity, which nothing starts: it shows the adapter's view at the selected
 * position; snapToScreen moves there and tells the ViewSwitchListener. No drag, no animation.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int current;
	private ViewSwitchListener listener;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		setSelection(0);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		this.listener = listener;
	}

	public int getSelectedItemPosition() {
		return current;
	}

	public void setSelection(int position) {
		current = position;
		removeAllViews();
		if (adapter != null && position >= 0 && position < adapter.getCount())
			addView(adapter.getView(position, null, this));
	}

	public void snapToScreen(int screen) {
		setSelection(screen);
		if (listener != null && getChildCount() > 0)
			listener.onSwitched(getChildAt(0), screen);
	}
}
