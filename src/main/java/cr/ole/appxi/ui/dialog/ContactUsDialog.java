/*
 * Lets the user write a subject and a body and queue them as a message to send. onCreateDialog
 * binds the form and restores the text and a Message, either from saved state or from the
 * arguments. onStart attaches the Send handler so that an invalid form keeps the dialog open.
 * sendMessage stores the message for the current user, queues SendMessagesJob, shows a toast and
 * calls the optional ContactUsDialogInterface before closing.
 */
package cr.ole.appxi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.SendMessagesJob;
import cr.ole.appxi.utils.Utils;

public class ContactUsDialog extends DialogFragment {

    public static final String TAG = ContactUsDialog.class.getSimpleName();

    @Bind(R.id.subject)
    EditText subjectTxt;

    @Bind(R.id.message)
    EditText bodyTxt;

    /**
     * Optional listener; when it is null, a sent message simply closes the dialog.
     */
    private ContactUsDialogInterface contactUsDialogInterface;

    public void setContactUsDialogInterface(ContactUsDialogInterface contactUsDialogInterface) {
        this.contactUsDialogInterface = contactUsDialogInterface;
    }

    /**
     * Message looked up by id. It is used to decide whether argument text is shown and to carry
     * its id through saved state.
     */
    private Message message;

    public static final String SUBJECT = "subject";
    public static final String BODY = "body";
    public static final String MESSAGE_ID = "messageId";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_contact_us, (ViewGroup) getView(), false);
        ButterKnife.bind(this, dialogView);

        if (savedInstanceState != null) {
            subjectTxt.setText(savedInstanceState.getString(SUBJECT));
            bodyTxt.setText(savedInstanceState.getString(BODY));
            // When no id was saved, getInt returns 0, and that is what getMessage receives.
            message = Message.getMessage(savedInstanceState.getInt(MESSAGE_ID));
        } else {
            Bundle bundle = getArguments();

            if (bundle != null) {
                message = Message.getMessage(bundle.getInt(MESSAGE_ID));

                // Subject and body from the arguments are shown only if a Message with the given
                // id exists.
                if (message != null) {
                    subjectTxt.setText(bundle.getString(SUBJECT));
                    bodyTxt.setText(bundle.getString(BODY));
                }
            }
        }

        // Send has no listener here because onStart sets one. Cancel uses AlertDialog's default
        // handling and just dismisses.
        builder.setView(dialogView)
                .setTitle(R.string.contact_us)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SUBJECT, subjectTxt.getText().toString().trim());
        outState.putString(BODY, bodyTxt.getText().toString().trim());

        // The id is stored only when a message was found, since messageId is read from it.
        if (message != null)
            outState.putInt(MESSAGE_ID, message.messageId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart has shown the dialog, so getButton can return the Send button.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button posButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            posButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFormValid())
                        sendMessage();
                }
            });
        }
    }

    /**
     * The subject is checked before the body, so only the first empty field gets the toast and the
     * focus.
     */
    private Boolean isFormValid() {
        Boolean isValid;

        if (subjectTxt.getText().toString().trim().isEmpty()) {
            Utils.showToast(getActivity(), R.string.subject_empty_error);
            subjectTxt.requestFocus();
            isValid = false;
        } else if (bodyTxt.getText().toString().trim().isEmpty()) {
            Utils.showToast(getActivity(), R.string.message_empty_error);
            bodyTxt.requestFocus();
            isValid = false;
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Without a current user nothing is stored or queued, yet the dialog still closes. The job
     * goes through addJob here, not addJobInBackground as in the password dialog.
     */
    private void sendMessage() {
        User user = User.getCurrentUser();

        if (user != null) {
            Message.newMessageToSend(subjectTxt.getText().toString().trim(), bodyTxt.getText().toString().trim(), user);

            AppxiApplication.getInstance().getJobManager().addJob(new SendMessagesJob());

            Utils.showToast(getActivity(), R.string.message_sent);

            if (contactUsDialogInterface != null) {
                contactUsDialogInterface.messageSent();
            }
        }

        dismiss();
    }

    /**
     * Callback fired after a message has been queued.
     */
    public interface ContactUsDialogInterface {
        void messageSent();
    }
}
