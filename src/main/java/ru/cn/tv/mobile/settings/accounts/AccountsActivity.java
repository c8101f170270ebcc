package ru.cn.tv.mobile.settings.accounts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.cn.tv.R;

/**
 * Lists the accounts to choose from. Started for a result: RESULT_OK with the chosen contractor's
 * id in the "contractor" extra.
 */
public class AccountsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.accounts_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AccountsPreferenceFragment())
                    .commit();
        }
    }
}
