/*
 * Stand-in for org.taptwo.android.widget.ViewFlow (not served), not the real widget: a small
 * horizontal flow of adapter views. It keeps the views of the selected position and its neighbours,
 * follows a horizontal drag, snaps to a position (animated) and reports each switch to its
 * ViewSwitchListener; setSelection jumps without a report.
 */
package org.taptwo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int current;
	private ViewSwitchListener listener;
	/** the loaded views by adapter position; position p is laid out at p * width */
	private final SparseArray<View> shown = new SparseArray<View>();
	private ValueAnimator animator;
	private VelocityTracker velocity;
	private float downX, lastX;
	private boolean dragging;
	private final int touchSlop;

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		current = 0;
		load(current);
		scrollTo(0, 0);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		this.listener = listener;
	}

	public int getSelectedItemPosition() {
		return current;
	}

	public void setSelection(int position) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		if (animator != null)
			animator.cancel();
		current = Math.max(0, Math.min(position, adapter.getCount() - 1));
		load(current);
		scrollTo(current * getWidth(), 0);
	}

	public void snapToScreen(int screen) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		if (animator != null)
			animator.cancel();
		final int target = Math.max(0, Math.min(screen, adapter.getCount() - 1));
		final ValueAnimator a = ValueAnimator.ofInt(getScrollX(), target * getWidth());
		animator = a;
		a.setDuration(300);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				scrollTo((Integer) va.getAnimatedValue(), 0);
			}
		});
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (animator == a)
					animator = null;
				switched(target);
			}
		});
		load(target);
		a.start();
	}

	private void switched(int target) {
		boolean changed = target != current;
		current = target;
		load(current);
		scrollTo(current * getWidth(), 0);
		if (changed && listener != null)
			listener.onSwitched(shown.get(current), current);
	}

	/**
	 * Loads the selected view, the target's and their neighbours. An adapter may hand back one view
	 * for two positions; it is shown at the first of them (the selected one first).
	 */
	private void load(int target) {
		removeAllViews();
		shown.clear();
		if (adapter == null || adapter.getCount() == 0)
			return;
		add(current);
		add(target);
		int from = Math.max(0, Math.min(current, target) - 1);
		int to = Math.min(adapter.getCount() - 1, Math.max(current, target) + 1);
		for (int p = from; p <= to; p++)
			add(p);
	}

	private void add(int p) {
		if (shown.get(p) != null)
			return;
		View v = adapter.getView(p, null, this);
		if (v == null || v.getParent() != null)
			return;
		shown.put(p, v);
		addView(v);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
			h = Math.max(h, c.getMeasuredHeight());
		}
		setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < shown.size(); i++) {
			int x = shown.keyAt(i) * w;
			shown.valueAt(i).layout(x, 0, x + w, b - t);
		}
		if (animator == null && !dragging)
			scrollTo(current * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				break;
		}
		return dragging;
	}

	private void startDrag(MotionEvent ev) {
		if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
			lastX = ev.getX();
			if (animator != null)
				animator.cancel();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0)
			return false;
		if (velocity == null)
			velocity = VelocityTracker.obtain();
		velocity.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				if (dragging) {
					int max = (adapter.getCount() - 1) * getWidth();
					int x = getScrollX() + (int) (lastX - ev.getX());
					scrollTo(Math.max(0, Math.min(x, max)), 0);
					lastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocity.computeCurrentVelocity(1000);
				float vx = velocity.getXVelocity();
				velocity.recycle();
				velocity = null;
				if (dragging) {
					dragging = false;
					int w = Math.max(1, getWidth());
					int target = (getScrollX() + w / 2) / w;
					if (vx < -600 && target <= current)
						target = current + 1;
					else if (vx > 600 && target >= current)
						target = current - 1;
					snapToScreen(target);
				}
				break;
		}
		return true;
	}
}
