package ru.cn.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A RecyclerView that tells, on each measure, how many columns of the set width fit in it. */
public class AutoFitRecyclerView extends RecyclerView {

    public interface OnMeasureListener {
        void onMeasured(int numColumns);
    }

    private int columnWidth;
    private OnMeasureListener measureListener;

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The width of a column in dp. */
    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        measureListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0 && measureListener != null) {
            int columnPixels = (int) (columnWidth * getResources().getDisplayMetrics().density);
            measureListener.onMeasured(Math.max(1, getMeasuredWidth() / columnPixels));
        }
    }
}
