/*
 * Looks up the contractor of a denied channel through the content provider and writes a sentence
 * naming it. When no name is found, it shows the generic paid-channel text instead.
 */
package ru.cn.tv.stb.informing;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tv.R;

/** Tells which contractor offers the denied channel that is selected. */
public class InformingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stays 0 until setContractor is called; onCreateLoader reads it.
     */
    private long contractorId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_informing_fragment, container, false);
    }

    public void setContractor(long contractorId) {
        this.contractorId = contractorId;
        // Restarting drops any load still running for an earlier contractor, so only the latest id
        // fills the text; the fragment must be attached for getLoaderManager to work.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), TvContentProviderContract.contractor(contractorId),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor contractor) {
        String name = null;
        if (contractor != null && contractor.moveToFirst()) {
            // The brand name wins, and the plain name is the fallback only when brand_name is
            // null; a null or empty cursor leaves name null.
            name = contractor.getString(contractor.getColumnIndex("brand_name"));
            if (name == null) {
                name = contractor.getString(contractor.getColumnIndex("name"));
            }
        }
        TextView text = getView().findViewById(R.id.informing_text);
        text.setText(name != null ? getString(R.string.informing_denied_channel, name)
                : getString(R.string.purchases_paid_channel));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
