package ru.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that reports each layout, so its owner can compare the line count with maxLines. */
public class TextViewEx extends TextView {

    public interface OnLayoutListener {
        void onLayout(TextView view);
    }

    private OnLayoutListener layoutListener;

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        layoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null)
            layoutListener.onLayout(this);
    }
}
