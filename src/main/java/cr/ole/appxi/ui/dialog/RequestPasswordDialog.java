/*
 * Asks for the account email and requests a new password for it through the app's REST API.
 * onCreateDialog builds the dialog with OK, cancel and contact-us buttons and restores any typed
 * text. onStart then replaces the OK handler, so a click checks the email with isFormValid and, if
 * it is valid, sends it in requestPassword. That request's callback closes the dialog only on
 * success. onSaveInstanceState keeps the typed text across recreation.
 */
package cr.ole.appxi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Simple dialog which asks the user for the email of the account
 * and requests a new password for it.
 */

public class RequestPasswordDialog extends DialogFragment {

    public static final String TAG = RequestPasswordDialog.class.getSimpleName();
    /**
     * Saved-state key for the typed email.
     */
    public static String USERNAME = "username";

    @Bind(R.id.usernameTxt)
    EditText usernameTxt;

    public RequestPasswordDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_request_password, (ViewGroup) getView(), false);
        ButterKnife.bind(this, dialogView);

        // Text is set only when restoring, so a fresh dialog starts with an empty field.
        if (savedInstanceState != null) {
            usernameTxt.setText(savedInstanceState.getString(USERNAME));
        }

        builder.setView(dialogView)
            .setTitle(R.string.request_password)
            .setMessage(R.string.request_password_message)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setNeutralButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String phoneNumberUri = Parameter.getContactUsPhoneUri();
                    if (phoneNumberUri != null) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse(phoneNumberUri));
                        startActivity(callIntent);
                    }
                }
            });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The text is trimmed before saving, so restored input loses any leading and trailing
        // spaces.
        outState.putString(USERNAME, usernameTxt.getText().toString().trim());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if(d != null) {
            // Replace the positive button listener so the dialog only closes once the request succeeds
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFormValid()) {
                        requestPassword();
                    }
                }
            });
        }
    }

    private void requestPassword() {
        Api api = RestClient.getInstance().getApi();
        // The same trimmed text that isFormValid checked is sent, and the dialog stays open while
        // the request runs.
        api.requestPassword(usernameTxt.getText().toString().trim(), new Callback<ApiResponse<String>>() {
            @Override
            public void success(ApiResponse<String> stringModelApiResponse, Response response) {
                Log.v("REQUEST", "PASSWORD REQUESTED");
                // A dialog closed or rotated away meanwhile has no screen to answer on.
                if (!isAdded()) {
                    return;
                }
                // A main reason starting with "ERROR" shows the no-email toast and keeps the
                // dialog open for another try. Any other reason counts as success, shows the
                // changed toast and closes the dialog.
                if (stringModelApiResponse.getMainReason().startsWith("ERROR")) {
                    Utils.showToast(getActivity(), R.string.no_email_found);
                } else {
                    Utils.showToast(getActivity(), R.string.password_changed);
                    dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request is only logged, and the dialog stays open without any message
                // to the user.
                Log.v("REQUEST", "ERROR REQUESTING");
            }
        });

    }

    /**
     * Checks the trimmed text in order: first whether it is empty, then the email format. The
     * first failure shows its toast, focuses the field and returns false. For example, "   " trims
     * to "" and gives the empty-email toast without ever reaching Utils.isEmailValid.
     */
    private Boolean isFormValid() {

        Boolean isFormValid = true;

        if (usernameTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.email_empty_error);
            usernameTxt.requestFocus();
            isFormValid = false;
        } else if (!Utils.isEmailValid(usernameTxt.getText().toString().trim())) {
            Utils.showToast(getActivity(), R.string.email_invalid_error);
            usernameTxt.requestFocus();
            isFormValid = false;
        }

        return isFormValid;
    }

}
