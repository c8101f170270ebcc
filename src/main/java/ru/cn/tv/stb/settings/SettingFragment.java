/*
 * Shows the set-top-box settings screen as a list whose rows come from SettingsViewModel as a
 * cursor and are drawn by SettingsAdapter. Each click is routed by the row's type column. Some
 * types go back to the view model, which answers through LiveData with a list or playlist dialog
 * request. Others open dialogs or a viewer from here, and the PIN actions go to the host through
 * SettingFragmentListener. Actions that change stored settings end in a reload, so the rows are
 * rebuilt with new titles.
 */
package ru.cn.tv.stb.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.cn.domain.Preferences;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.PreferenceListDialog;
import ru.cn.tv.R;
import ru.cn.tv.UdpProxyDialog;
import ru.cn.tv.playlists.PlaylistActionDialog;
import ru.cn.tv.playlists.UserPlaylistAddEditDialog;
import ru.cn.tv.stb.login.PinAuthorizationDialog;

public class SettingFragment extends ListFragment {
    private SettingsViewModel viewModel;
    private SettingsAdapter adapter;
    private SettingFragmentListener listener;

    /**
     * Row kinds; the view model stores these constants in the cursor's type column and getItemType
     * reads them back by name.
     */
    enum Type {
        DISABLE_PIN,
        CHANGE_PIN,
        RENEW_PIN,
        DISABLE_PORNO,

        ADD_PLAYLIST,
        PLAYLIST,

        ADVANCED_PLAYBACK,
        CACHING_LEVEL,
        QUALITY_LEVEL,
        SCALING_LEVEL,
        MULTICAST,
        UDP_PROXY,

        TECHNICAL_INFO,

        LOGIN,
        ACCOUNT,
        LOGOUT,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stb_setting_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created with no cursor; rows arrive when the settingsItems observer from onCreate calls
        // changeCursor, which LiveData does only once the fragment is started, after this view
        // exists.
        adapter = new SettingsAdapter(getActivity(),
                null,
                R.layout.stb_setting_fragment_enabled_item,
                R.layout.stb_setting_fragment_disabled_item,
                R.layout.stb_item_setting_group);


        getListView().setAdapter(adapter);
    }

    /**
     * MatrixCursor.getString returns the stored enum's toString, its name, so valueOf round-trips
     * it: a row holding Type.CACHING_LEVEL reads as "CACHING_LEVEL" and maps back. Header rows
     * hold null here, but the adapter disables them, so clicks never reach them.
     */
    private Type getItemType(int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        return Type.valueOf(cursor.getString(cursor.getColumnIndex("type")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 17 is the request code showPinLogin gives PinAuthorizationDialog; a successful
            // result reloads so the synchronization rows are rebuilt.
            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    reloadData();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clears the checked state so the tapped row is not left highlighted.
        getListView().setItemChecked(position, false);

        switch (getItemType(position)) {
            case PLAYLIST:
                // The view model looks this position up in its own latest cursor, the one the
                // adapter shows, to read the playlist's id, name and location.
                viewModel.itemClicked(Type.PLAYLIST, position);
                break;

            case ADD_PLAYLIST:
                UserPlaylistAddEditDialog.newInstance().show(getChildFragmentManager(), null);
                break;

            case SCALING_LEVEL:
                viewModel.itemClicked(Type.SCALING_LEVEL, position);
                break;

            case CHANGE_PIN:
                if (listener != null) {
                    listener.changePinClicked();
                }
                break;

            case RENEW_PIN:
                if (listener != null) {
                    listener.renewPinClicked();
                }
                break;

            case DISABLE_PIN:
                if (listener != null) {
                    listener.disablePinClicked();
                }
                break;

            // Flips the stored flag and reloads so the row's label switches before the host is
            // told.
            case DISABLE_PORNO:
                boolean disabled = Preferences.getBoolean(getContext(), "porno_disabled");
                Preferences.setBoolean(getContext(), "porno_disabled", !disabled);
                reloadData();

                if (listener != null) {
                    listener.disablePornoCat();
                }
                break;

            case UDP_PROXY:
                showUdpxyDialog();
                break;

            case ADVANCED_PLAYBACK:
                viewModel.itemClicked(Type.ADVANCED_PLAYBACK, position);
                break;

            case CACHING_LEVEL:
                viewModel.itemClicked(Type.CACHING_LEVEL, position);
                break;

            case QUALITY_LEVEL:
                viewModel.itemClicked(Type.QUALITY_LEVEL, position);
                break;

            case MULTICAST:
                showMulticastFiltering();
                break;

            case LOGIN:
                showPinLogin();
                break;

            case LOGOUT:
                viewModel.logout();
                break;

            case TECHNICAL_INFO:
                showTechnicalInfo();
                // ACCOUNT has no case, so clicking the username row does nothing.
                break;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModels.get(this, SettingsViewModel.class);
        // changeCursor closes the cursor it replaces; a null value, posted after a load error,
        // empties the list.
        viewModel.settingsItems().observe(this, cursor -> adapter.changeCursor(cursor));
        // The pair holds the PreferenceItem to show and the callback that stores the chosen
        // option; a null value is ignored.
        viewModel.preferenceListDialog().observe(this,
                preference -> { if (preference != null) showListDialog(preference.first, preference.second); });
        viewModel.userPlaylistDialog().observe(this, this::showEditUserPlaylistDialog);
    }

    public void reloadData() {
        viewModel.reload();
    }

    public void setSettingFragmentListener(SettingFragmentListener listener) {
        this.listener = listener;
    }

    private void showMulticastFiltering() {
        // The message follows the current multicast_streams flag, which the view model shows as
        // filtering off when true; confirming calls toggleMulticastPreference to invert it.
        int messageId = Preferences.getBoolean(getContext(), "multicast_streams") ?
                R.string.stb_multicast_dialog_enable_filtering :
                R.string.stb_multicast_dialog_disable_filtering;
        new AlertDialog.Builder(getActivity())
                .setMessage(messageId)
                .setPositiveButton(R.string.button_yes, (dialog, which) -> viewModel.toggleMulticastPreference())
                .setNegativeButton(R.string.cancel_button_title, null)
                .setCancelable(true)
                .show();
    }

    private void showListDialog(PreferenceItem item, PreferenceListDialog.PreferenceListListener listener) {
        // Options come from the item's string array, and the dialog gets item.key, which the view
        // model's callbacks receive back as optionKey and use as the preference key.
        String[] options = getResources().getStringArray(item.optionsArrayId);
        PreferenceListDialog dialog =
                PreferenceListDialog.newInstance(getString(item.titleId), item.key, options);
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), "dialog");
    }

    private void showUdpxyDialog() {
        new UdpProxyDialog().show(getFragmentManager(), "dialog");
    }

    private void showPinLogin() {
        PinAuthorizationDialog dialog = new PinAuthorizationDialog();
        // Sets this fragment as target with request code 17, the code onActivityResult answers
        // with a reload.
        dialog.setTargetFragment(this, 17);
        dialog.show(getFragmentManager(), "dialog");
    }

    private void showEditUserPlaylistDialog(UserPlaylistItem item) {
        PlaylistActionDialog.newInstance(item.playlistId, item.title, item.location)
                .show(getChildFragmentManager(), "dialog");
    }

    private void showTechnicalInfo() {
        // Opens a fixed web address with ACTION_VIEW, leaving the choice of viewer to the system.
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://t.me/example_channel")
        ));
    }

    /**
     * Host callbacks for the PIN and adult-content actions; with no listener set, those clicks do
     * nothing beyond the adult toggle's own preference change.
     */
    public interface SettingFragmentListener {
        void changePinClicked();

        void renewPinClicked();

        void disablePinClicked();

        void disablePornoCat();
    }
}
