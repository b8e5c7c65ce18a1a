/*
 * Collects sign-up details for either a customer or a driver, checks them, stores a local user
 * (and, for a driver, a car) and registers that user with the remote API. onCreate fills the form
 * from saved state or from the launching intent, then updateView shows only the sections the
 * chosen role needs; onSaveInstanceState writes the same keys back. The profile photo comes from
 * the camera or the gallery once the storage permission is granted, and its file path is kept in
 * picturePath. Country, province, canton and district are picked in a chain of dialogs in which
 * opening one level's picker clears the levels below it. On finish the form is validated and the
 * records saved, then registerUser either completes sign-up with RESULT_OK or removes the
 * unregistered records again.
 */
package cr.ole.appxi.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alertdialogpro.AlertDialogPro;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.api.olecr.OleClient;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Canton;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Country;
import cr.ole.appxi.db.Distrito;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.IdentificationType;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.Provincia;
import cr.ole.appxi.db.User;
import cr.ole.appxi.db.UserStatus;
import cr.ole.appxi.job.SendCarsJob;
import cr.ole.appxi.job.SendPhotosJob;
import cr.ole.appxi.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = SignInActivity.class.getSimpleName();

    /**
     * Request codes for the camera and gallery activities; onActivityResult tells the two results
     * apart by these values.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 101;
    public static final int REQUEST_IMAGE_PICK = 102;
    /**
     * Role values carried by the SIGN_IN_AS extra and saved-state key. They are Integer objects,
     * so signInAs is compared with equals rather than ==.
     */
    public static final Integer AS_CUSTOMER = 0;
    public static final Integer AS_DRIVER = 1;
    public static final String SIGN_IN_AS = "signInAs";
    /**
     * Keys shared by the launching intent and the saved-instance bundle. The intent supplies only
     * SIGN_IN_AS, FIRST_NAME, LAST_NAME, EMAIL and FACEBOOK_ID; every other key is read back only
     * from the bundle.
     */
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String CONFIRM_PASSWORD = "confirmPassword";
    public static final String PHONE = "phone";
    public static final String FACEBOOK_ID = "facebookId";
    public static final String PICTURE_PATH = "picturePath";
    public static final String IDENTIFICATION = "identification";
    public static final String DRIVER_LICENSE = "driverLicense";
    public static final String PLATE_NUMBER = "plateNumber";
    public static final String BRAND = "brand";
    public static final String MODEL = "model";
    public static final String YEAR = "year";
    public static final String ALL_WHEEL_DRIVE = "awd";
    public static final String HANDICAP = "handicap";
    public static final String PICKUP = "pickup";
    public static final String CREDIT_CARD = "creditCard";
    public static final String BIKE_RACK = "bikeRack";
    public static final String LUGGAGE_RACK = "luggageRack";
    public static final String PET_FRIENDLY = "petFriendly";
    public static final String ACCEPT_USD = "acceptUsd";
    public static final String AIR_CONDITIONER = "airConditioner";
    public static final String WI_FI = "wiFi";
    public static final String BILINGUAL = "bilingual";
    public static final String NUM_PASSENGERS = "numPassengers";
    public static final String USER_ID = "userId";
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 103;

    /**
     * The view fields are filled by ButterKnife.bind in onCreate and set to null again on unbind,
     * so they are valid only between those calls.
     */
    @Bind(R.id.firstNameTxt)
    EditText firstNameTxt;
    @Bind(R.id.lastNameTxt)
    EditText lastNameTxt;
    @Bind(R.id.emailTxt)
    EditText emailTxt;
    @Bind(R.id.passwordTxt)
    EditText passwordTxt;
    @Bind(R.id.confirmPasswordTxt)
    EditText confirmPasswordTxt;
    @Bind(R.id.phoneTxt)
    EditText phoneTxt;
    @Bind(R.id.acceptTerms)
    CheckBox acceptTerms;

    @Bind(R.id.identificationTxt)
    EditText identificationTxt;
    @Bind(R.id.driverLicenseTxt)
    EditText driverLicenseTxt;
    @Bind(R.id.plateNumberTxt)
    EditText plateNumberTxt;
    @Bind(R.id.brandTxt)
    EditText brandTxt;
    @Bind(R.id.modelTxt)
    EditText modelTxt;
    @Bind(R.id.yearTxt)
    EditText yearTxt;

    @Bind(R.id.awdChk)
    CheckBox allWheelDriveChk;
    @Bind(R.id.handicapChk)
    CheckBox handicapChk;
    @Bind(R.id.pickupChk)
    CheckBox pickupChk;
    @Bind(R.id.creditCardChk)
    CheckBox creditCardChk;
    @Bind(R.id.bikeRackChk)
    CheckBox bikeRackChk;
    @Bind(R.id.luggageRackChk)
    CheckBox luggageRackChk;
    @Bind(R.id.petFriendlyChk)
    CheckBox petFriendlyChk;
    @Bind(R.id.acceptUsdChk)
    CheckBox acceptUsdChk;
    @Bind(R.id.airContionerChk)
    CheckBox airContionerChk;
    @Bind(R.id.wifiChk)
    CheckBox wifiChk;
    @Bind(R.id.bilingualChk)
    CheckBox bilingualChk;
    @Bind(R.id.profileImage)
    CircleImageView profileImageView;
    @Bind(R.id.numPassengersTxt)
    EditText numPassengersTxt;

    /**
     * Whole form sections that updateView shows for drivers and hides for customers.
     */
    @Bind(R.id.driverInfoLayout)
    LinearLayout driverInfoLayout;
    @Bind(R.id.carInformationLayout)
    LinearLayout carInformationLayout;
    @Bind(R.id.phoneLayout)
    LinearLayout phoneLayout;

    /**
     * These text views act as pickers: a tap opens a dialog in onClick. Their displayed text is
     * what isFormValid checks, not the selected objects.
     */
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
     * Set from the intent only when a Facebook access token exists, or restored from saved state,
     * and passed to User.newUser; null for an email sign-up.
     */
    private String facebookId;
    /**
     * Absolute path of the profile photo. It is set before the camera starts or from a gallery
     * pick, cleared when a result fails, and required for drivers.
     */
    private String picturePath;
    /**
     * Either AS_CUSTOMER or AS_DRIVER. It must be set before updateView or isFormValid run, since
     * both compare it with equals.
     */
    private Integer signInAs;
    private String gender;
    /**
     * The current location picks. Each is reset to null when the picker of a higher level is
     * opened, so a child never outlives a changed parent.
     */
    private Country country;
    private Provincia provincia;
    private Canton canton;
    private Distrito distrito;
    /**
     * The user built in finishClicked, or fetched in onCreate from the id saved in the bundle.
     */
    private User user;
    /**
     * True while a storage permission request is pending; it stops repeated taps from starting a
     * second request.
     */
    private Boolean checkingPermissions = false;

    /**
     * The views are bound first, because every later step reads or writes them. A non-null
     * savedInstanceState means the activity is being recreated, so the form comes from the bundle.
     * Otherwise the intent supplies the role and, when a Facebook access token exists, the name,
     * email and Facebook id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        ButterKnife.bind(this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState != null) {
            firstNameTxt.setText(savedInstanceState.getString(FIRST_NAME));
            lastNameTxt.setText(savedInstanceState.getString(LAST_NAME));
            emailTxt.setText(savedInstanceState.getString(EMAIL));
            passwordTxt.setText(savedInstanceState.getString(PASSWORD));
            confirmPasswordTxt.setText(savedInstanceState.getString(CONFIRM_PASSWORD));
            phoneTxt.setText(savedInstanceState.getString(PHONE));
            // When no user id was saved, getInt returns 0, so User.getUser is asked for id 0.
            user = User.getUser(savedInstanceState.getInt(USER_ID));
            identificationTxt.setText(savedInstanceState.getString(IDENTIFICATION));
            driverLicenseTxt.setText(savedInstanceState.getString(DRIVER_LICENSE));

            plateNumberTxt.setText(savedInstanceState.getString(PLATE_NUMBER));
            brandTxt.setText(savedInstanceState.getString(BRAND));
            modelTxt.setText(savedInstanceState.getString(MODEL));
            yearTxt.setText(savedInstanceState.getString(YEAR));
            allWheelDriveChk.setChecked(savedInstanceState.getBoolean(ALL_WHEEL_DRIVE));
            handicapChk.setChecked(savedInstanceState.getBoolean(HANDICAP));
            pickupChk.setChecked(savedInstanceState.getBoolean(PICKUP));
            creditCardChk.setChecked(savedInstanceState.getBoolean(CREDIT_CARD));
            bikeRackChk.setChecked(savedInstanceState.getBoolean(BIKE_RACK));
            luggageRackChk.setChecked(savedInstanceState.getBoolean(LUGGAGE_RACK));
            petFriendlyChk.setChecked(savedInstanceState.getBoolean(PET_FRIENDLY));
            bilingualChk.setChecked(savedInstanceState.getBoolean(BILINGUAL));
            airContionerChk.setChecked(savedInstanceState.getBoolean(AIR_CONDITIONER));
            acceptUsdChk.setChecked(savedInstanceState.getBoolean(ACCEPT_USD));
            wifiChk.setChecked(savedInstanceState.getBoolean(WI_FI));
            numPassengersTxt.setText(savedInstanceState.getString(NUM_PASSENGERS));
            picturePath = savedInstanceState.getString(PICTURE_PATH);
            facebookId = savedInstanceState.getString(FACEBOOK_ID);

            // getInt returns 0 for a missing key, which equals AS_CUSTOMER. onSaveInstanceState
            // writes this key on every save.
            signInAs = savedInstanceState.getInt(SIGN_IN_AS);
        }else{
            if (AccessToken.getCurrentAccessToken() != null) {
                firstNameTxt.setText(getIntent().getStringExtra(FIRST_NAME));
                lastNameTxt.setText(getIntent().getStringExtra(LAST_NAME));
                emailTxt.setText(getIntent().getStringExtra(EMAIL));
                facebookId = getIntent().getStringExtra(FACEBOOK_ID);
                // The passenger count is preset only on the Facebook path, from
                // Parameter.getMinFilterPassengers. On the other path the field starts empty, and
                // isFormValid then requires it for drivers.
                numPassengersTxt.setText(String.valueOf(Parameter.getMinFilterPassengers()));
            }
            // A missing extra means a customer sign-up.
            signInAs = getIntent().getIntExtra(SIGN_IN_AS, AS_CUSTOMER);
        }
        // Runs after signInAs has been set on either branch, because it reads signInAs to decide
        // which sections to show.
        updateView();
    }

    /**
     * Writes the form under the same keys onCreate reads back. Text is trimmed before it is
     * stored, so restored fields hold the trimmed values; for example, an entry of " Ana " comes
     * back as "Ana".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SIGN_IN_AS, signInAs);

        outState.putString(FIRST_NAME, firstNameTxt.getText().toString().trim());
        outState.putString(LAST_NAME, lastNameTxt.getText().toString().trim());
        outState.putString(EMAIL, emailTxt.getText().toString().trim());
        outState.putString(PASSWORD, passwordTxt.getText().toString().trim());
        outState.putString(CONFIRM_PASSWORD, confirmPasswordTxt.getText().toString().trim());
        outState.putString(PHONE, phoneTxt.getText().toString().trim());
        outState.putString(FACEBOOK_ID, facebookId);
        outState.putString(PICTURE_PATH, picturePath);

        outState.putString(IDENTIFICATION, identificationTxt.getText().toString().trim());
        outState.putString(DRIVER_LICENSE, driverLicenseTxt.getText().toString().trim());

        outState.putString(PLATE_NUMBER, plateNumberTxt.getText().toString().trim());
        outState.putString(BRAND, brandTxt.getText().toString().trim());
        outState.putString(MODEL, modelTxt.getText().toString().trim());
        outState.putString(YEAR, yearTxt.getText().toString().trim());
        outState.putBoolean(ALL_WHEEL_DRIVE, allWheelDriveChk.isChecked());
        outState.putBoolean(HANDICAP, handicapChk.isChecked());
        outState.putBoolean(PICKUP, pickupChk.isChecked());
        outState.putBoolean(CREDIT_CARD, creditCardChk.isChecked());
        outState.putBoolean(BIKE_RACK, bikeRackChk.isChecked());
        outState.putBoolean(LUGGAGE_RACK, luggageRackChk.isChecked());
        outState.putBoolean(AIR_CONDITIONER, airContionerChk.isChecked());
        outState.putBoolean(BILINGUAL, bilingualChk.isChecked());
        outState.putBoolean(ACCEPT_USD, acceptUsdChk.isChecked());
        outState.putBoolean(PET_FRIENDLY, petFriendlyChk.isChecked());
        outState.putBoolean(WI_FI, wifiChk.isChecked());
        outState.putString(NUM_PASSENGERS, numPassengersTxt.getText().toString().trim());

        // The key is skipped while there is no user or its userId is still null; onCreate then
        // reads 0 for it.
        if (user != null && user.userId != null) {
            outState.putInt(USER_ID, user.userId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the two photo requests and ignores any other request code. For the camera,
     * picturePath was already set in takePicture, so a success only needs to display it and any
     * other result clears it. For the gallery, the picked content URI is resolved to a file path
     * through the MediaStore DATA column.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                updateProfilePhoto();
            } else {
                picturePath = null;
            }
        } else if (requestCode == REQUEST_IMAGE_PICK) {
            try {
                // A cancelled pick, a null intent or any exception thrown while querying leaves
                // picturePath null.
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // When the query returns no cursor, picturePath and the displayed photo stay
                    // as they were.
                    if (cursor != null) {
                        try {
                            // The path is read from the first row. The column index is looked up
                            // by name, because the projection only names DATA and does not fix its
                            // position.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                            updateProfilePhoto();
                        } finally {
                            cursor.close();
                        }
                    }
                } else {
                    picturePath = null;
                }
            } catch (Exception e) {
                picturePath = null;
            }
        }
    }

    /**
     * Defers to the default behaviour, which finishes without calling setResult, so the caller
     * receives the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Answers the request made in checkWriteExternalPermitions. checkingPermissions is cleared
     * whatever the outcome, so a later tap on the photo can ask again. On a grant the photo
     * chooser opens at once, so the user does not have to tap a second time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                checkingPermissions = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePicOption();
                }
                return;
            }
        }
    }

    /**
     * Starts the camera with an output file created beforehand, so the full-size image is written
     * to a known path. picturePath is set before launch because, for this request,
     * onActivityResult checks only the result code and never reads the returned intent.
     */
    public void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Utils.createImageFile();
                picturePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // The error is only logged: the user sees no message, and because photoFile stays
                // null the camera is not opened.
                Log.v(TAG, ex.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Opens the system picker on external image storage; the chosen item arrives in
     * onActivityResult under REQUEST_IMAGE_PICK.
     */
    public void pickPickture() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_IMAGE_PICK);
    }

    /**
     * Nothing happens beyond the toast shown by isFormValid unless every check passes. It then
     * builds and saves the local user, attaches the photo and, for a driver, creates a car, all
     * before registerUser contacts the server. The local records therefore exist before the server
     * answers, and they are removed again if it refuses.
     */
    @OnClick(R.id.finishBtn)
    public void finishClicked() {
        if (isFormValid()) {
            // A driver is created with both enabled and isDriver true, a customer with both false.
            // Generics.booleanToInteger turns each value into the integer form newUser takes.
            Boolean isDriver = false;
            Boolean enabled = false;
            Date today = new Date();
            if (signInAs.equals(AS_DRIVER)) {
                isDriver = true;
                enabled = true;
            }

            // The id argument is null here; registerUser later copies in the id and secret the
            // server returns. The password is kept only as the Generics.md5 value of the trimmed
            // text, and that same value is what registerUser sends.
            user = User.newUser(null,
                    firstNameTxt.getText().toString().trim(),
                    lastNameTxt.getText().toString().trim(),
                    emailTxt.getText().toString().trim(),
                    Generics.md5(passwordTxt.getText().toString().trim()),
                    Generics.booleanToInteger(enabled),
                    Generics.NO,
                    Generics.booleanToInteger(isDriver),
                    null,
                    null,
                    IdentificationType.getDefault(),
                    identificationTxt.getText().toString().trim(),
                    phoneTxt.getText().toString().trim(),
                    country,
                    UserStatus.DISCONECTED,
                    null,
                    today,
                    today,
                    gender,
                    null,
                    Generics.NO,
                    5d,
                    Generics.NO,
                    facebookId,
                    driverLicenseTxt.getText().toString().trim());
            // The location fields come from the selections made in the picker dialogs and are
            // assigned directly after creation.
            user.provincia = provincia;
            user.canton = canton;
            user.distrito = distrito;
            user.country = country;
            // The user is saved before setProfilePicture and Car.newCar receive it.
            user.save();


            if (picturePath != null) {
                user.setProfilePicture(picturePath);
            }

            // Only a driver gets a car. It is tied to the user just saved, carries one integer
            // flag per ticked or unticked checkbox, and is marked as on the road immediately.
            if(isDriver){
                Car theCar = Car.newCar(null,
                        plateNumberTxt.getText().toString().trim(),
                        brandTxt.getText().toString().trim(),
                        modelTxt.getText().toString().trim(),
                        Integer.valueOf(yearTxt.getText().toString().trim()),
                        user,
                        Generics.booleanToInteger(allWheelDriveChk.isChecked()),
                        Generics.booleanToInteger(pickupChk.isChecked()),
                        Generics.booleanToInteger(handicapChk.isChecked()),
                        Generics.booleanToInteger(creditCardChk.isChecked()),
                        Generics.booleanToInteger(luggageRackChk.isChecked()),
                        Generics.booleanToInteger(bikeRackChk.isChecked()),
                        Integer.valueOf(numPassengersTxt.getText().toString().trim()),
                        Generics.booleanToInteger(bilingualChk.isChecked()),
                        Generics.booleanToInteger(acceptUsdChk.isChecked()),
                        Generics.booleanToInteger(airContionerChk.isChecked()),
                        Generics.booleanToInteger(petFriendlyChk.isChecked()),
                        Generics.booleanToInteger(wifiChk.isChecked()));
                theCar.setOnRoad(true);
            }
            // The call returns at once and the server replies through a callback, so the activity
            // stays open until that callback closes it or shows an error.
            registerUser(user);
        }
    }

    /**
     * Reports RESULT_CANCELED to the caller and closes; nothing is saved.
     */
    @OnClick(R.id.cancelBtn)
    public void canceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Does nothing when no terms URL is configured. Otherwise it opens WebViewActivity, passing
     * the URL and a localized title under the extras "url" and "title".
     */
    @OnClick(R.id.showTerms)
    public void showTerms() {
        if (Parameter.getTermsConditionsUrl() != null) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", Parameter.getTermsConditionsUrl());
            intent.putExtra("title", this.getString(R.string.terms_and_conditions));
            startActivity(intent);
        }
    }

    /**
     * Reached both from a tap on the profile image and from a granted permission. Without the
     * storage permission it only starts the request and returns; onRequestPermissionsResult calls
     * it again after a grant.
     */
    @OnClick(R.id.profileImage)
    public void choosePicOption() {
        if (checkWriteExternalPermitions()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profile_picture)
                    .setItems(R.array.take_pic, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 of R.array.take_pic starts the camera; every other item opens
                            // the gallery.
                            switch (which) {
                                case 0:
                                    takePicture();
                                    break;
                                default:
                                    pickPickture();
                                    break;
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE has already been granted. While a request is
     * pending, checkingPermissions makes further calls return false without asking again, so a
     * second prompt is not started. The flag is cleared only in onRequestPermissionsResult.
     */
    private Boolean checkWriteExternalPermitions() {
        Boolean canDo = false;
        if (checkingPermissions) {
            canDo = false;
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            checkingPermissions = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            canDo = false;
        } else {
            canDo = true;
        }
        return canDo;
    }

    /**
     * Sends the new account to the API and finishes sign-up in the callback. A null user makes no
     * request. Besides the user's fields, the request carries today's date as a short-format
     * string, identification type id 1 when the user has none, and the Facebook user id, or "0"
     * when there is no access token.
     */
    private void registerUser(final User user) {
        if (user != null) {
            Api api = RestClient.getInstance().getApi();
            api.registerUser(Utils.dateToString(new Date(), Utils.DateFormatType.DATE_SHORT),
                    user.gender,
                    user.firstName,
                    user.lastName,
                    user.email,
                    user.password,
                    user.phoneNumber,
                    user.identificationType != null ? user.identificationType.typeId : 1,
                    user.identification,
                    AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getUserId() : "0",
                    user.driverLicense,
                    user.driver,
                    new Callback<ApiResponse<List<UserResponse>>>() {
                        // A rejection can arrive inside a successful HTTP response. A non-empty
                        // list means the account was created. An empty or missing list shows the
                        // server's main reason if it has one, or a generic error otherwise, and
                        // both of those branches drop the local records.
                        @Override
                        public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                            List<UserResponse> userResponses = listApiResponse.getValue();
                            if (userResponses != null && userResponses.size() > 0) {
                                UserResponse userResponse = userResponses.get(0);
                                // When the first entry is null, nothing further happens: no toast
                                // is shown and the activity stays open.
                                if (userResponse != null) {
                                    // Storing the server's secret marks the user as registered.
                                    // dropUnregisteredUser tests exactly this field, so once this
                                    // save is done the records are kept.
                                    user.userId = userResponse.getUserId();
                                    user.secret = userResponse.getSecret();
                                    user.save();

                                    // Each flag is sent as a separate call. A driver ends up as
                                    // driver, not driver-enabled, not logged in and not enabled. A
                                    // customer ends up as not driver, not driver-enabled, not
                                    // logged in and enabled.
                                    if (user.isDriver()) {
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_DRIVER, Generics.YES);
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_DRIVER_ENABLED, Generics.NO);
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_LOGGED, Generics.NO);
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_ENABLED, Generics.NO);
                                    } else {
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_DRIVER, Generics.NO);
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_DRIVER_ENABLED, Generics.NO);
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_LOGGED, Generics.NO);
                                        RestClient.updateUserFlag(user, Api.USER_FLAG_ENABLED, Generics.YES);
                                    }

                                    // Location ids are sent only for the levels that were actually
                                    // chosen.
                                    if (provincia != null) {
                                        RestClient.updateUserFlag(user, Api.USER_PROVINCIA_ID, provincia.provinciaId);
                                    }

                                    if (canton != null) {
                                        RestClient.updateUserFlag(user, Api.USER_CANTON_ID, canton.cantonId);
                                    }

                                    if (distrito != null) {
                                        RestClient.updateUserFlag(user, Api.USER_DISTRITO_ID, distrito.distritoId);
                                    }

                                    if (country != null) {
                                        RestClient.updateUserFlag(user, Api.USER_COUNTRY_ID, country.countryId);
                                    }

                                    // The car and photo uploads are queued only here, after the
                                    // user has stored its server id and secret, and they run as
                                    // background jobs.
                                    AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendCarsJob());
                                    AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendPhotosJob());

                                    // This is the only path that ends the activity with RESULT_OK.
                                    continueSignIn();
                                }
                            } else if (listApiResponse.getMainReason() != null && listApiResponse.getMainReason().length() > 0) {
                                dropUnregisteredUser(user);
                                Utils.showToast(SignInActivity.this, listApiResponse.getMainReason());
                            } else {
                                dropUnregisteredUser(user);
                                Log.v(TAG, response.toString());
                                Utils.showToast(SignInActivity.this, R.string.api_error);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A network or HTTP failure is treated like a rejection: the local
                            // records are dropped and a generic error toast is shown.
                            dropUnregisteredUser(user);
                            Log.v(TAG, error.toString());
                            Utils.showToast(SignInActivity.this, R.string.api_error);
                        }
                    });
        }
    }

    /**
     * A sign-up the server did not take leaves no local user or car behind, so another try
     * starts clean and the upload jobs meet no car without an owner on the server.
     */
    private void dropUnregisteredUser(User user) {
        if (user.secret == null) {
            for (Car car : Car.getCars(user)) {
                car.delete();
            }
            user.delete();
        }
    }

    /**
     * Logs a successful sign-up event to Answers, with TAG as the method, before closing the
     * activity.
     */
    private void continueSignIn() {
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod(TAG).putSuccess(true).putCustomAttribute("SignIn", "User"));
        closeMe();
    }

    /**
     * Only a customer is logged in here; a driver account is handed back without a login. In both
     * cases the caller receives RESULT_OK.
     */
    private void closeMe() {
        if (!user.isDriver()) {
            user.login();
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Makes this activity the click listener of the location and gender fields; onClick tells them
     * apart by view id. Province, canton and district start hidden and are revealed one at a time
     * as the level above is chosen. Customers see no phone, driver or car sections and get the
     * required-email hint; drivers see all three sections and get the optional-email hint,
     * matching the rules in isFormValid.
     */
    private void updateView() {
        countryTxt.setOnClickListener(this);
        provinceTxt.setOnClickListener(this);
        cityTxt.setOnClickListener(this);
        districtTxt.setOnClickListener(this);
        genreTxt.setOnClickListener(this);
        provinceTxt.setVisibility(View.GONE);
        cityTxt.setVisibility(View.GONE);
        districtTxt.setVisibility(View.GONE);
        if (signInAs.equals(AS_CUSTOMER)) {
            carInformationLayout.setVisibility(View.GONE);
            driverInfoLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            emailTxt.setHint(R.string.email);
        } else {
            carInformationLayout.setVisibility(View.VISIBLE);
            driverInfoLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            emailTxt.setHint(R.string.email_opt);
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one toast and
     * usually focusing the field at fault, so each tap reports one problem. Name, surname and
     * gender come first for everyone, then the role-specific fields, then password, location and
     * terms. A failed role-specific check returns false at once; every other check sets isValid.
     */
    private Boolean isFormValid() {
        Boolean isValid;
        Boolean isDriver = false;

        if (signInAs.equals(AS_DRIVER)) {
            isDriver = true;
        }

        if (firstNameTxt.getText().toString().trim().equals("")) {
            Utils.showToast(this, R.string.firstName_empty_error);
            firstNameTxt.requestFocus();
            isValid = false;
        } else if (lastNameTxt.getText().toString().trim().equals("")) {
            Utils.showToast(this, R.string.lastName_empty_error);
            lastNameTxt.requestFocus();
            isValid = false;
        } else if (genreTxt.getText().toString().trim().equals("")) {
            Utils.showToast(this, R.string.gender_empty_error);
            isValid = false;
        } else {
            // For a driver the email may be empty, but it must be valid when given, and a profile
            // photo path is required. The order is phone, email, photo, identification, licence,
            // plate, brand, year, model, then passengers.
            if (isDriver) {
                if (phoneTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.phone_number_empty_error);
                    phoneTxt.requestFocus();
                    return false;
                } else if (!emailTxt.getText().toString().isEmpty() && !Utils.isEmailValid(emailTxt.getText().toString().trim())) {
                    Utils.showToast(this, R.string.email_invalid_error);
                    emailTxt.requestFocus();
                    return false;
                } else if (picturePath == null || picturePath.isEmpty()) {
                    Utils.showToast(this, R.string.no_profile_photo_set);
                    return false;
                } else if (identificationTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.identity_empty_error);
                    identificationTxt.requestFocus();
                    return false;
                } else if (driverLicenseTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.driver_license_empty_error);
                    driverLicenseTxt.requestFocus();
                    return false;
                } else if (plateNumberTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.plate_empty_error);
                    plateNumberTxt.requestFocus();
                    return false;
                } else if (brandTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.brand_empty_error);
                    brandTxt.requestFocus();
                    return false;
                } else if (yearTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.year_empty_error);
                    yearTxt.requestFocus();
                    return false;
                } else if (modelTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.model_empty_error);
                    modelTxt.requestFocus();
                    return false;
                } else if (numPassengersTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.no_num_passengers_error);
                    numPassengersTxt.requestFocus();
                    return false;
                }
            } else {
                // A customer must give an email, and it must be valid.
                if (emailTxt.getText().toString().trim().equals("")) {
                    Utils.showToast(this, R.string.email_empty_error);
                    emailTxt.requestFocus();
                    return false;
                } else if (!Utils.isEmailValid(emailTxt.getText().toString().trim())) {
                    Utils.showToast(this, R.string.email_invalid_error);
                    emailTxt.requestFocus();
                    return false;
                }
            }
            // On a password mismatch the confirm field is cleared, so it must be typed again. The
            // location checks read the displayed text, which is set by each picker and cleared
            // when a higher level's picker is opened.
            if (passwordTxt.getText().toString().trim().equals("")) {
                Utils.showToast(this, R.string.login_password_empty_error);
                passwordTxt.requestFocus();
                isValid = false;
            } else if (!passwordTxt.getText().toString().equals(confirmPasswordTxt.getText().toString().trim())) {
                Utils.showToast(this, R.string.password_dont_match);
                confirmPasswordTxt.setText("");
                passwordTxt.requestFocus();
                isValid = false;
            } else if (countryTxt.getText().toString().trim().equals("")) {
                Utils.showToast(this, R.string.country_empty_error);
                isValid = false;
            } else if (provinceTxt.getText().toString().trim().equals("")) {
                Utils.showToast(this, R.string.province_empty_error);
                isValid = false;
            } else if (cityTxt.getText().toString().trim().equals("")) {
                Utils.showToast(this, R.string.city_empty_error);
                isValid = false;
            } else if (districtTxt.getText().toString().trim().equals("")) {
                Utils.showToast(this, R.string.district_empty_error);
                isValid = false;
            } else if (!acceptTerms.isChecked()) {
                Utils.showToast(this, R.string.please_accept_terms_and_conditions);
                isValid = false;
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Loads the file at picturePath into the round image view with Picasso, showing the default
     * user drawable until the load completes.
     */
    private void updateProfilePhoto() {
        if (picturePath != null) {
            File photoFile = new File(picturePath);
            Picasso.with(SignInActivity.this).load(photoFile).placeholder(R.drawable.user_default).into(profileImageView);
        }
    }

    /**
     * Handles taps on the country, province, canton, district and gender fields. Opening a
     * location level clears every level below it, so a changed choice leaves no outdated child
     * selection. Province, canton and district lists are read locally, and fetched through
     * OleClient only when the local list is empty, with a progress dialog shown during the fetch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.countryTxt) {
            ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(
                    SignInActivity.this,
                    android.R.layout.simple_list_item_1,
                    Country.namesArray(Country.getAll()));
            // The lower levels are cleared as soon as the dialog opens, so cancelling it still
            // leaves them empty.
            provinceTxt.setVisibility(View.GONE);
            provinceTxt.setText("");
            provincia = null;
            cityTxt.setVisibility(View.GONE);
            cityTxt.setText("");
            canton = null;
            districtTxt.setVisibility(View.GONE);
            districtTxt.setText("");
            distrito = null;
            new AlertDialogPro.Builder(SignInActivity.this)
                    .setTitle(R.string.country)
                    .setSingleChoiceItems(countryAdapter, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selectedPosition) {
                            // The chosen position indexes a fresh Country.getAll list, which must
                            // keep the order used to build the adapter. Picking a country reveals
                            // the province field.
                            country = Country.getAll().get(selectedPosition);
                            countryTxt.setText(country.name);
                            provinceTxt.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (v.getId() == R.id.provinceTxt) {
            // Only canton and district are reset; the country stays selected.
            cityTxt.setVisibility(View.GONE);
            cityTxt.setText("");
            canton = null;
            districtTxt.setVisibility(View.GONE);
            districtTxt.setText("");
            distrito = null;
            // A non-empty local list skips the network. Otherwise getProvincias fetches the list,
            // and the picker opens from dataLoaded once it has arrived.
            List<Provincia> provincias = Provincia.getAllProvincias();
            if (provincias != null && provincias.size() > 0) {
                showProvincePickerDialog();
            } else {
                Utils.showProgressDialog(SignInActivity.this,
                        R.string.one_moment_plase, null);
                OleClient.getProvincias(new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        Utils.dismissProgressDialog();
                        showProvincePickerDialog();
                    }

                    @Override
                    public void errorLoading() {
                        Utils.dismissProgressDialog();
                        Utils.showToast(SignInActivity.this, R.string.api_error);
                    }
                });
            }
        } else if (v.getId() == R.id.cityTxt) {
            districtTxt.setVisibility(View.GONE);
            districtTxt.setText("");
            distrito = null;
            // Cantons are looked up for the current provincia. The city field becomes visible only
            // after a province is picked, so provincia is set whenever this field can be tapped.
            List<Canton> cantons = Canton.getAllCanton(provincia);
            if (cantons != null && cantons.size() > 0) {
                showCityPickerDialog();
            } else {
                Utils.showProgressDialog(SignInActivity.this,
                        R.string.one_moment_plase, null);
                OleClient.getCantones(provincia, new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        Utils.dismissProgressDialog();
                        showCityPickerDialog();
                    }

                    @Override
                    public void errorLoading() {
                        Utils.dismissProgressDialog();
                        Utils.showToast(SignInActivity.this, R.string.api_error);
                    }
                });
            }
        } else if (v.getId() == R.id.districtTxt) {
            // The same rule holds one level down: the district field appears only after a canton
            // pick, so the lookup uses that canton.
            List<Distrito> distritos = Distrito.getAllDistrito(canton);
            if (distritos != null && distritos.size() > 0) {
                showDistrictPickerDialog();
            } else {
                Utils.showProgressDialog(SignInActivity.this,
                        R.string.one_moment_plase, null);
                OleClient.getDistritos(canton, new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        Utils.dismissProgressDialog();
                        showDistrictPickerDialog();
                    }

                    @Override
                    public void errorLoading() {
                        Utils.dismissProgressDialog();
                        Utils.showToast(SignInActivity.this, R.string.api_error);
                    }
                });
            }
        } else if (v.getId() == R.id.genreTxt) {
            // Position 0 of R.array.genders maps to male and any other position to female. gender
            // holds the User constant that finishClicked passes to newUser, while the text shows
            // the localized label that isFormValid checks.
            new AlertDialogPro.Builder(SignInActivity.this)
                    .setTitle(R.string.gender)
                    .setSingleChoiceItems(R.array.genders, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selectedPosition) {
                            if (selectedPosition == 0) {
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
     * Reads the province list twice, once for the adapter and again on selection, so it relies on
     * both reads returning the same order. Picking a province reveals the canton field.
     */
    private void showProvincePickerDialog() {
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(
                SignInActivity.this,
                android.R.layout.simple_list_item_1,
                Provincia.namesArray(Provincia.getAllProvincias()));
        new AlertDialogPro.Builder(SignInActivity.this)
                .setTitle(R.string.province)
                .setSingleChoiceItems(provinceAdapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selectedPosition) {
                        provincia = Provincia.getAllProvincias().get(selectedPosition);
                        provinceTxt.setText(provincia.name);
                        cityTxt.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lists the cantons of the current provincia and reads the list again on selection, so both
     * reads must agree in order. Picking a canton reveals the district field.
     */
    private void showCityPickerDialog() {
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(
                SignInActivity.this,
                android.R.layout.simple_list_item_1,
                Canton.namesArray(Canton.getAllCanton(provincia)));
        new AlertDialogPro.Builder(SignInActivity.this)
                .setTitle(R.string.canton)
                .setSingleChoiceItems(cityAdapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selectedPosition) {
                        canton = Canton.getAllCanton(provincia).get(selectedPosition);
                        cityTxt.setText(canton.name);
                        districtTxt.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lists the districts of the current canton. The chosen position indexes a second read of the
     * same list, and picking one completes the location chain.
     */
    private void showDistrictPickerDialog() {
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<>(
                SignInActivity.this,
                android.R.layout.simple_list_item_1,
                Distrito.namesArray(Distrito.getAllDistrito(canton)));
        new AlertDialogPro.Builder(SignInActivity.this)
                .setTitle(R.string.district)
                .setSingleChoiceItems(districtAdapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selectedPosition) {
                        distrito = Distrito.getAllDistrito(canton).get(selectedPosition);
                        districtTxt.setText(distrito.name);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
