package ru.cn.tv.stb.collections;

import android.database.Cursor;

import ru.cn.api.catalogue.replies.Rubric;

/**
 * One collection row: its rubric and the items loaded so far, the ContentResolver's wrapper
 * around a TelecastItemCursor. Each page loaded later replaces the items and is handed on.
 */
class CollectionInfo {

    interface OnUpdate {
        void onUpdate(Cursor elements);
    }

    private final Rubric rubric;
    private Cursor elements;
    private OnUpdate onUpdate;

    CollectionInfo(Rubric rubric, Cursor elements) {
        this.rubric = rubric;
        this.elements = elements;
    }

    Rubric getRubric() {
        return rubric;
    }

    Cursor getElements() {
        return elements;
    }

    void setOnUpdate(OnUpdate onUpdate) {
        this.onUpdate = onUpdate;
    }

    void update(Cursor elements) {
        this.elements = elements;
        if (onUpdate != null) {
            onUpdate.onUpdate(elements);
        }
    }
}
