package ru.cn.di;

import toothpick.config.Module;

/** Catalogue bindings of the App scope. */
public class CatalogueModule extends Module {
    public CatalogueModule() {
    }
}
