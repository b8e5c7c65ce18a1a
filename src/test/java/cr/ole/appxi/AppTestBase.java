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
        // ButterKnife ignores a click until the previous one's re-enable has run on the main looper.
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void resetParse() {
        com.parse.ParseReset.reset();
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
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the framework AlertDialog now showing. */
    protected static void press(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view and lets the main looper run what the tap posted. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the main looper run what the app's background threads hand it, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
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
