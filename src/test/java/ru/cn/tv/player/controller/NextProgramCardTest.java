/*
 * Robolectric tests for the two next-telecast cards, TouchNextProgramView and StbNextTelecastView,
 * each shown with a Telecast parsed from JSON. Listener calls are recorded as strings in events.
 * With the choreographer paused, only the test's looper clock moves the card's 8 s timer, so the
 * asserts check which event arrives at which second.
 */
package ru.cn.tv.player.controller;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.R;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NextProgramCardTest {
    /**
     * Only id and title are set; the title is what the card shows.
     */
    private final Telecast next = Telecast.fromJson("{\"id\":42,\"title\":\"Новости\"}");
    /**
     * Each entry is "<id> <fromTimer>" or "close".
     */
    private final List<String> events = new ArrayList<>();
    private FullScreenActivity activity;

    @Before
    public void setUp() {
        // Frames (the card's progress animation) run only as far as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
    }

    /**
     * A new card per test, built with a null attribute set, whose listener writes every call into
     * events.
     */
    private TouchNextProgramView touchCard() {
        TouchNextProgramView card = new TouchNextProgramView(activity, null);
        card.setListener(new TouchNextProgramView.EventListener() {
            @Override public void onSelectMedia(long telecastId, boolean fromTimer) { events.add(telecastId + " " + fromTimer); }
            @Override public void onClose() { events.add("close"); }
        });
        return card;
    }

    /**
     * Advances the main looper clock by whole seconds.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void selectsTheNextTelecastAfterEightSeconds() {
        TouchNextProgramView card = touchCard();
        card.show(next);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Новости", ((TextView) card.findViewById(R.id.title)).getText().toString());

        // Nothing at 7 s; the 8th second fires with fromTimer true.
        wait(7);
        assertEquals(emptyList(), events);
        wait(1);
        assertEquals(asList("42 true"), events);
    }

    @Test
    public void aNewTelecastRestartsTheTimer() {
        TouchNextProgramView card = touchCard();
        card.show(next);
        // Showing a second telecast at 4 s restarts the count: at 8 s nothing has fired, at 12 s
        // telecast 43 is chosen.
        wait(4);
        card.show(Telecast.fromJson("{\"id\":43,\"title\":\"Спорт\"}"));
        wait(4);
        assertEquals(emptyList(), events);
        wait(4);
        assertEquals(asList("43 true"), events);
    }

    @Test
    public void playTapSelectsAtOnceAndCloseCancels() {
        TouchNextProgramView card = touchCard();
        card.show(next);
        // A tap selects at once with fromTimer false and hides the card.
        card.findViewById(R.id.touch_player_play_next_button).performClick();
        assertEquals(asList("42 false"), events);
        assertEquals(View.GONE, card.getVisibility());

        events.clear();
        card.show(next);
        // The hide button reports close, and the timer does not fire even after 8 s.
        card.findViewById(R.id.touch_program_view_hide_button).performClick();
        wait(8);
        assertEquals(asList("close"), events);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void stbCardPlaysByItselfUnlessDismissed() {
        StbNextTelecastView card = new StbNextTelecastView(activity, null);
        // The STB listener's second value is named addToHistory; the timer sends false.
        card.setListener((id, addToHistory) -> events.add(id + " " + addToHistory));
        card.show(next);
        wait(8);
        assertEquals(asList("42 false"), events);
        assertEquals(View.GONE, card.getVisibility());

        events.clear();
        card.show(next);
        // hide() before 8 s cancels the selection.
        card.hide();
        wait(8);
        assertEquals(emptyList(), events);
    }
}
