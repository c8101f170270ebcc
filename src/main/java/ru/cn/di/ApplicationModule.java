package ru.cn.di;

import android.content.Context;

import toothpick.config.Module;

/** Application-wide bindings of the App scope. */
public class ApplicationModule extends Module {
    public ApplicationModule(Context context) {
        bind(Context.class).toInstance(context);
    }
}
