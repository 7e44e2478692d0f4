/*
 * A ViewGroup holding two bar TextViews it adds itself plus its content child. Layout shifts all
 * three by mOffset, keeping the head just above the content and the foot just below, so a bar
 * comes into view as the offset grows. dispatchTouchEvent turns a vertical drag past the touch
 * slop, in a direction the Pullable allows, into a pull that sets mOffset. On release the offset
 * chooses refresh, load or a return to rest. mState blocks a new pull until the matching finish
 * call.
 */
package com.garvevik.wenkor.common.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevik.wenkor.util.Util;

/**
 * Holds a Pullable view (its XML child). Pulled down at the child's top it shows a refresh bar and
 * calls onRefresh; pulled up at the child's bottom it shows a load bar and calls onLoadMore. The
 * bar stays until refreshFinish / loadmoreFinish.
 */
public class PullToRefreshLayout extends ViewGroup {
    /**
     * The only result value defined here; both finish methods ignore their argument.
     */
    public static final int SUCCEED = 0;

    /**
     * INIT allows a new pull. REFRESHING and LOADING keep a bar open until refreshFinish or
     * loadmoreFinish.
     */
    private static final int INIT = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private TextView mHead;
    private TextView mFoot;
    private int mBarHeight;
    private int mTouchSlop;
    private OnRefreshListener mListener;
    private int mState = INIT;
    /** Distance the content is moved: above 0 pulled down, below 0 pulled up. */
    private float mOffset = 0;
    /** The pull of the current touch: 1 down, -1 up, 0 none. */
    private int mPulling = 0;
    /**
     * mDownY is where the finger went down, used for the slop test. mStartY is where the pull
     * began, so the offset starts at 0 instead of jumping by the slop.
     */
    private float mDownY;
    private float mStartY;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The bar height is also the threshold: the content must be moved this far for a release
        // to trigger.
        mBarHeight = Util.dip2px(context, 50);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHead = makeBar(context, "下拉刷新");
        mFoot = makeBar(context, "上拉加载更多");
        addView(mHead);
        addView(mFoot);
    }

    private TextView makeBar(Context context, String text) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setTextColor(0xff999999);
        bar.setTextSize(14);
        bar.setText(text);
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows the refresh bar and calls onRefresh, as a pull down would. */
    public void autoRefresh() {
        startRefresh();
    }

    /** Hides the refresh bar; result is SUCCEED. */
    public void refreshFinish(int result) {
        mHead.setText("下拉刷新");
        finish();
    }

    /** Hides the load bar; result is SUCCEED. */
    public void loadmoreFinish(int result) {
        mFoot.setText("上拉加载更多");
        finish();
    }

    /**
     * Either finish call resets the shared state, so ending a load also clears a running refresh.
     */
    private void finish() {
        mState = INIT;
        mOffset = 0;
        requestLayout();
    }

    private void startRefresh() {
        mState = REFRESHING;
        // An offset equal to the bar height leaves the head fully visible above the shifted
        // content.
        mOffset = mBarHeight;
        mHead.setText("正在刷新...");
        requestLayout();
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    private void startLoad() {
        mState = LOADING;
        mOffset = -mBarHeight;
        mFoot.setText("正在加载...");
        requestLayout();
        if (mListener != null) {
            mListener.onLoadMore(this);
        }
    }

    /**
     * The first child that implements Pullable, or null, in which case no pull can start.
     */
    private Pullable getPullable() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return (Pullable) getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mPulling = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            // A pull is decided at most once per touch and only at rest. While refreshing or
            // loading, touches pass to the child unchanged.
            if (mPulling == 0 && mState == INIT) {
                float d = ev.getY() - mDownY;
                Pullable pullable = getPullable();
                if (pullable != null) {
                    // With a slop of 8 px, moving 5 px down does nothing yet. Moving 12 px down
                    // with the child at its top starts a pull down.
                    if (d > mTouchSlop && pullable.canPullDown()) {
                        mPulling = 1;
                    } else if (d < -mTouchSlop && pullable.canPullUp()) {
                        mPulling = -1;
                    }
                }
                if (mPulling != 0) {
                    // The pull takes over the touch: the child gets a cancel and nothing after it.
                    mStartY = ev.getY();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    // obtain takes the copy from a pool, so it is recycled once dispatched.
                    cancel.recycle();
                }
            }
            if (mPulling != 0) {
                // Half the finger's way, so the bar follows with some resistance.
                float d = (ev.getY() - mStartY) / 2;
                // The clamp stops a pull down from going below 0 and a pull up from going above
                // it. With a 150 px bar, a finger 340 px down gives offset 170, past the bar, so
                // the head asks for release.
                mOffset = mPulling > 0 ? Math.max(0, d) : Math.min(0, d);
                mHead.setText(mOffset >= mBarHeight ? "释放立即刷新" : "下拉刷新");
                mFoot.setText(-mOffset >= mBarHeight ? "释放立即加载" : "上拉加载更多");
                requestLayout();
                // Returning true keeps each move from the child while the pull lasts.
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mPulling != 0) {
                mPulling = 0;
                // A cancel counts as a release. Past the bar height the action starts and its bar
                // stays; short of it the content returns to rest.
                if (mOffset >= mBarHeight) {
                    startRefresh();
                } else if (mOffset <= -mBarHeight) {
                    startLoad();
                } else {
                    finish();
                }
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the size it is offered; bars are measured at the bar height and the content at the
        // full height.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int h = (child == mHead || child == mFoot) ? mBarHeight : height;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The cast truncates the fractional offset toward zero.
        int offset = (int) mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mHead) {
                child.layout(0, offset - mBarHeight, width, offset);
            } else if (child == mFoot) {
                // With offset -150 and height 1000, the foot spans 850 to 1000 and the content
                // -150 to 850, so the foot fills the space freed at the bottom.
                child.layout(0, height + offset, width, height + offset + mBarHeight);
            } else {
                child.layout(0, offset, width, offset + height);
            }
        }
    }
}
