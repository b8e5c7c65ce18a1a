/*
 * Runs the database rules behind the background jobs directly on local rows and on the test
 * server, without any screen. driver() stores an available driver at a set distance with one car
 * on the road, and nearby() lists the first names returned by User.getDriversNearby in the order
 * it gives them. The tests check which drivers count as nearby, how a Filter and the
 * filtro_max_pasajeros parameter pick cars by feature and seat count, that a server answer keeps
 * unsent local edits, that the car and message jobs send a refused item only once, and what
 * deleting a car leaves in its trips.
 */
package cr.ole.appxi;

import org.junit.Before;
import org.junit.Test;

import com.path.android.jobqueue.JobManager;

import java.util.ArrayList;
import java.util.List;

import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Filter;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Message;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.db.UserStatus;
import cr.ole.appxi.job.SendCarsJob;
import cr.ole.appxi.job.SendMessagesJob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the jobs: which drivers count as nearby, and what a server answer may overwrite. */
public class RulesTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        loadLists();
    }

    /**
     * Every driver is stored at the same coordinates and AVAILABLE; what sets them apart is the
     * distance, the seat count and the all-wheel-drive flag of the one car.
     */
    private static User driver(String name, double distance, int passengers, boolean awd) {
        User driver = User.newUser(null, name, "Test", name + "@example.com", "", Generics.YES, Generics.NO, Generics.YES,
                9.9, -84.0, null, null, null, null, UserStatus.AVAILABLE, name, null, null, "M", null, Generics.NO,
                5d, Generics.YES, null, null);
        // Distance is set on the row itself, not worked out from the coordinates, and
        // getDriversNearby orders and limits by it.
        driver.distance = distance;
        driver.save();
        Car car = Car.newCar(null, "P-" + name, "Kia", "Rio", 2015, driver, Generics.booleanToInteger(awd), Generics.NO,
                Generics.NO, Generics.NO, Generics.NO, Generics.NO, passengers, Generics.NO, Generics.NO, Generics.NO,
                Generics.NO, Generics.NO);
        // The car put on the road is the one onRoadCar() returns later, and the one
        // getDriversNearby lists.
        car.setOnRoad(true);
        return driver;
    }

    private static List<String> nearby(Filter filter, boolean rejects) {
        List<String> names = new ArrayList<>();
        for (Car car : User.getDriversNearby(filter, rejects)) {
            names.add(car.user.firstName);
        }
        return names;
    }

    @Test
    public void nearbyDriversAreAvailableWithinTheDistanceNearestFirst() {
        driver("Ana", 2.5, 4, false);
        driver("Beto", 0.4, 4, false);
        driver("Caro", 7.0, 4, false);
        User busy = driver("Dani", 1.0, 4, false);
        busy.driverStatus = UserStatus.getUserStatus(UserStatus.BUSY);
        busy.save();
        User rejecting = driver("Eva", 1.5, 4, false);
        rejecting.rejectedTrip = Generics.YES;
        rejecting.save();
        // Caro (7.0) is too far, busy Dani is left out, and the rest come nearest first: Beto 0.4,
        // Eva 1.5, Ana 2.5.
        assertEquals("[Beto, Eva, Ana]", nearby(null, false).toString());
        // When asking a driver, one who rejected a trip is passed over until the rejects are cleared.
        assertEquals("[Beto, Ana]", nearby(null, true).toString());
        User.clearRejects();
        assertEquals("[Beto, Eva, Ana]", nearby(null, true).toString());
    }

    @Test
    public void theFilterAsksForFeaturesAndSeats() {
        driver("Ana", 1.0, 4, true);
        driver("Beto", 2.0, 6, false);
        driver("Caro", 3.0, 12, true);
        // A maximum stored as a decimal is not a whole count: the default (10) is used.
        Parameter.newParameter("filtro_max_pasajeros", "10.5");
        // The first Filter flag asks for all-wheel drive: Ana and Caro were built with it, Beto
        // without.
        assertEquals("[Ana, Caro]", nearby(new Filter(true, false, false, false, false, false, false, false, false, false, 0, false), false).toString());
        // Below the maximum (10) the seats are a minimum; at it, more than that are needed.
        assertEquals("[Beto, Caro]", nearby(new Filter(false, false, false, false, false, false, false, false, false, false, 6, false), false).toString());
        // With the default maximum of 10, asking for 6 seats takes Beto (6) and Caro (12), while
        // asking for 10 needs more than 10, which leaves only Caro.
        assertEquals("[Caro]", nearby(new Filter(false, false, false, false, false, false, false, false, false, false, 10, false), false).toString());
    }

    @Test
    public void aServerAnswerLeavesUnsentEditsAloneAndBringsTheCars() throws Exception {
        String secret = newDriver("Dora", 9.9365, -84.0745, "AAA-111", true);
        User dora = signIn(secret);
        assertEquals("AAA-111", dora.onRoadCar().plateNumber);
        dora.firstName = "Dorita";
        // profileChanged marks the edit as not yet sent, and that is what keeps "Dorita" in place
        // when the server's answer arrives.
        dora.profileChanged = Generics.YES;
        dora.save();
        // The date pattern must match the dates in the server's JSON, or Gson throws while parsing
        // the answer.
        UserResponse answer = new com.google.gson.GsonBuilder().setDateFormat("yyyy'-'MM'-'dd HH:mm:ss").create()
                .fromJson(api("/users/" + secret).getAsJsonArray("value").get(0), UserResponse.class);
        assertEquals("Dorita", answer.toUser().firstName);
    }

    @Test
    public void whatTheServerRefusesWaitsForTheNextRunInsteadOfGoingAgainAndAgain() throws Exception {
        User ana = driver("Ana", 1.0, 4, false);
        Message.newMessageToSend("Hola", "Una consulta", ana);
        JobManager jobs = AppxiApplication.getInstance().getJobManager();
        jobs.addJob(new SendCarsJob());
        jobs.addJob(new SendMessagesJob());
        // Both jobs must have sent once; the second passes the message to a driver built by
        // driver(), never stored on the server.
        waitFor(() -> sent("/cars/add") > 0 && sent("/message/put") > 0);
        // The pause gives any repeated attempt time to show up as a second request in the counts
        // below.
        Thread.sleep(1000);
        assertEquals(1, sent("/cars/add"));
        assertEquals(1, sent("/message/put"));
    }

    private static long sent(String path) {
        // Counts the server's recorded requests whose path starts with /api/v1 followed by the
        // given endpoint.
        return SERVER.requests.stream().filter(request -> request.startsWith("/api/v1" + path)).count();
    }

    @Test
    public void aDeletedCarLeavesItsTripsWithoutCar() {
        User ana = driver("Ana", 1.0, 4, false);
        Car car = ana.onRoadCar();
        Trip trip = Trip.newTrip(7, ana, null, 6, null, null, null, null, null, car, "Sabana", null, null);
        // The trip outlives its car: the car link turns null and the driver stays; this rests on
        // the foreign keys that ActiveAndroid.initialize turns on.
        car.delete();
        assertNull(Trip.getTrip(trip.tripId).car);
        assertEquals("Ana", Trip.getTrip(trip.tripId).taxiDriver.firstName);
    }
}
