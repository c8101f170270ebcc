package ru.cn.ad;

import android.content.Context;

/** Makes the adapters of a mid-roll banner place. */
public class MiddleRollFactory extends PreRollFactory {

    public MiddleRollFactory(Context context, boolean isTV) {
        super(context, isTV);
    }
}
