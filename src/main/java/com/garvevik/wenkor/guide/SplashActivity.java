/*
 * Shows a full-screen splash image, then after 2.5 seconds either opens MainActivity or, on the
 * first launch of a version code, swaps in a three-page image guide with a CircleIndicator.
 * onCreate builds the FrameLayout container with the splash image. onResume decides the first
 * flag, builds the guide views and schedules GuideTask on a Timer. GuideTask runs on the timer
 * thread, posts the guide layout to the UI thread and records the flag, or else goes straight
 * home. On the last guide page the listener adds a button that also leads home, and onStop and
 * onDestroy cancel the pending timer.
 */
package com.garvevik.wenkor.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.common.DensityUtils;
import com.garvevik.wenkor.common.base.CUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    /**
     * The version code is appended, so each version code keeps its own flag, e.g.
     * "app_key_first_time_12".
     */
    private static final String KEY_FIRST_TIME = "app_key_first_time_";
    private ViewPager mViewPager;            //引导页面
    private ImageView mSplash;
    private FrameLayout container;
    private RelativeLayout mBtnLayout;
    private CircleIndicator mIntro;
    private Timer mTimer;
    private GuideTask mTask;
    /**
     * Starts empty, so the adapter reports 0 pages until onResume fills it.
     */
    private List<ImageView> mImages = new ArrayList<>();    //viewpager图片集合
    private int[] mImageIds = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3}; //图片资源ID
    /**
     * Set in onResume on the UI thread and read by GuideTask on the timer thread.
     */
    private boolean first = false;

    /**
     * On the last page (index 2 for three images), builds the button overlay once and reuses it
     * afterwards, then hides the indicator. Other pages hide the overlay and show the indicator
     * again, but only once the overlay exists.
     */
    private CircleIndicator.PageChangeListener mListener = new CircleIndicator.PageChangeListener() {
        @Override
        public void onPage(int index) {//切换页面时根据位置显示或隐藏button
            if (index == mImages.size() - 1) {//为最后一张图片时显示button
                if (mBtnLayout == null) {
                    mBtnLayout = new RelativeLayout(SplashActivity.this);
                    mBtnLayout.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    );
                    RelativeLayout.LayoutParams absParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    absParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                    absParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                    absParams.bottomMargin = DensityUtils.dipToPx(SplashActivity.this, 20);
                    ImageView browseButton = new ImageView(SplashActivity.this);
                    browseButton.setImageResource(R.drawable.mho_splash_browse_btn);
                    browseButton.setLayoutParams(absParams);
                    browseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            go2Home();
                        }
                    });
                    mBtnLayout.addView(browseButton);
                    // Added to container after the guide layout, so the FrameLayout draws the
                    // button above the pager.
                    container.addView(mBtnLayout);
                }
                mBtnLayout.setVisibility(View.VISIBLE);
                mIntro.setVisibility(View.GONE);
            } else {//不是最后一张图片时隐藏button
                if (mBtnLayout != null) {
                    mBtnLayout.setVisibility(View.GONE);
                    mIntro.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * The pages are the fixed ImageViews in mImages. instantiateItem returns the view itself,
     * which is why isViewFromObject can compare by identity.
     */
    public  android.support.v4.view.PagerAdapter mAdapter = new android.support.v4.view.PagerAdapter() {//viewpager适配器

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Skips the removal when the position lies past the current list.
            if (mImages.size() > position) {
                container.removeView(mImages.get(position));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if(mImages.size() <= position) {
                return mImages.get(mImages.size()-1);
            }
            else {
                // Inserts the page view at index 0 of the pager and returns that same view as the
                // page key.
                container.addView(mImages.get(position), 0);
                return mImages.get(position);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Version codes divisible by 5 never show the guide: 10 % 5 == 0 gives first = false,
        // while 12 reads the stored flag, which defaults to true.
        int appVersionCode = CUtility.getVersionCode(this);
        if (appVersionCode % 5 == 0) {
            first = false;
        }
        else {
            first = MyApplication.instance().readBoolean(KEY_FIRST_TIME + appVersionCode, true);
        }

        // 当应用第一次进入时不需要跳转
        if(MyApplication.isRunning && !first) {
            // A later resume with the app already marked running and no guide due skips the splash
            // delay.
            go2Home();
        }
        // Set after the check, so the first resume in a process always waits for the timer.
        MyApplication.isRunning = true;

        // The guide is built only when exactly three image ids exist.
        if (first && mImageIds.length == 3) {
            // mListener receives this indicator's page callbacks, which show or hide the last-page
            // button.
            mIntro = new CircleIndicator(this);
            mIntro.setListener(mListener);

            // A fresh list on each resume keeps images from piling up; the adapter reads this
            // field each time it is called.
            mImages = new ArrayList<>();
            ImageView intro1 = new ImageView(this);
            intro1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            intro1.setImageResource(mImageIds[0]);
            mImages.add(intro1);
            ImageView intro2 = new ImageView(this);
            intro2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            intro2.setImageResource(mImageIds[1]);
            mImages.add(intro2);
            ImageView intro3 = new ImageView(this);
            intro3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            intro3.setImageResource(mImageIds[2]);
            mImages.add(intro3);
            // The pager is only created here; GuideTask attaches it to a layout later.
            mViewPager = new ViewPager(this);
        }

        //2.5秒后自动跳转
        mTask = new GuideTask();
        // A resume without a stop (e.g. after a dialog) replaces the timer, so the old one goes.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A cancelled java.util.Timer rejects new tasks, and a TimerTask can be scheduled only
        // once, so each resume builds a new Timer and a new GuideTask.
        mTimer = new Timer();
        // After 2500 ms, GuideTask runs on the Timer's own background thread, not on the UI
        // thread.
        mTimer.schedule(mTask, 2500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // In a FrameLayout, later children stack over the splash image, which is how the guide and
        // the button cover it.
        container = new FrameLayout(this);
        mSplash = new ImageView(this);
        mSplash.setImageResource(R.drawable.splash);
        mSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(mSplash);

        setContentView(container);
    }

    @Override
    protected void onStop () {
        super.onStop();
        if (mTimer != null) {
            // Stops a pending task from firing while the activity is hidden; onResume schedules a
            // full 2.5 seconds again.
            mTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Finishing after starting MainActivity removes the splash from the back stack, so Back does
     * not return to it.
     */
    private void go2Home() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * The view work is posted through runOnUiThread because views may only be touched on the UI
     * thread. The preference write happens right away on the timer thread, possibly before that UI
     * work runs.
     */
    private class GuideTask extends TimerTask {
        @Override
        public void run() {
            if (first) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the splash so the guide layout shows in its place.
                        mSplash.setVisibility(View.GONE);
                        RelativeLayout rl = new RelativeLayout(SplashActivity.this);
                        rl.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        RelativeLayout.LayoutParams pagerParas = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        mViewPager.setLayoutParams(pagerParas);

                        // The indicator is 100 raw pixels tall, not dp, and sits 40dp above the
                        // bottom.
                        RelativeLayout.LayoutParams introParas = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 100);
                        introParas.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                        introParas.bottomMargin = DensityUtils.dipToPx(SplashActivity.this, 40);
                        mIntro.setLayoutParams(introParas);
                        // Detaching from an earlier parent first avoids the exception Android
                        // throws when a view that already has a parent is added.
                        if (mViewPager.getParent() != null) {
                            ViewGroup viewParent = (ViewGroup) mViewPager.getParent();
                            viewParent.removeView(mViewPager);
                        }
                        rl.addView(mViewPager);
                        if (mIntro.getParent() != null) {
                            ViewGroup introParent = (ViewGroup) mIntro.getParent();
                            introParent.removeView(mIntro);
                        }
                        rl.addView(mIntro);
                        // The adapter is set after the pager is in the layout, and the indicator
                        // is then bound to that pager.
                        mViewPager.setAdapter(mAdapter);
                        mIntro.setViewPager(mViewPager);
                        if (rl.getParent() != null) {
                            ViewGroup rlParent = (ViewGroup) rl.getParent();
                            rlParent.removeView(rl);
                        }
                        // The guide layer goes above the hidden splash; the last-page button
                        // overlay is later added above it.
                        container.addView(rl);
                    }
                });

                // 设置为不是第一次启动了
                MyApplication.instance().savePreference(KEY_FIRST_TIME + CUtility.getVersionCode(SplashActivity.this), false);
            }
            else {
                // With no guide due, goes to MainActivity straight from the timer callback.
                go2Home();
            }
        }
    }
}
