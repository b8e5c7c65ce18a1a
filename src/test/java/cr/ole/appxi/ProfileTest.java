/*
 * Drives the profile, trips, driver report, messages and welcome screens through Robolectric and
 * checks the results both in the local database and on the server reached through SERVER and api.
 * Before each test, setUp loads lists, registers a rider and creates a driver, keeping their
 * secrets in fields. Tests pass those secrets to signIn, to server lookups and to api calls. Each
 * test signs in before building its activity, then types into fields, clicks and compares toasts
 * with string resources. Asynchronous effects are polled with waitFor. The main looper is idled
 * after menu choices, tab changes and permission answers, so posted work runs before the
 * assertions that follow.
 */
package cr.ole.appxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.DriverStat;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.activity.DriverReportActivity;
import cr.ole.appxi.ui.activity.MessagesActivity;
import cr.ole.appxi.ui.activity.ProfileActivity;
import cr.ole.appxi.ui.activity.TripsActivity;
import cr.ole.appxi.ui.activity.WelcomeActivity;
import cr.ole.appxi.ui.dialog.CarDetailDialog;
import cr.ole.appxi.ui.dialog.ChangePasswordDialog;
import cr.ole.appxi.ui.dialog.ContactUsDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTestBase {

    /**
     * Secret of the rider registered in setUp; tests sign in with it and look the rider up on the
     * server by it.
     */
    private String rita;
    /**
     * Secret of the driver created in setUp with a position and the plate AAA-111; it is sent as
     * taxiId and taxiSecret when trips are requested and answered.
     */
    private String dora;

    @Before
    public void setUp() throws Exception {
        loadLists();
        rita = register("Rita", "rita@example.com", "pw", false);
        dora = newDriver("Dora", 9.9365, -84.0745, "AAA-111", true);
    }

    /**
     * Replaces the text of the EditText with this id under the given view. The cast throws if the
     * id names some other widget, and a missing id ends in a NullPointerException.
     */
    private static void type(android.view.View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * fragments exist when it is returned.
     */
    private static ProfileActivity openProfile() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /**
     * The menu item carries only an id, which is all onOptionsItemSelected is given to go on.
     * Idling afterwards lets dialogs or work posted by the handler run before the caller looks for
     * them.
     */
    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void editsPersonalDataAfterItsChecks() throws Exception {
        signIn(rita);
        ProfileActivity profile = openProfile();
        type(profile.getWindow().getDecorView(), R.id.firstNameTxt, "");
        click(profile, R.id.fab_line);
        assertEquals(profile.getString(R.string.firstName_empty_error), toast());
        type(profile.getWindow().getDecorView(), R.id.firstNameTxt, "Rosa");
        type(profile.getWindow().getDecorView(), R.id.emailTxt, "rosa@");
        click(profile, R.id.fab_line);
        assertEquals(profile.getString(R.string.email_invalid_error), toast());
        type(profile.getWindow().getDecorView(), R.id.emailTxt, "rosa@example.com");
        click(profile, R.id.genreTxt);
        // Choice 1 of the gender list, which the server later holds as F.
        pick(1);
        click(profile, R.id.fab_line);
        assertEquals(profile.getString(R.string.country_empty_error), toast());
        pickPlace(profile);
        click(profile, R.id.fab_line);
        waitFor(profile::isFinishing);
        Map<String, Object> onServer = SERVER.userBySecret(rita);
        assertEquals("Rosa", onServer.get("firstName"));
        assertEquals("rosa@example.com", onServer.get("email"));
        assertEquals("F", onServer.get("gender"));
        // The place is polled rather than asserted once, because it may reach the server later
        // than the other fields; distrito 1 and provincia 2 are what pickPlace leads to.
        waitFor(() -> Integer.valueOf(1).equals(onServer.get("distrito")) && Integer.valueOf(2).equals(onServer.get("provincia")));
    }

    @Test
    public void aRefusedProfileIsToldAndReloaded() throws Exception {
        User user = signIn(rita);
        // The user is given provincia 1 and saved before the screen opens, so the screen loads
        // with that place.
        user.provincia = cr.ole.appxi.db.Provincia.getProvincia(1);
        user.save();
        ProfileActivity profile = openProfile();
        // The secret is changed locally only after the screen has opened, so the save goes out
        // under a secret the server does not know, and the server's error text comes back as a
        // toast.
        user.secret = "unknown";
        user.save();
        click(profile, R.id.genreTxt);
        pick(0);
        pickPlace(profile);
        click(profile, R.id.fab_line);
        waitFor(() -> "ERROR: unknown user".equals(toast()));
        // After the refusal, the stored user no longer carries a pending profile change.
        assertFalse(User.getCurrentUser().isProfileChanged());
    }

    @Test
    public void changesThePhotoThroughTheCameraAndUploadsIt() throws Exception {
        User user = signIn(rita);
        ProfileActivity profile = openProfile();
        click(profile, R.id.profileImage);
        // The fragment asks, and hears the answer itself.
        installCamera();
        // The activity receives the answer and passes it on, and the idle inside lets the
        // follow-up run before the picker is answered.
        answerPermission(profile);
        // Choice 0 is the camera and choice 1 the gallery, as the later comment on backing out
        // shows.
        pick(0);
        String photo = takePhoto(profile);
        assertEquals(photo, User.getCurrentUser().photoPath);
        // Backing out of the camera or of the gallery keeps it.
        click(profile, R.id.profileImage);
        pick(0);
        // receiveResult hands the activity the intent it started, with RESULT_CANCELED and no
        // data, as a user backing out would.
        Shadows.shadowOf(profile).receiveResult(Shadows.shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        click(profile, R.id.profileImage);
        pick(1);
        Shadows.shadowOf(profile).receiveResult(Shadows.shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(photo, User.getCurrentUser().photoPath);

        click(profile, R.id.genreTxt);
        pick(0);
        pickPlace(profile);
        click(profile, R.id.fab_line);
        // Two things are polled together: the server must hold a picture key and the local user
        // must mark the photo as sent.
        waitFor(() -> SERVER.userBySecret(rita).get("pictureKey") != null && Generics.YES.equals(User.getCurrentUser().photoSent));
    }

    @Test
    public void aRecreatedProfileKeepsTheCameraPhotoAndTheNewCarsOwner() throws Exception {
        signIn(dora);
        installCamera();
        // The controller is kept so the same screen can be recreated twice while its camera and
        // car form are open.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity old = controller.get();
        click(old, R.id.profileImage);
        pick(0);
        // The system recreates the screen while the camera is open, then hands it the photo.
        controller.recreate();
        ProfileActivity profile = controller.get();
        // The old object is checked directly because controller.get() now returns the new
        // instance.
        assertFalse(de.greenrobot.event.EventBus.getDefault().isRegistered(old));
        // takePhoto delivers the result to the recreated instance, and the path still becomes the
        // user's photoPath.
        assertEquals(takePhoto(profile), User.getCurrentUser().photoPath);

        ((android.support.v4.view.ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Tab 2 holds the cars. Idling lets the page change settle before the floating button is
        // clicked.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        click(profile, R.id.fab_line);
        // The car form is open during this recreation. It is looked up by tag on the new instance,
        // so it has to survive the restart.
        controller.recreate();
        AlertDialog form = dialog(controller.get(), CarDetailDialog.TAG);
        type(form.getWindow().getDecorView(), R.id.plateNumberTxt, "ROT-1");
        type(form.getWindow().getDecorView(), R.id.brandTxt, "Honda");
        type(form.getWindow().getDecorView(), R.id.yearTxt, "2016");
        type(form.getWindow().getDecorView(), R.id.modelTxt, "Fit");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        // The car has to be saved for the driver even though the form was opened by the destroyed
        // instance.
        waitFor(() -> api("/cars/get", "secret", dora).toString().contains("ROT-1"));
    }

    /** The system's answer to the last permission request, delivered as the activity does. */
    private static void answerPermission(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // A single grant result is passed whatever the number of permissions requested, so this
        // suits a request for one permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Runs what the result handler posted, such as showing the picker.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void editsTheDriversData() throws Exception {
        // A driver as he logs in: his places downloaded as the login screen does, and his photo.
        for (int flag = 8; flag <= 11; flag++) {
            // Flags 8 through 11 are set to 1 for the driver on the server, one call each.
            api("/users/flag?flagId=" + flag + "&flagValue=1", "secret", dora);
        }
        signIn(dora);
        // Null is passed as the second argument, and completion is awaited by polling the local
        // tables instead.
        cr.ole.appxi.api.olecr.OleClient.getCantones(cr.ole.appxi.db.Provincia.getProvincia(1), null);
        // Cantones of provincia 1 must be stored before the distritos of its first canton can be
        // asked for.
        waitFor(() -> cr.ole.appxi.db.Canton.getCanton(1, 1) != null);
        cr.ole.appxi.api.olecr.OleClient.getDistritos(cr.ole.appxi.db.Canton.getCanton(1, 1), null);
        waitFor(() -> cr.ole.appxi.db.Distrito.getDistrito(1, 1, 1) != null);
        // The second sign-in returns the user record to change locally, and the pictureKey set
        // here stands for his photo.
        User driver = signIn(dora);
        driver.pictureKey = "photo";
        driver.save();

        ProfileActivity profile = openProfile();
        ((android.support.v4.view.ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(1);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText license = (EditText) profile.findViewById(R.id.driverLicenseTxt);
        // Saved offline: both tabs store their fields before the queued uploads read the user.
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) profile.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back once the save has been queued.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the device reads as offline while the fields are saved.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        // The empty license is refused before anything is stored or queued.
        license.setText("");
        click(profile, R.id.fab_line);
        assertEquals(profile.getString(R.string.driver_license_empty_error), toast());
        license.setText("C-777");
        click(profile, R.id.fab_line);
        // Going back online lets the queued upload reach the server with the new license.
        Shadows.shadowOf(network).setActiveNetworkInfo(online);
        waitFor(() -> "C-777".equals(SERVER.userBySecret(dora).get("driverLicense")));
        waitFor(profile::isFinishing);
    }

    @Test
    public void managesCars() throws Exception {
        signIn(dora);
        ProfileActivity profile = openProfile();
        ((android.support.v4.view.ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        click(profile, R.id.fab_line);
        AlertDialog form = dialog(profile, CarDetailDialog.TAG);
        // Pressing save on the empty form trips the plate check first.
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(profile.getString(R.string.plate_empty_error), toast());
        type(form.getWindow().getDecorView(), R.id.plateNumberTxt, "NEW-123");
        type(form.getWindow().getDecorView(), R.id.brandTxt, "Honda");
        // A year in words trips the number check, while the plate and brand already typed are
        // kept.
        type(form.getWindow().getDecorView(), R.id.yearTxt, "dos mil");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(profile.getString(R.string.year_no_number_error), toast());
        type(form.getWindow().getDecorView(), R.id.yearTxt, "2016");
        type(form.getWindow().getDecorView(), R.id.modelTxt, "Fit");
        type(form.getWindow().getDecorView(), R.id.numPassengersTxt, "4");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(profile.getString(R.string.car_created), toast());
        waitFor(() -> api("/cars/get", "secret", dora).toString().contains("NEW-123"));

        RecyclerView list = (RecyclerView) profile.findViewById(R.id.recyclerView);
        // Measuring and laying out at a fixed size creates the view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Two rows after one car is added, so the driver already owned a car.
        assertEquals(2, list.getAdapter().getItemCount());
        // The Honda sorts first; a tap opens it for changes.
        waitFor(() -> Car.getCarByPlate("NEW-123", User.getCurrentUser()).carId != null);
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.modelTxt));
        AlertDialog change = dialog(profile, CarDetailDialog.TAG);
        type(change.getWindow().getDecorView(), R.id.modelTxt, "Civic");
        tap(change.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(profile.getString(R.string.car_modified), toast());
        waitFor(() -> api("/cars/get", "secret", dora).toString().contains("Civic"));

        // Swiped aside, the row shows its delete button.
        tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete));
        // The server holds one car once the row is deleted, and the list drops to one row as well.
        waitFor(() -> api("/cars/get", "secret", dora).getAsJsonArray("value").size() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void changesThePassword() throws Exception {
        signIn(rita);
        ProfileActivity profile = openProfile();
        menu(profile, R.id.action_change_password);
        AlertDialog form = dialog(profile, ChangePasswordDialog.TAG);
        // An empty form trips the password check before the match check.
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(profile.getString(R.string.login_password_empty_error), toast());
        type(form.getWindow().getDecorView(), R.id.passwordTxt, "nueva1");
        type(form.getWindow().getDecorView(), R.id.confirmPasswordTxt, "nueva2");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(profile.getString(R.string.password_dont_match), toast());
        type(form.getWindow().getDecorView(), R.id.confirmPasswordTxt, "nueva1");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        // The server stores the md5 of the new password, and the local user holds the same hash.
        waitFor(() -> Generics.md5("nueva1").equals(SERVER.userBySecret(rita).get("password")));
        assertEquals(Generics.md5("nueva1"), User.getCurrentUser().password);
    }

    @Test
    public void logsOut() throws Exception {
        signIn(dora);
        ProfileActivity profile = openProfile();
        menu(profile, R.id.action_logout);
        // The screen finishes at once, while the local sign-out and the server update are awaited
        // by polling.
        assertTrue(profile.isFinishing());
        waitFor(() -> User.getCurrentUser() == null);
        // The server shows the driver as not logged in and with driverStatus 3.
        waitFor(() -> Boolean.FALSE.equals(SERVER.userBySecret(dora).get("logged"))
                && Integer.valueOf(3).equals(SERVER.userBySecret(dora).get("driverStatus")));
    }

    @Test
    public void deactivatesTheAccount() throws Exception {
        signIn(rita);
        ProfileActivity profile = openProfile();
        menu(profile, R.id.action_deactivate);
        // The confirmation's message is read from the latest dialog before the positive button is
        // pressed.
        assertEquals(profile.getString(R.string.do_you_want_disable_the_user),
                String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> User.getCurrentUser() == null && Boolean.FALSE.equals(SERVER.userBySecret(rita).get("enabled")));
        // Polls until the queue of outgoing messages is empty.
        waitFor(() -> Message.getMessagesToSend().isEmpty());
    }

    @Test
    public void listsTheRidersFinishedTrips() throws Exception {
        signIn(rita);
        // Two trips are requested, each answered with status 6 and reviewed, with grades 3 and
        // then 4.
        for (int i = 0; i < 2; i++) {
            int trip = api("/taxi/request?taxiId=" + dora + "&tripId=0&userAddress=Sabana" + i, "secret", rita)
                    .getAsJsonArray("value").get(0).getAsJsonObject().get("tripId").getAsInt();
            api("/taxi/acceptOrDeny?taxiSecret=" + dora + "&userSecret=" + rita + "&tripId=" + trip + "&responseStatus=6");
            api("/trip/review?tripId=" + trip + "&grade=" + (3 + i) + "&comments=ok", "userSecret", rita);
        }
        // A third request is never answered, and the list must still hold only the two finished
        // trips.
        api("/taxi/request?taxiId=" + dora + "&tripId=0&userAddress=Pendiente", "secret", rita);
        TripsActivity trips = Robolectric.buildActivity(TripsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) trips.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The first row names the driver of the trip.
        TextView driver = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fullNameTxt);
        assertEquals("Dora Test", driver.getText().toString());
    }

    @Test
    public void showsTheDriversStatsOfTheDay() throws Exception {
        signIn(dora);
        // Three answers using two distinct statuses give two slices; status 6 is used twice, so
        // its stored count is 2.
        for (int status : new int[]{6, 6, 4}) {
            int trip = api("/taxi/request?taxiId=" + dora + "&tripId=0&userAddress=X", "secret", rita)
                    .getAsJsonArray("value").get(0).getAsJsonObject().get("tripId").getAsInt();
            api("/taxi/acceptOrDeny?taxiSecret=" + dora + "&userSecret=" + rita + "&tripId=" + trip + "&responseStatus=" + status);
        }
        DriverReportActivity report = Robolectric.buildActivity(DriverReportActivity.class).setup().get();
        org.eazegraph.lib.charts.PieChart pie = (org.eazegraph.lib.charts.PieChart) report.findViewById(R.id.piechart);
        waitFor(() -> pie.getData().size() == 2);
        assertEquals(2f, DriverStat.getDriverStat(RequestStatus.getRequestStatus(6), User.getCurrentUser()).count, 0);
        // The first slice takes the terminado colour.
        assertEquals(report.getResources().getColor(R.color.terminado), pie.getData().get(0).getColor());
    }

    @Test
    public void readsAndDeletesReceivedMessages() throws Exception {
        User user = signIn(rita);
        Message.newMessageReceived("Hola", "Bienvenida", user);
        Message.newMessageReceived("Promo", "Viaje gratis", user);
        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        RecyclerView list = null;
        for (android.support.v4.app.Fragment tab : inbox.getSupportFragmentManager().getFragments()) {
            // Null entries are skipped because the fragment manager's list can hold them. Only the
            // tab whose TYPE argument is RECEIVED provides the list.
            if (tab != null && tab.getArguments().getInt(cr.ole.appxi.ui.fragment.MessagesFragment.TYPE) == Message.RECEIVED) {
                list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
            }
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping the first message opens it, which leaves one of the two still pending.
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, Message.getPendingReceivedMessages(user).size());
        // Deleting the second row removes it from the list and from the stored received messages.
        tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, Message.getMessages(user, Message.RECEIVED).size());
    }

    @Test
    public void writesToSupport() throws Exception {
        User user = signIn(rita);
        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        menu(inbox, R.id.action_contact_us);
        AlertDialog form = dialog(inbox, ContactUsDialog.TAG);
        // An empty form trips the subject check first, and then, once a subject is typed, the
        // message check.
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(inbox.getString(R.string.subject_empty_error), toast());
        type(form.getWindow().getDecorView(), R.id.subject, "Objeto olvidado");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(inbox.getString(R.string.message_empty_error), toast());
        type(form.getWindow().getDecorView(), R.id.message, "Dejé mi paraguas");
        tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(inbox.getString(R.string.message_sent), toast());
        // Polls until the outgoing queue is empty; the message is then stored as sent under its
        // subject.
        waitFor(() -> Message.getMessagesToSend().isEmpty());
        assertEquals("Objeto olvidado", Message.getMessages(user, Message.SENT).get(0).title);
    }

    @Test
    public void welcomesTheDriverThenCloses() throws Exception {
        signIn(dora);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("Dora Test", ((TextView) welcome.get().findViewById(R.id.usernameTxt)).getText().toString());
        assertFalse(welcome.get().isFinishing());
        // The screen is still open right after setup but finished after two seconds of looper
        // time, so it closes itself within that span.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(welcome.get().isFinishing());
    }
}
