/*
 * Star button showing whether a channel is a favourite. favourite() sets the channel and the
 * checked state, and enables the view only for a nonzero id. A click asks FavouriteWorker to
 * toggle the stored state, flips the local state and disables the view until favourite() is called
 * again. The checked state is exposed to drawables as state_checked.
 */
package ru.cn.tv;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

public class FavouriteStar extends AppCompatImageView implements Checkable, View.OnClickListener
{
    public FavouriteStar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void favourite(long id, boolean isFavourite)
    {
        channelId = id;
        setChecked(isFavourite);

        if(channelId != 0)
        {
            setEnabled(true);
            if(isFavourite)
                setContentDescription(getResources().getString(R.string.channels_remove_from_favorite));
            else
                setContentDescription(getResources().getString(R.string.channels_add_to_favorite));
        }
        else
            setEnabled(false);

        refreshDrawableState();
    }

    @Override
    public boolean isChecked()
    {
        return isFavourite;
    }

    @Override
    public void onClick(View v)
    {
        // The worker gets the state before toggle() flips it, so this order matters.
        new FavouriteWorker(channelId, isFavourite, getContext()).toggleFavourite();
        toggle();
        refreshDrawableState();
        setEnabled(false);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved for the state_checked entry merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            ImageView.mergeDrawableStates(drawableState, CheckedStateSet);

        return drawableState;
    }

    @Override
    public void setChecked(boolean isChecked)
    {
        // Does not refresh the drawable; callers call refreshDrawableState themselves.
        isFavourite = isChecked;
    }

    @Override
    public void toggle()
    {
        setChecked(!isFavourite);
    }

    private boolean isFavourite = false;
    private long channelId = 0;

    private static final int[] CheckedStateSet = { android.R.attr.state_checked };
}
