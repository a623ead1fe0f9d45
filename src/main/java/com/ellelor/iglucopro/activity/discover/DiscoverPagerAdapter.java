/*
 * Gives a ViewPager a fixed list of fragments, page i being fragments.get(i) and the page count
 * being the list size.
 */
package com.ellelor.iglucopro.activity.discover;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class DiscoverPagerAdapter extends FragmentPagerAdapter {


    private ArrayList<Fragment> fragments;

    public DiscoverPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getItemPosition(Object object) {
        // The default returns POSITION_UNCHANGED, so notifyDataSetChanged does not recreate pages
        // that already exist.
        return super.getItemPosition(object);
    }
}
