/*
 * Robolectric tests of the rider's main map screen against the test server reached through SERVER
 * and api(): nearby driver markers, the car filter, the tapped driver's card, requesting a ride
 * and the driver's answers, cancelling, rating, and the sign-in side paths (welcome screen, forced
 * password change, logout by another device, drawer and inbox). Before each test, setUp stores
 * three drivers and registers the rider, and onTheMapController signs in, launches MainActivity,
 * places the rider and waits for the server to hold her position before moving time on. The ride
 * tests chain requestARide, which leaves Dora holding the request on her TripSocket, with
 * driverAnswers, which answers it with a status code (1, 5 or 6 below). Outcomes are then read
 * back from the screen, from Trip and User rows, and from the server's trip status, which the
 * tests compare as a string.
 */
package cr.ole.appxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.activity.MainActivity;
import cr.ole.appxi.ui.activity.MessagesActivity;
import cr.ole.appxi.ui.activity.ProfileActivity;
import cr.ole.appxi.ui.activity.WelcomeActivity;
import cr.ole.appxi.ui.dialog.CarFiltersDialog;
import cr.ole.appxi.ui.dialog.ChangePasswordDialog;
import cr.ole.appxi.ui.dialog.DriverOnTheWayDialog;
import cr.ole.appxi.ui.dialog.RequestConfirmationDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RiderMapTest extends AppTestBase {

    /**
     * The rider's secret from register(); it signs her in, finds her record on the server, and is
     * the "who" of every trip message she sends.
     */
    private String riderSecret;
    /**
     * Dora's secret; requestARide expects the request to be addressed to it, and driverAnswers
     * answers as her.
     */
    private String dora;

    @Before
    public void setUp() throws Exception {
        loadLists();
        // Seen from the rider's test position (9.9362, -84.0741), Dora is about 50 m away and Dino
        // about 1.3 km; with the all-wheel-drive box checked, Dora (true) stays on the map and
        // Dino (false) leaves it.
        dora = newDriver("Dora", 9.9365, -84.0745, "AAA-111", true);
        newDriver("Dino", 9.9380, -84.0860, "BBB-222", false);
        // Fabi is about 17 km from the rider's test position, and the tests never expect him among
        // the markers.
        newDriver("Fabi", 10.0163, -84.2116, "CCC-333", true);
        riderSecret = register("Rita", "rita@example.com", "pw", false);
    }

    private static List<String> titles(GoogleMap map) {
        // Titles are kept in the map's marker order, so the assertions on "[Dora Test, Dino Test]"
        // check the order as well as the names.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Signed in, on the map at the given place, after the first search for drivers. */
    private MainActivity onTheMap(double lat, double lng) throws Exception {
        return onTheMapController(lat, lng).get();
    }

    private ActivityController<MainActivity> onTheMapController(double lat, double lng) throws Exception {
        signIn(riderSecret);
        ActivityController<MainActivity> main = launchMainController();
        locate(lat, lng);
        // The wait reads the server's copy of the rider, so the clock only moves once her position
        // has reached the server; equals needs the stored value to be a Double of exactly the same
        // number.
        waitFor(() -> Double.valueOf(lat).equals(SERVER.userBySecret(riderSecret).get("latitude")));
        // Tests that follow still wait for the markers, because the drivers found by the search
        // reach the map asynchronously.
        passSeconds(31);
        return main;
    }

    @Test
    public void showsTheDriversNearTheRider() throws Exception {
        GoogleMap map = map(onTheMap(9.9362, -84.0741));
        // Two markers, Dora and Dino; far-away Fabi must not appear.
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("[Dora Test, Dino Test]", titles(map).toString());
    }

    @Test
    public void filtersTheDriversByCarAndClearsTheFilter() throws Exception {
        MainActivity main = onTheMap(9.9362, -84.0741);
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 2);
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_item_search));
        // The drawer's search item is expected to open the car filters dialog, found by its
        // fragment tag.
        AlertDialog filters = dialog(main, CarFiltersDialog.TAG);
        ((CheckBox) filters.findViewById(R.id.awdChk)).setChecked(true);
        tap(filters.getButton(DialogInterface.BUTTON_POSITIVE));
        // Only Dora's car was made with the all-wheel-drive flag, so one marker remains.
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("[Dora Test]", titles(map).toString());
        assertEquals(main.getString(R.string.filters_applied), ((TextView) main.findViewById(R.id.statusTxt)).getText().toString());

        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_item_search));
        // The negative button is what clears the filter: both drivers return and the status strip
        // is hidden.
        tap(dialog(main, CarFiltersDialog.TAG).getButton(DialogInterface.BUTTON_NEGATIVE));
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.statusLayout).getVisibility());
    }

    @Test
    public void aTappedDriverShowsHisCardAndCanBeCalled() throws Exception {
        MainActivity main = onTheMap(9.9362, -84.0741);
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 2);
        // Index 1 is Dino, by the marker order asserted in showsTheDriversNearTheRider.
        map.clickMarker(map.getMarkers().get(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.userCardLayout).getVisibility());
        assertEquals("Dino Test", ((TextView) main.findViewById(R.id.fullNameTxt)).getText().toString());
        assertEquals("BBB-222", ((TextView) main.findViewById(R.id.plateNumberTxt)).getText().toString());
        click(main, R.id.callBtn);
        Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is compared with the phone number the server holds for Dino, found
        // through the secret of his local User row.
        assertEquals("tel:" + SERVER.userBySecret(User.getUserByName("Dino", "Test").secret).get("phoneNumber"), dial.getDataString());
        // A tap on the map itself, even at Dora's position, closes the card rather than opening
        // hers.
        map.clickMap(map.getMarkers().get(0).getPosition());
        assertEquals(View.GONE, main.findViewById(R.id.userCardLayout).getVisibility());
    }

    /** R4: the pickup at the map's centre is confirmed; the nearest driver gets the request on his socket. */
    private Trip requestARide(MainActivity main, TripSocket driver) throws Exception {
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 2);
        // Before any request the status button offers to request a driver; after the driver
        // accepts it turns into cancel (see requestsARideAndFollowsTheDriver).
        assertEquals(main.getString(R.string.request_driver), ((TextView) main.findViewById(R.id.statusBtn)).getText().toString());
        click(main, R.id.statusBtn);
        AlertDialog confirm = dialog(main, RequestConfirmationDialog.TAG);
        // The address shown is the reverse-geocoded map centre; the same string must reach the
        // server's trip record.
        assertEquals("Carmen, San José, San José, Costa Rica", ((TextView) confirm.findViewById(R.id.addressTxt)).getText().toString());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Both conditions are needed: the active trip row exists before its request has been sent.
        waitFor(() -> Trip.getActiveTrip(User.getCurrentUser()) != null && Trip.getActiveTrip(User.getCurrentUser()).didSendRequest());
        // next() gives null after five seconds without a message, and the assertion below then
        // fails on null.
        String message = driver.next();
        Trip trip = Trip.getActiveTrip(User.getCurrentUser());
        // The request goes out with status 8, from the rider to Dora, the nearest driver, with the
        // trip id created locally.
        assertEquals("{\"messageType\":\"trip\",\"tripId\":" + trip.tripId + ",\"statusId\":8,\"who\":\"" + riderSecret
                + "\",\"to\":\"" + dora + "\"}", message);
        assertEquals("Carmen, San José, San José, Costa Rica", api("/trip/get?tripId=" + trip.tripId)
                .getAsJsonArray("value").get(0).getAsJsonObject().get("userAddress").getAsString());
        return trip;
    }

    @Test
    public void thePickupConfirmationSurvivesARotation() throws Exception {
        ActivityController<MainActivity> controller = onTheMapController(9.9362, -84.0741);
        waitFor(() -> map(controller.get()).getMarkers().size() == 2);
        click(controller.get(), R.id.statusBtn);
        // The dialog must be showing before recreate() so that the test checks it is restored
        // rather than opened again.
        dialog(controller.get(), RequestConfirmationDialog.TAG);
        controller.recreate();
        // The dialog is looked up again on the recreated activity; the one found before belongs to
        // the destroyed activity.
        AlertDialog confirm = dialog(controller.get(), RequestConfirmationDialog.TAG);
        assertEquals("Carmen, San José, San José, Costa Rica", ((TextView) confirm.findViewById(R.id.addressTxt)).getText().toString());
    }

    /** The driver's device answers as it does: the server first, then the socket. */
    private void driverAnswers(TripSocket driver, Trip trip, int status) throws Exception {
        // Status codes used in these tests: 1 makes the driver-on-the-way dialog appear, 5 brings
        // the rejection message, and 6 brings the rating card.
        api("/taxi/acceptOrDeny?taxiSecret=" + dora + "&userSecret=" + riderSecret + "&tripId=" + trip.tripId + "&responseStatus=" + status);
        driver.sendTrip(trip.tripId, status, riderSecret);
    }

    @Test
    public void requestsARideAndFollowsTheDriver() throws Exception {
        TripSocket driver = new TripSocket(dora);
        MainActivity main = onTheMap(9.9362, -84.0741);
        Trip trip = requestARide(main, driver);

        driverAnswers(driver, trip, 1);
        waitFor(() -> main.getFragmentManager().findFragmentByTag(DriverOnTheWayDialog.TAG) != null);
        // The dialog is read from the fragment found by its tag, since DriverOnTheWayDialog is
        // shown as a fragment.
        android.app.Dialog onTheWay = ((DriverOnTheWayDialog) main.getFragmentManager().findFragmentByTag(DriverOnTheWayDialog.TAG)).getDialog();
        assertEquals("Dora Test", ((TextView) onTheWay.findViewById(R.id.driverNameTxt)).getText().toString());
        // The driver moves; the rider's map follows his car only.
        api("/users/updateGeo?latitude=9.9363&longitude=-84.0742", "secret", dora);
        GoogleMap map = map(main);
        // Each refresh fetches the driver, then starts the next; time passes until one shows him moved.
        waitFor(() -> {
            passSeconds(1);
            return map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 9.9363;
        });
        // With the driver on the way, the status button now offers to cancel the trip.
        assertEquals(main.getString(R.string.cancel_trip), ((TextView) main.findViewById(R.id.statusBtn)).getText().toString());
    }

    @Test
    public void aRejectedRequestAsksToTryAnotherDriver() throws Exception {
        TripSocket driver = new TripSocket(dora);
        MainActivity main = onTheMap(9.9362, -84.0741);
        Trip trip = requestARide(main, driver);
        driverAnswers(driver, trip, 5);
        // message() is compared with the rejection text once it has shown up; the negative button
        // below is its "no" answer.
        waitFor(() -> main.getString(R.string.trip_rejected_by_driver).equals(message()));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining clears the active trip and marks Dora locally with rejectedTrip, which
        // RulesTest shows keeps her out of the next request until the rejects are cleared.
        assertNull(Trip.getActiveTrip(User.getCurrentUser()));
        assertEquals(Generics.YES, User.getUserByName("Dora", "Test").rejectedTrip);
    }

    @Test
    public void anUnansweredRequestTimesOut() throws Exception {
        TripSocket driver = new TripSocket(dora);
        MainActivity main = onTheMap(9.9362, -84.0741);
        Trip trip = requestARide(main, driver);
        // 41 seconds pass with no answer from Dora; the app must then show the time-out message
        // and the server must record status 7 for the trip.
        passSeconds(41);
        waitFor(() -> main.getString(R.string.trip_time_out_msg)
                .equals(message()));
        waitFor(() -> "7".equals(status(trip.tripId)));
    }

    @Test
    public void withNoDriverAroundTheRiderIsAskedToTryAgain() throws Exception {
        // This spot is at least about 7.5 km from every driver (Dino about 7.5, Dora about 8.3,
        // Fabi about 10.6), and the test expects no driver to be found there.
        MainActivity main = onTheMap(9.9981, -84.1170);
        click(main, R.id.statusBtn);
        tap(dialog(main, RequestConfirmationDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> main.getString(R.string.couldnt_find_driver)
                .equals(message()));
        assertNull(Trip.getActiveTrip(User.getCurrentUser()));
        // The address was asked for in the device's language, by its code.
        assertTrue(SERVER.requests.toString().contains("/maps/api/geocode/json?latlng=9.9981%2C-84.117&language=en&"));
    }

    @Test
    public void cancelsTheTrip() throws Exception {
        TripSocket driver = new TripSocket(dora);
        MainActivity main = onTheMap(9.9362, -84.0741);
        Trip trip = requestARide(main, driver);
        driverAnswers(driver, trip, 1);
        waitFor(() -> main.getFragmentManager().findFragmentByTag(DriverOnTheWayDialog.TAG) != null);
        // With a driver on the way, the status button first asks for confirmation; only the
        // positive answer makes the server record status 4.
        click(main, R.id.statusBtn);
        assertEquals(main.getString(R.string.cancel_trip_check),
                message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "4".equals(status(trip.tripId)));
        assertEquals(main.getString(R.string.request_driver), ((TextView) main.findViewById(R.id.statusBtn)).getText().toString());
    }

    @Test
    public void ratesTheEndedTrip() throws Exception {
        TripSocket driver = new TripSocket(dora);
        MainActivity main = onTheMap(9.9362, -84.0741);
        Trip trip = requestARide(main, driver);
        driverAnswers(driver, trip, 1);
        waitFor(() -> main.getFragmentManager().findFragmentByTag(DriverOnTheWayDialog.TAG) != null);
        // Status 6 from the driver brings up the rating card.
        driverAnswers(driver, trip, 6);
        waitFor(() -> main.findViewById(R.id.messageCardLayout).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.how_was_your_trip), ((TextView) main.findViewById(R.id.messageTxt)).getText().toString());
        // Sending without stars is refused with a toast and leaves the card open.
        click(main, R.id.posBtn);
        assertEquals(main.getString(R.string.no_rating_error), toast());
        ((RatingBar) main.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) main.findViewById(R.id.reviewTxt)).setText("Muy bien");
        click(main, R.id.posBtn);
        assertEquals(View.GONE, main.findViewById(R.id.messageCardLayout).getVisibility());
        // String.valueOf on the JSON element gives "4" only for a whole-number value; a grade
        // stored as 4.0 would print "4.0" and keep the wait going.
        waitFor(() -> "4".equals(String.valueOf(api("/trip/get?tripId=" + trip.tripId).getAsJsonArray("value").get(0).getAsJsonObject().get("grade"))));
        // A delta of 0 requires the driver's average grade on the server to be exactly 4.0.
        assertEquals(4.0, (Double) SERVER.userBySecret(dora).get("avgDriverGrade"), 0);
    }

    @Test
    public void welcomesOnceAfterLogin() throws Exception {
        User rider = signIn(riderSecret);
        // The welcome flag is set locally after sign-in, so launching is what shows
        // WelcomeActivity and clears the flag.
        rider.showWelcome = Generics.YES;
        rider.save();
        MainActivity main = launchMain();
        assertEquals(WelcomeActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(User.getCurrentUser().needShowWecome());
    }

    @Test
    public void aForcedPasswordChangeComesFirst() throws Exception {
        // Flag 4 is set on the server before sign-in, so the change-password dialog must already
        // be there when MainActivity is launched.
        api("/users/flag?flagId=4&flagValue=1", "secret", riderSecret);
        signIn(riderSecret);
        MainActivity main = launchMain();
        assertNotNull(main.getFragmentManager().findFragmentByTag(ChangePasswordDialog.TAG));
    }

    @Test
    public void aLoginOnAnotherDeviceLogsThisOneOut() throws Exception {
        signIn(riderSecret);
        ActivityController<MainActivity> controller = launchMainController();
        // Flag 7 names another device; the pause, stop and start cycle is what makes the app
        // notice, sign the rider out and start LoginActivity.
        api("/users/flag?flagId=7&flagValue=other-device", "secret", riderSecret);
        controller.pause().stop().start();
        waitFor(() -> User.getCurrentUser() == null);
        assertEquals(cr.ole.appxi.ui.activity.LoginActivity.class.getName(),
                Shadows.shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerAndTheInboxBadgeFollowTheRider() throws Exception {
        User rider = signIn(riderSecret);
        cr.ole.appxi.db.Message.newMessageReceived("Hola", "Bienvenida", rider);
        MainActivity main = launchMain();
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_item_search).isVisible());
        assertTrue(drawer.findItem(R.id.nav_item_trips).isVisible());
        // The chart and change-status items stay hidden for this account, while search and trips
        // are shown.
        assertFalse(drawer.findItem(R.id.nav_item_chart).isVisible());
        assertFalse(drawer.findItem(R.id.nav_item_change_status).isVisible());
        // A RoboMenu lets the test call onCreateOptionsMenu itself and look at the items it sets
        // up.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_inbox_nb).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_inbox));
        assertEquals(MessagesActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_item_profile));
        assertEquals(ProfileActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
