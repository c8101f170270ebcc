package ru.cn.tv.player;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.SerialDisposable;
import ru.cn.api.iptv.replies.MediaLocation;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.utils.Utils;
import timber.log.Timber;

/**
 * What the player plays, from the TV content provider: the channel (again whenever its data
 * change, e.g. its favourite mark), its stream locations in priority order, a telecast, the
 * telecast on air at a moment, and a telecast's record. Purchases open the contractor's private
 * office page.
 */
public class PlaybackViewModel extends RxViewModel {
    private final Context context;
    private final RxLoader loader;

    private final MutableLiveData<Cursor> channel = new MutableLiveData<>();
    private final MutableLiveData<List<MediaLocation>> channelLocations = new MutableLiveData<>();
    private final MutableLiveData<Cursor> currentTelecast = new MutableLiveData<>();
    private final MutableLiveData<Cursor> telecast = new MutableLiveData<>();
    private final MutableLiveData<Cursor> telecastLocations = new MutableLiveData<>();

    private final SerialDisposable channelQuery = new SerialDisposable();
    private final SerialDisposable locationsQuery = new SerialDisposable();
    private final SerialDisposable currentTelecastQuery = new SerialDisposable();
    private final SerialDisposable telecastQuery = new SerialDisposable();
    private final SerialDisposable telecastLocationsQuery = new SerialDisposable();

    PlaybackViewModel(Context context, RxLoader loader) {
        this.context = context;
        this.loader = loader;
        bind(channelQuery);
        bind(locationsQuery);
        bind(currentTelecastQuery);
        bind(telecastQuery);
        bind(telecastLocationsQuery);
    }

    /** The ChannelCursor row of the channel, as the ContentResolver gives it. */
    LiveData<Cursor> channel() {
        return channel;
    }

    LiveData<List<MediaLocation>> channelLocations() {
        return channelLocations;
    }

    /** Column "data": the telecast on air at the time asked. */
    LiveData<Cursor> currentTelecast() {
        return currentTelecast;
    }

    /** Columns "data" (the telecast) and "channel" (its channel's title). */
    LiveData<Cursor> telecast() {
        return telecast;
    }

    /** A fresh cursor each time, which the observer closes: the telecast's record and access. */
    LiveData<Cursor> telecastLocations() {
        return telecastLocations;
    }

    void loadChannel(long channelId) {
        load(channelQuery, loader.query(TvContentProviderContract.channel(channelId)), channel);
    }

    void loadChannelLocations(long channelId) {
        load(locationsQuery, loader.query(TvContentProviderContract.channelLocations(channelId))
                .take(1)
                .map(PlaybackViewModel::locations), channelLocations);
    }

    /** Ids of 0 and below stand for no telecast (a live channel) and load nothing. */
    void loadTelecast(long telecastId, boolean channelKnown) {
        if (telecastId <= 0) {
            telecastQuery.set(null);
            return;
        }
        load(telecastQuery, loader.query(TvContentProviderContract.telecastUri(telecastId)).take(1), telecast);
    }

    void loadTelecastLocations(long telecastId) {
        load(telecastLocationsQuery, loader.query(TvContentProviderContract.telecastLocationsUri(telecastId)).take(1),
                telecastLocations);
    }

    void loadCurrentTelecast(long channelId, long unixSeconds) {
        load(currentTelecastQuery, loader.query(TvContentProviderContract.telecastByTime(channelId, unixSeconds)).take(1),
                currentTelecast);
    }

    /**
     * A subscription to the channel, or for channel 0 any of the contractor's offers, on the
     * private office page of its contractor.
     */
    public void purchase(long contractorId, long channelId) {
        openOffice(TvContentProviderContract.contractor(contractorId), channelId, null);
    }

    /** The subscription without ads (packet 2), on the home contractor's private office page. */
    public void purchaseNoAds() {
        openOffice(TvContentProviderContract.contractor(), 0, "/packet/2/");
    }

    private <T> void load(SerialDisposable query, Observable<T> source, MutableLiveData<T> target) {
        query.set(source.observeOn(AndroidSchedulers.mainThread())
                .subscribe(target::setValue, error -> Timber.w(error, "Playback data")));
    }

    /**
     * Opens the page in a browser, with the visit reason and the parameters that
     * PrivateOffice.UriBuilder writes for a subscription: a channel's ids and a packet's hash.
     */
    private void openOffice(Uri contractor, long channelId, String hash) {
        bind(loader.query(contractor).take(1)
                .map(cursor -> {
                    String office = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("private_office_uri")) : null;
                    cursor.close();
                    if (TextUtils.isEmpty(office))
                        throw new IllegalStateException("No private office at " + contractor);
                    Uri.Builder page = Uri.parse(office).buildUpon()
                            .appendQueryParameter("dorvolio-platform-idiom", Utils.isTV() ? "tv" : "mobile")
                            .appendQueryParameter("dorvolio-visit-reason", "buy-subscription");
                    if (channelId > 0)
                        page.appendQueryParameter("dorvolio-channel-ids", String.valueOf(channelId));
                    return page.encodedFragment(hash).build();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(page -> context.startActivity(new Intent(Intent.ACTION_VIEW, page)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)),
                        error -> Timber.w(error, "Purchase")));
    }

    /** The rows of the channel locations query, in its order (the priority order). */
    private static List<MediaLocation> locations(Cursor cursor) {
        List<MediaLocation> locations = new ArrayList<>();
        while (cursor.moveToNext()) {
            MediaLocation location = new MediaLocation();
            location.channelId = cursor.getLong(cursor.getColumnIndex("_id"));
            location.title = cursor.getString(cursor.getColumnIndex("title"));
            location.location = cursor.getString(cursor.getColumnIndex("location"));
            location.type = type(location.location);
            location.hasTimeshift = cursor.getInt(cursor.getColumnIndex("has_timeshift")) == 1;
            location.cropX = cursor.getInt(cursor.getColumnIndex("crop_x"));
            location.cropY = cursor.getInt(cursor.getColumnIndex("crop_y"));
            location.access = MediaLocation.Access.valueOf(cursor.getString(cursor.getColumnIndex("access")));
            location.allowedTill = cursor.getLong(cursor.getColumnIndex("allowed-till"));
            location.territoryId = cursor.getLong(cursor.getColumnIndex("territory_id"));
            location.contractorId = cursor.getLong(cursor.getColumnIndex("contractor_id"));
            location.aspectW = cursor.getInt(cursor.getColumnIndex("aspect_w"));
            location.aspectH = cursor.getInt(cursor.getColumnIndex("aspect_h"));
            location.sourceUri = cursor.getString(cursor.getColumnIndex("source_uri"));
            location.adTags = adTags(cursor.getString(cursor.getColumnIndex("ad_tags")));
            location.streamId = cursor.getString(cursor.getColumnIndex("stream_id"));
            location.noAdsPartner = cursor.getInt(cursor.getColumnIndex("no_ads_partner")) == 1;
            int timezone = cursor.getColumnIndex("timezone");
            location.timezoneOffset = cursor.isNull(timezone) ? null : cursor.getLong(timezone);
            locations.add(location);
        }
        cursor.close();
        return locations;
    }

    /** The query gives no stream type: multicast and magnet streams are known by their scheme. */
    private static MediaLocation.Type type(String location) {
        String scheme = location != null ? Uri.parse(location).getScheme() : null;
        if ("udp".equals(scheme))
            return MediaLocation.Type.mcastudp;
        return "magnet".equals(scheme) ? MediaLocation.Type.magnet : MediaLocation.Type.undefined;
    }

    private static List<Long> adTags(String tags) {
        List<Long> list = new ArrayList<>();
        if (!TextUtils.isEmpty(tags))
            for (String tag : tags.split(","))
                list.add(Long.valueOf(tag));
        return list;
    }
}
