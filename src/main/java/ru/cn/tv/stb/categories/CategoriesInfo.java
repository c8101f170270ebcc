package ru.cn.tv.stb.categories;

/** What the category sidebar offers: which channel lists are not empty, and the contractor. */
class CategoriesInfo {
    boolean hasCameras;
    boolean hasHDChannels;
    boolean hasPorno;
    boolean hasPrivateOffice;
    long contractorId;
}
