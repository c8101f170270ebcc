/*
 * A dialog that either adds a user playlist from a title and an address, or renames an existing
 * playlist found by its address. onCreateDialog picks the mode from the arguments: a non-empty
 * "location" argument means edit with the address locked, and no arguments or no location means
 * add. onStart points the Save button and the keyboard's Done action at savePlaylist. savePlaylist
 * rejects empty fields and otherwise runs CheckPlaylistTask, which checks the address, loads the
 * playlist from it and only then writes to the content provider. The task reports each failure as
 * a short code string that onPostExecute turns into a message; a null result dismisses the dialog.
 */
package ru.cn.tv.playlists;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.cn.api.BaseAPI;
import ru.cn.api.iptv.IptvLoader;
import ru.cn.api.iptv.M3UParserException;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.TvContentProviderContract.PlaylistColumn;
import ru.cn.tv.R;
import ru.cn.tv.errors.ErrorDialog;

public class UserPlaylistAddEditDialog extends DialogFragment {

    private EditText titleEditText;
    private EditText locationEditText;
    private View progress;
    private Button positiveButton;

    /**
     * Set in onCreateDialog and read later by onStart, by the background task and by onPostExecute
     * to choose between add and edit behaviour.
     */
    private DialogTypes currentDialogType;

    private enum DialogTypes {
        newPlaylist,
        editplaylist,
    }

    /**
     * With no location argument, onCreateDialog opens the dialog in add mode.
     */
    public static UserPlaylistAddEditDialog newInstance() {
        UserPlaylistAddEditDialog fragment = new UserPlaylistAddEditDialog();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * With a non-empty location, onCreateDialog opens the dialog in edit mode with the title and
     * address filled in.
     */
    public static UserPlaylistAddEditDialog newInstance(long playlistId, String title, String location) {
        UserPlaylistAddEditDialog fragment = new UserPlaylistAddEditDialog();
        Bundle arguments = new Bundle();
        arguments.putLong("playlistId", playlistId);
        arguments.putString("title", title);
        arguments.putString("location", location);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Inserts a new row with contractor_id and priority both 0. Returns true only if the provider
     * hands back a row URI, and false when insert returns null.
     */
    private boolean addNewPlaylist(String title, String location) {
        ContentValues values = new ContentValues();
        values.put(PlaylistColumn.title.toString(), title);
        values.put(PlaylistColumn.location.toString(), location);
        values.put(PlaylistColumn.contractor_id.toString(), 0);
        values.put(PlaylistColumn.priority.toString(), 0);

        Uri uri = TvContentProviderContract.playlistUri();
        Uri newUri = getActivity().getContentResolver().insert(uri, values);

        return (newUri != null);
    }

    /**
     * Takes the location first and the title second, the reverse of addNewPlaylist. Only the title
     * is written, and the location goes to the provider as the selection argument. Returns true
     * when at least one row changed.
     */
    private boolean editPlaylist(String location, String title) {
        ContentValues values = new ContentValues();
        values.put(PlaylistColumn.title.toString(), title);

        Uri uri = TvContentProviderContract.playlistUri();
        int updateCount = getActivity().getContentResolver().update(uri,
                values, "location", new String[]{location});

        return (updateCount > 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogContent = inflater.inflate(R.layout.user_playlist_addedit_frame, null);

        titleEditText = dialogContent.findViewById(R.id.title);
        locationEditText = dialogContent.findViewById(R.id.location);
        locationEditText.setSelection(locationEditText.getText().length());
        progress = dialogContent.findViewById(R.id.progress);
        // Stays null if neither branch below sets it, and the AlertDialog then has no title.
        String dialogTitle = null;

        Bundle currentPlaylistArgs = getArguments();
        if (currentPlaylistArgs != null) {
            String locationArg = currentPlaylistArgs.getString("location");
            if (locationArg != null && locationArg.length() > 0) {
                currentDialogType = DialogTypes.editplaylist;
                dialogTitle = getString(R.string.user_playlist_edit_title);
                locationEditText.setEnabled(false); // currently edit playlist location is not allowed

                String curTitle = currentPlaylistArgs.getString("title");
                locationEditText.setText(locationArg);
                titleEditText.setText(curTitle);
            }
        }

        // Checked after the edit branch, so add mode applies when there are no arguments or the
        // location argument is absent.
        if (currentPlaylistArgs == null || currentPlaylistArgs.getString("location") == null) {
            currentDialogType = DialogTypes.newPlaylist;
            dialogTitle = getString(R.string.user_playlist_add_title);
        }

        // The positive button gets a null listener here; onStart attaches the real handler once
        // the button exists. The null negative listener leaves Cancel with its default behaviour
        // of closing the dialog.
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(dialogTitle)
                .setView(dialogContent)
                .setPositiveButton(R.string.save_button_title, null)
                .setNegativeButton(R.string.cancel_button_title, null)
                .create();

        // Opens the soft keyboard together with the dialog so typing can start at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's buttons exist only once the dialog is shown, which is why this wiring
        // happens in onStart rather than in onCreateDialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // Setting custom alert dialog positive button this way instead of default prevents
            // closing the dialog after pressing the button
            positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePlaylist();
                }
            });

            // Done on the address field saves in both modes. In edit mode the address field is
            // disabled, so the title field also gets Done below.
            locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        savePlaylist();
                        return true;
                    }
                    return false;
                }
            });

            if (currentDialogType == DialogTypes.editplaylist) {
                titleEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            savePlaylist();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    private void savePlaylist() {
        // Both values are trimmed, so a field holding only spaces counts as empty and is cleared
        // before the error is shown.
        String title = titleEditText.getText().toString().trim();
        String location = locationEditText.getText().toString().trim();

        if (title.isEmpty() || location.isEmpty()) {
            // When both fields are empty, the title field is cleared and gets focus first.
            if (title.isEmpty()) {
                titleEditText.setText("");
                titleEditText.requestFocus();
            } else {
                locationEditText.setText("");
                locationEditText.requestFocus();
            }

            ErrorDialog.create(getActivity(), getResources().getText(R.string.empty_fields)).show();

            return;
        }

        // A new task is created for each save, since an AsyncTask can run only once.
        new CheckPlaylistTask(title, location).execute();
    }

    /**
     * An inner class, so it reads the dialog's fields and currentDialogType. It returns one of
     * "format", "net", "parse", "playlist" or "line:N" on failure, and null on success.
     */
    class CheckPlaylistTask extends AsyncTask<String, Void, String> {
        private String title;
        private String location;

        public CheckPlaylistTask(String title, String location) {
            this.title = title;
            this.location = location;
        }

        @Override
        protected String doInBackground(String... params) {
            // A fragment detached from its activity returns null without saving, and onPostExecute
            // then returns early because the activity is gone.
            if (getActivity() == null) {
                return null;
            }

            String error = null;

            try {

                // URI validation
                Uri playlistUriForValidation = Uri.parse(location);
                if (playlistUriForValidation == null || !playlistUriForValidation.isAbsolute() || !playlistUriForValidation.isHierarchical()) {
                    return "format";
                }

                // The loaded channels are discarded; the call only has to succeed, so nothing is
                // saved unless the playlist can be fetched and parsed.
                IptvLoader.getUserChannels(location);

                if (currentDialogType == DialogTypes.newPlaylist) {
                    boolean saved = addNewPlaylist(title, location);
                    if (!saved) {
                        return "playlist";
                    }
                } else {
                    boolean saved = editPlaylist(location, title);
                    if (!saved) {
                        return "playlist";
                    }
                }

            } catch (M3UParserException ex) {
                ex.printStackTrace();
                // Encodes the failing line after a 5-character prefix, for example "line:4", which
                // onPostExecute splits with substring(5).
                error = "line:" + ex.line;
            } catch (BaseAPI.ParseException ex) {
                ex.printStackTrace();
                error = "parse";
            } catch (Exception ex) {
                ex.printStackTrace();
                error = "net";
            }

            return error;
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background work. It shows the progress view and
            // locks every input, including Save, until onPostExecute.
            if (getActivity() == null) {
                return;
            }

            progress.setVisibility(View.VISIBLE);
            titleEditText.setEnabled(false);
            locationEditText.setEnabled(false);
            positiveButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String error) {

            if (getActivity() == null) {
                return;
            }

            positiveButton.setEnabled(true);
            // The address field is enabled again only in add mode, so an edit still cannot change
            // the address.
            locationEditText.setEnabled(currentDialogType != DialogTypes.editplaylist);
            locationEditText.requestFocus();
            titleEditText.setEnabled(true);
            progress.setVisibility(View.GONE);

            String errorMessage = null;
            if (error != null) {
                if (error.equals("net")) {
                    errorMessage = getString(R.string.user_playlist_error_receiving);
                } else if (error.equals("parse")) {
                    errorMessage = getString(R.string.user_playlist_error_incorrect_format);
                } else if (error.equals("playlist")) {
                    errorMessage = getString(R.string.user_playlist_error_saving);
                } else if (error.startsWith("line")) {
                    // For "line:4", substring(5) gives 4, and the message shows line + 1, which is
                    // 5.
                    int line = Integer.parseInt(error.substring(5));
                    String pattern = getString(R.string.user_playlist_error_incorrect_format_line);
                    errorMessage = String.format(pattern, line + 1);
                } else if (error.equals("format")) {
                    errorMessage = getString(R.string.user_playlist_incorrect_address_format);
                } else {
                    errorMessage = getString(R.string.user_playlist_error);
                }
            }

            // On success the dialog closes. On any error it stays open with the fields editable,
            // so the user can correct them and save again.
            if (errorMessage == null) {
                dismiss();
            } else {
                ErrorDialog.create(getActivity(), errorMessage).show();
            }
        }
    }

}
