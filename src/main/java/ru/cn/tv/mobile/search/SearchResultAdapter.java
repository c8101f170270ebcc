/*
 * Shows search results of three kinds in one cursor-backed list: telecasts, channels, and movies
 * or series, each kind with its own layout. The row's content type is read from the
 * SearchContentCursor wrapped inside the adapter's cursor, which the base adapter has already
 * positioned on that row. newView inflates the layout for the type and stores a matching holder in
 * the view's tag; bindView reads the type again and fills that holder from the cursor. Channel
 * rows also fetch the telecast now airing, through a CurrentTelecastLoader held by the row.
 */
package ru.cn.tv.mobile.search;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.sql.Date;
import java.util.Calendar;

import ru.cn.api.provider.ContentType;
import ru.cn.api.provider.cursor.SearchContentCursor;
import ru.cn.tv.mobile.channels.CurrentTelecastLoader;
import ru.cn.utils.Utils;
import ru.dorvolio.bytefog.service.R;

public class SearchResultAdapter extends SimpleCursorAdapter {

    private int telecastLayoutId;
    private int channelsLayoutId;
    private int vodLayoutId;

    public SearchResultAdapter(Context context, int telecastLayoutId, int channelsLayoutId, int vodLayoutId) {
        // The empty column and view-id mappings leave all binding to bindView. The telecast layout
        // only serves as the base class's default, and the flag makes the adapter observe its
        // cursor for changes.
        super(context, telecastLayoutId, null, new String[]{}, new int[]{}, FLAG_REGISTER_CONTENT_OBSERVER);
        this.vodLayoutId = vodLayoutId;
        this.telecastLayoutId = telecastLayoutId;
        this.channelsLayoutId = channelsLayoutId;
    }

    /**
     * Movies and series share one layout. Any other type throws, so a result of an unknown kind
     * fails in newView.
     */
    private int getLayoutId(ContentType contentType) {
        switch (contentType) {
            case MOVIE:
            case SERIES:
                return vodLayoutId;
            case TELECAST:
                return telecastLayoutId;
            case CHANNEL:
                return channelsLayoutId;
            default:
                throw new IllegalArgumentException("Unsupported viewType");
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor passed in is the same wrapper, positioned on this row. The type read here
        // matches the one newView used, because getItemViewType keeps rows of different types from
        // sharing recycled views.
        final CursorWrapper sourceCursor = (CursorWrapper) getCursor();
        final SearchContentCursor sourceContentCursor = (SearchContentCursor) sourceCursor.getWrappedCursor();
        ContentType contentType = sourceContentCursor.getContentType();
        switch (contentType) {
            case SERIES:
            case MOVIE:
                final VODViewHolder vodViewHolder = (VODViewHolder) view.getTag();
                vodViewHolder.bind(cursor);
                break;
            case TELECAST:
                final TelecastViewHolder telecastViewHolder = (TelecastViewHolder) view.getTag();
                telecastViewHolder.bind(cursor);
                break;
            case CHANNEL:
                final ChannelViewHolder channelViewHolder = (ChannelViewHolder) view.getTag();
                channelViewHolder.bind(cursor);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor to the position to read its type: telecast gives 0, channel 1,
        // anything else 2. These three values must fit getViewTypeCount, so that each recycled
        // view carries the holder its type expects.
        final CursorWrapper cursor = (CursorWrapper) getCursor();
        final SearchContentCursor contentCursor = (SearchContentCursor) cursor.getWrappedCursor();
        contentCursor.moveToPosition(position);
        if (contentCursor.getContentType() == ContentType.TELECAST) {
            return 0;
        } else if (contentCursor.getContentType() == ContentType.CHANNEL) {
            return 1;
        }
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final CursorWrapper sourceCursor = (CursorWrapper) getCursor();
        final SearchContentCursor sourceContentCursor = (SearchContentCursor) sourceCursor.getWrappedCursor();

        final int layoutId = getLayoutId(sourceContentCursor.getContentType());
        // Inflated without a parent, so the inflater does not apply layout parameters from a
        // parent to the root.
        View view = inflater.inflate(layoutId, null, false);
        // The holder type is chosen by comparing layout ids, so the ids given to the constructor
        // decide which holder each kind of row gets.
        if (layoutId == telecastLayoutId) {
            TelecastViewHolder holder = new TelecastViewHolder();
            holder.image = view.findViewById(R.id.image);
            holder.title = view.findViewById(R.id.title);
            holder.description = view.findViewById(R.id.subtitle);
            holder.accessIndicator = view.findViewById(R.id.personalDenied);
            view.setTag(holder);
            return view;
        }
        if (layoutId == channelsLayoutId) {
            final ChannelViewHolder holder = new ChannelViewHolder();
            holder.title = view.findViewById(R.id.title);
            holder.image = view.findViewById(R.id.image);
            holder.archiveView = view.findViewById(R.id.name_archive_tv);
            holder.accessIndicator = view.findViewById(R.id.personalDenied);
            holder.telecast = view.findViewById(R.id.telecast);
            // Each channel row owns one loader. Its callback writes into this row's telecast view,
            // and a null title shows as empty text.
            holder.telecastLoader = new CurrentTelecastLoader(context) {
                @Override
                protected void telecastTitle(String title, long time, long duration) {
                    String formattedTitle = title == null ? "" : title;
                    holder.telecast.setText(formattedTitle);
                }
            };
            view.setTag(holder);
            return view;
        }
        // Any type that reaches this point uses the movie-and-series layout and holder.
        final VODViewHolder holder = new VODViewHolder(context);
        holder.titleView = view.findViewById(R.id.vodTitle);
        holder.tagsView = view.findViewById(R.id.vodTags);
        holder.imageView = view.findViewById(R.id.vodImage);
        holder.seasonsNumView = view.findViewById(R.id.vodSeasons);
        view.setTag(holder);
        return view;
    }

    /**
     * Binds a channel row. The loader it holds is reused when the row is recycled for another
     * channel.
     */
    private static class ChannelViewHolder {
        ImageView image;
        TextView title;
        TextView telecast;
        CurrentTelecastLoader telecastLoader;
        View archiveView;
        public View accessIndicator;

        public void bind(Cursor cursor) {
            final CursorWrapper wrapper = (CursorWrapper) cursor;
            final SearchContentCursor.Channel channel = SearchContentCursor.class.cast(wrapper.getWrappedCursor()).getChannel();
            final Context context = image.getContext();

            accessIndicator.setVisibility(channel.isDenied ? View.VISIBLE : View.GONE);
            archiveView.setVisibility(channel.isRecordable ? View.GONE : View.GONE);

            title.setText(channel.title);

            // Picasso scales the logo to fit the view, showing a stub while it loads and a no-logo
            // image on failure.
            RequestCreator creator = Picasso.with(context).load(channel.imageUrl);
            creator.fit();
            creator.placeholder(ru.cn.tv.R.drawable.ic_channels_stub);
            creator.error(ru.cn.tv.R.drawable.ic_channel_no_logo);
            creator.into(image);

            // Only channels with a positive id and a schedule ask for a telecast. For others the
            // loader is reset, so a result still pending for the row's previous channel cannot
            // overwrite the cleared text.
            if (channel.cnId > 0 && channel.hasSchedule) {
                telecastLoader.setChannelId(channel.cnId);
            } else {
                telecastLoader.reset();
                telecast.setText("");
            }
        }
    }

    private static class TelecastViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        public View accessIndicator;

        public void bind(Cursor cursor) {
            final CursorWrapper sourceCursor = (CursorWrapper) cursor;
            final SearchContentCursor contentCursor = (SearchContentCursor) sourceCursor.getWrappedCursor();
            SearchContentCursor.Telecast telecast = contentCursor.getTelecast();
            title.setText(telecast.title);
            // The time index is in seconds and Date takes milliseconds, so 1,500,000,000 becomes
            // 1,500,000,000,000. The description then reads as the channel title followed by the
            // day, month name and time.
            final Calendar calendar = Utils.getCalendar(new Date(telecast.telecastTimeIndex * 1000));
            description.setText(telecast.channelTitle + ", " + Utils.format(calendar, "dd MMMM, HH:mm"));
            RequestCreator creator = Picasso.with(image.getContext()).load(telecast.imageUrl);
            creator.fit();
            creator.centerCrop();
            creator.placeholder(ru.cn.tv.R.drawable.ic_default_popular);
            creator.error(ru.cn.tv.R.drawable.ic_default_popular);
            creator.into(image);

            accessIndicator.setVisibility(telecast.isDenied ? View.VISIBLE : View.GONE);
        }
    }

    private static class VODViewHolder {
        private Context context;
        public TextView titleView;
        public TextView tagsView;
        public ImageView imageView;
        public TextView seasonsNumView;

        VODViewHolder(Context context) {
            this.context = context;
        }

        /**
         * Joins the year, if not empty, with at most the first two tags, comma separated. Year
         * "2010" with tags Drama, Comedy, War gives "2010, Drama, Comedy"; no year with one tag
         * gives just that tag.
         */
        private String makeTagsText(String year, String[] tags) {
            StringBuffer sb = new StringBuffer();
            if (year != null && !year.isEmpty()) {
                sb.append(year);
            }
            for (int i = 0; i < tags.length && i < 2; i++) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(tags[i]);
            }

            return sb.toString();
        }

        /**
         * seasonsNum is null for movies. Null or 0 leaves the seasons line empty; otherwise the
         * plural resource gets the count, e.g. 3.
         */
        private void setUiControls(String title, String year, String[] tags, Integer seasonsNum, String pic) {
            titleView.setText(title);
            tagsView.setText(makeTagsText(year, tags));
            if (seasonsNum != null && seasonsNum > 0) {
                seasonsNumView.setText(context.getResources().getQuantityString(ru.cn.tv.R.plurals.seasons_plural,
                        seasonsNum, Integer.valueOf(seasonsNum)));
            } else {
                seasonsNumView.setText("");
            }
            RequestCreator image = Picasso.with(imageView.getContext()).load(pic);
            image.fit();
            image.centerCrop();
            image.placeholder(ru.cn.tv.R.drawable.ic_default_popular);
            image.error(ru.cn.tv.R.drawable.ic_default_popular);
            image.into(imageView);
        }

        public void bind(Cursor cursor) {
            // Returns without binding when the wrapper holds no SearchContentCursor.
            final SearchContentCursor sourceCursor = (SearchContentCursor) ((CursorWrapper)cursor).getWrappedCursor();
            if (sourceCursor == null) {
                return;
            }

            ContentType contentType = sourceCursor.getContentType();
            switch (contentType) {
                case MOVIE:
                    SearchContentCursor.Movie movie = sourceCursor.getMovie();
                    setUiControls(movie.title, movie.year, movie.tags, null, movie.picture);
                    break;

                case SERIES:
                    SearchContentCursor.Series series = sourceCursor.getSeries();
                    // A series' season count is the length of its seasons array.
                    setUiControls(series.title, series.year, series.tags, series.seasons.length, series.picture);
                    break;
            }
        }
    }
}
