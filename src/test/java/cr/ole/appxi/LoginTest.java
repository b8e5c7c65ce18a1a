/*
 * Tests the login screen, the sign-up screens and their dialogs under Robolectric against the stub
 * server. The app is started as the launcher would start it, and the activities it asks for are
 * followed. Accounts are made on the server with register, and their flags are set through api
 * before the login is tried, so each test sets the state the screen must react to. Results are
 * checked on the device (toasts, dialogs, finishing, result codes, the current User) and in the
 * server's record of the user. The Facebook tests set facebook.* system properties before tapping
 * its button.
 */
package cr.ole.appxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.activity.LoginActivity;
import cr.ole.appxi.ui.activity.MainActivity;
import cr.ole.appxi.ui.activity.SignInActivity;
import cr.ole.appxi.ui.activity.SignInAsActivity;
import cr.ole.appxi.ui.activity.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    /** As the app starts: the launcher, which opens the login screen once the lists are loaded. */
    private LoginActivity openLogin() throws Exception {
        // MainActivity is the launcher, so it runs first; with no user it asks for LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for a status stored by the list download keeps the tests from acting before the
        // lists the login and sign-up screens use are local.
        waitFor(() -> RequestStatus.getRequestStatus(RequestStatus.TERMINADO) != null);
        // follow fails unless MainActivity's next started activity is LoginActivity, then builds
        // that activity from the same intent.
        return follow(main, LoginActivity.class).get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both fields are set before the tap; click idles the main looper before and after, so checks
     * made on the main thread, such as empty fields, have shown their toast when it returns.
     */
    private static void logIn(LoginActivity login, String user, String password) {
        type(login, R.id.usernameTxt, user);
        type(login, R.id.passwordTxt, password);
        click(login, R.id.loginBtn);
    }

    @Test
    public void withNoUserTheAppOpensTheLogin() throws Exception {
        // No waiting for the lists: the first activity asked for is already the login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        // register answers the secret the server made; the login must end with that same secret on
        // the device's current User.
        String secret = register("Ana", "ana@example.com", "secret1", false);
        LoginActivity login = openLogin();
        logIn(login, "ana@example.com", "secret1");
        // The login answer comes back from a background call, so the test waits for the screen to
        // finish.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertEquals(secret, User.getCurrentUser().secret);
        // Logging in also writes the logged flag and this device's id, device-1 as set in
        // AppTestBase, to the server.
        waitFor(() -> Boolean.TRUE.equals(SERVER.userBySecret(secret).get("logged"))
                && "device-1".equals(SERVER.userBySecret(secret).get("deviceId")));
    }

    @Test
    public void refusesAnEmptyFormAndAWrongPassword() throws Exception {
        register("Bea", "bea@example.com", "right", false);
        LoginActivity login = openLogin();
        // The username is checked first: even with a password typed, the empty-username toast
        // shows.
        logIn(login, "", "x");
        assertEquals(login.getString(R.string.login_username_empty_error), toast());
        logIn(login, "bea@example.com", "");
        assertEquals(login.getString(R.string.login_password_empty_error), toast());
        // A wrong password is refused by the server with a toast starting "Check your e-mail"; no
        // user is stored and the screen stays open.
        logIn(login, "bea@example.com", "wrong");
        waitFor(() -> toast().startsWith("Check your e-mail"));
        assertNull(User.getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void asksBeforeTakingOverASessionOnAnotherDevice() throws Exception {
        String secret = register("Cris", "cris@example.com", "pw", false);
        // Flag 3 set here makes the login meet a session on another device; the app asks first,
        // and accepting signs the user in.
        api("/users/flag?flagId=3&flagValue=1", "secret", secret);
        LoginActivity login = openLogin();
        logIn(login, "cris@example.com", "pw");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.user_logged_other_device),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        assertEquals(secret, User.getCurrentUser().secret);
    }

    @Test
    public void offersToEnableADisabledRider() throws Exception {
        String secret = register("Dani", "dani@example.com", "pw", false);
        // Flag 1 set to 0 leaves this rider disabled; accepting the offer enables the account on
        // the server.
        api("/users/flag?flagId=1&flagValue=0", "secret", secret);
        LoginActivity login = openLogin();
        logIn(login, "dani@example.com", "pw");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.do_you_want_enable_the_user),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        waitFor(() -> Boolean.TRUE.equals(SERVER.userBySecret(secret).get("enabled")));
    }

    @Test
    public void keepsADriverOutUntilEnabled() throws Exception {
        // A driver just registered, with no flags set, is refused with the not-enabled dialog, and
        // no user is stored.
        register("Eli", "eli@example.com", "pw", true);
        LoginActivity login = openLogin();
        logIn(login, "eli@example.com", "pw");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.user_not_enabled_yet_error),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(User.getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookWithAnUnknownIdOpensSignUpPrefilled() throws Exception {
        // The id is cleared in finally, so a failing assertion does not leave it set for later
        // tests in the same JVM.
        System.setProperty("facebook.id", "fb-77");
        System.setProperty("facebook.firstName", "Fede");
        System.setProperty("facebook.lastName", "Mora");
        System.setProperty("facebook.email", "fede@example.com");
        try {
            // An id the server does not know opens SignInAsActivity with the profile's fields as
            // extras.
            LoginActivity login = openLogin();
            click(login, R.id.loginFBBtn);
            // peek does not take the intent, so the get that follows can still read it.
            waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
            Intent signUp = Shadows.shadowOf(login).getNextStartedActivity();
            assertEquals(SignInAsActivity.class.getName(), signUp.getComponent().getClassName());
            assertEquals("fb-77", signUp.getStringExtra("facebookId"));
            assertEquals("Fede", signUp.getStringExtra("firstName"));
            assertEquals("fede@example.com", signUp.getStringExtra("email"));

            // Without the email permission the rest still comes.
            System.clearProperty("facebook.email");
            // A second login with the same id but no email: the last name still comes, and the
            // email extra is absent.
            LoginActivity again = openLogin();
            click(again, R.id.loginFBBtn);
            waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
            Intent noEmail = Shadows.shadowOf(again).getNextStartedActivity();
            assertEquals("fb-77", noEmail.getStringExtra("facebookId"));
            assertEquals("Mora", noEmail.getStringExtra("lastName"));
            assertNull(noEmail.getStringExtra("email"));
        } finally {
            System.clearProperty("facebook.id");
        }
    }

    @Test
    public void facebookCancelledIsToldAndStaysOnLogin() throws Exception {
        LoginActivity login = openLogin();
        // With no facebook.id set, the test expects the cancelled toast and no user.
        click(login, R.id.loginFBBtn);
        waitFor(() -> login.getString(R.string.login_facebook_user_cancelled).equals(toast()));
        assertNull(User.getCurrentUser());
    }

    /** L3 and S1 for a rider: sign-up chosen as rider, the form filled with its pickers, and back. */
    @Test
    public void signsUpARiderFromTheLoginScreen() throws Exception {
        LoginActivity login = openLogin();
        // signIn is the sign-up link; it opens the choice between rider and driver.
        click(login, R.id.signIn);
        SignInAsActivity as = follow(login, SignInAsActivity.class).get();
        click(as, R.id.riderBtn);
        Intent next = Shadows.shadowOf(as).peekNextStartedActivity();
        // The rider choice forwards its result, so SignInActivity's answer goes past it; the extra
        // asks for the customer form.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(SignInActivity.AS_CUSTOMER.intValue(), next.getIntExtra(SignInActivity.SIGN_IN_AS, -1));
        SignInActivity signIn = follow(as, SignInActivity.class).get();

        type(signIn, R.id.firstNameTxt, "Gabi");
        type(signIn, R.id.lastNameTxt, "Rojas");
        // genreTxt opens a picker; item 1 gives gender F, as asserted on the stored user.
        click(signIn, R.id.genreTxt);
        pick(1);
        type(signIn, R.id.emailTxt, "gabi@example.com");
        type(signIn, R.id.passwordTxt, "pw1");
        type(signIn, R.id.confirmPasswordTxt, "pw1");
        // pickPlace chooses a country and the first province, canton and district; the server's
        // record later shows provincia 2.
        pickPlace(signIn);
        ((CheckBox) signIn.findViewById(R.id.acceptTerms)).setChecked(true);
        // tap, not click: the main looper is left alone so the loop below can run its tasks one at
        // a time.
        tap(signIn.findViewById(R.id.finishBtn));
        // Task by task, so LoginActivity gets the result as soon as the sign-up closes, as on a device.
        while (!signIn.isFinishing()) {
            // An idle looper means background work has not posted yet, so the loop sleeps;
            // otherwise it runs one task and checks again, stopping the moment the activity
            // finishes.
            if (Shadows.shadowOf(Looper()).isIdle()) {
                Thread.sleep(10);
            } else {
                Shadows.shadowOf(Looper()).runOneTask();
            }
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());

        // LoginActivity hears of it as SignInAsActivity's result, and the rider is in.
        Shadows.shadowOf(login).receiveResult(new Intent(login, SignInAsActivity.class), Activity.RESULT_OK, null);
        assertEquals(login.getString(R.string.user_registered), toast());
        assertTrue(login.isFinishing());
        User[] signedIn = new User[1];
        // The array lets the lambda hand out the user it found; both the local user and the
        // server's logged flag must be there.
        waitFor(() -> (signedIn[0] = User.getCurrentUser()) != null
                && Boolean.TRUE.equals(SERVER.userBySecret(signedIn[0].secret).get("logged")));
        User user = signedIn[0];
        assertEquals("gabi@example.com", user.email);
        assertEquals("F", user.gender);
        Map<String, Object> onServer = SERVER.userBySecret(user.secret);
        // The district reaches the server after the user exists, hence its own wait.
        waitFor(() -> onServer.get("distrito") != null);
        assertEquals(2, onServer.get("provincia"));
        assertEquals(false, onServer.get("driver"));
    }

    @Test
    public void signsUpADriverWithCarAndPhoto() throws Exception {
        // Driver mode comes from the SIGN_IN_AS extra; openLogin runs first so the lists the
        // pickers need are loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(SignInActivity.SIGN_IN_AS, SignInActivity.AS_DRIVER.intValue());
        openLogin();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();

        type(signIn, R.id.firstNameTxt, "Hugo");
        type(signIn, R.id.lastNameTxt, "Solis");
        click(signIn, R.id.genreTxt);
        pick(0);
        type(signIn, R.id.phoneTxt, "88881234");
        type(signIn, R.id.passwordTxt, "pw");
        type(signIn, R.id.confirmPasswordTxt, "pw");
        type(signIn, R.id.identificationTxt, "1-234-567");
        type(signIn, R.id.driverLicenseTxt, "B1-999");
        type(signIn, R.id.plateNumberTxt, "TAX-100");
        type(signIn, R.id.brandTxt, "Toyota");
        type(signIn, R.id.modelTxt, "Corolla");
        type(signIn, R.id.yearTxt, "2012");
        type(signIn, R.id.numPassengersTxt, "4");
        ((CheckBox) signIn.findViewById(R.id.awdChk)).setChecked(true);
        ((CheckBox) signIn.findViewById(R.id.wifiChk)).setChecked(true);
        pickPlace(signIn);
        ((CheckBox) signIn.findViewById(R.id.acceptTerms)).setChecked(true);

        // The first try has no photo and is refused with a toast.
        click(signIn, R.id.finishBtn);
        assertEquals(signIn.getString(R.string.no_profile_photo_set), toast());
        // Only after the photo does the e-mail become the field the server judges.
        takeProfilePhoto(signIn);
        // Refused for an e-mail already taken, then sent with another: one driver, with his car.
        register("Taken", "taken@example.com", "pw", false);
        type(signIn, R.id.emailTxt, "taken@example.com");
        click(signIn, R.id.finishBtn);
        waitFor(() -> "The e-mail taken@example.com is already registered".equals(toast()));
        type(signIn, R.id.emailTxt, "hugo@example.com");
        click(signIn, R.id.finishBtn);
        // Finishing means the sign-up went through with the second e-mail.
        waitFor(signIn::isFinishing);

        // The driver is found by his phone; sign-up stores him locally but leaves no current user.
        User driver = User.getUserByPhone("88881234");
        Map<String, Object> onServer = SERVER.userBySecret(driver.secret);
        assertEquals(true, onServer.get("driver"));
        assertNull(User.getCurrentUser());
        // The local car gets its server id once the car is created there.
        waitFor(() -> Car.getCarByPlate("TAX-100", driver).carId != null);
        // The flags go out as separate calls, which may land in any order.
        waitFor(() -> api("/cars/get", "secret", driver.secret).getAsJsonArray("value").get(0).getAsJsonObject().get("wiFiFlag").getAsInt() == 1
                && api("/cars/get", "secret", driver.secret).getAsJsonArray("value").get(0).getAsJsonObject().get("onroadFlag").getAsInt() == 1);
        // The photo upload ends with a picture key on the server's user.
        waitFor(() -> onServer.get("pictureKey") != null);
    }

    /** The camera, as the app asks for it: it writes the photo where the app said and answers OK. */
    private static void takeProfilePhoto(SignInActivity signIn) throws Exception {
        // The camera and storage permission are in place first, so pick(0) chooses the camera and
        // takePhoto fails unless an image capture was asked for.
        installCamera();
        click(signIn, R.id.profileImage);
        pick(0);
        takePhoto(signIn);
    }

    @Test
    public void aDriversSignUpSurvivesRotation() throws Exception {
        openLogin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(SignInActivity.SIGN_IN_AS, SignInActivity.AS_DRIVER.intValue());
        org.robolectric.android.controller.ActivityController<SignInActivity> controller =
                Robolectric.buildActivity(SignInActivity.class, intent).setup();
        // The plate is typed into the driver-only part before recreate; afterwards that part is
        // still visible and the text kept.
        type(controller.get(), R.id.plateNumberTxt, "ROT-360");
        controller.recreate();
        assertEquals(android.view.View.VISIBLE, controller.get().findViewById(R.id.carInformationLayout).getVisibility());
        assertEquals("ROT-360", ((EditText) controller.get().findViewById(R.id.plateNumberTxt)).getText().toString());
    }

    @Test
    public void signUpChecksTheFormInOrder() throws Exception {
        openLogin();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        String[][] steps = {
                {"", "firstName_empty_error"}, {"firstNameTxt", "lastName_empty_error"}, {"lastNameTxt", "gender_empty_error"},
                {"gender", "email_empty_error"}, {"emailTxt=bad", "email_invalid_error"}, {"emailTxt", "login_password_empty_error"},
                {"passwordTxt", "password_dont_match"}, {"confirmPasswordTxt", "country_empty_error"}};
        for (String[] step : steps) {
            // Gender is a picker, not a text field, so it is chosen from the list.
            if (step[0].equals("gender")) {
                click(signIn, R.id.genreTxt);
                pick(0);
            } else if (!step[0].isEmpty()) {
                String[] field = step[0].split("=");
                // Field names are turned into view ids at run time.
                int id = signIn.getResources().getIdentifier(field[0], "id", signIn.getPackageName());
                // passwordTxt and confirmPasswordTxt both get x, so once the confirmation is typed
                // the passwords match and the country is the next field missing.
                type(signIn, id, field.length > 1 ? field[1] : field[0].startsWith("email") ? "a@b.cr" : "x");
            }
            click(signIn, R.id.finishBtn);
            assertEquals(signIn.getString(signIn.getResources().getIdentifier(step[1], "string", signIn.getPackageName())), toast());
        }
        // With a place picked, only the terms checkbox is left, so its toast comes last.
        pickPlace(signIn);
        click(signIn, R.id.finishBtn);
        assertEquals(signIn.getString(R.string.please_accept_terms_and_conditions), toast());
    }

    @Test
    public void signUpPhotoAsksForStorageThenOffersTheGallery() throws Exception {
        openLogin();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Without the storage permission, the tap asks for it before offering any photo source.
        click(signIn, R.id.profileImage);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Shadows.shadowOf(signIn).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 103; then the photo choice shows, and
        // item 1 starts a gallery pick.
        signIn.onRequestPermissionsResult(103, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        pick(1);
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(signIn).getNextStartedActivity().getAction());
    }

    @Test
    public void signUpShowsTheTermsAndCanBeCancelled() throws Exception {
        openLogin();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The terms open in WebViewActivity, whose title and loaded URL are checked.
        click(signIn, R.id.showTerms);
        WebViewActivity terms = follow(signIn, WebViewActivity.class).get();
        assertEquals(signIn.getString(R.string.terms_and_conditions), terms.getTitle().toString());
        assertEquals("https://appxi.example/terms", Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        // Cancel ends the sign-up with RESULT_CANCELED.
        click(signIn, R.id.cancelBtn);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(signIn).getResultCode());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void forgottenPasswordChecksTheEmailThenAsksTheServer() throws Exception {
        String secret = register("Ivan", "ivan@example.com", "old", false);
        LoginActivity login = openLogin();
        click(login, R.id.forgotPassword);
        // The dialog is shown through the main looper, so the looper is run before the dialog is
        // read.
        Shadows.shadowOf(Looper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = (EditText) dialog.findViewById(R.id.usernameTxt);
        // Each wrong try shows its toast and leaves the dialog open: empty, not an e-mail, and an
        // address unknown to the server.
        String[][] tries = {{"", "email_empty_error"}, {"ivan", "email_invalid_error"}, {"nobody@example.com", "no_email_found"}};
        for (String[] attempt : tries) {
            email.setText(attempt[0]);
            tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            String expected = login.getString(login.getResources().getIdentifier(attempt[1], "string", login.getPackageName()));
            waitFor(() -> expected.equals(toast()));
            assertTrue(dialog.isShowing());
        }
        email.setText("ivan@example.com");
        // A known address closes the dialog, shows password_changed and sets changePassword on the
        // server's user.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !dialog.isShowing());
        assertEquals(login.getString(R.string.password_changed), toast());
        assertEquals(true, SERVER.userBySecret(secret).get("changePassword"));
    }

    @Test
    public void contactUsDialsTheSupportPhone() throws Exception {
        LoginActivity login = openLogin();
        // Contact opens the dialer with 22223333 rather than calling; the intent's action and data
        // are checked.
        click(login, R.id.contactUsTxt);
        Intent dial = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:22223333", dial.getDataString());
    }

    /**
     * Short name for the main looper, used where the test drives it task by task.
     */
    private static android.os.Looper Looper() {
        return android.os.Looper.getMainLooper();
    }
}
