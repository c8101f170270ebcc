/*
 * Checks the accounts picker. AccountsActivity hosts an AccountsPreferenceFragment in
 * android.R.id.content, and its list shows the contractors from AccountsViewModel. The test waits
 * for two rows and forces a reload by notifying a change on the content-providers URI. It then
 * taps the second row and expects the activity to finish with RESULT_OK and contractor 2.
 */
package ru.cn.tv.mobile.settings.accounts;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.mobile.MobileHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cn.tv.mobile.MobileHost.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void choosingAnAccountReturnsItsContractor() {
        // The MobileHost instance is not kept; it is built only to set up the test environment.
        new MobileHost();
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // list() is null until the fragment has created its list, hence the null check before the
        // row count.
        waitUntil(() -> list(accounts) != null && list(accounts).getChildCount() == 2);
        RecyclerView list = list(accounts);
        assertEquals("ТВ", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Партнёр ТВ", ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getText().toString());

        // Reloaded, the contractors take the place of those shown.
        AccountsViewModel model = ViewModels.get(fragment(accounts), AccountsViewModel.class);
        // The current cursor is kept so a reload shows up as a different object.
        Cursor shown = model.contractors().getValue();
        accounts.getContentResolver().notifyChange(TvContentProviderContract.contentProviders(), null);
        waitUntil(() -> model.contractors().getValue() != shown);
        // After the reload the screen still holds exactly two preferences, so the new contractors
        // replaced the old ones rather than being appended.
        assertEquals(2, fragment(accounts).getPreferenceScreen().getPreferenceCount());

        list.getChildAt(1).performClick();
        assertTrue(accounts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
        // The default of 0 would show a missing extra; the tapped second row yields id 2.
        assertEquals(2, shadowOf(accounts).getResultIntent().getLongExtra("contractor", 0));
    }

    private static AccountsPreferenceFragment fragment(AccountsActivity accounts) {
        return (AccountsPreferenceFragment) accounts.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static RecyclerView list(AccountsActivity accounts) {
        return fragment(accounts).getListView();
    }
}
