package ru.cn.tv.mobile.calendar;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** A pager adapter of fragments that rebuilds the pages whose position it reports as POSITION_NONE. */
abstract class FragmentStatePagerAdapterEx extends FragmentStatePagerAdapter {
    FragmentStatePagerAdapterEx(FragmentManager fm) {
        super(fm);
    }
}
