/*
 * Manages the parental PIN through content providers and a billing authorisation check. createPin
 * first asks the billing API for the authorisation status at the private office URL read from the
 * contractor provider. Only when that status is ACCEPTED does it generate a random PIN and insert
 * it into the user PIN provider. disablePin runs the same check alone, and getPinCode reports
 * whether any PIN row exists. Work runs in AsyncTask background threads and callbacks arrive on
 * the main thread; the Status field is plain in-memory state that only callers change.
 */
package ru.cn.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.security.SecureRandom;

import ru.cn.api.billing.PinAuthorisationApi;
import ru.cn.api.billing.PinAuthorisationStatus;
import ru.cn.api.provider.TvContentProviderContract;

public final class PinCode {

    public enum Status {
        require,
        temporarilyDisable,
        disable
    }

    /**
     * Starts as require and returns there on resetState; nothing else in this class changes it.
     */
    private Status status = Status.require;
    private final Context context;

    public interface PinOperationCallbacks {
        void onSuccess();

        void onError();
    }

    public interface PinCodeCheckCallbacks {
        void userPinCodeExist();

        void userPinCodeNotExists();
    }

    public interface PinCodeSaveCallbacks {
        void pinCodeSaveSuccess();

        void pinCodeSaveError();
    }

    public PinCode(Context context) {
        this.context = context;
    }

    /**
     * The status request runs off the main thread, and any exception inside it becomes a null
     * status and therefore onError. Only ACCEPTED reaches onSuccess; REJECTED, NOT_REQUESTED and
     * any other value all report an error.
     */
    private void checkAuthoriseStatus(final PinOperationCallbacks callbacks) {
        AsyncTask<Void, Void, PinAuthorisationStatus> task = new AsyncTask<Void, Void, PinAuthorisationStatus>() {
            @Override
            protected PinAuthorisationStatus doInBackground(Void... params) {
                try {
                    // May be null when the contractor provider returns no rows; it is passed on
                    // unchanged.
                    String officeUrl = privateOfficeURL();
                    return new PinAuthorisationApi().getStatus(officeUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(PinAuthorisationStatus authorisationStatus) {
                if (authorisationStatus == null) {
                    callbacks.onError();
                    return;
                }

                switch (authorisationStatus.status) {
                    case ACCEPTED:
                        callbacks.onSuccess();
                        break;
                    case REJECTED:
                        callbacks.onError();
                        break;
                    case NOT_REQUESTED:
                        callbacks.onError();
                        break;
                    default:
                        callbacks.onError();
                        break;
                }
            }
        };

        task.execute();
    }

    /**
     * The generated PIN is not handed to the callbacks, so callers learn only whether saving
     * worked.
     */
    private void createNewPin(final PinOperationCallbacks callbacks) {
        String pinCode = generatePinCode();

        savePinCode(pinCode, new PinCodeSaveCallbacks() {
            @Override
            public void pinCodeSaveSuccess() {
                callbacks.onSuccess();
            }

            @Override
            public void pinCodeSaveError() {
                callbacks.onError();
            }
        });
    }

    private String generatePinCode() {
        // Four-digit pin in the range 1001..9999
        return String.valueOf(1000 + new SecureRandom().nextInt(8999) + 1);
    }

    /**
     * Called from doInBackground, so the provider query stays off the main thread. Reads
     * private_office_uri from the first row and closes the cursor on both the found and not-found
     * paths.
     */
    private String privateOfficeURL() {
        Uri uri = TvContentProviderContract.contractor();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            String privateOfficeURI = cursor.getString(cursor.getColumnIndex("private_office_uri"));
            cursor.close();
            return privateOfficeURI;
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * A new PIN is created only after authorisation succeeds; a failed check and a failed save
     * both end in the same onError.
     */
    public void createPin(final PinOperationCallbacks callbacks) {
        checkAuthoriseStatus(new PinOperationCallbacks() {
            @Override
            public void onSuccess() {
                createNewPin(callbacks);
            }

            @Override
            public void onError() {
                callbacks.onError();
            }
        });
    }

    /**
     * Only the authorisation check is made; no PIN is removed and status is not changed here.
     */
    public void disablePin(PinOperationCallbacks callbacks) {
        checkAuthoriseStatus(callbacks);
    }

    /**
     * A PIN counts as existing when the user PIN provider returns at least one row. The listener
     * may be null, and the cursor is closed on the main thread after reporting.
     */
    public void getPinCode(final PinCodeCheckCallbacks pinCodeWrapperListener) {
        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                Uri uri = TvContentProviderContract.userPornoPinCode();
                return context.getContentResolver().query(uri, null, null, null, null);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (pinCodeWrapperListener != null) {
                        pinCodeWrapperListener.userPinCodeExist();
                    }
                } else {
                    if (pinCodeWrapperListener != null) {
                        pinCodeWrapperListener.userPinCodeNotExists();
                    }
                }
                cursor.close();
            }
        };

        task.execute();
    }

    public Status getStatus() {
        return status;
    }

    public void resetState() {
        status = Status.require;
    }

    /**
     * Success means insert returned a non-null Uri for the pin_code value; either callback is
     * skipped when saveCallbacks is null.
     */
    public void savePinCode(final String pinCode, final PinCodeSaveCallbacks saveCallbacks) {
        AsyncTask<Void, Void, Uri> task = new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                Uri uri = TvContentProviderContract.userPornoPinCode();

                ContentValues values = new ContentValues();
                values.put("pin_code", pinCode);

                return context.getContentResolver().insert(uri, values);
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (uri != null) {
                    if (saveCallbacks != null) {
                        saveCallbacks.pinCodeSaveSuccess();
                    }
                } else {
                    if (saveCallbacks != null) {
                        saveCallbacks.pinCodeSaveError();
                    }
                }
            }
        };

        task.execute();
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
