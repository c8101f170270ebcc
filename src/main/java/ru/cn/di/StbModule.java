package ru.cn.di;

import toothpick.config.Module;

/** Bindings the App scope gets on TV devices only. */
public class StbModule extends Module {
    public StbModule() {
    }
}
