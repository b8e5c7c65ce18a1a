/*
 * Asks the user for a new password twice and, when both entries match, queues a background job
 * with its MD5 hash. onCreateDialog inflates and binds the form and restores any typed text.
 * onStart replaces the OK button's click handling so that validation runs before anything is sent.
 * A valid form goes to changeThePassword, which queues the job and shows a confirmation whose OK
 * closes this dialog.
 */
package cr.ole.appxi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.ChangePasswordJob;
import cr.ole.appxi.utils.Utils;

public class ChangePasswordDialog extends DialogFragment {

    public static final String TAG = ChangePasswordDialog.class.getSimpleName();

    @Bind(R.id.passwordTxt)
    EditText passwordTxt;

    @Bind(R.id.confirmPasswordTxt)
    EditText confirmPasswordTxt;

    /**
     * Keys for the two entries in the saved state.
     */
    public static final String PASSWORD = "password";
    public static final String CONFIRM_PASSWORD = "confirmPassword";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_change_password, (ViewGroup) getView(), false);
        ButterKnife.bind(this, dialogView);

        if (savedInstanceState != null) {
            passwordTxt.setText(savedInstanceState.getString(PASSWORD));
            confirmPasswordTxt.setText(savedInstanceState.getString(CONFIRM_PASSWORD));
        }

        // OK gets no listener here because onStart attaches one directly to the button. That keeps
        // the dialog open when the form is invalid, whereas AlertDialog's own handler would
        // dismiss it.
        builder.setView(dialogView)
                .setTitle(R.string.change_password)
                .setMessage(R.string.change_password_message)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * getButton returns the button once the dialog is shown, and super.onStart shows it, so the
     * listener is attached after that call.
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button posButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            posButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFormValid()) {
                        changeThePassword();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Entries are saved trimmed, so leading or trailing spaces are lost across a restore.
        outState.putString(PASSWORD, passwordTxt.getText().toString().trim());
        outState.putString(CONFIRM_PASSWORD, confirmPasswordTxt.getText().toString().trim());

        super.onSaveInstanceState(outState);
    }

    private void closeMe() {
        dismiss();
    }

    /**
     * With no current user nothing happens and the dialog stays open. Otherwise the trimmed
     * password is hashed, the job is queued, and the confirmation appears at once without waiting
     * for the job's outcome.
     */
    private void changeThePassword() {
        User user = User.getCurrentUser();

        if (user != null) {
            String password = Generics.md5(passwordTxt.getText().toString().trim());
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new ChangePasswordJob(password));

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.password_changed)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            closeMe();
                        }
                    }).show();
        }
    }

    /**
     * Checks for an empty entry first, then compares the trimmed entries. "abc " and "abc" pass,
     * while "abc" and "abd" clear the confirmation and return focus to the first field.
     */
    private Boolean isFormValid() {
        Boolean isValid;

        if (passwordTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.login_password_empty_error);
            passwordTxt.requestFocus();
            isValid = false;
        } else if (!passwordTxt.getText().toString().trim().equals(confirmPasswordTxt.getText().toString().trim())) {
            Utils.showToast(getActivity(), R.string.password_dont_match);
            confirmPasswordTxt.setText("");
            passwordTxt.requestFocus();
            isValid = false;
        } else {
            isValid = true;
        }

        return isValid;
    }
}
