/*
 * Lists contractors from the view model's cursor as preference entries, and tapping one sends its
 * id back to the calling activity and closes it. Each cursor emission goes through setContractors,
 * which clears mainScreen and iconTargets, adds one entry per row through addContractor, then
 * installs mainScreen as the shown screen. Each entry's icon is loaded by Picasso into a Target
 * kept in iconTargets until the next rebuild.
 */
package ru.cn.tv.mobile.settings.accounts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.R;
import ru.cn.utils.MaskTransformation;

public class AccountsPreferenceFragment extends PreferenceFragmentCompat {

    private PreferenceScreen mainScreen;

    private AccountsViewModel viewModel;

    // Picasso holds its targets weakly, so the icon targets of the entries shown are kept here.
    private final List<Target> iconTargets = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is created once per fragment instance; new contractor data replaces its
        // entries.
        mainScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        viewModel = ViewModels.get(this, AccountsViewModel.class);
        // Each contractors emission is passed to setContractors, which replaces the entries of
        // mainScreen and then installs it.
        viewModel.contractors().observe(this, cursor -> setContractors(cursor));
    }

    /**
     * Left empty because the screen is built in code and installed by setContractors once data
     * arrives, not inflated from a resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Each contractor becomes its own PreferenceScreen entry using the prefs_layout layout, with a
     * click handler and an icon loaded asynchronously.
     */
    private void addContractor(String title, long contractorId, String imageUrl) {
        final PreferenceScreen account = getPreferenceManager().createPreferenceScreen(getActivity());
        account.setLayoutResource(R.layout.prefs_layout);
        account.setTitle(title);
        account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The id travels under the "contractor" extra with RESULT_OK; returning true marks
                // the click as handled.
                Intent intent = new Intent();
                intent.putExtra("contractor", contractorId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            }
        });
        RequestCreator creator = Picasso.with(getActivity()).load(imageUrl);
        creator.placeholder(R.drawable.touch_contractor_loading);
        // The loaded bitmap is cut to the channel_mask shape, and the loading drawable shows until
        // then.
        creator.transform(new MaskTransformation(getActivity(), R.drawable.channel_mask));
        Target iconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The load can finish after the fragment is detached, and getResources needs an
                // attached fragment, so late results are dropped.
                if (getActivity() == null)
                    return;

                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                account.setIcon(drawable);
            }

            // On failure the placeholder set in onPrepareLoad stays as the icon.
            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
                if (getActivity() == null)
                    return;

                account.setIcon(drawable);
            }
        };
        // The target is stored before the request starts so it stays reachable for the whole load.
        iconTargets.add(iconTarget);
        creator.into(iconTarget);

        mainScreen.addPreference(account);
    }

    private void setContractors(Cursor cursor) {
        // A null or empty cursor keeps the entries already shown, since it returns before
        // removeAll.
        if (cursor == null || cursor.getCount() <= 0)
            return;

        mainScreen.removeAll();
        // Dropping the old targets lets loads for removed entries be discarded along with them.
        iconTargets.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
            String title = cursor.getString(cursor.getColumnIndex("name"));
            String brandName = cursor.getString(cursor.getColumnIndex("brand_name"));

            // The brand name, when present, takes precedence over the contractor name
            addContractor(brandName != null ? brandName : title, id, imageUrl);

            cursor.moveToNext();
        }

        setPreferenceScreen(mainScreen);
    }
}
