/*
 * Shows a series' details and its paged episode list under the VOD player, and turns episode
 * choices into playback requests. Data arrives from SeriesInfoViewModel observers: series info
 * builds the header, a new season number clears the title and arms first-episode playback, and
 * each episode cursor fills the adapter and may start playback. Scrolling near the end, the retry
 * button and the first view setup all go through loadEpisodes, which sets isLoading and
 * playFirstEpisode before asking the model for a page. setEpisodes clears isLoading when the
 * cursor returns. Playback goes through VodPlaybackModel, which is looked up through the host
 * activity each time rather than kept in a field.
 */
package ru.cn.tv.mobile.vod;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

import ru.cn.api.provider.cursor.EpisodesItemCursor;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.utils.Utils;
import ru.cn.view.AutoFitRecyclerView;
import ru.cn.view.TextViewEx;

public class SeriesInfoFragment extends Fragment {

    /**
     * Decides which of the two layout managers gets created; the other one stays null for the
     * fragment's life.
     */
    private boolean isTablet;
    /**
     * Blocks further page requests from the scroll listener while one is outstanding; setEpisodes
     * clears it.
     */
    private boolean isLoading;
    // Set for a season's first page, whose first episode is played; a further page leaves the
    // episode the user chose playing.
    private boolean playFirstEpisode;
    /**
     * Null until the model reports a season; while null, the season label is hidden and the title
     * carries no season or episode suffix.
     */
    private Integer currentSeasonNumber;

    private ProgressBar episodesProgress;
    private LinearLayout episodesErrorLayout;
    private TextView episodesErrorMessage;
    private Button episodesRetryButton;

    private View wrapper;
    private TextView seriesTitleView;
    private TextView episodeNameView;
    private TextView seriesTags;
    private TextViewEx seriesDescription;
    private LinearLayout seriesBottomInfoLayout;
    private TextView seriesDirector;
    private TextView seriesActors;
    private TextView vodContentProvider;
    private TextView selectSeasonButton;
    /**
     * True while the description is expanded to 50 lines, false while it is collapsed to 3;
     * toggleDescription flips between them.
     */
    private boolean expand;
    private ImageView expandIndicator;

    private AutoFitRecyclerView episodesRcView;

    private SeriesEpisodesAdapter episodesAdapter;

    private TextView seasonNumTextView;

    /**
     * Only one of these is non-null, matching isTablet; getEpisodesLayoutManager and
     * getLastVisibleItemPos depend on that.
     */
    private GridLayoutManager gridEpisodesViewManager;
    private LinearLayoutManager linearEpisodesViewManager;

    private SeriesInfo seriesInfo;

    public SeriesInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing a null parent means any layout params declared on the root element are not
        // applied.
        return inflater.inflate(R.layout.touch_series_info_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager has to exist before setLayoutManager and the measure listener below
        // use it.
        isTablet = Utils.isTablet(getContext());
        if (isTablet) {
            gridEpisodesViewManager = new GridLayoutManager(getContext(), 1);
        } else {
            linearEpisodesViewManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }

        wrapper = view.findViewById(R.id.wrapper);
        // Stays hidden until setupSeriesControls receives non-null series info.
        wrapper.setVisibility(View.GONE);

        seriesTitleView = view.findViewById(R.id.series_title);
        episodeNameView = view.findViewById(R.id.episode_name);
        seriesTags = view.findViewById(R.id.series_tags);
        seriesDescription = view.findViewById(R.id.series_description);
        seriesBottomInfoLayout = view.findViewById(R.id.series_bottom_info_layout);
        seriesDirector = view.findViewById(R.id.series_director);
        seriesActors = view.findViewById(R.id.series_actors);
        vodContentProvider = view.findViewById(R.id.vod_content_provider);
        expandIndicator = view.findViewById(R.id.expand_indicator);
        expand = false;

        View.OnClickListener onClickListener = (v) -> toggleDescription();

        seriesDescription.setOnClickListener(onClickListener);
        // After each layout pass, onDescriptionLayouted decides whether the text overflows and so
        // whether the expand indicator is needed.
        seriesDescription.setOnLayoutListener((v) -> onDescriptionLayouted(v));
        expandIndicator.setOnClickListener(onClickListener);

        seasonNumTextView = view.findViewById(R.id.series_season_selector);

        selectSeasonButton = view.findViewById(R.id.btn_select_season);
        selectSeasonButton.setOnClickListener((l) -> showSelectSeasonWindow());

        episodesRcView = view.findViewById(R.id.episodes_rc_view);

        episodesAdapter = new SeriesEpisodesAdapter(Utils.isTablet(getContext()));
        episodesRcView.setAdapter(episodesAdapter);
        episodesRcView.setLayoutManager(getEpisodesLayoutManager());

        if (isTablet) {
            episodesRcView.setColumnWidth(194);
            // Each measure reports how many columns fit, and the grid's span count follows it, so
            // the tablet grid reflows with the width.
            episodesRcView.setOnMeasureListener((numColumns) -> gridEpisodesViewManager.setSpanCount(numColumns));
        }

        episodesRcView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (isLoading) return;

                // load next page when close to the end of the list
                if (dy > 0) {
                    // Index of the last item. With 20 items, total is 19, so the next page is
                    // requested once position 17 or later is visible.
                    int total = episodesAdapter.getItemCount() - 1;
                    int lastVisible = getLastVisibleItemPos();

                    if (lastVisible > total - 3)
                        loadEpisodes(true);
                }
            }
        });

        SeriesInfoViewModel viewModel = ViewModels.get(getActivity(), SeriesInfoViewModel.class);

        episodesAdapter.setOnItemClickListener((v, p) -> {
            // Adapter items are CursorWrapper instances around an EpisodesItemCursor, and
            // unwrapping gives the typed episode accessors.
            EpisodesItemCursor cursor = (EpisodesItemCursor) ((CursorWrapper) episodesAdapter.getItem(p)).getWrappedCursor();
            playEpisode(cursor.getEpisodeId(), cursor.getEpisodeNumber(), cursor.getTitle());
        });

        episodesProgress = view.findViewById(R.id.episodes_progress_bar);
        episodesErrorLayout = view.findViewById(R.id.episodes_error_layout);
        episodesErrorMessage = view.findViewById(R.id.episodes_error_message);
        episodesRetryButton = view.findViewById(R.id.episodes_retry_button);
        // Retry asks for the season from its first page again, so playFirstEpisode is set and the
        // first episode starts if the load succeeds.
        episodesRetryButton.setOnClickListener(c -> loadEpisodes(false));

        viewModel.seriesInfo().observe(getViewLifecycleOwner(), this::setSeriesInfo);
        viewModel.currentSeason().observe(getViewLifecycleOwner(), this::setEpisodes);
        viewModel.currentSeasonNumber().observe(getViewLifecycleOwner(), this::setCurrentSeasonNumber);

        // Resets whatever the shared playback model holds and clears the title before this series'
        // first page arrives.
        stopPlay();

        // The first load is not a next page, so the first episode plays when its cursor comes
        // back.
        loadEpisodes(false);
    }

    /**
     * Updates the header with the episode number and name, then has the playback model load the
     * episode id. VodFloatingPlayerFragment observes that model's vodInfo and passes it to the
     * player.
     */
    private void playEpisode(long episodeId, int episodeNumber, String title) {
        setSeriesTitleText(episodeNumber);
        setEpisodeNameText(title);

        VodContentProvider.RENRITEC.getValue();

        VodPlaybackModel viewModel = ViewModels.get(getActivity(), VodPlaybackModel.class);
        viewModel.load(episodeId);
    }

    /**
     * A season change arms first-episode playback and clears the title and episode name until an
     * episode of the new season starts.
     */
    private void setCurrentSeasonNumber(Integer seasonNumber) {
        currentSeasonNumber = seasonNumber;
        playFirstEpisode = true;
        setSeriesTitleText(null);
        setEpisodeNameText(null);
        setSeasonNumView();
    }

    private void setEpisodeNameText(String name) {
        if (name == null || name.isEmpty())
            episodeNameView.setVisibility(View.GONE);
        else {
            episodeNameView.setText(name);
            episodeNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null cursor means the load failed, and an empty cursor means the season has no episodes.
     * Both stop playback and show a message. A season's first page starts its first episode; a
     * further page keeps the episode playing. isLoading is cleared in every case, so retry and
     * paging can run again.
     */
    private void setEpisodes(Cursor cursor) {
        // Cleared before anything else, so a failed or empty load still lets paging and retry run
        // again.
        isLoading = false;

        episodesProgress.setVisibility(View.GONE);

        episodesAdapter.changeCursor(cursor);

        if (cursor != null && cursor.getCount() > 0) {
            if (playFirstEpisode) {
                playFirstEpisode = false;
                // Read from the adapter after changeCursor, so position 0 belongs to the new
                // cursor.
                EpisodesItemCursor c = (EpisodesItemCursor) ((CursorWrapper) episodesAdapter.getItem(0)).getWrappedCursor();
                playEpisode(c.getEpisodeId(), c.getEpisodeNumber(), c.getTitle());
            }
            episodesErrorLayout.setVisibility(View.GONE);
        } else {
            stopPlay();
            episodesErrorLayout.setVisibility(View.VISIBLE);
            episodesErrorMessage.setText(cursor == null ? R.string.episodes_download_error : R.string.episodes_download_empty);
        }
    }

    /**
     * Needs both the season number and the series info. With one season, the generic episodes
     * label is shown; with two or more, it shows the season label and number, for example the
     * label followed by 2.
     */
    private void setSeasonNumView(){
        if(currentSeasonNumber != null && this.seriesInfo != null) {
            if(seriesInfo.seasons.length < 2)
                seasonNumTextView.setText(R.string.series_episodes);
            else {
                String lbl = getResources().getString(R.string.series_season);
                String txt = String.format("%s %d", lbl, currentSeasonNumber);
                seasonNumTextView.setText(txt);
            }
        }

        seasonNumTextView.setVisibility(currentSeasonNumber == null || this.seriesInfo == null ? View.GONE : View.VISIBLE);
    }

    private void showSelectSeasonWindow() {
        // Passes every season and the current one to the selector; the choice comes back through
        // onActivityResult.
        SeasonSelectorActivity.showActivity(this, seriesInfo.seasons, currentSeasonNumber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result leaves everything as it was.
        Integer seasonNumber = SeasonSelectorActivity.getResult(requestCode, resultCode, data);

        if(seasonNumber != null) {
            // Choosing the season already shown changes nothing and keeps playback running. Any
            // other choice stops playback and hands the number to the model, which reports back
            // through the currentSeasonNumber observer.
            if(!seasonNumber.equals(currentSeasonNumber)) {
                stopPlay();
                SeriesInfoViewModel seriesModel = ViewModels.get(getActivity(), SeriesInfoViewModel.class);
                seriesModel.setCurrentSeasonNumber(seasonNumber);
            }
        }
    }

    /**
     * A null or empty name hides the provider line.
     */
    public void setVodContentProviderName(String name) {
        setTextOrHide(vodContentProvider, name);
    }

    /**
     * Fills the header from seriesInfo. Null info hides the whole block. Empty fields hide their
     * own views, and the season button appears only for two or more seasons.
     */
    public void setupSeriesControls() {
        if(seriesInfo == null) {
            wrapper.setVisibility(View.GONE);
            return;
        }

        setSeriesTitleText(null);
        setEpisodeNameText(null);
        setTextOrHide(seriesTags, makeTagsText(seriesInfo));

        setTextOrHide(seriesDescription, seriesInfo.description);

        boolean isDescrEmpty = seriesInfo.description == null || seriesInfo.description.isEmpty();
        // The indicator starts visible for any non-empty description; onDescriptionLayouted hides
        // it later if the text fits.
        expandIndicator.setVisibility(isDescrEmpty ? View.GONE : View.VISIBLE);

        setTextOrHide(seriesDirector, makeDirectorsText(seriesInfo.directors));
        setTextOrHide(seriesActors, makeActorsText(seriesInfo.actors));

        boolean hasDirectors = seriesInfo.directors == null || seriesInfo.directors.length == 0 ? false : true;
        boolean hasActors = seriesInfo.actors == null || seriesInfo.actors.length == 0 ? false : true;
        // The directors and actors row is shown if either list has at least one name.
        seriesBottomInfoLayout.setVisibility(hasDirectors || hasActors ? View.VISIBLE : View.GONE);
        wrapper.setVisibility(View.VISIBLE);
        setSelectSeasonBtnText(seriesInfo.seasons.length);
    }

    private void setSelectSeasonBtnText(int seasonsCount) {
        if(seasonsCount < 2){
            selectSeasonButton.setVisibility(View.GONE);
            return;
        }

        // The plural form is chosen by the count, which is also put into the text, and the result
        // is upper-cased.
        String lbl = getResources().getQuantityString(R.plurals.seasons_plural, seasonsCount, seasonsCount).toUpperCase();

        selectSeasonButton.setVisibility(View.VISIBLE);
        selectSeasonButton.setText(String.format("%s", lbl));
    }

    /**
     * Builds the title, then a season suffix when the number is above 0, then an episode suffix
     * when the number is non-null and non-zero. For a title "X", season 2 and episode 5, that
     * gives "X, <season label> 2, <episode label> 5". If there is no season number, only the title
     * is shown, even when an episode number is given.
     */
    private void setSeriesTitleText(Integer episodeNumber) {
        if (seriesInfo == null || seriesInfo.title == null || seriesInfo.title.isEmpty()) {
            seriesTitleView.setText("");
            return;
        }

        String seriesTxt = seriesInfo.title;

        if(currentSeasonNumber == null) {
            seriesTitleView.setText(seriesTxt);
            return;
        }
        else {
            if(currentSeasonNumber > 0)
                seriesTxt += String.format(", %s %d", getResources().getString(R.string.series_season), currentSeasonNumber);
        }

        if(episodeNumber != null && episodeNumber != 0)
            seriesTxt += String.format(", %s %d", getResources().getString(R.string.series_episode), episodeNumber);

        seriesTitleView.setText(seriesTxt);
    }

    private void setTextOrHide(TextView view, CharSequence text) {
        if (text == null || text.length() == 0)
            view.setVisibility(View.GONE);
        else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows at most five names, so seven actors show the first five. The label and the names get
     * separate colors and are joined with a space.
     */
    private CharSequence makeActorsText(String[] actors) {
        if (actors == null || actors.length == 0)
            return null;

        SpannableString span1 = new SpannableString(getResources().getString(R.string.vod_starring));
        span1.setSpan(new ForegroundColorSpan(Color.parseColor("#8A8F97")), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String[] showActors = actors;

        if(actors.length > 5)
            showActors = Arrays.copyOfRange(actors,0, 5);

        SpannableString span2 = new SpannableString(TextUtils.join(", ", showActors));
        span2.setSpan(new ForegroundColorSpan(Color.parseColor("#313A49")), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(span1, " ", span2);
    }

    private CharSequence makeDirectorsText(String[] directors) {
        if (directors == null || directors.length == 0)
            return null;

        SpannableString span1 = new SpannableString(getResources().getString(R.string.vod_director));
        span1.setSpan(new ForegroundColorSpan(Color.parseColor("#8A8F97")), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String[] showDirectors = directors;

        // Only the first director is shown, however many there are.
        if(directors.length > 1)
            showDirectors = Arrays.copyOfRange(directors,0, 1);

        SpannableString span2 = new SpannableString(TextUtils.join(", ", showDirectors));
        span2.setSpan(new ForegroundColorSpan(Color.parseColor("#313A49")), 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(span1, " ", span2);
    }

    /**
     * Joins the year and at most two tags with commas. A year of "2015" with tags a, b and c gives
     * "2015, a, b". The result is an empty string when nothing applies, and setTextOrHide then
     * hides the view. info.tags must not be null.
     */
    private String makeTagsText(SeriesInfo info) {
        String s = new String();

        if(info.year != null && !info.year.isEmpty())
            s += info.year;

        for(int i=0; (i<info.tags.length) && (i<2);i++) {
            if(!s.isEmpty())
                s += ", ";
            s += info.tags[i];
        }

        return s;
    }

    private void toggleDescription() {
        if(expand)
            collapseDescription(200);
        else
            expandDescription(200);
    }

    /**
     * Below Jelly Bean the line limit is set directly, because a single-value ObjectAnimator reads
     * its start value through getMaxLines, which TextView only offers from that API level.
     */
    public void collapseDescription(int duration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            duration = 0;

        if (duration == 0)
            seriesDescription.setMaxLines(3);
        else {
            ObjectAnimator animator = ObjectAnimator.ofInt(seriesDescription, "maxLines", 3);
            animator.setDuration(duration);
            animator.start();
        }

        expandIndicator.setImageResource(R.drawable.touch_ic_expand_more_black_18dp);
        expand = false;
    }

    private void expandDescription(int duration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            duration = 0;

        if (duration == 0)
            seriesDescription.setMaxLines(50);
        else {
            ObjectAnimator animator = ObjectAnimator.ofInt(seriesDescription, "maxLines", 50);
            animator.setDuration(duration);
            animator.start();
        }

        expandIndicator.setImageResource(R.drawable.touch_ic_expand_less_black_18dp);
        expand = true;
    }

    /**
     * Runs only while collapsed. The indicator is shown when the text has more lines than the
     * current limit of 3; while expanded, it stays visible so the user can collapse again.
     */
    private void onDescriptionLayouted(TextView view) {
        if (!expand) {
            boolean isExpandable = view.getLineCount() > view.getMaxLines();
            expandIndicator.setVisibility(isExpandable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both the header and the season label depend on seriesInfo, so both are refreshed whenever it
     * changes.
     */
    private void setSeriesInfo(SeriesInfo seriesInfo) {
        this.seriesInfo = seriesInfo;

        setupSeriesControls();
        setSeasonNumView();
    }

    private RecyclerView.LayoutManager getEpisodesLayoutManager() {
        return isTablet ? gridEpisodesViewManager : linearEpisodesViewManager;
    }

    private int getLastVisibleItemPos() {
        return isTablet ? gridEpisodesViewManager.findLastVisibleItemPosition() : linearEpisodesViewManager.findLastVisibleItemPosition();
    }

    /**
     * When add is true, the model is asked for the next page and the current episode keeps
     * playing. When it is false, the season is requested from the start and its first episode will
     * play.
     */
    private void loadEpisodes(boolean add) {
        isLoading = true;
        playFirstEpisode = !add;
        episodesProgress.setVisibility(View.VISIBLE);
        SeriesInfoViewModel viewModel = ViewModels.get(getActivity(), SeriesInfoViewModel.class);
        viewModel.loadCurrentSeason(add);
    }

    /**
     * Clears the title and episode name and resets the shared playback model. It is used when a
     * season has no episodes, before a season switch and at setup.
     */
    private void stopPlay() {
        setSeriesTitleText(null);
        setEpisodeNameText(null);
        VodPlaybackModel viewModel = ViewModels.get(getActivity(), VodPlaybackModel.class);
        viewModel.resetVod();
    }
}
