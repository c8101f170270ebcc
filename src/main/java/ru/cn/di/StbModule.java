package ru.cn.di;

import ru.cn.domain.tv.CurrentCategory;

import toothpick.config.Module;

/** Bindings the App scope gets on TV devices only. */
public class StbModule extends Module {
    public StbModule() {
        // One category for the whole TV screen: the sidebar sets it, the activity follows it.
        bind(CurrentCategory.class).singletonInScope();
    }
}
