/*
 * Edits the current user's profile: names, contact data, gender, photo and a four-level location
 * chain of country, province, canton and district. The form is filled from saved instance state
 * when present, otherwise from the stored user, and saved back through the same Bundle keys on
 * rotation. Location pickers cascade: opening a level clears and hides every level below it, and a
 * picker whose local list is empty first fetches it through OleClient behind a progress dialog.
 * saveChanges validates the form, copies it into the user, saves it and queues background jobs.
 * Photo selection requires storage permission and delegates capture or picking to ProfileActivity,
 * while updateProfilePhoto shows the result through Picasso.
 */
package cr.ole.appxi.ui.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alertdialogpro.AlertDialogPro;
import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.api.olecr.OleClient;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Canton;
import cr.ole.appxi.db.Country;
import cr.ole.appxi.db.Distrito;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Provincia;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.SendChangedUsersJob;
import cr.ole.appxi.job.SendPhotosJob;
import cr.ole.appxi.ui.activity.ProfileActivity;
import cr.ole.appxi.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class ProfileMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView; a key changed in
     * one place but not the other silently loses that value on rotation.
     */
    public final static String FIRST_NAME = "firstName";
    public final static String LAST_NAME = "lastName";
    public final static String EMAIL = "email";
    public final static String PHONE = "phone";
    public final static String PICTURE_PATH = "picturePath";
    public final static String COUNTRY_ID = "cuntryId";
    public final static String PROVINCE_ID = "provinceId";
    public final static String GENDER = "gender";
    public final static String CITY_ID = "cityId";
    public final static String DISTRICT_ID = "districtId";

    @Bind(R.id.firstNameTxt)
    EditText firstNameTxt;

    @Bind(R.id.lastNameTxt)
    EditText lastNameTxt;

    @Bind(R.id.emailTxt)
    EditText emailTxt;

    @Bind(R.id.phoneTxt)
    EditText phoneTxt;

    @Bind(R.id.profileImage)
    CircleImageView profileImageView;

    @Bind(R.id.countryTxt)
    TextView countryTxt;

    @Bind(R.id.provinceTxt)
    TextView provinceTxt;

    @Bind(R.id.cityTxt)
    TextView cityTxt;

    @Bind(R.id.districtTxt)
    TextView districtTxt;

    @Bind(R.id.genreTxt)
    TextView genreTxt;

    /**
     * Current user, read once in onCreateView; when it is null and no saved state exists, the form
     * starts empty.
     */
    private User user;
    /**
     * Photo path chosen in this session; it survives rotation through PICTURE_PATH and takes
     * precedence over user.photoPath in updateProfilePhoto.
     */
    private String picturePath;
    private ProfileActivity profileActivity;
    private String gender;

    /**
     * Location selection under edit, kept separate from user until saveChanges copies it, so
     * backing out of the screen leaves the stored user unchanged.
     */
    private Provincia provincia;
    private Country country;
    private Canton canton;
    private Distrito distrito;

    /**
     * True while a storage permission request is pending, so repeated taps on the photo do not
     * start a second request; reset in onRequestPermissionsResult.
     */
    private Boolean checkingPermissions = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this fragment's answer.
     */
    public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 103;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_main, container, false);
        ButterKnife.bind(this, rootView);

        // The cast requires the fragment to be hosted by ProfileActivity, whose takePicture and
        // pickPickture the photo dialog calls.
        profileActivity = (ProfileActivity) getActivity();
        user = User.getCurrentUser();

        // Saved state wins over the user record, so edits made before a rotation are not
        // overwritten by the stored values.
        if(savedInstanceState != null) {
            firstNameTxt.setText(savedInstanceState.getString(FIRST_NAME));
            lastNameTxt.setText(savedInstanceState.getString(LAST_NAME));
            emailTxt.setText(savedInstanceState.getString(EMAIL));
            phoneTxt.setText(savedInstanceState.getString(PHONE));
            picturePath = savedInstanceState.getString(PICTURE_PATH);
            // Bundle.getInt returns 0 for a key that was never written, which happens whenever
            // that location was null at save time.
            country = Country.getCountry(savedInstanceState.getInt(COUNTRY_ID));
            provincia = Provincia.getProvincia(savedInstanceState.getInt(PROVINCE_ID));
            // Canton and district lookups take their parents, so provincia must be restored before
            // canton, and canton before distrito.
            canton = Canton.getCanton(savedInstanceState.getInt(CITY_ID), provincia);
            distrito = Distrito.getDistrito(savedInstanceState.getInt(DISTRICT_ID), canton, provincia);
            gender = savedInstanceState.getString(GENDER);
        } else if(user != null) {
            firstNameTxt.setText(user.firstName);
            lastNameTxt.setText(user.lastName);
            emailTxt.setText(user.email);
            phoneTxt.setText(user.phoneNumber);
            picturePath = user.photoPath;
            provincia = user.provincia;
            country = user.country;
            canton = user.canton;
            distrito = user.distrito;
            gender = user.gender;
        }

        if(provincia != null) {
            provinceTxt.setText(provincia.name);
        }
        if(country != null) {
            countryTxt.setText(country.name);
        }
        if(canton != null) {
            cityTxt.setText(canton.name);
        }

        if(distrito != null) {
            districtTxt.setText(distrito.name);
        }
        // Any value other than GENDER_FEMALE, including null, shows the male label, but the gender
        // field itself stays null until the user picks one.
        if(gender != null && gender.equals(User.GENDER_FEMALE)){
            genreTxt.setText(R.string.female);
        }else{
            genreTxt.setText(R.string.male);
        }
        // Phone is mandatory only for drivers, matching the driver-only phone check in
        // isFormValid.
        if(user != null && user.isDriver()) {
            phoneTxt.setHint(R.string.phone_number);
        } else {
            phoneTxt.setHint(R.string.phone_number_optional);
        }

        countryTxt.setOnClickListener(this);
        provinceTxt.setOnClickListener(this);
        cityTxt.setOnClickListener(this);
        districtTxt.setOnClickListener(this);
        genreTxt.setOnClickListener(this);
        // Called after picturePath is set from either source, so the image reflects restored state
        // first and the user's own photo only as fallback.
        updateProfilePhoto(picturePath);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.genders));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value is written only when present; a null location leaves its key absent and
        // restores as id 0. Text is trimmed before it is stored.
        if(firstNameTxt != null && firstNameTxt.getText() != null) {
            outState.putString(FIRST_NAME, firstNameTxt.getText().toString().trim());
        }
        if(lastNameTxt != null && lastNameTxt.getText() != null) {
            outState.putString(LAST_NAME, lastNameTxt.getText().toString().trim());
        }
        if(emailTxt != null && emailTxt.getText() != null) {
            outState.putString(EMAIL, emailTxt.getText().toString().trim());
        }
        if(phoneTxt != null && phoneTxt.getText() != null) {
            outState.putString(PHONE, phoneTxt.getText().toString().trim());
        }
        if(picturePath != null) {
            outState.putString(PICTURE_PATH, picturePath);
        }
        if(gender != null) {
            outState.putString(GENDER, gender);
        }

        if(country != null) {
            outState.putInt(COUNTRY_ID, country.countryId);
        }
        if(provincia != null) {
            outState.putInt(PROVINCE_ID, provincia.provinciaId);
        }

        if(canton != null) {
            outState.putInt(CITY_ID, canton.cantonId);
        }

        if(distrito != null) {
            outState.putInt(DISTRICT_ID, distrito.distritoId);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false and leaves user untouched when validation fails, the failing check having
     * already shown its toast. On success it copies the form into user, sets profileChanged to
     * Generics.YES, persists with save and queues two jobs on the application's job manager
     * without waiting for them.
     */
    public Boolean saveChanges() {
        if(isFormValid()) {
            user.firstName = firstNameTxt.getText().toString().trim();
            user.lastName = lastNameTxt.getText().toString().trim();
            user.phoneNumber = phoneTxt.getText().toString().trim();
            user.email = emailTxt.getText().toString().trim();
            user.profileChanged = Generics.YES;
            user.gender = gender;
            user.country = country;
            user.provincia = provincia;
            user.distrito = distrito;
            user.canton = canton;
            user.save();
            // Both jobs are queued only after user.save() has returned.
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendChangedUsersJob());
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendPhotosJob());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing while permission is missing or a request is pending; after a grant,
     * onRequestPermissionsResult calls this again so the dialog opens then. The dialog items come
     * from R.array.take_pic.
     */
    @OnClick(R.id.profileImage)
    public void choosePicOption() {
        if(checkStoragePermissions()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.profile_picture).setItems(R.array.take_pic,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Index 0 takes a new picture; every other index, including 1,
                                // falls through to picking an existing one.
                                case 0:
                                    profileActivity.takePicture();
                                    break;
                                case 1:
                                default:
                                    profileActivity.pickPickture();
                                    break;
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Three outcomes: a pending request returns false without asking again, a missing grant starts
     * a request, sets the flag and returns false, and an existing grant returns true.
     */
    private Boolean checkStoragePermissions() {
        if(checkingPermissions) {
            return false;
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkingPermissions = true;
            // Fragment.requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
                // The flag is cleared whether the permission was granted or denied, so a later tap
                // can ask again.
                checkingPermissions = false;
                // grantResults can be empty when the request is interrupted; only the first entry
                // is checked because only one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePicOption();
                }
                return;
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, showing its toast and, for
     * the editable fields, moving focus there. Example: a driver with empty phone and empty email
     * fails at the phone check, since email is never checked for drivers; a non-driver with empty
     * email fails at the emptiness check before the format check runs.
     */
    private Boolean isFormValid() {
        if(firstNameTxt.getText().toString().trim().isEmpty()) {
            Utils.showToast(getActivity(), R.string.firstName_empty_error);
            firstNameTxt.requestFocus();
            return false;
        } else
        if(lastNameTxt.getText().toString().trim().isEmpty()) {
            Utils.showToast(getActivity(), R.string.lastName_empty_error);
            lastNameTxt.requestFocus();
            return false;
        } else
        if(phoneTxt.getText().toString().trim().isEmpty() && user.isDriver()) {
            Utils.showToast(getActivity(), R.string.phone_number_empty_error);
            phoneTxt.requestFocus();
            return false;
        } else
        if(emailTxt.getText().toString().trim().isEmpty() && !user.isDriver()) {
            Utils.showToast(getActivity(), R.string.email_empty_error);
            emailTxt.requestFocus();
            return false;
        } else
        if(!Utils.isEmailValid(emailTxt.getText().toString().trim()) && !user.isDriver()) {
            Utils.showToast(getActivity(), R.string.email_invalid_error);
            emailTxt.requestFocus();
            return false;
        } else
        if(genreTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.gender_empty_error);
            return false;
        } else
        if(countryTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.country_empty_error);
            return false;
        } else
        if(provinceTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.province_empty_error);
            return false;
        } else
        if(cityTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.city_empty_error);
            return false;
        } else if(districtTxt.getText().toString().trim().equals("")) {
            Utils.showToast(getActivity(), R.string.district_empty_error);
            return false;
        }
        // A photo is required only for drivers, who pass if a non-empty local path is set or the
        // user already has a pictureKey.
        if((picturePath != null && !picturePath.isEmpty()) || user.pictureKey != null || !user.isDriver()) {
            return true;
        } else {
            Utils.showToast(getActivity(), R.string.no_profile_photo_set);
            return false;
        }
    }

    /**
     * Tries three sources in order and stops at the first usable one: the given path if that file
     * exists, then user.photoPath if that file exists, then user.getPictureUrl(). Each load is
     * resized to 80 by 80, center-cropped, with user_default as placeholder. The path is stored
     * even when its file is missing, so it is still saved with instance state; when no source
     * applies the view is left as it is.
     */
    public void updateProfilePhoto(String path) {
        picturePath = path;

        if(picturePath != null) {
            File photoFile = new File(picturePath);
            // A path whose file no longer exists falls through to the user's stored photo rather
            // than showing an empty image.
            if(photoFile.exists()) {
                Picasso.with(getActivity())
                        .load(photoFile)
                        .resize(80, 80)
                        .centerCrop()
                        .placeholder(R.drawable.user_default)
                        .into(profileImageView);
                return;
            }
        }
        if(user != null && user.photoPath != null) {
            File photoFile = new File(user.photoPath);
            if(photoFile.exists()) {
                Picasso.with(getActivity())
                        .load(photoFile)
                        .resize(80, 80)
                        .centerCrop()
                        .placeholder(R.drawable.user_default)
                        .into(profileImageView);
                return;
            }
        }

        if(user != null && user.getPictureUrl() != null) {
            Picasso.with(getActivity())
                    .load(user.getPictureUrl())
                    .resize(80, 80)
                    .centerCrop()
                    .placeholder(R.drawable.user_default)
                    .into(profileImageView);
            return;
        }
    }


    /**
     * Handles taps on the four location fields and the gender field. Opening a level clears and
     * hides every level below it and nulls their selections. Example: tapping province while a
     * district is chosen hides city and district, empties their text and sets canton and distrito
     * to null, so isFormValid fails at the city check until a new canton and district are picked.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.countryTxt) {
            ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Country.namesArray(Country.getAll()));
            // Clearing happens when the dialog opens, not on selection, so dismissing the country
            // dialog without choosing still leaves every lower level empty.
            provinceTxt.setVisibility(View.GONE);
            provinceTxt.setText("");
            provincia = null;
            cityTxt.setVisibility(View.GONE);
            cityTxt.setText("");
            canton = null;
            districtTxt.setVisibility(View.GONE);
            districtTxt.setText("");
            distrito = null;

            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.country)
                    .setSingleChoiceItems(countryAdapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Country.getAll() is read again and indexed by the tapped position,
                            // which relies on it returning the same order used to build the
                            // adapter's names.
                            country = Country.getAll().get(which);
                            countryTxt.setText(country.name);
                            // Only the next level is revealed; each further level becomes visible
                            // once its parent is chosen.
                            provinceTxt.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if(v.getId() == R.id.provinceTxt) {
            cityTxt.setVisibility(View.GONE);
            cityTxt.setText("");
            canton = null;
            districtTxt.setVisibility(View.GONE);
            districtTxt.setText("");
            distrito = null;

            // An empty local list triggers a fetch through OleClient behind a progress dialog; on
            // success the picker opens and reads the list again from local storage, while on error
            // the dialog closes with a toast and the field stays empty.
            final List<Provincia> provincias = Provincia.getAllProvincias();
            if(provincias == null || provincias.size() <= 0) {
                Utils.showProgressDialog(getActivity(), R.string.one_moment_plase, null);
                OleClient.getProvincias(new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        Utils.dismissProgressDialog();
                        showProvincePickerDialog();
                    }

                    @Override
                    public void errorLoading() {
                        Utils.dismissProgressDialog();
                        Utils.showToast(getActivity(), R.string.api_error);
                    }
                });
            }  else {
                showProvincePickerDialog();
            }
        } else if(v.getId() == R.id.cityTxt) {
            districtTxt.setVisibility(View.GONE);
            districtTxt.setText("");
            distrito = null;
            // Cantons are scoped to the current provincia, so a new province fetches or lists its
            // own cantons.
            final List<Canton> cantons = Canton.getAllCanton(provincia);
            if(cantons == null || cantons.size() <= 0) {
                Utils.showProgressDialog(getActivity(), R.string.one_moment_plase, null);
                OleClient.getCantones(provincia, new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        Utils.dismissProgressDialog();
                        showCityPickerDialog();
                    }

                    @Override
                    public void errorLoading() {
                        Utils.dismissProgressDialog();
                        Utils.showToast(getActivity(), R.string.api_error);
                    }
                });
            }   else {
                showCityPickerDialog();
            }
        } else if(v.getId() == R.id.districtTxt) {
            // District is the last level, so tapping it clears nothing; its list is scoped to the
            // current canton.
            final List<Distrito> distritos = Distrito.getAllDistrito(canton);
            if(distritos == null || distritos.size() <= 0) {
                Utils.showProgressDialog(getActivity(), R.string.one_moment_plase, null);
                OleClient.getDistritos(canton, new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        Utils.dismissProgressDialog();
                        showDistrictPickerDialog();
                    }

                    @Override
                    public void errorLoading() {
                        Utils.dismissProgressDialog();
                        Utils.showToast(getActivity(), R.string.api_error);
                    }
                });
            }   else {
                showDistrictPickerDialog();
            }
        } else if(v.getId() == R.id.genreTxt) {
            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.gender)
                    .setSingleChoiceItems(R.array.genders, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Position 0 of R.array.genders maps to male and any other position to
                            // female, setting both the label and the value saveChanges stores.
                            if (which == 0) {
                                genreTxt.setText(R.string.male);
                                gender = User.GENDER_MALE;
                            } else {
                                genreTxt.setText(R.string.female);
                                gender = User.GENDER_FEMALE;
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Province names for the adapter and the province for a tapped row both come from fresh calls
     * to Provincia.getAllProvincias(), matched by position.
     */
    private void showProvincePickerDialog() {
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Provincia.namesArray(Provincia.getAllProvincias()));
        new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.province)
                .setSingleChoiceItems(provinceAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        provincia = Provincia.getAllProvincias().get(which);
                        provinceTxt.setText(provincia.name);
                        cityTxt.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                })
                    .show();
    }

    private void showCityPickerDialog() {
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Canton.namesArray(Canton.getAllCanton(provincia)));
        new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.canton)
                .setSingleChoiceItems(cityAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The canton is looked up by position in the list for the provincia
                        // current at tap time, which is the same province the adapter was built
                        // from.
                        canton = Canton.getAllCanton(provincia).get(which);
                        cityTxt.setText(canton.name);
                        districtTxt.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                })
                .show();

    }

    private void showDistrictPickerDialog() {
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Distrito.namesArray(Distrito.getAllDistrito(canton)));
        new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.district)
                .setSingleChoiceItems(districtAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a district ends the chain; unlike the higher levels it reveals
                        // no further field.
                        distrito = Distrito.getAllDistrito(canton).get(which);
                        districtTxt.setText(distrito.name);
                        dialog.dismiss();
                    }
                })
                .show();

    }
}
