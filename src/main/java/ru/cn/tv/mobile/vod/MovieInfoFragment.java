/*
 * Shows a movie's details from MovieInfoViewModel. onCreateView looks up the views, wires the
 * description clicks and observes the model's info. Each value goes to setMovieInfo, which hides
 * the whole block for null and otherwise fills each field through setTextOrHide, so empty fields
 * disappear. The description switches between 3 lines (collapsed) and 50 lines (expanded); expand
 * tracks which state it is in. The layout callback shows the expand controls only when the
 * collapsed text overflows. The public methods touch views found in onCreateView, so they work
 * only after it has run.
 */
package ru.cn.tv.mobile.vod;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.view.TextViewEx;

public class MovieInfoFragment extends Fragment {

    /**
     * Outer container; it stays hidden until a non-null info value arrives.
     */
    private View wrapper;

    private TextView movieTitle;
    private TextView movieTags;
    private TextView movieDuration;
    private TextViewEx movieDescription;
    private TextView vodContentProvider;
    private ImageView expandIndicator;
    private View expandLine;

    /**
     * True while the description is expanded to 50 lines. toggleDescription reads it, and while it
     * is true onDescriptionLayouted leaves the expand controls alone.
     */
    private boolean expand;

    private TextView movieDirector;
    private TextView movieActors;
    private LinearLayout movieBottomInfoLayout;

    /**
     * Returns null for no actors so setTextOrHide hides the line. Otherwise it returns a grey
     * label, a space, then at most the first five names in a darker colour. With seven actors A to
     * G this gives the label followed by "A, B, C, D, E".
     */
    private CharSequence makeActorsText(String[] actors) {
        if (actors == null || actors.length == 0) {
            return null;
        }
        SpannableString title = new SpannableString(getResources().getString(R.string.vod_starring));
        title.setSpan(new ForegroundColorSpan(Color.parseColor("#8A8F97")), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (actors.length > 5) {
            actors = Arrays.copyOfRange(actors, 0, 5);
        }
        SpannableString text = new SpannableString(TextUtils.join(", ", actors));
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#313A49")), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(title, " ", text);
    }

    /**
     * Same form as the actors text, but only the first director is kept, so the join never adds a
     * separator.
     */
    private CharSequence makeDirectorsText(String[] directors) {
        if (directors == null || directors.length == 0) {
            return null;
        }
        SpannableString title = new SpannableString(getResources().getString(R.string.vod_director));
        title.setSpan(new ForegroundColorSpan(Color.parseColor("#8A8F97")), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (directors.length > 1) {
            directors = Arrays.copyOfRange(directors, 0, 1);
        }
        SpannableString text = new SpannableString(TextUtils.join(", ", directors));
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#313A49")), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(title, " ", text);
    }

    /**
     * Duration is treated as seconds and divided into whole minutes: 5430 gives "90" plus the
     * suffix. Zero returns null and hides the field. Any value under 60 still shows "0".
     */
    private String makeDurationText(long duration) {
        if (duration == 0) {
            return null;
        }

        return Long.toString(duration / 60) + ' ' + getContext().getResources().getString(R.string.time_minutes_suffix);
    }

    /**
     * Builds the year, then up to two tags, comma-separated. Year "2010" and tags drama, comedy,
     * war give "2010, drama, comedy". With no year and no tags the result is empty and the field
     * is hidden. info.tags is read without a null check.
     */
    private String makeTagsText(MovieInfo info) {
        String text = new String();
        if (info.year != null && !info.year.isEmpty()) {
            text += info.year;
        }
        for (int i = 0; i < info.tags.length && i < 2; i++) {
            if (!text.isEmpty()) {
                text += ", ";
            }
            text += info.tags[i];
        }
        return text;
    }

    /**
     * After each description layout, if the text is collapsed, the indicator and divider appear
     * only when the text needs more lines than the current limit (3 after hideDescription).
     */
    private void onDescriptionLayouted(TextView textView) {
        if (expand) {
            return;
        }
        int expandVisibility = textView.getLineCount() > textView.getMaxLines() ? View.VISIBLE : View.GONE;

        expandIndicator.setVisibility(expandVisibility);
        expandLine.setVisibility(expandVisibility);
    }

    private void setTextOrHide(TextView textView, CharSequence text) {
        if (text == null || text.length() == 0) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    private void setMovieInfo(MovieInfo info) {

        // A null value hides the whole block and leaves the old texts in the views.
        if (info == null) {
            wrapper.setVisibility(View.GONE);
            return;
        }

        setTextOrHide(movieTitle, info.title);
        setTextOrHide(movieTags, makeTagsText(info));
        setTextOrHide(movieDuration, makeDurationText(info.duration));
        setTextOrHide(movieDescription, info.description);

        wrapper.setVisibility(View.VISIBLE);
        setTextOrHide(movieDirector, makeDirectorsText(info.directors));
        setTextOrHide(movieActors, makeActorsText(info.actors));
        // The bottom section is shown under the same conditions in which the director or actors
        // text is non-null.
        movieBottomInfoLayout.setVisibility((info.directors != null && info.directors.length != 0) || (info.actors != null && info.actors.length != 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Below Jelly Bean the duration is forced to 0, so maxLines is set at once instead of
     * animated. ObjectAnimator drives the "maxLines" property through the setMaxLines setter.
     */
    private void showDescription(int animDuration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            animDuration = 0;
        }

        if (animDuration == 0) {
            movieDescription.setMaxLines(50);
        } else {
            ObjectAnimator.ofInt(movieDescription, "maxLines", 50)
                    .setDuration(animDuration)
                    .start();
        }

        expandIndicator.setImageResource(R.drawable.touch_ic_expand_less_black_18dp);
        expand = true;
    }

    private void toggleDescription() {
        if (expand) {
            hideDescription(200);
        } else {
            showDescription(200);
        }
    }


    /**
     * Public so the owner can collapse the description, for example with 0 to skip the animation.
     * The 3-line limit is the threshold that onDescriptionLayouted compares against.
     */
    public void hideDescription(int animDuration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            animDuration = 0;
        }

        if (animDuration == 0) {
            movieDescription.setMaxLines(3);
        } else {
            ObjectAnimator.ofInt(movieDescription, "maxLines", 3)
                    .setDuration(animDuration)
                    .start();
        }

        expandIndicator.setImageResource(R.drawable.touch_ic_expand_more_black_18dp);
        expand = false;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.touch_movie_info_fragment, null);

        wrapper = root.findViewById(R.id.vod_info_wrapper);
        // Hidden until the first non-null info value reaches setMovieInfo.
        wrapper.setVisibility(View.GONE);

        movieTitle = root.findViewById(R.id.movie_title);
        movieTags = root.findViewById(R.id.movie_tags);
        movieDuration = root.findViewById(R.id.movie_duration);
        movieDescription = root.findViewById(R.id.movie_description);
        vodContentProvider = root.findViewById(R.id.vod_source);
        expandIndicator = root.findViewById(R.id.expand_indicator);
        expandLine = root.findViewById(R.id.expand_line);

        // A recreated view starts collapsed, so the flag is reset to match.
        expand = false;

        View.OnClickListener descriptionClickListener = v -> toggleDescription();

        movieBottomInfoLayout = root.findViewById(R.id.movie_bottom_info_layout);
        movieDirector = root.findViewById(R.id.movie_director);
        movieActors = root.findViewById(R.id.movie_actors);

        movieDescription.setOnClickListener(descriptionClickListener);
        // TextViewEx reports each layout of the description, which drives the overflow check in
        // onDescriptionLayouted.
        movieDescription.setOnLayoutListener(this::onDescriptionLayouted);
        expandIndicator.setOnClickListener(descriptionClickListener);

        // setMovieInfo runs for each value emitted while this fragment's view is active, including
        // null.
        ViewModels.get(getActivity(), MovieInfoViewModel.class).info()
                .observe(getViewLifecycleOwner(), this::setMovieInfo);

        return root;
    }

    /**
     * A null or empty name hides the provider line.
     */
    public void setVodContentProviderName(@Nullable String name) {
        setTextOrHide(vodContentProvider, name);
    }
}
