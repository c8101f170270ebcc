/*
 * Builds a two-item dialog from the playlist id, title and location stored in its arguments.
 * Rename opens the add/edit dialog with the same three values; delete sends a content-provider
 * delete keyed by the location on a background thread.
 */
package ru.cn.tv.playlists;

import android.app.Dialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tv.R;

/** What to do with a user playlist: rename it, or delete it (the provider finds it by its location). */
public class PlaylistActionDialog extends DialogFragment {

    public static PlaylistActionDialog newInstance(long playlistId, String title, String location) {
        // The values go into the arguments bundle so they survive the fragment being recreated.
        Bundle arguments = new Bundle();
        arguments.putLong("playlistId", playlistId);
        arguments.putString("title", title);
        arguments.putString("location", location);

        PlaylistActionDialog dialog = new PlaylistActionDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        long playlistId = arguments.getLong("playlistId");
        String title = arguments.getString("title");
        String location = arguments.getString("location");

        String[] actions = {getString(R.string.user_playlist_rename), getString(R.string.user_playlist_delete)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(actions, (dialog, which) -> {
                    // which follows the order of actions: 0 is rename, 1 is delete.
                    if (which == 0) {
                        UserPlaylistAddEditDialog.newInstance(playlistId, title, location)
                                .show(getFragmentManager(), null);
                    } else {
                        // The provider asks the server, so this runs off the main thread.
                        ContentResolver resolver = getActivity().getContentResolver();
                        // The resolver is fetched before the background task starts, so the task
                        // never calls getActivity, which may return null once the dialog is gone;
                        // the location is the only selection argument.
                        AsyncTask.execute(() -> resolver.delete(TvContentProviderContract.playlistUri(),
                                null, new String[]{location}));
                    }
                })
                .create();
    }
}
