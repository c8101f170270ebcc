/*
 * Checks that the bottom-sheet option dialog draws its rows and reports taps, with Robolectric.
 * Each test builds a dialog and passes it to show(). show() attaches a listener that collects the
 * tapped positions into the shared picked list, then shows the dialog on a set-up
 * FullScreenActivity, drains the main looper and lays out the RecyclerView at 480x800 so its rows
 * exist as children. text() and check() then read a row's title and the visibility of its
 * check-mark image by row index.
 */
package ru.cn.tv.mobile.playeroptions;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.R;
import ru.cn.tv.mobile.playeroptions.BottomSheetMenuDialog.OptionType;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetMenuDialogTest {
    /**
     * Positions handed to the item-selected listener, in tap order; JUnit builds a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<Integer> picked = new ArrayList<>();
    private FullScreenActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
    }

    private RecyclerView show(BottomSheetMenuDialog dialog) {
        dialog.setOnItemSelectedListener(picked::add);
        dialog.show(activity.getSupportFragmentManager(), "MoreDialog");
        // Idling the main looper lets the dialog's fragment transaction run, so getView() is no
        // longer null; the cast means the dialog's root view must be the RecyclerView itself.
        shadowOf(Looper.getMainLooper()).idle();
        return layout((RecyclerView) dialog.getView());
    }

    /**
     * Idles first so pending adapter updates are applied, then forces a measure and layout pass at
     * a fixed size so the list binds and attaches its rows; without it getChildAt finds nothing.
     */
    private static RecyclerView layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Returns the visibility of the row's image view, which serves as the check mark (VISIBLE or
     * INVISIBLE).
     */
    private static int check(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.image).getVisibility();
    }

    @Test
    public void optionTypesReportTheTappedPosition() {
        RecyclerView list = show(BottomSheetMenuDialog.newInstance(activity,
                new OptionType[]{OptionType.AUDIO_TYPE, OptionType.SUBTITLE_TYPE}));

        assertEquals(2, list.getChildCount());
        assertEquals(activity.getString(R.string.player_options_audio), text(list, 0));
        assertEquals(activity.getString(R.string.player_options_subtitles), text(list, 1));
        // In option-type mode the first row's image is shown.
        assertEquals(View.VISIBLE, check(list, 0));

        list.getChildAt(1).performClick();
        assertEquals(asList(1), picked);
    }

    @Test
    public void checkedListMarksTheCurrentItemAndMovesTheMark() {
        // The first argument is the index of the current item, so row 1 ("720p") starts with the
        // mark and rows 0 and 2 without.
        RecyclerView list = show(BottomSheetMenuDialog.newInstance(1, asList("Авто", "720p", "480p")));

        assertEquals("480p", text(list, 2));
        assertEquals(View.INVISIBLE, check(list, 0));
        assertEquals(View.VISIBLE, check(list, 1));

        list.getChildAt(2).performClick();
        // The click rebinds rows, so the list is laid out again before the marks are read.
        layout(list);
        assertEquals(asList(2), picked);
        assertEquals(View.INVISIBLE, check(list, 1));
        assertEquals(View.VISIBLE, check(list, 2));
    }
}
