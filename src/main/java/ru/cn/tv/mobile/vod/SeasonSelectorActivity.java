/*
 * A single-choice list of season titles, started for a result by a fragment. showActivity puts the
 * season numbers and the current season into the intent. onCreate builds one title per number and
 * checks the row whose number equals the current season; a tap returns that season's number and
 * finishes. The fragment passes its onActivityResult arguments to getResult to read the choice.
 */
package ru.cn.tv.mobile.vod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Lets the user pick one of a series' seasons; the pick comes back to the fragment that asked. */
public class SeasonSelectorActivity extends AppCompatActivity {
    /**
     * getResult matches this request code to tell this result apart from others the fragment
     * receives.
     */
    private static final int REQUEST_CODE = 0x5E5;
    private static final String SEASONS = "seasons";
    private static final String CURRENT = "current";
    private static final String SEASON = "season";

    /**
     * A null current season is sent as 0, which checks no row unless some season is numbered 0.
     */
    public static void showActivity(Fragment fragment, int[] seasons, Integer currentSeason) {
        Intent intent = new Intent(fragment.getContext(), SeasonSelectorActivity.class)
                .putExtra(SEASONS, seasons)
                .putExtra(CURRENT, currentSeason != null ? currentSeason : 0);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The season picked, or null when the result is not the selector's or nothing was picked. */
    public static Integer getResult(int requestCode, int resultCode, Intent data) {
        // Backing out gives RESULT_CANCELED with no data, which yields null here.
        if (requestCode != REQUEST_CODE || resultCode != RESULT_OK || data == null || !data.hasExtra(SEASON)) {
            return null;
        }
        // The default is never used, because the extra was checked above.
        return data.getIntExtra(SEASON, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the seasons extra, which showActivity always sets.
        int[] seasons = getIntent().getIntArrayExtra(SEASONS);
        String[] titles = new String[seasons.length];
        for (int i = 0; i < seasons.length; i++) {
            // For example, season 3 is shown as the season label followed by a space and 3.
            titles[i] = getString(ru.cn.tv.R.string.series_season) + " " + seasons[i];
        }

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        for (int i = 0; i < seasons.length; i++) {
            // Every row is visited, and single-choice mode keeps the last row checked, so at most
            // one season ends up marked.
            list.setItemChecked(i, seasons[i] == getIntent().getIntExtra(CURRENT, 0));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Returns the season number, not the row position.
            setResult(RESULT_OK, new Intent().putExtra(SEASON, seasons[position]));
            finish();
        });
        setContentView(list);
    }
}
