/*
 * Hosts CommendFragment and NewestFragment as the two pages of a ViewPager, with two text tabs
 * above it. A tab click and a swipe both lead to changeType. changeType stores the type, recolours
 * the tabs and selects the matching page, so the type field and the shown page stay in step. The
 * adapter serves pages from mChannelFragmentList, which onCreateView fills.
 */
package com.garvevik.wenkor.activity.find;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevik.wenkor.R;

import java.util.ArrayList;
import java.util.List;

public class FoundFragment extends Fragment implements
        ViewPager.OnPageChangeListener {

    private static final String TAG = "FoundFragment";

    private static final int TYPE_COMMEND = 1;
    private static final int TYPE_NEWEST = 2;

    /**
     * Selected tab, either TYPE_COMMEND or TYPE_NEWEST; it starts at TYPE_COMMEND.
     */
    private int type = TYPE_COMMEND;

    private ViewPager viewPager;

    private FoundFragmentAdapter adapter;

    private TextView commend;
    private TextView newest;

    private List<Fragment> mChannelFragmentList = new ArrayList<Fragment>();

    public FoundFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_found, container, false);
        commend = (TextView)v.findViewById(R.id.found_tab_commend);
        newest =  (TextView)v.findViewById(R.id.found_tab_newest);
        commend.setOnClickListener(mClickListener);
        newest.setOnClickListener(mClickListener);

        viewPager = (ViewPager) v.findViewById(R.id.found_channel);
        viewPager.setOnPageChangeListener(this);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        adapter = new FoundFragmentAdapter(getChildFragmentManager());

        // The pages are added after the adapter is built but before setAdapter, which works
        // because getCount and getItem read the list each time they are called.
        mChannelFragmentList.add(new CommendFragment());
        mChannelFragmentList.add(new NewestFragment());

        viewPager.setAdapter(adapter);

        // Detaches the view if it already has a parent, so that the host can attach it.
        if (null != v && null != v.getParent()) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);
        }
        return v;
    }

    public class FoundFragmentAdapter extends FragmentPagerAdapter {

        public FoundFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
             // Position 0 gets the first title; any other position gets the second.
             return position==0?"精选":"热门";
        }

        @Override
        public int getCount() {
            return mChannelFragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mChannelFragmentList.get(position);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.found_tab_commend:
                    changeType(TYPE_COMMEND);
                    break;
                case R.id.found_tab_newest:
                    changeType(TYPE_NEWEST);
                    break;
            }
        }
    };

    /**
     * 切换精选和热门类型
     */
    private void changeType(int type) {
        this.type = type;
        changeTextColor();
        // TYPE_COMMEND maps to page 0 and any other type to page 1; a page change fires
        // onPageSelected, which calls changeType again with the same type, and that second call
        // selects the page already shown.
        viewPager.setCurrentItem((type == TYPE_COMMEND) ? 0 : 1);
    }

    /**
     * 切换TextView字体颜色
     */
    private void changeTextColor() {
        // The active tab gets main_color and the other gets main_color_up.
        if (type == TYPE_COMMEND) {
            commend.setTextColor(getColor(R.color.main_color));
            newest.setTextColor(getColor(R.color.main_color_up));
        } else {
            commend.setTextColor(getColor(R.color.main_color_up));
            newest.setTextColor(getColor(R.color.main_color));
        }
    }

    private int getColor(int colorId){
        return getResources().getColor(colorId);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int idx) {
        // A swipe updates the type and the tab colours in the same way as a tab click.
        changeType(idx == 0 ? TYPE_COMMEND : TYPE_NEWEST);
    }
}
