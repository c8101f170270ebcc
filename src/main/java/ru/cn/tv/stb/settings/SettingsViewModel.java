/*
 * Builds the settings list as a MatrixCursor and passes it, along with dialog requests, to
 * SettingFragment through LiveData. Each reload signal makes items() start a fresh combination of
 * user playlists, adult channels, PIN presence and account. Whenever any of these emits, the whole
 * cursor is rebuilt from them plus stored preferences. Click handling publishes a PreferenceItem
 * with a callback that writes the chosen option and reloads, so edits show up as new row titles.
 */
package ru.cn.tv.stb.settings;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.util.Pair;

import com.annimon.stream.Optional;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;

import ru.cn.api.experiments.Experiments;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.domain.Preferences;
import ru.cn.domain.account.AccountUseCase;
import ru.cn.mvvm.Any;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import ru.cn.player.ExoPlayerUtils;
import ru.cn.tv.PreferenceListDialog;
import ru.cn.tv.R;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.dorvolio.auth.data.Account;

class SettingsViewModel extends RxViewModel {
    private final String LOG_TAG = SettingsViewModel.class.getSimpleName();

    private final RxLoader loader;
    private final Context applicationContext;
    private final AccountUseCase accountUseCase;

    private final MutableLiveData<Cursor> settingsItems;
    private final MutableLiveData<Pair<PreferenceItem, PreferenceListDialog.PreferenceListListener>> preferenceListDialog;
    private final MutableLiveData<UserPlaylistItem> userPlaylistDialog;

    /**
     * Each emission triggers a rebuild of the list.
     */
    private final PublishSubject<Any> reloadSignal;

    /**
     * Each item ties a preference key to a dialog title and options array; for caching, quality
     * and scaling the stored int is an index into that array, while advanced playback stores a
     * boolean.
     */
    private PreferenceItem advancedPlaybackItem = new PreferenceItem("advanced_playback",
            R.string.setting_advanced_playback, R.array.setting_player);
    private PreferenceItem cachingItem = new PreferenceItem("caching_level",
            R.string.setting_caching_level, R.array.setting_caching_levels);
    private PreferenceItem qualityItem = new PreferenceItem("quality_level",
            R.string.setting_quality_level, R.array.setting_quality_levels);
    private PreferenceItem scalingItem = new PreferenceItem("scaling_level",
            R.string.setting_scaling_level, R.array.setting_scaling_levels);

    SettingsViewModel(RxLoader loader, Context applicationContext, AccountUseCase accountUseCase) {
        this.loader = loader;
        this.applicationContext = applicationContext;
        this.accountUseCase = accountUseCase;
        settingsItems = new MutableLiveData<>();
        preferenceListDialog = new MutableLiveData<>();
        userPlaylistDialog = new MutableLiveData<>();
        reloadSignal = PublishSubject.create();

        // Results are set on the main thread because setValue must run there; an error is logged
        // and null is posted, which empties the list in the fragment.
        bind(items()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        settingsItems::setValue,
                        throwable -> {
                            Log.e(LOG_TAG, throwable.getMessage(), throwable);
                            settingsItems.setValue(null);
                        }));

        // Must come after the subscription above: a PublishSubject does not replay, so an earlier
        // signal would be lost and no list built.
        reloadSignal.onNext(Any.INSTANCE);
    }

    LiveData<Cursor> settingsItems() {
        return settingsItems;
    }

    LiveData<UserPlaylistItem> userPlaylistDialog() {
        return userPlaylistDialog;
    }

    LiveData<Pair<PreferenceItem, PreferenceListDialog.PreferenceListListener>> preferenceListDialog() {
        return preferenceListDialog;
    }

    private Observable<Cursor> items() {
        // switchMap drops the previous combination on each reload, so queries started earlier
        // cannot overwrite the newer list. combineLatest emits once all four sources have emitted,
        // then whenever any of them does. An account failure is logged and becomes an empty
        // Optional, which hides the synchronization section instead of ending the stream.
        return reloadSignal.switchMap(reload -> Observable.combineLatest(
                userPlaylists(),
                pornoChannels(),
                pinCodeContains(),
                accountUseCase.account()
                        .map(Optional::ofNullable)
                        .onErrorReturn(e -> { Logger.logException(e); return Optional.empty(); }),
                (userPlaylists, pornoChannels, containsPin, optionalAccount) -> {
                    // Columns: _id, item_type (0 header, 1 enabled, 2 disabled), type (a
                    // SettingFragment.Type, null for headers), the shown title, and playlist_name
                    // and location, filled only for playlist rows. Rows are added in display
                    // order: general, synchronization, parental control, user playlists, playback.
                    MatrixCursor stubCursor = new MatrixCursor(new String[]{"_id", "item_type", "type", "title", "playlist_name", "location"});

                    addGeneralItems(stubCursor);

                    if (optionalAccount.isPresent()) {
                        addSynchronizationItems(optionalAccount.get(), stubCursor);
                    }

                    // The parental-control section appears only when the channel query matched at
                    // least one channel.
                    if (pornoChannels.getCount() > 0) {
                        addPornoItems(containsPin, stubCursor);
                    }

                    addUserPlaylists(userPlaylists, stubCursor);

                    String[] options;
                    String title;
                    int position;

                    stubCursor.addRow(new Object[]{0, 0, null, applicationContext.getString(R.string.setting_group_playback).toUpperCase(), null, null});

                    options = applicationContext.getResources().getStringArray(scalingItem.optionsArrayId);
                    // The stored int indexes the options array; a stored 1 with options {"A", "B"}
                    // gives the scaling title followed by " - b".
                    position = Preferences.getInt(applicationContext, scalingItem.key);

                    title = applicationContext.getString(R.string.setting_scaling_level) +
                            " - " + options[position].toLowerCase();

                    stubCursor.addRow(new Object[]{0, 1, SettingFragment.Type.SCALING_LEVEL, title, null, null});

                    // Player rows follow the scaling row under the same playback header.
                    addExoPlayerItems(stubCursor);

                    return stubCursor;
                }
        ));
    }

    void reload() {
        reloadSignal.onNext(Any.INSTANCE);
    }

    /**
     * Reloading reads the account again so the synchronization section is rebuilt after logout.
     */
    void logout() {
        accountUseCase.logout();
        reload();
    }

    void itemClicked(SettingFragment.Type type, int position) {
        switch (type) {
            case PLAYLIST:
                // Reads the row at the clicked position from the latest delivered cursor; nothing
                // happens if there is none or the position is out of range.
                Cursor cursor = settingsItems.getValue();
                if (cursor != null && cursor.moveToPosition(position)) {
                    int playlistId;
                    String title, location;

                    // For playlist rows _id holds the row's position in the playlist query, so the
                    // third playlist gives 2.
                    playlistId = cursor.getInt(cursor.getColumnIndex("_id"));
                    title = cursor.getString(cursor.getColumnIndex("playlist_name"));
                    location = cursor.getString(cursor.getColumnIndex("location"));

                    UserPlaylistItem item = new UserPlaylistItem(playlistId, title, location);
                    userPlaylistDialog.setValue(item);
                }
                break;

            case SCALING_LEVEL:
                // The fragment shows a list dialog for this; the callback stores the chosen index
                // under the item's key and reloads so the title shows the new option.
                preferenceListDialog.setValue(new Pair<>(
                        scalingItem,
                        (option, optionKey) -> {
                            Preferences.setInt(applicationContext, optionKey, option);

                            reload();
                        }
                ));
                break;

            case ADVANCED_PLAYBACK:
                preferenceListDialog.setValue(new Pair<>(
                        advancedPlaybackItem,
                        (option, optionKey) -> {
                            // Index 1 is stored as true, matching addExoPlayerItems, which shows
                            // index 1 when ExoPlayerUtils.isUsable holds.
                            boolean playByExo = option == 1;

                            Preferences.setBoolean(applicationContext, advancedPlaybackItem.key, playByExo);
                            // Pushes an update to the channels URI, as toggleMulticastPreference
                            // does, before the list is rebuilt.
                            loader.update(TvContentProviderContract.channels(), null, null);

                            reload();
                        }
                ));
                break;

            case CACHING_LEVEL:
                preferenceListDialog.setValue(new Pair<>(
                        cachingItem,
                        (option, optionKey) -> {
                            Preferences.setInt(applicationContext, optionKey, option);

                            reload();
                        }
                ));
                break;

            case QUALITY_LEVEL:
                preferenceListDialog.setValue(new Pair<>(
                        qualityItem,
                        (option, optionKey) -> {
                            Preferences.setInt(applicationContext, optionKey, option);

                            reload();
                        }
                ));
                break;
        }
    }

    void toggleMulticastPreference() {
        // Inverts the flag, which the multicast row shows as filtering off when true, then pushes
        // an update to the channels URI and rebuilds the list.
        boolean multicastStreams = Preferences.getBoolean(applicationContext, "multicast_streams");
        Preferences.setBoolean(applicationContext, "multicast_streams", !multicastStreams);

        loader.update(TvContentProviderContract.channels(), null, null);

        reload();
    }

    private Observable<Cursor> userPlaylists() {
        // Playlists with contractor_id 0 are the ones listed as user playlists.
        return loader.query(TvContentProviderContract.playlistUri(), "contractor_id=0");
    }

    private Observable<Cursor> pornoChannels() {
        // Only the row count is used, to decide whether the parental-control section appears.
        return loader.query(TvContentProviderContract.channels(), "porno");
    }

    private Observable<Boolean> pinCodeContains() {
        // True when the PIN query returns any row; it picks the renew label and whether a
        // change-PIN row is added.
        return loader.query(TvContentProviderContract.userPornoPinCode())
                .map(cursor -> cursor.getCount() > 0);
    }

    private void addGeneralItems(MatrixCursor stubCursor) {
        stubCursor.addRow(new Object[]{
                0,
                0,
                null,
                applicationContext.getString(R.string.setting_group_general).toUpperCase(),
                null,
                null
        });

        stubCursor.addRow(new Object[]{
                0,
                1,
                SettingFragment.Type.UDP_PROXY,
                applicationContext.getString(R.string.udp_proxy_title),
                null,
                null
        });

        stubCursor.addRow(new Object[]{
                0,
                1,
                SettingFragment.Type.TECHNICAL_INFO,
                applicationContext.getString(R.string.setting_technical_info),
                null,
                null
        });
    }

    private void addPornoItems(boolean containsPin, MatrixCursor stubCursor) {
        stubCursor.addRow(new Object[]{
                0,
                0,
                null,
                applicationContext.getString(R.string.parent_control).toUpperCase(),
                null,
                null
        });

        // With the adult category disabled the row offers to add it back, otherwise to remove it;
        // the PIN row below follows pin_disabled the same way.
        int strId = Preferences.getBoolean(applicationContext, "porno_disabled") ?
                R.string.settings_add_adult : R.string.settings_del_adult;
        stubCursor.addRow(new Object[]{
                0,
                1,
                SettingFragment.Type.DISABLE_PORNO,
                applicationContext.getString(strId),
                null,
                null
        });

        strId = Preferences.getBoolean(applicationContext, "pin_disabled") ?
                R.string.settings_add_pin : R.string.settings_del_pin;
        stubCursor.addRow(new Object[]{
                0,
                1,
                SettingFragment.Type.DISABLE_PIN,
                applicationContext.getString(strId),
                null,
                null
        });

        // With a stored PIN the RENEW_PIN row reads as recovery and a CHANGE_PIN row follows;
        // without one it offers to get a PIN.
        strId = containsPin ? R.string.pin_recovery : R.string.pin_get;
        stubCursor.addRow(new Object[]{
                0,
                1,
                SettingFragment.Type.RENEW_PIN,
                applicationContext.getString(strId),
                null,
                null
        });


        if (containsPin) {
            stubCursor.addRow(new Object[]{
                    0,
                    1,
                    SettingFragment.Type.CHANGE_PIN,
                    applicationContext.getString(R.string.pin_change),
                    null,
                    null
            });
        }
    }

    private void addSynchronizationItems(Account account, MatrixCursor stubCursor) {
        stubCursor.addRow(new Object[]{
                0,
                0,
                null,
                applicationContext.getString(R.string.sync_settings_title).toUpperCase(),
                null,
                null
        });

        // An anonymous account gets a sign-in row; any other account is cast to Account.Personal
        // and gets a username row of type ACCOUNT plus a log-out row.
        if (account == null || account instanceof Account.Anonymous) {
            stubCursor.addRow(new Object[]{
                    0,
                    1,
                    SettingFragment.Type.LOGIN,
                    applicationContext.getString(R.string.sync_sign_in),
                    null,
                    null
            });
        } else {
            stubCursor.addRow(new Object[]{
                    0,
                    1,
                    SettingFragment.Type.ACCOUNT,
                    ((Account.Personal) account).getUsername(),
                    null,
                    null
            });
            stubCursor.addRow(new Object[]{
                    0,
                    1,
                    SettingFragment.Type.LOGOUT,
                    applicationContext.getString(R.string.sync_log_out),
                    null,
                    null
            });
        }
    }

    private void addUserPlaylists(Cursor userPlaylists, MatrixCursor stubCursor) {
        // The whole section, add row included, is left out when the playlists restriction is not
        // allowed.
        if (Config.restrictions().allows("playlists")) {
            stubCursor.addRow(new Object[]{
                    0,
                    0,
                    null,
                    applicationContext.getString(R.string.user_playlists_title).toUpperCase(),
                    null,
                    null
            });

            stubCursor.addRow(new Object[]{
                    0,
                    1,
                    SettingFragment.Type.ADD_PLAYLIST,
                    applicationContext.getString(R.string.user_playlist_add),
                    null,
                    null
            });

            // On an empty cursor moveToFirst leaves it after the last row, so only the header and
            // add row are added.
            userPlaylists.moveToFirst();
            while (!userPlaylists.isAfterLast()) {
                String title = userPlaylists.getString(userPlaylists.getColumnIndex("title"));
                // Labels count from 1 while _id keeps the 0-based position: the first playlist
                // becomes "1. <title>" with _id 0.
                String itemTitle = String.format(Locale.getDefault(), "%d. %s", userPlaylists.getPosition() + 1, title);
                String location = userPlaylists.getString(userPlaylists.getColumnIndex("location"));

                stubCursor.addRow(new Object[]{
                        userPlaylists.getPosition(),
                        1,
                        SettingFragment.Type.PLAYLIST,
                        itemTitle,
                        title,
                        location
                });

                userPlaylists.moveToNext();
            }
        }
    }

    private void addExoPlayerItems(MatrixCursor stubCursor) {
        // Without ExoPlayer no player rows are added, leaving only the scaling row under the
        // playback header.
        if (!ExoPlayerUtils.isAvailable()) return;

        boolean playerVisible = ExoPlayerUtils.isUsable(applicationContext);
        int item_type;

        String[] options;
        String title;
        int selected_position;

        options = applicationContext.getResources().getStringArray(advancedPlaybackItem.optionsArrayId);
        // The shown choice comes from ExoPlayerUtils.isUsable rather than the stored preference:
        // usable shows option 1, otherwise option 0.
        selected_position = playerVisible ? 1 : 0;

        title = applicationContext.getString(R.string.setting_advanced_playback) +
                " - " + options[selected_position].toLowerCase();

        stubCursor.addRow(new Object[]{0, 1, SettingFragment.Type.ADVANCED_PLAYBACK, title, null, null});

        // When the player is not usable, the caching, quality and multicast rows are added as
        // disabled (2) and show no current value.
        item_type = playerVisible ? 1 : 2;

        title = applicationContext.getString(R.string.setting_caching_level);
        if (playerVisible) {
            options = applicationContext.getResources().getStringArray(cachingItem.optionsArrayId);
            selected_position = Preferences.getInt(applicationContext, cachingItem.key);

            title += " - " + options[selected_position].toLowerCase();
        }
        stubCursor.addRow(new Object[]{0, item_type, SettingFragment.Type.CACHING_LEVEL, title, null, null});

        title = applicationContext.getString(R.string.setting_quality_level);
        if (playerVisible) {
            options = applicationContext.getResources().getStringArray(qualityItem.optionsArrayId);
            selected_position = Preferences.getInt(applicationContext, qualityItem.key);

            title += " - " + options[selected_position].toLowerCase();
        }
        stubCursor.addRow(new Object[]{0, item_type, SettingFragment.Type.QUALITY_LEVEL, title, null, null});

        // The multicast row appears only outside the "multicast_block" experiment and when
        // Utils.maybePlayMulticast returns true.
        if (!Experiments.eligibleForExperiment("multicast_block") && Utils.maybePlayMulticast()) {
            title = applicationContext.getString(R.string.setting_udp_filtering);

            if (playerVisible) {
                // multicast_streams true shows filtering as off, false as on.
                int strId = Preferences.getBoolean(applicationContext, "multicast_streams") ?
                        R.string.setting_state_off : R.string.setting_state_on;

                title += " - " + applicationContext.getString(strId);
            }
            stubCursor.addRow(new Object[]{0, item_type, SettingFragment.Type.MULTICAST, title, null, null});
        }
    }
}
