/*
 * Edits the current user's identification and driver license. onCreateView fills the two fields
 * from the saved state if present, otherwise from the user, and then locks the identification
 * field. saveChanges needs onCreateView to have run first. It validates, copies the trimmed text
 * into the user, marks the profile changed, saves it and queues a background SendChangedUsersJob.
 * It returns whether the save happened.
 */
package cr.ole.appxi.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.SendChangedUsersJob;
import cr.ole.appxi.utils.Utils;

public class ProfileDriverFragment extends Fragment {
    public static final String IDENTIFICATION = "identificacion";
    public static final String LICENSE = "license";

    @Bind(R.id.identificationTxt) EditText identificationTxt;
    @Bind(R.id.driverLicenseTxt) EditText driverLicenseTxt;
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_driver, container, false);
        ButterKnife.bind(this, rootView);

        // Read once per view creation; saveChanges writes into this same instance.
        this.user = User.getCurrentUser();

        // Saved text takes precedence, so unsaved edits survive recreation; the user's fields are
        // read only on a fresh start.
        if (savedInstanceState != null) {
            this.identificationTxt.setText(savedInstanceState.getString(IDENTIFICATION));
            this.driverLicenseTxt.setText(savedInstanceState.getString(LICENSE));
        } else {
            this.identificationTxt.setText(this.user.identification);
            this.driverLicenseTxt.setText(this.user.driverLicense);
        }

        // The field is shown but not editable, yet saveChanges still copies it back, so it stores
        // the loaded or restored text, trimmed.
        this.identificationTxt.setEnabled(false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(IDENTIFICATION, this.identificationTxt.getText().toString().trim());
        outState.putString(LICENSE, this.driverLicenseTxt.getText().toString().trim());
        super.onSaveInstanceState(outState);
    }

    public Boolean saveChanges() {
        if(isFormValid()) {
            this.user.identification = this.identificationTxt.getText().toString().trim();
            this.user.driverLicense = this.driverLicenseTxt.getText().toString().trim();
            // Set before save() so the stored record carries the changed flag when the job is
            // queued.
            this.user.profileChanged = Generics.YES;
            this.user.save();

            AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendChangedUsersJob());

            return true;
        }

        return false;
    }

    private Boolean isFormValid() {
        // Checks the fields in order and stops at the first empty one. For example, if both are
        // empty, only the identity error shows and identificationTxt gets focus. Whitespace-only
        // input counts as empty because of trim().
        if (this.identificationTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.identity_empty_error);
            this.identificationTxt.requestFocus();

            return false;
        } else if (this.driverLicenseTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.driver_license_empty_error);
            this.driverLicenseTxt.requestFocus();

            return false;
        } else {
            return true;
        }
    }
}
