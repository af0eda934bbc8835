package name.mivitec.android.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides visual tabs (items) and ability to enable or disable them.
 */
public class TabPagerAdapter extends PagerAdapter {

    /**
     * Rebuilt from pages, titles and enabledFlags. The positions the pager passes in index these
     * visible lists, except in destroyItem, which gets the page itself.
     */
    private List<View> visibleViews;
    private List<String> visibleTitles;
    private View[] pages;
    private String[] titles;
    private boolean[] enabledFlags;

    public List<View> getVisiblePages() {
        return visibleViews;
    }

    /**
     * page is an index into the full pages array, not a visible position.
     */
    public void setPageEnabled(int page, boolean enabled) {
        enabledFlags[page] = enabled;
        rebuildVisible();
        notifyDataSetChanged();
    }

    private void rebuildVisible() {
        visibleViews = new ArrayList<View>(pages.length);
        visibleTitles = new ArrayList<String>(pages.length);

        for (int i = 0; i < pages.length; i++) {
            if (enabledFlags[i]) {
                visibleViews.add(pages[i]);
                visibleTitles.add(titles[i]);
            }
        }
    }

    private void initEnabled() {
        enabledFlags = new boolean[pages.length];
        for (int i = 0; i < pages.length; i++) {
            enabledFlags[i] = true;
        }
    }

    /**
     * titles must have at least as many entries as pages, because rebuildVisible reads titles[i]
     * for every page index. All pages start enabled.
     */
    public TabPagerAdapter(Context context, View[] pages, int[] tabTitles) {
        this.pages = pages;
        this.titles = new String[tabTitles.length];
        for (int i = 0; i < tabTitles.length; i++) {
            this.titles[i] = context.getString(tabTitles[i]);
        }

        initPages();
    }

    private void initPages() {
        initEnabled();
        rebuildVisible();
    }

    @Override
    public int getCount() {
        return visibleViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object o) {
        // Returns the page's index among the visible pages; a disabled page is to be removed.
        return visibleViews.contains(o) ? visibleViews.indexOf(o) : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View view, int i) {

        // Inserted at index 0 of the container.
        View page = visibleViews.get(i);
        ((ViewGroup)view).addView(page, 0);

        return page;
    }

    @Override
    public void destroyItem(View view, int i, Object object) {
        // i may be an old position that the rebuilt list no longer holds
        ((ViewPager)view).removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return visibleTitles.get(position);
    }
}
