package ru.cn.di;

import ru.cn.data.RubricatorRepository;

import toothpick.config.Module;

/** Catalogue bindings of the App scope. */
public class CatalogueModule extends Module {
    public CatalogueModule() {
        bind(RubricatorRepository.class).singletonInScope();
    }
}
