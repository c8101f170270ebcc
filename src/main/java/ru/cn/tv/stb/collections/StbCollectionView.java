package ru.cn.tv.stb.collections;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cn.tv.R;

/** One titled collection row: a horizontal list, a progress mark while a page loads, a divider. */
public class StbCollectionView extends LinearLayout {

    private final TextView title;
    private final RecyclerView recycler;

    public StbCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.stb_collection_view, this, true);
        title = findViewById(R.id.title);
        recycler = findViewById(R.id.collection_recycler);
        // Hidden until its rubric is set and show() is called.
        setVisibility(GONE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void showDivider() {
        findViewById(R.id.divider).setVisibility(VISIBLE);
    }

    public void showProgress() {
        findViewById(R.id.progress).setVisibility(VISIBLE);
    }

    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(GONE);
    }

    public RecyclerView getCollectionRecycler() {
        return recycler;
    }
}
