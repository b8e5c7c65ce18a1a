// Stub server: a small working replacement for the servers the app talks to and that can't be had
// here. On one port of 127.0.0.1 it serves the app's REST API (/api/v1), the trip websocket
// (/socket?secret=...), the Costa Rica places API (/crservice/*.php), reverse geocoding
// (/maps/api/geocode/json), the photo upload (/upload) and the pictures (/files?blob-key=...).
// State lives in memory, seeded from seed.json beside this file. Pushes are only logged: push
// delivery is a service that can't be had.
//
// Run: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test [-Dport=8080]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.Buffer;

public class StubServer extends Dispatcher {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final int FINISHED = 6;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final MockWebServer server = new MockWebServer();
    private final JsonObject seed;
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final List<Map<String, Object>> cars = new ArrayList<>();
    private final List<Map<String, Object>> trips = new ArrayList<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    /** Every request line served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Pushes asked for, in order: channel, message, value. */
    public final List<String> pushes = new ArrayList<>();
    /** While set, a driver's /taxi/currentTrip waits for it to open before it is answered. */
    private volatile CountDownLatch pollGate;
    private final AtomicInteger heldPolls = new AtomicInteger();

    public StubServer() {
        seed = gson.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8), JsonObject.class);
        server.setDispatcher(this);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer();
        stub.start(Integer.getInteger("port", 8080));
        System.out.println("Stub server on " + stub.url() + "; point the app at it with:");
        for (Map.Entry<String, String> setting : stub.settings().entrySet()) {
            System.out.println("  -D" + setting.getKey() + "=" + setting.getValue());
        }
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** Forgets every account, car, trip, message, file and push (tests start from the seed). */
    public synchronized void reset() {
        users.clear();
        cars.clear();
        trips.clear();
        messages.clear();
        files.clear();
        pushes.clear();
        requests.clear();
        releasePolls();
    }

    /** Holds every driver's polling of /taxi/currentTrip at the server until releasePolls (8 s at most, within the app's read timeout). */
    public void holdPolls() {
        pollGate = new CountDownLatch(1);
    }

    public void releasePolls() {
        CountDownLatch gate = pollGate;
        pollGate = null;
        if (gate != null) {
            gate.countDown();
        }
    }

    /** How many polls wait at the server now. */
    public int heldPolls() {
        return heldPolls.get();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The app's settings (system properties) that point it at this server. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("appxi.api.url", url() + "/api/v1");
        settings.put("appxi.ole.url", url() + "/crservice");
        settings.put("appxi.maps.url", url() + "/maps/api");
        settings.put("appxi.socket.url", "ws://127.0.0.1:" + server.getPort() + "/socket");
        settings.put("appxi.files.url", url() + "/files?blob-key=");
        settings.put("appxi.pictures.url", url() + "/files?blob-key=");
        return settings;
    }

    public void pointAppHere() {
        for (Map.Entry<String, String> setting : settings().entrySet()) {
            System.setProperty(setting.getKey(), setting.getValue());
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        CountDownLatch gate = pollGate;
        if (gate != null && request.getPath().startsWith("/api/v1/taxi/currentTrip")) {
            heldPolls.incrementAndGet();
            gate.await(8, TimeUnit.SECONDS);
            heldPolls.decrementAndGet();
        }
        return answer(request);
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String target = request.getPath();
        requests.add(target);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        try {
            if (path.startsWith("/api/v1/")) {
                return api(path.substring("/api/v1".length()), query, request);
            } else if (path.startsWith("/crservice/")) {
                return json(places(path.substring("/crservice/".length()), query));
            } else if (path.equals("/maps/api/geocode/json")) {
                return json(geocode(query.get("latlng")));
            } else if (path.equals("/upload")) {
                return upload(request);
            } else if (path.equals("/files")) {
                byte[] file = files.get(query.get("blob-key"));
                return file == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(file));
            } else if (path.equals("/socket")) {
                return new MockResponse().withWebSocketUpgrade(socket(query.get("secret")));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---------------------------------------------------------------- REST API

    private MockResponse api(String path, Map<String, String> q, RecordedRequest request) {
        Map<String, Object> me = userBySecret(request.getHeader("secret"));
        switch (path) {
            case "/countries":
                return ok(seed.get("countries"));
            case "/identifierTypes":
                return ok(seed.get("identificationTypes"));
            case "/request/status":
                return ok(seed.get("requestStatuses"));
            case "/users/statuses":
                return ok(seed.get("userStatuses"));
            case "/params/get":
                return ok(parameters(q.get("paramKey")));
            case "/users/login":
                return login(request.getHeader("identifier"), request.getHeader("password"), request.getHeader("facebookId"));
            case "/users/register":
                return register(q);
            case "/users/update":
                return me == null ? noUser() : ok(list(publicUser(writeProfile(me, q))));
            case "/users/flag":
                return me == null ? noUser() : ok(list(publicUser(userFlag(me, integer(q.get("flagId")), q.get("flagValue")))));
            case "/users/updateGeo":
                if (me == null) {
                    return noUser();
                }
                me.put("latitude", decimal(q.get("latitude")));
                me.put("longitude", decimal(q.get("longitude")));
                return ok(list(publicUser(me)));
            case "/users/update/password":
                if (me == null) {
                    return noUser();
                }
                me.put("password", q.get("password"));
                me.put("changePassword", false);
                return ok(list(publicUser(me)));
            case "/users/rp":
                return requestPassword(q.get("identifier"));
            case "/users/photo/url":
                return ok(url() + "/upload");
            case "/users/trips":
                return ok(finishedTrips(userBySecret(q.get("secret")), integer(q.get("n"))));
            case "/cars/get":
                return me == null ? noUser() : ok(carsOf(me, false));
            case "/cars/add":
            case "/cars/update":
                return me == null ? noUser() : ok(list(writeCar(me, q)));
            case "/cars/flag":
                return me == null ? noUser() : ok(carFlag(me, integer(q.get("car")), integer(q.get("flag")), integer(q.get("value"))));
            case "/taxis/near":
                return ok(nearby(userById(integer(q.get("userId"))), integer(q.get("distance")),
                        integer(q.get("resultLimit")), integer(q.get("mode"))));
            case "/taxi/request":
                return me == null ? noUser() : ok(requestTrip(me, userBySecret(q.get("taxiId")), q.get("userAddress")));
            case "/taxi/currentTrip":
                return ok(currentTrip(userBySecret(q.get("taxiSecret"))));
            case "/trip/get":
                return ok(tripList(trip(integer(q.get("tripId")))));
            case "/taxi/acceptOrDeny":
                return ok(tripList(setTripStatus(trip(integer(q.get("tripId"))), integer(q.get("responseStatus")))));
            case "/trip/review":
                return ok(tripList(review(trip(integer(q.get("tripId"))), userBySecret(request.getHeader("userSecret")),
                        integer(q.get("grade")), q.get("comments"))));
            case "/taxi/stats":
                return ok(stats(userBySecret(q.get("taxiSecret")), q.get("date")));
            case "/message/put":
                return me == null ? noUser() : ok(list(message(me, q.get("title"), q.get("message"))));
            case "/customPush":
                pushes.add(q.get("channel") + " | " + q.get("message") + " | " + q.get("value"));
                System.out.println("push to " + q.get("channel") + ": " + q.get("message") + " " + q.get("value"));
                return ok("OK");
        }
        if (path.startsWith("/users/")) {
            Map<String, Object> user = userBySecret(path.substring("/users/".length()));
            return user == null ? noUser() : ok(list(publicUser(user)));
        }
        return new MockResponse().setResponseCode(404);
    }

    private JsonArray parameters(String key) {
        JsonArray result = new JsonArray();
        for (JsonElement parameter : seed.getAsJsonArray("parameters")) {
            if (key == null || key.isEmpty() || key.equals(parameter.getAsJsonObject().get("paramKey").getAsString())) {
                result.add(parameter);
            }
        }
        return result;
    }

    private MockResponse login(String identifier, String password, String facebookId) {
        for (Map<String, Object> user : users) {
            boolean byFacebook = facebookId != null && !facebookId.isEmpty() && facebookId.equals(user.get("facebookId"));
            boolean byIdentifier = identifier != null && !identifier.isEmpty()
                    && (identifier.equalsIgnoreCase((String) user.get("email")) || identifier.equals(user.get("phoneNumber")))
                    && password != null && password.equals(user.get("password"));
            if (byFacebook || byIdentifier) {
                return ok(list(publicUser(user)));
            }
        }
        return envelope("NOT_FOUND", 404, 0, "Check your e-mail or phone number and your password", new ArrayList<>());
    }

    private MockResponse register(Map<String, String> q) {
        String email = q.get("mail");
        if (email != null && !email.isEmpty()) {
            for (Map<String, Object> user : users) {
                if (email.equalsIgnoreCase((String) user.get("email"))) {
                    return envelope("The e-mail " + email + " is already registered", 409, 0, null, new ArrayList<>());
                }
            }
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", users.size() + 1);
        user.put("secret", UUID.randomUUID().toString().replace("-", ""));
        user.put("createdDate", now());
        boolean driver = "1".equals(q.get("userType"));
        user.put("driver", driver);
        user.put("enabled", true);
        user.put("driverEnabled", false);
        user.put("logged", false);
        user.put("changePassword", false);
        user.put("driverStatus", 3);
        user.put("avgDriverGrade", 5.0);
        user.put("facebookId", "0".equals(q.get("facebookId")) ? null : q.get("facebookId"));
        writeProfile(user, q);
        users.add(user);
        return ok(list(publicUser(user)));
    }

    private Map<String, Object> writeProfile(Map<String, Object> user, Map<String, String> q) {
        user.put("firstName", q.get("first"));
        user.put("lastName", q.get("last"));
        user.put("email", q.get("mail"));
        if (q.get("password") != null) {
            user.put("password", q.get("password"));
        }
        user.put("phoneNumber", q.get("telephone"));
        user.put("identificationType", integer(q.get("identificationType")));
        user.put("identification", q.get("id"));
        user.put("driverLicense", q.get("driverLicense"));
        user.put("gender", q.get("gender"));
        user.put("birthday", q.get("birthday") == null ? null : q.get("birthday") + " 00:00:00");
        return user;
    }

    private static final String[] USER_FLAGS = {null, "enabled", "driver", "logged", "changePassword", "driverEnabled",
            "driverStatus", "deviceId", "provincia", "canton", "distrito", "country"};

    private Map<String, Object> userFlag(Map<String, Object> user, Integer flag, String value) {
        if (flag != null && flag > 0 && flag < USER_FLAGS.length) {
            String name = USER_FLAGS[flag];
            if (flag <= 5) {
                user.put(name, "1".equals(value));
            } else if (flag == 7) {
                user.put(name, value);
            } else {
                user.put(name, integer(value));
            }
        }
        return user;
    }

    private MockResponse requestPassword(String identifier) {
        for (Map<String, Object> user : users) {
            if (identifier != null && (identifier.equalsIgnoreCase((String) user.get("email")) || identifier.equals(user.get("phoneNumber")))) {
                String password = UUID.randomUUID().toString().substring(0, 8);
                user.put("password", md5(password));
                user.put("changePassword", true);
                System.out.println("new password for " + identifier + ": " + password);
                return envelope("OK", 200, 1, null, "A new password was sent to " + identifier);
            }
        }
        return envelope("ERROR: no user with " + identifier, 404, 0, null, null);
    }

    // ---------------------------------------------------------------- cars

    private static final String[] CAR_FLAGS = {null, "enabledFlag", "onroadFlag", "offRoadFlag", "creditCardFlag",
            "handicapFlag", "bikeFlag", "suitCaseFlag", "pickupFlag", "numPassengers", "deletedFlag", "bilingualFlag",
            "airConditionerFlag", "acceptDollarsFlag", "petFriendlyFlag", "wiFiFlag"};

    private Map<String, Object> writeCar(Map<String, Object> owner, Map<String, String> q) {
        Map<String, Object> car = q.containsKey("carId") ? car(integer(q.get("carId"))) : null;
        if (car == null) {
            car = new LinkedHashMap<>();
            car.put("carId", cars.size() + 1);
            car.put("userId", owner.get("userId"));
            for (int flag = 1; flag < CAR_FLAGS.length; flag++) {
                car.put(CAR_FLAGS[flag], 0);
            }
            car.put("enabledFlag", 1);
            cars.add(car);
        }
        car.put("plateNumber", q.get("plate"));
        car.put("brand", q.get("brand"));
        car.put("model", q.get("model"));
        car.put("year", integer(q.get("year")));
        car.put("type", q.get("type"));
        return car;
    }

    private List<Map<String, Object>> carFlag(Map<String, Object> owner, Integer carId, Integer flag, Integer value) {
        Map<String, Object> car = car(carId);
        if (car == null || !car.get("userId").equals(owner.get("userId")) || flag == null || flag < 1 || flag >= CAR_FLAGS.length) {
            return new ArrayList<>();
        }
        car.put(CAR_FLAGS[flag], value);
        return list(car);
    }

    private Map<String, Object> car(Integer carId) {
        for (Map<String, Object> car : cars) {
            if (car.get("carId").equals(carId)) {
                return car;
            }
        }
        return null;
    }

    private List<Map<String, Object>> carsOf(Map<String, Object> owner, boolean onRoadOnly) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> car : cars) {
            if (car.get("userId").equals(owner.get("userId")) && !Integer.valueOf(1).equals(car.get("deletedFlag"))
                    && (!onRoadOnly || Integer.valueOf(1).equals(car.get("onroadFlag")))) {
                result.add(car);
            }
        }
        return result;
    }

    /**
     * Available, enabled drivers with a car on the road, within the distance (km, or miles in mode
     * 1) of the rider's last position, nearest first.
     */
    private List<Map<String, Object>> nearby(Map<String, Object> rider, Integer distance, Integer limit, Integer mode) {
        List<Map<String, Object>> found = new ArrayList<>();
        if (rider == null || rider.get("latitude") == null || rider.get("longitude") == null) {
            return found;
        }
        double max = distance == null ? Double.MAX_VALUE : (Integer.valueOf(1).equals(mode) ? distance * 1.609344 : distance);
        for (Map<String, Object> driver : users) {
            if (Boolean.TRUE.equals(driver.get("driver")) && Boolean.TRUE.equals(driver.get("enabled"))
                    && Boolean.TRUE.equals(driver.get("driverEnabled")) && Integer.valueOf(1).equals(driver.get("driverStatus"))
                    && driver.get("latitude") != null && driver.get("longitude") != null && !carsOf(driver, true).isEmpty()) {
                double km = km((Double) rider.get("latitude"), (Double) rider.get("longitude"),
                        (Double) driver.get("latitude"), (Double) driver.get("longitude"));
                if (km <= max) {
                    Map<String, Object> copy = publicUser(driver);
                    copy.put("distance", Integer.valueOf(1).equals(mode) ? km / 1.609344 : km);
                    found.add(copy);
                }
            }
        }
        found.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare((Double) a.get("distance"), (Double) b.get("distance"));
            }
        });
        return limit != null && found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    // ---------------------------------------------------------------- trips

    private List<Map<String, Object>> requestTrip(Map<String, Object> rider, Map<String, Object> driver, String address) {
        if (driver == null) {
            return new ArrayList<>();
        }
        Map<String, Object> trip = new LinkedHashMap<>();
        trip.put("tripId", trips.size() + 1);
        trip.put("userId", rider.get("userId"));
        trip.put("taxiDriverId", driver.get("userId"));
        List<Map<String, Object>> onRoad = carsOf(driver, true);
        trip.put("carId", onRoad.isEmpty() ? null : onRoad.get(0).get("carId"));
        trip.put("tripStatusId", 8);
        trip.put("creationDate", now());
        trip.put("startingDate", now());
        trip.put("userAddress", address);
        trips.add(trip);
        return tripList(trip);
    }

    /** The driver's latest trip, whatever its status, so a driver's device polling it sees it end. */
    private List<Map<String, Object>> currentTrip(Map<String, Object> driver) {
        Map<String, Object> current = null;
        for (Map<String, Object> trip : trips) {
            if (driver != null && trip.get("taxiDriverId").equals(driver.get("userId"))) {
                current = trip;
            }
        }
        return tripList(current);
    }

    private Map<String, Object> trip(Integer tripId) {
        for (Map<String, Object> trip : trips) {
            if (trip.get("tripId").equals(tripId)) {
                return trip;
            }
        }
        return null;
    }

    private Map<String, Object> setTripStatus(Map<String, Object> trip, Integer status) {
        if (trip != null && status != null) {
            trip.put("tripStatusId", status);
            if (status == FINISHED) {
                trip.put("paidAmount", 0.0);
            }
        }
        return trip;
    }

    /** Only the trip's rider grades it; the driver's average follows. */
    private Map<String, Object> review(Map<String, Object> trip, Map<String, Object> rider, Integer grade, String comments) {
        if (trip == null || rider == null || !trip.get("userId").equals(rider.get("userId"))) {
            return null;
        }
        trip.put("grade", grade);
        trip.put("comments", comments);
        Map<String, Object> driver = userById((Integer) trip.get("taxiDriverId"));
        double sum = 0;
        int count = 0;
        for (Map<String, Object> other : trips) {
            if (other.get("taxiDriverId").equals(driver.get("userId")) && other.get("grade") != null) {
                sum += (Integer) other.get("grade");
                count++;
            }
        }
        driver.put("avgDriverGrade", sum / count);
        return trip;
    }

    private List<Map<String, Object>> finishedTrips(Map<String, Object> rider, Integer n) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = trips.size() - 1; rider != null && i >= 0 && (n == null || result.size() < n); i--) {
            Map<String, Object> trip = trips.get(i);
            if (trip.get("userId").equals(rider.get("userId")) && Integer.valueOf(FINISHED).equals(trip.get("tripStatusId"))) {
                result.addAll(tripList(trip));
            }
        }
        return result;
    }

    /** The day's trips of a driver (date as yyyy-MM-dd), counted by status. */
    private List<Map<String, Object>> stats(Map<String, Object> driver, String date) {
        Map<Integer, Float> counts = new LinkedHashMap<>();
        for (Map<String, Object> trip : trips) {
            if (driver != null && trip.get("taxiDriverId").equals(driver.get("userId"))
                    && date != null && ((String) trip.get("creationDate")).startsWith(date)) {
                Integer status = (Integer) trip.get("tripStatusId");
                counts.put(status, counts.containsKey(status) ? counts.get(status) + 1 : 1f);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Integer, Float> count : counts.entrySet()) {
            Map<String, Object> stat = new LinkedHashMap<>();
            stat.put("tripStatusId", count.getKey());
            stat.put("description", statusName(count.getKey()));
            stat.put("count", count.getValue());
            result.add(stat);
        }
        return result;
    }

    private String statusName(int statusId) {
        for (JsonElement status : seed.getAsJsonArray("requestStatuses")) {
            if (status.getAsJsonObject().get("statusId").getAsInt() == statusId) {
                return status.getAsJsonObject().get("name").getAsString();
            }
        }
        return String.valueOf(statusId);
    }

    /** A trip as the app reads it: rider, driver and car embedded. */
    private List<Map<String, Object>> tripList(Map<String, Object> trip) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (trip != null) {
            Map<String, Object> copy = new LinkedHashMap<>(trip);
            copy.put("user", publicUser(userById((Integer) trip.get("userId"))));
            copy.put("taxiDriver", publicUser(userById((Integer) trip.get("taxiDriverId"))));
            copy.put("car", trip.get("carId") == null ? null : car((Integer) trip.get("carId")));
            result.add(copy);
        }
        return result;
    }

    private Map<String, Object> message(Map<String, Object> user, String title, String body) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("messageId", messages.size() + 1);
        message.put("userId", user.get("userId"));
        message.put("title", title);
        message.put("message", body);
        messages.add(message);
        return message;
    }

    // ---------------------------------------------------------------- places and geocoding

    private JsonArray places(String file, Map<String, String> q) {
        JsonArray result = new JsonArray();
        Integer provincia = integer(q.get("provincia"));
        Integer canton = integer(q.get("canton"));
        for (JsonElement p : seed.getAsJsonArray("provinces")) {
            JsonObject province = p.getAsJsonObject();
            int provinceId = province.get("numeroProvincia").getAsInt();
            if (provincia != null && provincia != provinceId) {
                continue;
            }
            if (file.equals("provincias.php")) {
                result.add(place(provinceId, null, null, province));
                continue;
            }
            for (JsonElement c : province.getAsJsonArray("cantones")) {
                JsonObject cantonRow = c.getAsJsonObject();
                int cantonId = cantonRow.get("numeroCanton").getAsInt();
                if (file.equals("cantones.php")) {
                    result.add(place(provinceId, cantonId, null, cantonRow));
                } else if (file.equals("distritos.php") && canton != null && canton == cantonId) {
                    for (JsonElement d : cantonRow.getAsJsonArray("distritos")) {
                        result.add(place(provinceId, cantonId, d.getAsJsonObject().get("numeroDistrito").getAsInt(), d.getAsJsonObject()));
                    }
                }
            }
        }
        return result;
    }

    private JsonObject place(Integer province, Integer canton, Integer district, JsonObject row) {
        JsonObject place = new JsonObject();
        place.addProperty("numeroProvincia", province);
        if (canton != null) {
            place.addProperty("numeroCanton", canton);
        }
        if (district != null) {
            place.addProperty("numeroDistrito", district);
        }
        place.addProperty("nombre", row.get("nombre").getAsString());
        return place;
    }

    /** The address of the district nearest to "lat,lng". */
    private Map<String, Object> geocode(String latlng) {
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> results = new ArrayList<>();
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        // Without a latlng this answers ZERO_RESULTS, while Google's geocoding service answers
        // INVALID_REQUEST.
        if (parts.length == 2) {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            String best = null;
            double bestKm = Double.MAX_VALUE;
            for (JsonElement p : seed.getAsJsonArray("provinces")) {
                for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cantones")) {
                    for (JsonElement d : c.getAsJsonObject().getAsJsonArray("distritos")) {
                        JsonObject district = d.getAsJsonObject();
                        double km = km(lat, lng, district.get("lat").getAsDouble(), district.get("lng").getAsDouble());
                        if (km < bestKm) {
                            bestKm = km;
                            best = district.get("nombre").getAsString() + ", " + c.getAsJsonObject().get("nombre").getAsString()
                                    + ", " + p.getAsJsonObject().get("nombre").getAsString() + ", Costa Rica";
                        }
                    }
                }
            }
            // Unlike Google's geocoding service, which returns several results with address
            // components, geometry and place ids, this gives one result holding only
            // formatted_address, and a point anywhere gets the nearest seeded district.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("formatted_address", best);
            results.add(result);
        }
        answer.put("results", results);
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- photos

    /** Multipart form with the parts "file" and "userSecret": the file becomes the user's picture. */
    private MockResponse upload(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return new MockResponse().setResponseCode(400);
        }
        byte[] body = request.getBody().readByteArray();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String secret = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (headers.contains("name=\"userSecret\"")) {
                secret = content;
            } else if (headers.contains("name=\"file\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        Map<String, Object> user = userBySecret(secret);
        if (user == null || file == null) {
            return new MockResponse().setResponseCode(400);
        }
        String key = UUID.randomUUID().toString();
        files.put(key, file);
        user.put("pictureKey", key);
        return new MockResponse().setBody("{\"pictureKey\":\"" + key + "\"}");
    }

    // ---------------------------------------------------------------- websocket

    /** Each trip message is relayed to the connected user whose secret is its "to". */
    private WebSocketListener socket(final String secret) {
        return new WebSocketListener() {
            private WebSocket open;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open = webSocket;
                sockets.put(secret, webSocket);
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                String text = message.string();
                message.close();
                JsonObject json = gson.fromJson(text, JsonObject.class);
                WebSocket to = json.has("to") ? sockets.get(json.get("to").getAsString()) : null;
                System.out.println("socket " + secret + " -> " + (to != null ? "relayed: " : "nobody to relay to: ") + text);
                if (to != null) {
                    to.sendMessage(RequestBody.create(WebSocket.TEXT, text));
                }
            }

            @Override
            public void onPong(Buffer payload) {
            }

            // A user's newer socket stays when his older one closes.
            @Override
            public void onClose(int code, String reason) {
                sockets.remove(secret, open);
            }

            @Override
            public void onFailure(IOException e, Response response) {
                sockets.remove(secret, open);
            }
        };
    }

    /** Whether the user with this secret has the trip socket open. */
    public boolean isConnected(String secret) {
        return sockets.containsKey(secret);
    }

    // ---------------------------------------------------------------- helpers

    public synchronized Map<String, Object> userBySecret(String secret) {
        for (Map<String, Object> user : users) {
            if (secret != null && secret.equals(user.get("secret"))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> userById(Integer userId) {
        for (Map<String, Object> user : users) {
            if (user.get("userId").equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /** A copy to send: what the app keeps of a user; a driver's cars come with him. */
    private Map<String, Object> publicUser(Map<String, Object> user) {
        if (user == null) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<>(user);
        if (Boolean.TRUE.equals(user.get("driver"))) {
            copy.put("cars", carsOf(user, false));
        }
        return copy;
    }

    private static <T> List<T> list(T item) {
        List<T> list = new ArrayList<>();
        if (item != null) {
            list.add(item);
        }
        return list;
    }

    private MockResponse ok(Object value) {
        int count = value instanceof List ? ((List<?>) value).size() : value instanceof JsonArray ? ((JsonArray) value).size() : 1;
        return envelope("OK", 200, count, null, value);
    }

    private MockResponse noUser() {
        return envelope("ERROR: unknown user", 401, 0, null, new ArrayList<>());
    }

    private MockResponse envelope(String reason, int code, int updated, String suggestion, Object value) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("mainReason", reason);
        envelope.put("responseCode", code);
        envelope.put("updatedRegisters", updated);
        envelope.put("suggestion", suggestion);
        envelope.put("value", value);
        return json(envelope);
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static Integer integer(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double decimal(String value) {
        try {
            return value == null ? null : Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now() {
        return new SimpleDateFormat(DATE, Locale.US).format(new Date());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
