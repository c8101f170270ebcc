package ru.cn.ad;

import android.content.Context;

import adnetwork.PlaceholderAdAdapter;
import ru.dorvolio.ads_core.AdAdapter;
import ru.dorvolio.moneyminer_api.data.replies.AdSystem;

/** Makes the adapter of each network of a pre-roll place: here the ad networks' stand-in. */
public class PreRollFactory implements AdAdapter.Factory {

    public PreRollFactory(Context context, boolean isTV) {
    }

    @Override
    public AdAdapter create(AdSystem system) {
        return new PlaceholderAdAdapter(system);
    }
}
