/*
 * Fills each channel row from the cursor it is given, which must be a ChannelCursor itself. The
 * logo is fetched by Picasso when the row has an image address, and the bundled icon is used
 * otherwise.
 */
package ru.cn.tv.stb.channels;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.tv.R;

/** The rows of a ChannelCursor: number, logo and title; a denied channel shows a lock. */
class ChannelsAdapter extends CursorAdapter {

    ChannelsAdapter(Context context) {
        // Starts with no cursor and flags 0, so the adapter does not watch the data; rows appear
        // only once a cursor is swapped in.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.stb_channels_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A wrapped cursor here would throw a ClassCastException.
        ChannelCursor channel = (ChannelCursor) cursor;
        ((TextView) view.findViewById(R.id.number)).setText(String.valueOf(channel.getNumber()));
        ((TextView) view.findViewById(R.id.title)).setText(channel.getTitle());
        view.findViewById(R.id.denied).setVisibility(channel.getIsDenied() ? View.VISIBLE : View.GONE);

        ImageView image = view.findViewById(R.id.image);
        String url = channel.getImage();
        // Both branches set the image, so a reused row never keeps the previous channel's logo.
        if (url != null && !url.isEmpty()) {
            Picasso.with(context).load(url).placeholder(R.drawable.channel_loading).into(image);
        } else {
            image.setImageResource(R.drawable.channel_icon);
        }
    }
}
