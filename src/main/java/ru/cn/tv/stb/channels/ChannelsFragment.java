/*
 * Shows the set-top-box channel list from the cursor LiveData of ChannelsViewModel and reloads it
 * when the view mode changes or the user retries. setChannels unwraps each cursor for the adapter,
 * selects the remembered channel in currentChannelCnId again, and toggles the progress, error and
 * empty-favourites views. Remote-style navigation (selectNext, selectPrev, switchToNextChannel,
 * switchToPrevChannel) walks the adapter's cursor and updates currentChannelCnId. Clicks reach a
 * ChannelsFragmentListener only when one was set through setListener.
 */
package ru.cn.tv.stb.channels;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.domain.KidsObject;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.tv.stb.StbActivity;
import ru.cn.view.CustomListFragment;

public class ChannelsFragment extends CustomListFragment {

    private ChannelsAdapter adapter;
    private ChannelsViewModel viewModel;

    private View listErrorLayout;
    private ProgressBar progressBar;
    private TextView emptyFavouriteText;

    /**
     * Passed to the view model, which maps 1 to favourite, 2 to porno, 3 to hd and 4 to
     * intersections; 0 and other values give no selection name.
     */
    private int viewMode = 0;
    private long currentChannelCnId = 0;
    /**
     * Position of the last clicked row; it stays 0 until the first click.
     */
    private int clickedPosition;

    private ChannelsFragmentListener channelFragmentListener = null;

    @Override
    protected int getItemHeight() {
        return 64;
    }

    /**
     * A negative position, used when there is nothing to select, maps to channel id 0. Otherwise
     * the list item is the adapter's ChannelCursor moved to pos.
     */
    private long channelIdAtPosition(int pos) {
        if (pos < 0) {
            return 0;
        }
        ChannelCursor cursor = (ChannelCursor) getListView().getItemAtPosition(pos);
        return cursor.getChannelId();
    }

    /**
     * This moves the cursor the adapter shares. On a match it stays on that row and true is
     * returned; otherwise it ends after the last row.
     */
    private boolean moveToCurrentChannel(ChannelCursor cursor, long currentCnId) {
        cursor.moveToFirst();
        boolean match = false;

        while (!cursor.isAfterLast()) {
            if (currentCnId == cursor.getChannelId()) {
                match = true;
                break;
            }
            cursor.moveToNext();
        }

        return match;
    }

    @SuppressWarnings("ConstantConditions")
    private void setChannels(Cursor cursor) {
        progressBar.setVisibility(View.GONE);
        // A null cursor is how the view model reports a failed load, so the retry layout is shown
        // and the adapter is cleared.
        listErrorLayout.setVisibility(cursor == null ? TextView.VISIBLE : TextView.GONE);

        if (cursor != null) {
            // The LiveData cursor wraps a ChannelCursor. The adapter gets the inner one, so later
            // casts of adapter cursors and list items to ChannelCursor hold.
            ChannelCursor channelCursor = (ChannelCursor) ((CursorWrapper) cursor).getWrappedCursor();
            adapter.changeCursor(channelCursor);

            // Row positions can differ in a new cursor, so the remembered channel is looked up and
            // selected again.
            if (currentChannelCnId > 0) {
                setCurrentChannel(currentChannelCnId);
            }

            // View mode 1 shows favourites
            boolean emptyStub = viewMode == 1 && adapter.getCount() == 0;
            emptyFavouriteText.setVisibility(emptyStub ? TextView.VISIBLE : TextView.GONE);

        } else {
            adapter.changeCursor(null);
        }
    }

    public int getClickedPosition() {
        return clickedPosition;
    }

    public long getCurrentChannel() {
        return currentChannelCnId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ChannelsAdapter(getActivity());
        viewModel = ViewModels.get(this, ChannelsViewModel.class);

        viewModel.channels().observe(this, this::setChannels);
        // Loading starts here, before the view exists, with a freshly read age filter and the
        // current viewMode.
        viewModel.setMode(KidsObject.getAgeFilterIsNeed(getContext()), viewMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_channels_fragment, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        this.clickedPosition = position;
        ChannelCursor channelCursor = (ChannelCursor) l.getItemAtPosition(position);
        long channelId = channelCursor.getChannelId();
        boolean isDenied = channelCursor.getIsDenied();
        long contractorId = channelCursor.getContractorId();
        boolean allowPurchase = channelCursor.allowPurchase();
        // Unchecks the clicked row, so a click does not leave it marked.
        getListView().setItemChecked(position, false);
        if (channelFragmentListener != null) {
            channelFragmentListener.onChannelSelected(channelId, isDenied, contractorId, allowPurchase);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Retry repeats the query for the same mode with the age filter read again, and shows the
        // spinner until a result arrives.
        view.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(TextView.VISIBLE);
                listErrorLayout.setVisibility(TextView.GONE);
                viewModel.setMode(KidsObject.getAgeFilterIsNeed(getContext()), viewMode);
            }
        });

        listErrorLayout = view.findViewById(R.id.list_error_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyFavouriteText = view.findViewById(R.id.emptyStub);

        setListAdapter(adapter);

        // Data may arrive before the view is built, so the spinner is shown only while the adapter
        // has no rows and the error layout is not shown.
        boolean isLoading = !listErrorLayout.isShown() && adapter.getCount() == 0;
        progressBar.setVisibility(isLoading ? TextView.VISIBLE : TextView.GONE);
    }

    @Override
    public boolean selectNext() {
        // Always returns true. When the base selectNext returns false, the selection wraps to row
        // 0; with an empty list the position stays -1, so currentChannelCnId becomes 0.
        int position = -1;
        if (super.selectNext()) {
            position = getListView().getSelectedItemPosition();
        } else if (adapter.getCount() > 0) {
            position = 0;
        }

        long channelId = channelIdAtPosition(position);
        setCurrentChannel(channelId);
        return true;
    }

    @Override
    public boolean selectPrev() {
        // Mirror of selectNext: when the base call returns false, it wraps to the last row (count
        // minus 1).
        int position = -1;
        if (super.selectPrev()) {
            position = getListView().getSelectedItemPosition();
        } else if (adapter.getCount() > 0) {
            position = getListView().getCount() - 1;
        }

        long channelId = channelIdAtPosition(position);
        setCurrentChannel(channelId);
        return true;
    }

    /**
     * The id is stored even with an empty list, so setChannels can apply it once rows arrive. Only
     * the first row with that id is selected; if none matches, the selection is unchanged and the
     * cursor ends after the last row.
     */
    public void setCurrentChannel(long cnId) {
        currentChannelCnId = cnId;

        if (adapter.getCount() <= 0) {
            return;
        }

        ChannelCursor cursor = (ChannelCursor) adapter.getCursor();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            if (currentChannelCnId == cursor.getChannelId()) {
                selectPosition(cursor.getPosition());
                break;
            }

            cursor.moveToNext();
        }
    }

    public void setListener(ChannelsFragmentListener listener) {
        channelFragmentListener = listener;
    }

    /**
     * When StbActivity.needToChangeViewMode is set, the reload runs even for the same mode and the
     * flag is cleared; otherwise an unchanged mode is ignored. If the fragment is not added yet,
     * only the mode is stored, for the setMode call in onCreate.
     */
    public void setViewMode(int viewMode) {
        if (!StbActivity.needToChangeViewMode) {
            if (viewMode == this.viewMode) {
                return;
            }
        } else {
            StbActivity.needToChangeViewMode = false;
        }

        this.viewMode = viewMode;

        if (isAdded()) {
            listErrorLayout.setVisibility(TextView.GONE);
            // Clears the old rows and shows the spinner before the new query, so the previous
            // mode's channels are not on screen meanwhile.
            adapter.changeCursor(null);
            emptyFavouriteText.setVisibility(View.GONE);
            progressBar.setVisibility(TextView.VISIBLE);
            viewModel.setMode(KidsObject.getAgeFilterIsNeed(getContext()), viewMode);
        }
    }

    /**
     * Returns the number of the next non-denied channel after currentCnId, wrapping to the start
     * of the list, and makes it current. Returns -1 for an empty list, an id not in the list, or
     * when no allowed channel is found. Example: rows A allowed, B denied, C current; the forward
     * walk from C finds nothing, the wrap scan starts at A, and A's number is returned.
     */
    public int switchToNextChannel(long currentCnId) {
        if (adapter.isEmpty()) {
            return -1;
        }

        ChannelCursor cursor = (ChannelCursor) adapter.getCursor();

        if (!moveToCurrentChannel(cursor, currentCnId)) {
            return -1;
        }

        while (cursor.moveToNext()) {
            if (!cursor.getIsDenied()) {
                currentCnId = cursor.getChannelId();
                int number = cursor.getNumber();
                setCurrentChannel(currentCnId);
                return number;
            }
        }

        cursor.moveToFirst();

        // The wrap scan stops on the row whose id equals the field currentChannelCnId, not the
        // currentCnId argument.
        while (!cursor.isAfterLast()) {
            currentCnId = cursor.getChannelId();

            if (currentCnId == currentChannelCnId) {
                break;
            } else if (!cursor.getIsDenied()) {
                int number = cursor.getNumber();
                setCurrentChannel(currentCnId);
                return number;
            }

            cursor.moveToNext();
        }

        return -1;
    }

    /**
     * Mirror of switchToNextChannel: it walks backwards from currentCnId, then wraps from the last
     * row up to the row of currentChannelCnId.
     */
    public int switchToPrevChannel(long currentCnId) {
        if (adapter.isEmpty()) {
            return -1;
        }

        ChannelCursor cursor = (ChannelCursor) adapter.getCursor();

        if (!moveToCurrentChannel(cursor, currentCnId)) {
            return -1;
        }

        while (cursor.moveToPrevious()) {
            if (!cursor.getIsDenied()) {
                currentCnId = cursor.getChannelId();
                int number = cursor.getNumber();
                setCurrentChannel(currentCnId);
                return number;
            }
        }

        cursor.moveToLast();

        while (!cursor.isBeforeFirst()) {
            currentCnId = cursor.getChannelId();

            if (currentCnId == currentChannelCnId) {
                break;
            } else if (!cursor.getIsDenied()) {
                int number = cursor.getNumber();
                setCurrentChannel(currentCnId);
                return number;
            }

            cursor.moveToPrevious();
        }

        return -1;
    }

    /**
     * Receives the channel id, denied flag, contractor id and purchase flag of the clicked row.
     */
    public interface ChannelsFragmentListener {
        void onChannelSelected(long cnId, boolean denied, long contractorId,
                               boolean allowPurchase);
    }
}
