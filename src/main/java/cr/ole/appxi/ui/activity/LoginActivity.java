/*
 * Signs a user in with either a username and password or Facebook, and sends unknown users to the
 * registration screen. Both paths call the same login API and pass its answer to
 * handleUserResponse. That method converts the first returned user, checks its driver and enabled
 * flags, and may ask for confirmation in an AlertDialog before it calls user.login and userLogged.
 * userLogged reports the logged flag and device id to the server, sets RESULT_OK and finishes the
 * activity. The Facebook path first stores the profile fields so that showSignIn can prefill
 * SignInAsActivity, and onActivityResult must forward every result to callbackManager for that
 * path to complete.
 */
package cr.ole.appxi.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.api.olecr.OleClient;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.SendPhotosJob;
import cr.ole.appxi.ui.dialog.RequestPasswordDialog;
import cr.ole.appxi.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Bundle keys under which onSaveInstanceState stores the typed username and password; onCreate
     * reads them back.
     */
    public static String LOGIN_USERNAME = "loginUsername";
    public static String LOGIN_PASSWORD = "loginPassword";
    /**
     * SIGNIN_REQUEST tags the SignInAsActivity launch so onActivityResult can recognise its
     * result.
     */
    public static Integer LOGIN_REQUEST = 1000;
    public static Integer SIGNIN_REQUEST = 1001;

    /**
     * Holds the dialog most recently shown by handleUserResponse; each new dialog dismisses the
     * previous one first, so at most one is open at a time.
     */
    AlertDialog alertDialog;

    @Bind(R.id.usernameTxt)
    EditText usernameTxt;

    @Bind(R.id.passwordTxt)
    EditText passwordTxt;

    /**
     * Profile fields filled from the Facebook Graph response in loginWithFBId and passed as extras
     * by showSignIn; they stay null until a Facebook profile has been read.
     */
    private String facebookId;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * loginManager is the shared Facebook login instance; callbackManager receives results through
     * onActivityResult and hands them to the callback registered in initFacebook.
     */
    private LoginManager loginManager;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        ButterKnife.bind(this);

        // Restores the text typed before the activity was recreated; on a first start both fields
        // stay empty.
        if (savedInstanceState != null) {
            usernameTxt.setText(savedInstanceState.getString(LOGIN_USERNAME));
            passwordTxt.setText(savedInstanceState.getString(LOGIN_PASSWORD));
        }
        initFacebook();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(LOGIN_USERNAME, usernameTxt.getText().toString());
        outState.putString(LOGIN_PASSWORD, passwordTxt.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * The body is empty and super is not called, so the back button does not close the login
     * screen.
     */
    @Override
    public void onBackPressed() {

    }

    @OnClick(R.id.signIn)
    public void signInClick() {
        showSignIn();
    }

    private void showSignIn() {
        Intent i = new Intent(this, SignInAsActivity.class);
        // Only non-empty profile values become extras, so a sign-up without Facebook starts
        // SignInAsActivity with no extras at all.
        if (facebookId != null && facebookId.length() > 0) {
            i.putExtra(SignInActivity.FACEBOOK_ID, facebookId);
        }
        if (firstName != null && firstName.length() > 0) {
            i.putExtra(SignInActivity.FIRST_NAME, firstName);
        }
        if (lastName != null && lastName.length() > 0) {
            i.putExtra(SignInActivity.LAST_NAME, lastName);
        }
        if (email != null && email.length() > 0) {
            i.putExtra(SignInActivity.EMAIL, email);
        }
        // The outcome returns to onActivityResult under SIGNIN_REQUEST.
        startActivityForResult(i, SIGNIN_REQUEST);
    }

    @OnClick(R.id.loginBtn)
    public void loginClick() {
        // Nothing is sent unless isFormValid passes; that method shows its own toast and focuses
        // the empty field.
        if (isFormValid()) {
            // Sends the trimmed username and the MD5 hash of the trimmed password, with an empty
            // Facebook id; the Facebook path does the reverse and sends empty credentials with the
            // id.
            RestClient.getInstance().getApi().login(usernameTxt.getText().toString().trim(), Generics.md5(passwordTxt.getText().toString().trim()), "", new Callback<ApiResponse<List<UserResponse>>>() {
                @Override
                public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                    handleUserResponse(listApiResponse, false);
                }

                @Override
                public void failure(RetrofitError error) {
                    // On a network or HTTP error a generic API error toast is shown and the form
                    // is left as it is.
                    Utils.showToast(LoginActivity.this, R.string.api_error);
                }
            });
        }
    }

    /**
     * Facebook login
     */

    private void initFacebook() {
        // Any Facebook session left from before is logged out first, so each Facebook login starts
        // with a fresh authorization.
        loginManager = LoginManager.getInstance();
        if (AccessToken.getCurrentAccessToken() != null) {
            loginManager.logOut();
        }
        // The callback manager is created once per activity instance and then reused.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The LoginResult is not used; loginWithFBId reads the access token that
                        // is now current instead.
                        loginWithFBId();
                    }

                    @Override
                    public void onCancel() {
                        Log.v("FB", "FB Cancelled");
                        Utils.showToast(LoginActivity.this, R.string.login_facebook_user_cancelled);
                        // Logging out after a cancel or an error clears any partial session before
                        // the next attempt.
                        loginManager.logOut();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.v("FB", exception.getLocalizedMessage());
                        Utils.showToast(LoginActivity.this, R.string.api_error);
                        loginManager.logOut();
                    }
                });
    }

    @OnClick(R.id.loginFBBtn)
    public void loginFBClick() {
        // Only the email read permission is requested; the outcome arrives through
        // onActivityResult and the callback registered in initFacebook.
        loginManager.logInWithReadPermissions(this, Arrays.asList("email"));
    }

    @OnClick(R.id.forgotPassword)
    public void requestPassword() {
        RequestPasswordDialog dialog = new RequestPasswordDialog();
        dialog.show(getFragmentManager(), RequestPasswordDialog.TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful registration a SendPhotosJob is queued in the background, and the
        // user who is now current decides the next step. A non-driver is logged in and the screen
        // closes, while a driver, or no user at all, only sees a toast and stays here.
        if (requestCode == SIGNIN_REQUEST && resultCode == Activity.RESULT_OK) {
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendPhotosJob());
            User user = User.getCurrentUser();
            if (user != null && !user.isDriver()) {
                userLogged();
                Utils.showToast(this, R.string.user_registered);
            } else {
                Utils.showToast(this, R.string.user_registered_driver);
            }
        }
        // Forwarded for every request code, so that the Facebook SDK can finish its own login
        // flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void loginWithFBId() {
        // Without a current token no Graph request can be made, so a generic error is shown
        // instead.
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.v("LoginActivity", response.toString());
                            try {
                                // The email is absent when the user declines its permission.
                                email = object.optString("email", null);
                                // object.get throws JSONException when a key is missing, and the
                                // catch only prints it, so fields read before the failure keep
                                // their new values and the rest keep their old ones.
                                facebookId = object.get("id").toString();
                                firstName = object.get("first_name").toString();
                                lastName = object.get("last_name").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The server login uses the token's user id, not the parsed
                            // facebookId, and runs even when parsing failed.
                            if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getUserId() != null) {
                                RestClient.getInstance().getApi().login("", "", AccessToken.getCurrentAccessToken().getUserId(), new Callback<ApiResponse<List<UserResponse>>>() {
                                    @Override
                                    public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                                        handleUserResponse(listApiResponse, true);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Utils.showToast(LoginActivity.this, R.string.api_error);
                                    }
                                });
                            }
                        }

                    });
            Bundle parameters = new Bundle();
            // Asks for these profile fields, though onCompleted reads only id, first_name,
            // last_name and email.
            parameters.putString("fields", "id,first_name,last_name,name,email,gender,birthday");
            request.setParameters(parameters);
            // executeAsync returns at once; onCompleted runs when the Graph API responds.
            request.executeAsync();
        } else {
            Utils.showToast(this, R.string.api_error);
        }
    }

    private void handleUserResponse(ApiResponse<List<UserResponse>> listApiResponse, Boolean isFacebook) {
        final List<UserResponse> userResponses = listApiResponse.getValue();
        // No returned user means the account is unknown. For Facebook this opens registration with
        // the stored profile; for a password login it shows the server's suggestion when it is
        // non-empty, otherwise the wrong-credentials toast.
        if (userResponses == null || userResponses.size() <= 0) {
            if (isFacebook) {
                showSignIn();
            } else {
                if (listApiResponse.getSuggestion() != null && listApiResponse.getSuggestion().length() > 0) {
                    Utils.showToast(LoginActivity.this, listApiResponse.getSuggestion());
                } else {
                    Utils.showToast(LoginActivity.this, R.string.login_user_password_wrong);
                }
            }
        } else {
            // Only the first user in the list is used.
            final UserResponse userResponse = userResponses.get(0);
            // When the canton is missing, the cantons of the user's provincia are loaded, and
            // after that the distritos of its canton if the distrito is missing too. errorLoading
            // does nothing, and the login handling below goes on whatever this lookup returns.
            if (userResponse.getCanton() == null) {
                OleClient.getCantones(userResponse.getProvincia(), new OleClient.TownCallback() {
                    @Override
                    public void dataLoaded() {
                        if (userResponse.getDistrito() == null) {
                            OleClient.getDistritos(userResponse.getCanton(), null);
                        }
                    }

                    @Override
                    public void errorLoading() {

                    }
                });
            }
            // toUser builds the local user, but the session is only started later by user.login.
            final User user = userResponse.toUser();
            // Goes on for a driver who is both driver-enabled and enabled, or for any non-driver.
            // For example, a driver whose isDriverEnabled is false takes the else branch, is
            // logged out and is offered contactUs.
            if ((user.isDriverEnabled() && user.isEnabled()) || !user.isDriver()) {
                // An account active on another device needs confirmation: Yes logs in here and No
                // just closes the dialog. The isFinishing check keeps the dialog off a closing
                // activity, and in that case the branches below are tried.
                if (user.isLoggedInOtherDevice() && !isFinishing()) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    alertDialog.setTitle(R.string.login);
                    alertDialog.setMessage(getString(R.string.user_logged_other_device));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    user.login();
                                    userLogged();
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else if (user.isEnabled()) {
                    if (isFacebook) {
                        // The Answers event records whether the login came through Facebook or the
                        // normal form before the user is logged in and the screen closes.
                        Answers.getInstance().logLogin(new LoginEvent().putMethod(TAG).putSuccess(true).putCustomAttribute("Login", "Facebook"));
                    } else {
                        Answers.getInstance().logLogin(new LoginEvent().putMethod(TAG).putSuccess(true).putCustomAttribute("Login", "Normal"));
                    }
                    user.login();
                    userLogged();

                } else if (!user.isEnabled() && !user.isDriver() && !isFinishing()) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    alertDialog.setTitle(R.string.login);
                    alertDialog.setMessage(getString(R.string.do_you_want_enable_the_user));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    enableUser(user);
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    user.logout();
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            } else {
                // The user is logged out before the dialog appears, so no session stays open for a
                // driver who fails either flag check.
                user.logout();
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle(R.string.login);
                alertDialog.setMessage(getString(R.string.user_not_enabled_yet_error));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.contact_us),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                contactUs();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
    }

    private void enableUser(User user) {
        // Sends the enabled flag as YES to the server, then logs in locally and finishes through
        // userLogged.
        RestClient.updateUserFlag(user, Api.USER_FLAG_ENABLED, Generics.YES);
        user.login();
        userLogged();
    }

    private void userLogged() {
        // Both updates go to User.getCurrentUser. They report the logged flag and this device's
        // identifier, and in handleUserResponse and enableUser they follow user.login.
        RestClient.updateUserFlag(User.getCurrentUser(), Api.USER_FLAG_LOGGED, Generics.YES);
        RestClient.updateUserFlag(User.getCurrentUser(), Api.USER_DEVICE_ID, Utils.getDeviceUniqueIdentifier(this));
        // RESULT_OK tells the launching activity that login succeeded before this activity closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @OnClick(R.id.contactUsTxt)
    public void contactUs() {
        // Nothing happens when no contact phone URI is configured.
        String phoneUri = Parameter.getContactUsPhoneUri();
        if (phoneUri != null) {
            try {
                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission; if no app can handle it, the catch shows a toast with the plain
                // phone number.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(phoneUri));
                startActivity(callIntent);
            } catch (Exception e) {
                Utils.showToast(getApplicationContext(), String.format(getString(R.string.cant_call_a_phone), Parameter.getContactUsPhone()));
                e.printStackTrace();
            }
        }
    }

    private Boolean isFormValid() {
        Boolean validForm = true;
        // The username is checked first, so only one toast appears even when both fields are
        // empty. Whitespace-only text counts as filled here, though loginClick trims it before
        // sending.
        if (usernameTxt.getText().toString().isEmpty() || usernameTxt.getText().toString().equals("")) {
            Utils.showToast(this, R.string.login_username_empty_error);
            usernameTxt.requestFocus();
            validForm = false;
        } else if (passwordTxt.getText().toString().isEmpty()) {
            Utils.showToast(this, R.string.login_password_empty_error);
            passwordTxt.requestFocus();
            validForm = false;
        }
        return validForm;
    }
}
