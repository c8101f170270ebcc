/*
 * Turns a list of rubrics into pages: position i shows rubrics[i], built from its id and the
 * adapter's single VodType, and its title labels the tab. The list's size and order decide the
 * page count and positions. The listener kept here is passed to each page as instantiateItem
 * returns it.
 */
package ru.cn.tv.mobile.vod;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/** A VodFragment page for each rubric, titled with the rubric. */
public class VodPagerAdapter extends FragmentStatePagerAdapter {
    private final List<VodRubric> rubrics;
    private final VodType type;
    private VodFragment.VodListListener listener;

    public VodPagerAdapter(FragmentManager fm, List<VodRubric> rubrics, VodType type) {
        super(fm);
        this.rubrics = rubrics;
        this.type = type;
    }

    /**
     * The new listener reaches a page only when instantiateItem next runs for that page.
     */
    public void setVodListListener(VodFragment.VodListListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls getItem only for pages it has to create. A page restored
        // from saved state skips it, so the listener is not set here.
        return VodFragment.newInstance(rubrics.get(position).id, type);
    }

    /** Restored pages get the listener too. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VodFragment page = (VodFragment) super.instantiateItem(container, position);
        page.setVodListListener(listener);
        return page;
    }

    @Override
    public int getCount() {
        return rubrics.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return rubrics.get(position).title;
    }
}
