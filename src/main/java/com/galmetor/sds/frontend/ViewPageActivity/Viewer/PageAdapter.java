/*
 * Feeds the viewer pager one DetailsPage per cursor row, built from the row's _id, and keeps the
 * pages currently attached by position so the host can reach them. Until setCursor is given a
 * cursor the pager has no pages, and getTitleAt needs one.
 */
package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * One DetailsPage per row of the page cursor.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds a page only from instantiateItem to destroyItem, so pages the pager drops are not kept
     * here.
     */
    private final SparseArray<DetailsPage> livePages = new SparseArray<DetailsPage>();
    private Cursor cursor;

    public PageAdapter(Activity activity, FragmentManager fragmentManager, ViewPager viewPager) {
        super(fragmentManager);
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // The cursor's position is shared with getTitleAt, so each reader moves it first.
        cursor.moveToPosition(position);
        return DetailsPage.newInstance(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a page made by getItem or one restored from saved state; recording
        // it here covers both.
        DetailsPage page = (DetailsPage) super.instantiateItem(container, position);
        livePages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        livePages.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The page shown at this position, or null when it is not made yet. */
    public DetailsPage getPageAt(int position) {
        return livePages.get(position);
    }

    public String getTitleAt(int position) {
        // A position outside the cursor gets an empty title.
        if (!cursor.moveToPosition(position))
            return "";
        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }

    /** Shows the page's image, note and annotations again after they changed elsewhere. */
    public void invalidatePage(int position) {
        // Pages not attached are skipped; they read fresh data when they are made again.
        DetailsPage page = getPageAt(position);
        if (page != null)
            page.bind();
    }
}
