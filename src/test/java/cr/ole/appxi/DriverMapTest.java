/*
 * Tests the driver's map screen under Robolectric against the stub server. Each test starts with
 * the lists loaded, a driver Dora with one car on the road and a rider Rita close by, signs Dora
 * in on this device and, in most tests, launches the map screen. The tests then act through taps,
 * socket messages sent as Rita, push intents or location readings. They check the device's views
 * and local records, and the trip's status or the user's fields on the server. Steps that race
 * with the driver's polling hold those polls first and release them once done.
 */
package cr.ole.appxi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cr.ole.appxi.application.AppxiBroadcastReceiver;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.CarByDay;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.db.UserStatus;
import cr.ole.appxi.ui.activity.MainActivity;
import cr.ole.appxi.ui.activity.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DriverMapTest extends AppTestBase {

    /**
     * Secrets of the two accounts made in setUp; api calls send them as the "secret" header to act
     * as that user, and the stub server looks users up by them.
     */
    private String dora;
    private String rita;

    @Before
    public void setUp() throws Exception {
        // loadLists returns only once the downloaded statuses, parameters and places are stored
        // locally, so sign-in and the screens find them.
        loadLists();
        // Dora's position and plate are what later checks expect: the route starts at
        // 9.9365,-84.0745 and the single-car test reads AAA-111.
        dora = newDriver("Dora", 9.9365, -84.0745, "AAA-111", true);
        rita = register("Rita", "rita@example.com", "pw", false);
        // Rita's position is where the trip ends: the navigation intent asserts
        // google.navigation:q=9.9362,-84.0741 and the route's last point is this pair.
        api("/users/updateGeo?latitude=9.9362&longitude=-84.0741", "secret", rita);
    }

    /** The rider's device asks for Dora; answers the trip's id on the server. */
    private int ritaRequestsDora() throws Exception {
        // The server answers an envelope whose "value" array holds the new trip; its tripId is
        // what the socket messages and status checks below use.
        return api("/taxi/request?taxiId=" + dora + "&tripId=0&userAddress=Carmen", "secret", rita)
                .getAsJsonArray("value").get(0).getAsJsonObject().get("tripId").getAsInt();
    }

    /** D3 over the socket: the rider's message makes the driver's app fetch the trip and show the card. */
    private MainActivity receiveARequest(TripSocket rider) throws Exception {
        signIn(dora);
        MainActivity main = launchMain();
        // The socket must be connected before the rider acts, so the trip message below is not
        // sent while the driver's app cannot hear it.
        waitFor(() -> SERVER.isConnected(dora));
        int tripId = ritaRequestsDora();
        // The socket message only names the trip, status 8 and Dora; the driver's app has to fetch
        // the trip to fill the card with Rita's name and the address Carmen.
        rider.sendTrip(tripId, 8, dora);
        waitFor(() -> main.findViewById(R.id.userCardLayout).getVisibility() == View.VISIBLE);
        assertEquals("Rita Test", ((TextView) main.findViewById(R.id.fullNameTxt)).getText().toString());
        assertEquals("Carmen", ((TextView) main.findViewById(R.id.addressTxt)).getText().toString());
        TextView question = (TextView) main.findViewById(R.id.tripQuestionTxt);
        assertTrue(question.isShown());
        assertEquals(main.getString(R.string.accept_trip_question), question.getText().toString());
        // The request moves Dora's driverStatus on the server from 1, which signIn waits for, to
        // 2; callers start acting only from that state.
        waitFor(() -> Integer.valueOf(2).equals(SERVER.userBySecret(dora).get("driverStatus")));
        return main;
    }

    @Test
    public void withOneCarItIsTodaysCar() throws Exception {
        signIn(dora);
        launchMain();
        // With one car no picker is shown, so today's car is set without any tap.
        Car car = CarByDay.getCurrentCar().car;
        assertEquals("AAA-111", car.plateNumber);
    }

    @Test
    public void withSeveralCarsTheDriverPicksTodaysCar() throws Exception {
        // A second car is added on the server before sign-in, so the app finds two and asks which
        // is today's.
        int second = api("/cars/add?plate=ZZZ-999&brand=Kia&model=Rio&year=2015", "secret", dora)
                .getAsJsonArray("value").get(0).getAsJsonObject().get("carId").getAsInt();
        signIn(dora);
        launchMain();
        // Item 0 of the picker makes ZZZ-999 today's car, as asserted next.
        pick(0);
        assertEquals("ZZZ-999", CarByDay.getCurrentCar().car.plateNumber);
        // The choice also reaches the server; the check is a raw substring of the /cars/get JSON,
        // so it depends on the field order and on Dora being user 1.
        waitFor(() -> api("/cars/get", "secret", dora).toString().contains("\"carId\":" + second + ",\"userId\":1,\"enabledFlag\":1,\"onroadFlag\":1"));
    }

    @Test
    public void aCarNotYetOnTheServerCanBeTodaysCar() throws Exception {
        User driver = signIn(dora);
        // A car made only in the local store, with null as its first argument, is offered in the
        // picker next to the server's car, and picking item 0 puts it on the road.
        Car.newCar(null, "LOC-100", "Audi", "A4", 2016, driver, Generics.NO, Generics.NO, Generics.NO, Generics.NO,
                Generics.NO, Generics.NO, 4, Generics.NO, Generics.NO, Generics.NO, Generics.NO, Generics.NO);
        launchMain();
        pick(0);
        assertEquals("LOC-100", Car.getOnRoadCar(driver).plateNumber);
    }

    @Test
    public void withNoCarTheDriverIsSentToHisProfile() throws Exception {
        // Flag 10 set on car 1, Dora's only car, is what this test relies on to leave the app no
        // car to use, so the no-cars dialog shows on launch.
        api("/cars/flag?car=1&flag=10&value=1", "secret", dora);
        signIn(dora);
        MainActivity main = launchMain();
        assertEquals(main.getString(R.string.no_cars_defined_error), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button sends the driver to ProfileActivity; only the started intent is
        // checked, the activity is not built.
        assertEquals(ProfileActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesBetweenAvailableAndBusy() throws Exception {
        signIn(dora);
        MainActivity main = launchMain();
        // In the available state the button offers a change, and the dialog names busy as the
        // target.
        assertEquals(main.getString(R.string.change_status), ((TextView) main.findViewById(R.id.statusBtn)).getText().toString());
        click(main, R.id.statusBtn);
        assertEquals(String.format(main.getString(R.string.change_status_message), main.getString(R.string.busy)), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The server's driverStatus goes from 1 to 2 and the busy layout replaces the button;
        // tapping that layout asks to go back, ending at 1.
        waitFor(() -> Integer.valueOf(2).equals(SERVER.userBySecret(dora).get("driverStatus")));
        waitFor(() -> main.findViewById(R.id.userBusyLayout).getVisibility() == View.VISIBLE);
        click(main, R.id.userBusyLayout);
        assertEquals(String.format(main.getString(R.string.change_status_message), main.getString(R.string.available)), message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Integer.valueOf(1).equals(SERVER.userBySecret(dora).get("driverStatus")));
    }

    @Test
    public void acceptsARequestNavigatesAndSeesTheRoute() throws Exception {
        // The socket is opened as Rita before the request, so it also receives what Dora's app
        // sends back.
        TripSocket rider = new TripSocket(rita);
        MainActivity main = receiveARequest(rider);
        int tripId = Trip.getActiveTrip(User.getCurrentUser()).tripId;
        // Polls are held before the tap, so a stale poll answer cannot land between the tap and
        // the socket message checked below.
        holdPolls();
        click(main, R.id.requestBtn);
        waitFor(() -> "1".equals(status(tripId)));
        // The exact JSON Dora's app must send Rita once the trip is accepted; earlier messages are
        // skipped until it arrives or next() gives null.
        String accepted = "{\"messageType\":\"trip\",\"tripId\":" + tripId + ",\"statusId\":1,\"who\":\"" + dora + "\",\"to\":\"" + rita + "\"}";
        String message = rider.next();
        while (message != null && !message.equals(accepted)) {
            message = rider.next();
        }
        assertEquals(accepted, message);
        SERVER.releasePolls();
        // Item 0 of the navigation choice starts a google.navigation intent for Rita's position;
        // accepted() picks item 1 instead.
        pick(0);
        Intent maps = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("google.navigation:q=9.9362,-84.0741", maps.getDataString());
        GoogleMap map = map(main);
        // The route polyline is drawn asynchronously; its first and last points are Dora's and
        // Rita's positions from setUp.
        waitFor(() -> map.getPolylines().size() == 1);
        java.util.List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(new LatLng(9.9365, -84.0745), route.get(0));
        assertEquals(new LatLng(9.9362, -84.0741), route.get(route.size() - 1));
        assertEquals(main.getString(R.string.end_cancel_trip), ((TextView) main.findViewById(R.id.statusBtn)).getText().toString());
    }

    @Test
    public void rejectsARequestAndChoosesToStayAvailable() throws Exception {
        TripSocket rider = new TripSocket(rita);
        MainActivity main = receiveARequest(rider);
        int tripId = Trip.getActiveTrip(User.getCurrentUser()).tripId;
        holdPolls();
        // callBtn declines the request here: it asks whether to turn busy, and the negative answer
        // keeps Dora available.
        click(main, R.id.callBtn);
        assertEquals(String.format(main.getString(R.string.change_status_message), main.getString(R.string.busy)), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Both in one wait: trip status 5 and driverStatus back to 1, whichever reaches the server
        // first.
        waitFor(() -> "5".equals(status(tripId)) && Integer.valueOf(1).equals(SERVER.userBySecret(dora).get("driverStatus")));
        // With polls held, the next socket message Rita gets is the one carrying statusId 5.
        assertEquals("5", new com.google.gson.Gson().fromJson(rider.next(), com.google.gson.JsonObject.class).get("statusId").getAsString());
        SERVER.releasePolls();
    }

    /**
     * Holds the driver's polling of his pending trip still, once the answers already on their way
     * are handled, so that no stale answer lands between a tap and the socket message it sends.
     */
    private static void holdPolls() throws Exception {
        // The server holds new polls; waiting until one is actually held, then settling, lets
        // answers already in flight be applied before the test taps.
        SERVER.holdPolls();
        waitFor(() -> SERVER.heldPolls() > 0);
        settle();
    }

    /**
     * The driver accepts the request and picks Waze to get there, then taps the trip's button;
     * answers the trip's id. His polls stay held, so no stale answer undoes his taps.
     */
    private int accepted(MainActivity main) throws Exception {
        int tripId = Trip.getActiveTrip(User.getCurrentUser()).tripId;
        holdPolls();
        click(main, R.id.requestBtn);
        pick(1);
        // The next click asserts the button is shown, so the wait covers both the server's status
        // 1 and statusBtn on screen.
        waitFor(() -> "1".equals(status(tripId)) && main.findViewById(R.id.statusBtn).isShown());
        // This opens the end/cancel choice the callers pick from: item 1 ends the trip, item 0
        // cancels it.
        click(main, R.id.statusBtn);
        return tripId;
    }

    @Test
    public void endsTheTrip() throws Exception {
        MainActivity main = receiveARequest(new TripSocket(rita));
        int tripId = accepted(main);
        // Item 1 ends the trip, which the app confirms with end_trip_check before acting.
        pick(1);
        assertEquals(main.getString(R.string.end_trip_check), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Ending sets status 6 on the server, pushes trip_end to Rita (kept by the stub as "secret
        // | text") and puts change_status back on the button.
        waitFor(() -> "6".equals(status(tripId)));
        waitFor(() -> SERVER.pushes.toString().contains(rita + " | " + main.getString(R.string.trip_end)));
        waitFor(() -> main.getString(R.string.change_status).equals(((TextView) main.findViewById(R.id.statusBtn)).getText().toString()));
    }

    @Test
    public void cancelsTheTrip() throws Exception {
        MainActivity main = receiveARequest(new TripSocket(rita));
        int tripId = accepted(main);
        // Item 0 cancels; after one confirmation the server's status becomes 3.
        pick(0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "3".equals(status(tripId)));
    }

    @Test
    public void aCancellationByTheRiderIsShown() throws Exception {
        TripSocket rider = new TripSocket(rita);
        MainActivity main = receiveARequest(rider);
        int tripId = Trip.getActiveTrip(User.getCurrentUser()).tripId;
        // The server is told directly, as Rita's device would, that she cancelled (responseStatus
        // 4); the socket then carries the same status to Dora.
        api("/taxi/acceptOrDeny?taxiSecret=" + dora + "&userSecret=" + rita + "&tripId=" + tripId + "&responseStatus=4");
        rider.sendTrip(tripId, 4, dora);
        // The request card must close and the message card open; both are checked in one wait.
        waitFor(() -> main.findViewById(R.id.messageCardLayout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.userCardLayout).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.trip_cancelled_by_user), ((TextView) main.findViewById(R.id.messageTxt)).getText().toString());
        // The socket's news also comes as a notification.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the trip's id.
        waitFor(() -> Shadows.shadowOf(notifications).getNotification(tripId) != null);
    }

    @Test
    public void aTripPushFetchesTheRequest() throws Exception {
        signIn(dora);
        MainActivity main = launchMain();
        // Nothing is sent on the socket: the request reaches the app only as a push intent handed
        // straight to the receiver.
        int tripId = ritaRequestsDora();
        Intent push = new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"trip\":{\"tripId\":" + tripId + ",\"statusId\":8}}");
        new AppxiBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        waitFor(() -> main.findViewById(R.id.userCardLayout).getVisibility() == View.VISIBLE);
        assertEquals(tripId, Trip.getActiveTrip(User.getCurrentUser()).tripId.intValue());
    }

    @Test
    public void aPlainPushIsKeptAsAReceivedMessage() throws Exception {
        User driver = signIn(dora);
        Intent push = new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"alert\":\"Revise su correo\",\"title\":\"Soporte\"}");
        new AppxiBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        Message received = Message.getMessages(driver, Message.RECEIVED).get(0);
        assertEquals("Soporte", received.title);
        assertEquals("Revise su correo", received.body);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(notifications).size());
    }

    @Test
    public void theDriversPositionIsSent() throws Exception {
        signIn(dora);
        launchMain();
        // A GPS reading given to the shadow location manager must reach the server as Dora's
        // position, compared as the Doubles 9.94 and -84.08.
        locate(9.9400, -84.0800);
        waitFor(() -> Double.valueOf(9.94).equals(SERVER.userBySecret(dora).get("latitude"))
                && Double.valueOf(-84.08).equals(SERVER.userBySecret(dora).get("longitude")));
    }
}
