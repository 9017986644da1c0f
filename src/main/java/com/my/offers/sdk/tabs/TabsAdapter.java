/*
 * The constructor makes the adapter the pager's adapter and a listener of both the tab host and
 * the pager. addTab then appends a TabInfo and a TabSpec together, so the n-th tab and the n-th
 * page always share a position. FragmentPagerAdapter builds each page's fragment on demand through
 * getItem, from the stored class name and arguments.
 */
package com.my.offers.sdk.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager behind the tabs of a TabHost: one fragment of the given class and arguments
 * per tab, with the selected tab and the shown page kept in step both ways.
 */
public class TabsAdapter extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    /**
     * Kept in the same order as the tab host's tabs, so a tab's index is its page position.
     */
    private final List<TabInfo> mTabs = new ArrayList<>();

    private static final class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * The tab host shows no content of its own: each tab's content is an empty view.
     */
    private static class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Minimum size 0, so the placeholder asks for no room.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        // Listeners are set before any tab exists, so the first addTab already keeps both sides in
        // step.
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The tab's own content is replaced by the empty factory, whatever the spec held before.
        tabSpec.setContent(new EmptyTabFactory(mContext));
        mTabs.add(new TabInfo(clss, args));
        // The pager learns of the page first: adding the first tab selects it at once.
        notifyDataSetChanged();
        mTabHost.addTab(tabSpec);
    }

    public void clearAllTabs() {
        mTabHost.clearAllTabs();
        mTabs.clear();
        // The pager is told after both lists are emptied, so getCount is already 0 when it asks.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // Fragment.instantiate creates the class by name with its no-argument constructor and sets
        // args as its arguments.
        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab host's index is used rather than tabId, which relies on tabs and pages sharing
        // positions. Each side's change calls the other; the loop ends because neither TabHost nor
        // ViewPager reports a move to the position it already shows.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swiping the pager moves the selected tab.
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
