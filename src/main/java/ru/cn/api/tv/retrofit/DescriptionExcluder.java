package ru.cn.api.tv.retrofit;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/** Leaves every "description" field unread (the TV UI shows none, and they are long). */
public class DescriptionExcluder implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getName().equals("description");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
