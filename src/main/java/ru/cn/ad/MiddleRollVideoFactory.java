package ru.cn.ad;

import android.content.Context;

/** Makes the adapters of a mid-roll video place. */
public class MiddleRollVideoFactory extends PreRollFactory {

    public MiddleRollVideoFactory(Context context, boolean isTV) {
        super(context, isTV);
    }
}
