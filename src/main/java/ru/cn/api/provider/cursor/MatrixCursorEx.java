package ru.cn.api.provider.cursor;

import android.database.MatrixCursor;
import android.os.Bundle;

/** An in-memory cursor that keeps its extras on every API level. */
public class MatrixCursorEx extends MatrixCursor {
    private Bundle extras = Bundle.EMPTY;

    public MatrixCursorEx(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras == null ? Bundle.EMPTY : extras;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
