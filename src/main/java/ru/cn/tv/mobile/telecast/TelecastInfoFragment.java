/*
 * Shows a telecast header (contractor, title, start time, collapsible description) above a list of
 * telecasts from a related rubric. The view model supplies three cursors (contractor, telecast,
 * related rubric), each observed in onCreate and rendered by a private setter. Ids passed to the
 * public setters before onCreate are only stored, then pushed to the view model once it exists.
 * The header view is inflated in onCreateView but kept outside the fragment's own layout: each
 * related-rubric result builds a new TelecastsListFragment, gives it the header and puts it in the
 * telecasts_fragment container.
 */
package ru.cn.tv.mobile.telecast;

import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.tv.mobile.telecasts.TelecastsListFragment;
import ru.cn.utils.MaskTransformation;
import ru.cn.utils.Utils;

public class TelecastInfoFragment extends Fragment {

    private View headerView;

    private View contractorWrapper;
    private ImageView contractorImage;
    private TextView contractorName;

    private View telecastInfoWrapper;
    private TextView telecastTitle;
    private TextView telecastTime;
    private TextView telecastDescription;
    private TextView relatedRubricTitle;
    private TextView noScheduleText;

    private ImageView expandIndicator;

    private TelecastInfoViewModel viewModel;
    private TelecastsListFragment list;
    private TelecastsListFragment.OnTelecastSelectedListener listener;
    private View progress;

    /**
     * True while the description is expanded to 50 lines, false while it is collapsed to 3.
     */
    private boolean expand;
    private long contractorId;
    private long telecastId;
    private Rubric relatedRubric;

    public Rubric getRelatedRubric() {
        return relatedRubric;
    }

    /**
     * Stored so a list created later in setRelatedRubric gets it too; an existing list is updated
     * at once.
     */
    public void setListener(TelecastsListFragment.OnTelecastSelectedListener listener) {
        this.listener = listener;

        if (list != null)
            list.setOnSelectedListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModels.get(this, TelecastInfoViewModel.class);
        viewModel.contractor().observe(this, cursor -> setContractor(cursor));
        viewModel.telecast().observe(this, cursor -> setTelecast(cursor));
        viewModel.relatedRubric().observe(this, cursor -> setRelatedRubric(cursor));

        // Pushes ids set before creation. isVisible is still false here, so setTelecast only
        // updates the view model and skips the view reset.
        viewModel.setContractor(contractorId);
        setTelecast(telecastId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and not part of the returned layout; it reaches the screen
        // only as the list fragment's header.
        headerView = inflater.inflate(R.layout.touch_telecast_info_fragment_header, null);

        contractorWrapper = headerView.findViewById(R.id.contractor_wrapper);
        contractorImage = headerView.findViewById(R.id.contractor_image);
        contractorName = headerView.findViewById(R.id.contractor_name);

        telecastInfoWrapper = headerView.findViewById(R.id.telecast_info_wrapper);
        telecastTitle = headerView.findViewById(R.id.telecast_title);
        telecastTime = headerView.findViewById(R.id.telecast_time);
        telecastDescription = headerView.findViewById(R.id.telecast_description);

        expandIndicator = headerView.findViewById(R.id.telecast_expand_indicator);
        // Tapping either the description text or the arrow toggles the expansion.
        View.OnClickListener listener = v -> toggleDescription();
        telecastDescription.setOnClickListener(listener);
        expandIndicator.setOnClickListener(listener);

        relatedRubricTitle = headerView.findViewById(R.id.related_rubric_title);
        noScheduleText = headerView.findViewById(R.id.no_schedule_text);

        // This layout holds the progress view and the container that receives the list fragment.
        return inflater.inflate(R.layout.touch_telecast_info_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideNoScheduleText();
        
        progress = view.findViewById(R.id.progress);
    }

    public void setContractor(long contractorId) {
        this.contractorId = contractorId;

        // Before onCreate the id is only kept for onCreate to forward.
        if (viewModel == null)
            return;

        viewModel.setContractor(contractorId);
        // An id of 0 hides the contractor block at once, without waiting for a cursor.
        if (contractorId == 0)
            contractorWrapper.setVisibility(View.GONE);
    }

    public void setTelecast(long telecastId) {
        this.telecastId = telecastId;

        if (viewModel == null)
            return;

        viewModel.setTelecast(telecastId);

        // While not visible, only the view model is updated and the on-screen state is left as it
        // is.
        if(!isVisible())
            return;

        // Resets the screen for the new telecast: the rubric title stays hidden until the new list
        // loads, and the old list is emptied. For an id of 0 or less the info block is hidden,
        // otherwise progress shows until setTelecast(Cursor) runs.
        relatedRubricTitle.setVisibility(View.GONE);

        if (list != null)
            list.setListAdapter(null);

        if (telecastId <= 0)
            telecastInfoWrapper.setVisibility(View.GONE);
        else
            progress.setVisibility(View.VISIBLE);
    }

    public void showNoScheduleText(){
        noScheduleText.setVisibility(View.VISIBLE);
        noScheduleText.setText(R.string.no_schedule);
    }

    public void hideNoScheduleText(){
        noScheduleText.setVisibility(View.GONE);
    }

    private void setContractor(Cursor cursor) {
        // With no contractor row the block is hidden.
        if (cursor.getCount() == 0) {
            contractorWrapper.setVisibility(View.GONE);
            return;
        }

        cursor.moveToFirst();
        // Contractor with id 2 is not shown
        if (cursor.getLong(cursor.getColumnIndex("_id")) == 2L) {
            contractorWrapper.setVisibility(View.GONE);
            return;
        }

        contractorWrapper.setVisibility(View.VISIBLE);

        String brandName = cursor.getString(cursor.getColumnIndex("brand_name"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String image = cursor.getString(cursor.getColumnIndex("image"));

        // The template gets the brand name first and the name second; either may be null.
        contractorName.setText(String.format(getContext().getString(R.string.contractor_info_tpl), brandName, name));

        // Without an image URL a fixed icon is shown; otherwise the image is fitted to the view,
        // masked and shown after a placeholder.
        if (image != null) {
            RequestCreator creator = Picasso.with(getActivity()).load(image);
            creator.fit();
            creator.transform(new MaskTransformation(getActivity(), R.drawable.channel_mask));
            creator.placeholder(R.drawable.touch_contractor_loading);
            creator.into(contractorImage);
        } else {
            contractorImage.setImageResource(R.drawable.touch_contractor_icon);
        }
    }

    private void setTelecast(Cursor cursor) {
        // Progress is hidden on every telecast emission, including an empty one.
        progress.setVisibility(View.GONE);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            Telecast telecast = Telecast.fromJson(cursor.getString(cursor.getColumnIndex("data")));

            String title = telecast.title;
            String description = telecast.description;
            // The date is taken in seconds and multiplied by 1000 for milliseconds, so 1,500 s
            // becomes 1,500,000 ms.
            long startTime = telecast.date.toSeconds();
            Calendar startCal = Utils.getCalendar();
            startCal.setTimeInMillis(startTime * 1000);

            telecastInfoWrapper.setVisibility(View.VISIBLE);
            telecastTitle.setText(title);
            telecastDescription.setText(description);
            // A newly shown telecast always starts collapsed, without animation.
            hideDescription(0);

            telecastTime.setText(Utils.format(startCal, "d MMMM, HH:mm"));
        } else {
            telecastInfoWrapper.setVisibility(View.GONE);
        }
    }

    private void setRelatedRubric(Cursor cursor) {
        // A null or empty cursor gives a null rubric, which still installs an empty list so the
        // header stays on screen.
        Rubric rubric = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            rubric = Rubric.fromJson(cursor.getString(cursor.getColumnIndex("data")));
        }

        setRelatedRubric(rubric);
    }

    private void setRelatedRubric(Rubric rubric) {
        relatedRubric = rubric;

        if (relatedRubric != null) {
            relatedRubricTitle.setText(relatedRubric.title);

            // The rubric's default filter picks which of its items the list URI requests.
            LongSparseArray<String> selectedFilters = relatedRubric.defaultFilter();
            list = TelecastsListFragment.newInstance(
                    TvContentProviderContract.rubricItemsUri(relatedRubric.id, selectedFilters));
            list.setOnSelectedListener(listener);
            // The rubric title appears only once the list reports it has loaded.
            list.setOnLoadListener(() -> relatedRubricTitle.setVisibility(View.VISIBLE));
        } else {
            list = new TelecastsListFragment();
        }

        // Whichever list is installed carries the header, so the telecast details appear as its
        // first row.
        list.setHeaderView(headerView);

        // replace drops any previous list fragment, so each rubric emission swaps in the new list.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.telecasts_fragment, list);

        transaction.commit();
    }

    /**
     * Manual toggles animate over 200 ms.
     */
    private void toggleDescription() {
        if (expand)
            hideDescription(200);
        else
            showDescription(200);
    }

    public void hideDescription(int duration) {
        // A single-value ofInt animation reads its start value through getMaxLines, which only
        // exists from Jelly Bean, so older systems switch without animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            duration = 0;

        // Collapsed state shows 3 lines.
        if (duration == 0)
            telecastDescription.setMaxLines(3);
        else
            ObjectAnimator.ofInt(telecastDescription, "maxLines", 3).setDuration(duration).start();

        expandIndicator.setImageResource(R.drawable.touch_ic_expand_more_black_18dp);
        expand = false;
    }

    private void showDescription(int duration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            duration = 0;

        // Expanded state allows up to 50 lines.
        if (duration == 0)
            telecastDescription.setMaxLines(50);
        else
            ObjectAnimator.ofInt(telecastDescription, "maxLines", 50).setDuration(duration).start();

        expandIndicator.setImageResource(R.drawable.touch_ic_expand_less_black_18dp);
        expand = true;
    }
}
