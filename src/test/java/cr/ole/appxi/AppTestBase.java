package cr.ole.appxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cr.ole.appxi.db.Generics;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server, started once per test JVM before the
 * app's clients read their settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final StubServer SERVER = Server.get();

    static final class Server {
        private static StubServer server;

        static synchronized StubServer get() {
            if (server == null) {
                try {
                    server = new StubServer();
                    server.start(0);
                    server.pointAppHere();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return server;
        }
    }

    /** The device's own id, which Robolectric leaves unset. */
    @Before
    public void setUpDevice() throws Exception {
        SERVER.reset();
        // ButterKnife ignores a click until the previous one's re-enable has run on the main looper.
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private static final java.util.List<android.app.Service> SERVICES = new java.util.ArrayList<>();

    /** Each test starts with a new app: what the last one left running is stopped. */
    @After
    public void stopTheApp() throws Exception {
        // Answers still on their way are let in now, against a server that knows nobody, so
        // they don't reach the next test's app; its job workers are stopped.
        SERVER.reset();
        settle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("job-worker-")) {
                thread.interrupt();
            }
        }
        com.parse.ParseReset.reset();
        for (android.app.Service service : SERVICES) {
            service.onDestroy();
        }
        SERVICES.clear();
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** A GET on the stub server's API, as another device would make it; answers the envelope. */
    protected static JsonObject api(String pathAndQuery, String... headers) throws Exception {
        Request.Builder request = new Request.Builder().url(SERVER.url() + "/api/v1" + pathAndQuery);
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        String body = new OkHttpClient().newCall(request.build()).execute().body().string();
        return new Gson().fromJson(body, JsonObject.class);
    }

    /** Registers an account on the server; answers its secret. */
    protected static String register(String first, String email, String password, boolean driver) throws Exception {
        JsonObject user = api("/users/register?first=" + first + "&last=Test&mail=" + email + "&password=" + Generics.md5(password)
                + "&telephone=8888" + email.hashCode() % 10000 + "&identificationType=1&id=1-111-111&facebookId=0&driverLicense=L-" + first
                + "&userType=" + (driver ? 1 : 0) + "&gender=M&birthday=1990-01-01").getAsJsonArray("value").get(0).getAsJsonObject();
        return user.get("secret").getAsString();
    }

    /** Taps item position of the list in the dialog now showing (support or framework AlertDialog). */
    protected static void pick(int position) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        org.junit.Assert.assertTrue("not shown: " + list, list.isShown());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog of the DialogFragment shown under tag, once shown. */
    protected static android.app.AlertDialog dialog(Activity activity, String tag) throws Exception {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (android.app.AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Country, then the first province, canton (downloaded on demand) and district. */
    protected static void pickPlace(Activity activity) throws Exception {
        click(activity, R.id.countryTxt);
        pick(0);
        click(activity, R.id.provinceTxt);
        pick(0);
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        click(activity, R.id.cityTxt);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().size() > dialogs + 1);
        pick(0);
        int more = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        click(activity, R.id.districtTxt);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().size() > more + 1);
        pick(0);
    }

    /** The device's camera app and media store, and the storage permission granted. */
    protected static void installCamera() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
    }

    /** The camera's answer to the app's last request: a photo in the file the app made for it. */
    protected static String takePhoto(Activity activity) throws Exception {
        Intent shot = Shadows.shadowOf(activity).getNextStartedActivity();
        if (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.getAction())) {
            throw new AssertionError("expected the camera, got " + shot);
        }
        java.io.File[] made = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        java.nio.file.Files.write(made[0].toPath(), new byte[]{1, 2, 3});
        Shadows.shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        return made[0].getAbsolutePath();
    }

    /** The message of the framework AlertDialog now showing. */
    protected static String message() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog
                ? String.valueOf(Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage()) : null;
    }

    /** A trip's status on the server. */
    protected static String status(int tripId) throws Exception {
        return api("/trip/get?tripId=" + tripId).getAsJsonArray("value").get(0).getAsJsonObject().get("tripStatusId").getAsString();
    }

    /** Taps a button of the framework AlertDialog now showing. */
    protected static void press(int which) {
        tap(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view once answers already posted have run, then lets the main looper run what the tap posted. */
    protected static void click(Activity activity, int id) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(id));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view as a user can: only while it is shown on screen. */
    protected static void tap(android.view.View view) {
        org.junit.Assert.assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** The lists the app downloads at start (statuses, parameters, countries, places). */
    protected static void loadLists() throws Exception {
        cr.ole.appxi.application.AppxiApplication.getInstance().getJobManager()
                .addJob(new cr.ole.appxi.job.GetListJob("device-1", false));
        waitFor(() -> cr.ole.appxi.db.RequestStatus.getRequestStatus(8) != null
                && cr.ole.appxi.db.UserStatus.getUserStatus(3) != null
                && cr.ole.appxi.db.Parameter.getParameter("longitude_map") != null
                && cr.ole.appxi.db.Provincia.getProvincia(4) != null
                && cr.ole.appxi.db.IdentificationType.getIdentificationType(2) != null
                && cr.ole.appxi.db.Country.getCountry(2) != null);
    }

    /** An enabled driver, available, with a car on the road at the given place; answers his secret. */
    protected static String newDriver(String name, double lat, double lng, String plate, boolean awd) throws Exception {
        String secret = register(name, name.toLowerCase() + "@example.com", "pw", true);
        api("/users/flag?flagId=5&flagValue=1", "secret", secret);
        api("/users/flag?flagId=6&flagValue=1", "secret", secret);
        int car = api("/cars/add?plate=" + plate + "&brand=Toyota&model=Yaris&year=2014", "secret", secret)
                .getAsJsonArray("value").get(0).getAsJsonObject().get("carId").getAsInt();
        api("/cars/flag?car=" + car + "&flag=2&value=1", "secret", secret);
        api("/cars/flag?car=" + car + "&flag=9&value=4", "secret", secret);
        api("/cars/flag?car=" + car + "&flag=3&value=" + (awd ? 1 : 0), "secret", secret);
        api("/users/updateGeo?latitude=" + lat + "&longitude=" + lng, "secret", secret);
        return secret;
    }

    /** Signs in on this device as the app does after a login answer. */
    protected static cr.ole.appxi.db.User signIn(String secret) throws Exception {
        JsonObject answer = api("/users/" + secret).getAsJsonArray("value").get(0).getAsJsonObject();
        cr.ole.appxi.db.User user = new com.google.gson.GsonBuilder().setDateFormat("yyyy'-'MM'-'dd HH:mm:ss").create()
                .fromJson(answer, cr.ole.appxi.api.appxi.model.UserResponse.class).toUser();
        user.login();
        user.showWelcome = Generics.NO;
        user.save();
        // The login's flags come back and are written by the app before the test goes on.
        waitFor(() -> Boolean.TRUE.equals(SERVER.userBySecret(secret).get("logged"))
                && Integer.valueOf(1).equals(SERVER.userBySecret(secret).get("driverStatus")));
        settle();
        return user;
    }

    /** The map screen, its two services bound as the system binds them. */
    protected static cr.ole.appxi.ui.activity.MainActivity launchMain() throws Exception {
        return launchMainController().get();
    }

    protected static org.robolectric.android.controller.ActivityController<cr.ole.appxi.ui.activity.MainActivity> launchMainController() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        bind(app, cr.ole.appxi.service.WebsocketService.class, Robolectric.setupService(cr.ole.appxi.service.WebsocketService.class));
        bind(app, cr.ole.appxi.service.UpdateDriverPositionService.class, Robolectric.setupService(cr.ole.appxi.service.UpdateDriverPositionService.class));
        org.robolectric.android.controller.ActivityController<cr.ole.appxi.ui.activity.MainActivity> main =
                Robolectric.buildActivity(cr.ole.appxi.ui.activity.MainActivity.class).setup();
        settle();
        return main;
    }

    /** Lets the refreshes that a screen starts come back before the test acts on it. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void bind(android.app.Application app, Class<? extends android.app.Service> type, android.app.Service service) {
        SERVICES.add(service);
        Intent intent = new Intent(app, type);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new android.content.ComponentName(app, type), service.onBind(intent));
    }

    protected static com.google.android.gms.maps.GoogleMap map(Activity main) {
        return ((com.google.android.gms.maps.MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** A location fix from the device's GPS. */
    protected static void locate(double lat, double lng) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (timers), a second at a time. */
    protected static void passSeconds(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(5);
        }
    }

    protected static String toast() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the main looper run what the app's background threads hand it, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the activity the given one asked for, as the system would. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }
}
