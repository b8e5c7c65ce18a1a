/*
 * Keeps the local record of a passenger or driver in an ActiveAndroid table, and keeps its flags,
 * position and driver status in step with the Appxi REST API and Parse push channels. Flag-like
 * state is stored as Integer columns, read through Generics.integerToBoolean, and most setters
 * save the row at once. login and logout change the logged flag, reset push subscriptions and
 * report flags to the server, and getCurrentUser later finds the row whose logged flag is YES.
 * newUser inserts or updates a row from server data, and getDriversNearby joins cars to their
 * drivers, filters them and orders them by distance.
 */
package cr.ole.appxi.db;

import android.content.Context;
import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Car rows point back to a user through their user column, which both cars() and the join in
 * getDriversNearby rely on.
 */
@Table(name = "User")
public class User extends Model {

    /**
     * Gender codes are stored verbatim in the gender column.
     */
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";

    /**
     * Broadcast channels: login subscribes to exactly one of these, chosen by isDriver, alongside
     * the per-user channel.
     */
    public static final String PUSH_USER_CHANNEL = "ausuarios";
    public static final String PUSH_DRIVER_CHANNEL = "ataxistas";

    /**
     * Server-side id, indexed but not unique; newUser tries this key first when looking for an
     * existing row.
     */
    @Column(name = "userId", unique = false, index = true)
    public Integer userId;

    /**
     * Queries compare these Integer flags directly with Generics.YES or NO, so any other stored
     * value matches neither condition in those queries.
     */
    @Column(name = "driver")
    public Integer driver;

    @Column(name = "firstName")
    public String firstName;

    @Column(name = "lastName")
    public String lastName;

    @Column(name = "email")
    public String email;

    @Column(name = "password")
    public String password;

    @Column(name = "enabled")
    public Integer enabled;

    @Column(name = "changePassword")
    public Integer changePassword;

    /**
     * getPosition returns null unless both coordinates are set, and neither setPosition nor
     * newUser changes them while shouldStopSendingLocation is true.
     */
    @Column(name = "latitude")
    public Double latitude;

    @Column(name = "longitude")
    public Double longitude;

    @Column(name = "phoneNumber")
    public String phoneNumber;

    @Column(name = "createdDated")
    public Date createdDated;

    @Column(name = "logged")
    public Integer logged;

    /**
     * Only read here: getDriversNearby keeps drivers with 0 < distance <=
     * Parameter.getDistanceForDriversNearby() and sorts by it, so a null or zero distance leaves a
     * driver out.
     */
    @Column(name = "distance")
    public Double distance;

    /**
     * Raw status id kept beside the driverStatus relation; setDriverStatus and changeUserFlag
     * write both, and setDriverStatus sends this id to the server.
     */
    @Column(name = "driverStatusId")
    public Integer driverStatusId;

    /**
     * Passed to every API call made here, and appended to "a" to form the per-user push channel.
     */
    @Column(name = "secret")
    public String secret;

    /**
     * Set to YES by login and to NO by logout; read through needShowWecome.
     */
    @Column(name = "showWelcome")
    public Integer showWelcome;

    @Column(name = "country")
    public Country country;

    @Column(name = "gender")
    public String gender;

    @Column(name = "loggedInOtherDevice")
    public Integer loggedInOtherDevice;

    @Column(name = "driverEnabled")
    public Integer driverEnabled;

    /**
     * On delete the reference becomes null, which getNextStatus treats the same as a status that
     * is not available.
     */
    @Column(name = "driverStatus", onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    public UserStatus driverStatus;

    @Column(name = "driverLicense")
    public String driverLicense;

    @Column(name = "provincia", onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    public Provincia provincia;

    @Column(name = "canton", onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    public Canton canton;

    @Column(name = "distrito", onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    public Distrito distrito;

    @Column(name = "identificationType", onDelete = Column.ForeignKeyAction.SET_NULL,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    public IdentificationType identificationType;

    @Column(name = "identification")
    public String identification;

    @Column(name = "birthday")
    public Date birthday;

    /**
     * NO means photoPath is still waiting to be uploaded, and getPhotosToSend selects exactly
     * those rows.
     */
    @Column(name = "photoSent")
    public Integer photoSent;

    @Column(name = "photoPath")
    public String photoPath;

    /**
     * Appended to PICTURE_URL by getPictureUrl.
     */
    @Column(name = "pictureKey")
    public String pictureKey;

    /**
     * YES marks local edits that are not yet sent; getUsersToSend selects such rows, and newUser
     * will not overwrite them.
     */
    @Column(name = "profileChanged")
    public Integer profileChanged;

    /**
     * When getDriversNearby is called with rejects true, it leaves out drivers whose flag is not
     * NO; clearRejects resets the flag on every row.
     */
    @Column(name = "rejectedTrip")
    public Integer rejectedTrip;

    @Column(name = "avgDriverGrade")
    public Double avgDriverGrade;

    @Column(name = "stopSendingLocation")
    public Integer stopSendingLocation;

    @Column(name = "facebookId")
    public String facebookId;

    /**
     * Set to YES by setDriverStatus; getUserWithStatusChaged selects these rows and
     * setDriversAsBusy puts them back to NO.
     */
    @Column(name = "statusChanged")
    public Integer statusChanged;

    @Column(name = "needUpdate")
    public Integer needUpdate;

    /**
     * Can be overridden through the appxi.files.url system property; getPictureUrl appends the key
     * with no separator, so the base has to end exactly where the key begins.
     */
    private static final String PICTURE_URL = System.getProperty("appxi.files.url", "https://files.example/serveFile?blob-key=");

    /**
     * Matches on this row's ActiveAndroid id, not on userId.
     */
    public List<Car> cars() {
        return getMany(Car.class, "user");
    }

    public User() {
        super();
    }

    /**
     * String concatenation turns a null part into the text "null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    /**
     * These getters and the ones below only convert the stored Integer; how a null flag maps is
     * decided by Generics.integerToBoolean.
     */
    public Boolean isDriver() {
        return Generics.integerToBoolean(driver);
    }

    public Boolean needShowWecome() {
        return Generics.integerToBoolean(showWelcome);
    }

    public Boolean isDriverEnabled() {
        return Generics.integerToBoolean(driverEnabled);
    }

    public Boolean isLoggedInOtherDevice() {
        return Generics.integerToBoolean(loggedInOtherDevice);
    }

    public Boolean needToChangePassword() {
        return Generics.integerToBoolean(changePassword);
    }

    public Boolean isEnabled() {
        return Generics.integerToBoolean(enabled);
    }

    public Boolean isProfileChanged() {
        return Generics.integerToBoolean(profileChanged);
    }

    public Boolean shouldStopSendingLocation() {
        return Generics.integerToBoolean(stopSendingLocation);
    }

    /**
     * For a driver the flag is forced to NO whatever the argument, so a driver never stops sending
     * location; the row is saved in both cases.
     */
    public void setStopSendingLocation(Boolean stopSending) {
        if (!isDriver()) {
            stopSendingLocation = Generics.booleanToInteger(stopSending);
        } else {
            stopSendingLocation = Generics.NO;
        }
        save();
    }

    /**
     * Delegates to the LatLng overload, so the same null and stop-sending checks apply.
     */
    public void setPosition(Location location) {
        setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Fire-and-forget: both callbacks are empty, so the result and any error are discarded.
     */
    public void sendPosition() {
        sendPosition(new Callback<ApiResponse<List<UserResponse>>>() {
            @Override
            public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Sends the stored latitude and longitude, not a fresh fix, so call setPosition first to send
     * a new location.
     */
    public void sendPosition(Callback<ApiResponse<List<UserResponse>>> callback) {
        Api api = RestClient.getInstance().getApi();
        api.updatePosition(secret, latitude, longitude, callback);
    }

    /**
     * Returns without saving when position is null or sending is stopped; only otherwise are the
     * coordinates replaced and saved.
     */
    public void setPosition(LatLng position) {
        if (position != null && !shouldStopSendingLocation()) {
            latitude = position.latitude;
            longitude = position.longitude;
            save();
        }
    }

    public LatLng getPosition() {
        LatLng position = null;
        if (latitude != null && longitude != null) {
            position = new LatLng(latitude, longitude);
        }
        return position;
    }

    public String getPhoneNumberUri() {
        return "tel:" + this.phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
        this.save();
    }

    /**
     * Marks every locally stored driver as BUSY and clears statusChanged, so
     * getUserWithStatusChaged no longer returns them.
     */
    public static void setDriversAsBusy() {
        List<User> drivers = getAllDrivers();
        if (drivers != null && drivers.size() > 0) {
            for (User driver : drivers) {
                driver.driverStatus = UserStatus.getUserStatus(UserStatus.BUSY);
                driver.statusChanged = Generics.NO;
                driver.save();
            }
        }
    }

    /**
     * A non-null path is queued for upload by setting photoSent to NO; a null path clears the
     * picture and leaves nothing pending.
     */
    public void setProfilePicture(String picturePath) {
        photoPath = picturePath;
        if (picturePath == null) {
            photoSent = Generics.YES;
        } else {
            photoSent = Generics.NO;
        }
        this.save();
    }

    /**
     * Each unsubscribe runs in the background, so this method returns before they finish.
     */
    public void unsuscribeFromAllChannels() {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        if (channels != null && channels.size() > 0) {
            for (String channel : channels) {
                ParsePush.unsubscribeInBackground(channel);
            }
        }
    }

    /**
     * Saves logged YES first so getCurrentUser can find this row, then swaps the push
     * subscriptions and finally reports driver status AVAILABLE and logged YES to the server.
     */
    public void login() {
        logged = Generics.YES;
        showWelcome = Generics.YES;
        this.save();
        // Dropping every current subscription first means channels of a user who was logged in
        // earlier on this device are not kept.
        unsuscribeFromAllChannels();
        if (getPushChannel() != null) {
            ParsePush.subscribeInBackground(getPushChannel());
        }
        if (isDriver()) {
            ParsePush.subscribeInBackground(PUSH_DRIVER_CHANNEL);
        } else {
            ParsePush.subscribeInBackground(PUSH_USER_CHANNEL);
        }
        save();
        // Sent for passengers as well, because the call does not check isDriver.
        RestClient
                .updateUserFlag(this, Api.USER_DRIVER_STATUS, UserStatus.AVAILABLE);
        RestClient.updateUserFlag(this, Api.USER_FLAG_LOGGED, Generics.YES);
    }

    /**
     * Runs as a single SQL UPDATE without loading any models; rows that are already NO are skipped
     * by the where clause.
     */
    public static void clearRejects() {
        new Update(User.class).set("rejectedTrip = ?", Generics.NO)
                .where("rejectedTrip != ?", Generics.NO)
                .execute();
    }

    /**
     * The local status and statusChanged are saved before the request, so they stay changed
     * whatever the server answers; the outcome arrives only through callback.
     */
    public void setDriverStatus(Integer driverStatus, Callback<ApiResponse<List<UserResponse>>> callback) {
        driverStatusId = driverStatus;
        this.driverStatus = UserStatus.getUserStatus(driverStatus);
        statusChanged = Generics.YES;
        this.save();

        Api api = RestClient.getInstance().getApi();
        api.changeUserFlag(secret, Api.USER_DRIVER_STATUS, String.valueOf(driverStatusId), callback);
    }

    public void logout() {
        logout(true);
    }

    /**
     * Passing false skips only the two server flag updates; the local flags, the push
     * unsubscription, the Facebook logout and Trip.setAllInactive still happen.
     */
    public void logout(Boolean updateServer) {
        logged = Generics.NO;
        showWelcome = Generics.NO;
        this.save();
        unsuscribeFromAllChannels();
        LoginManager.getInstance().logOut();
        if (updateServer) {
            RestClient.updateUserFlag(this, Api.USER_FLAG_LOGGED, Generics.NO);
            RestClient.updateUserFlag(this, Api.USER_DRIVER_STATUS, UserStatus.DISCONECTED);
        }
        Trip.setAllInactive();
    }

    /**
     * Returns null when no pictureKey has been received.
     */
    public String getPictureUrl() {
        String path = null;
        if (pictureKey != null) {
            path = PICTURE_URL + pictureKey;
        }
        return path;
    }

    /**
     * Never null: when secret is null the concatenation gives "anull".
     */
    public String getPushChannel() {
        return "a" + secret;
    }

    public static List<User> getAllDrivers() {
        return new Select()
                .from(User.class)
                .where("driver = ?", Generics.YES)
                .execute();
    }

    public static List<User> getUserWithStatusChaged() {
        return new Select()
                .from(User.class)
                .where("statusChanged = ?", Generics.YES)
                .execute();
    }

    /**
     * Returns cars, not users, from a Car–User join: cars on the road whose drivers are available,
     * enabled, driver-enabled and within the nearby distance, nearest first. Each filter flag adds
     * a condition only when it is true, so a false flag means "don't care", not "must lack the
     * feature".
     */
    public static List<Car> getDriversNearby(Filter filter, Boolean rejects) {
        UserStatus available = UserStatus.getUserStatus(UserStatus.AVAILABLE);
        String query = "User.driver = " + Generics.YES;
        query += " AND User.distance > 0 AND User.distance <= " + Parameter.getDistanceForDriversNearby();
        query += " AND Car.onRoad = " + Generics.YES;
        // The driverStatus column holds the referenced row's Id, so the query compares it with
        // available.getId() and not with the AVAILABLE constant.
        query += " AND User.driverStatus = " + available.getId();
        query += " AND User.enabled = " + Generics.YES;
        query += " AND User.driverEnabled = " + Generics.YES;
        if (rejects) {
            query += " AND User.rejectedTrip = " + Generics.NO;
        }
        if (filter != null) {
            // Inside each branch the flag is already true, so the appended value is always
            // Generics.booleanToInteger(true).
            if (filter.getIsAwd()) {
                query += " AND Car.isAwd = " + Generics.booleanToInteger(filter.getIsAwd());
            }
            if (filter.getIsPickup()) {
                query += " AND Car.isPickup = " + Generics.booleanToInteger(filter.getIsPickup());
            }
            if (filter.getIsHandicap()) {
                query += " AND Car.isHandicap = " + Generics.booleanToInteger(filter.getIsHandicap());
            }
            if (filter.getAcceptCreditCard()) {
                query += " AND Car.acceptCreditCard = " + Generics.booleanToInteger(filter.getAcceptCreditCard());
            }
            if (filter.getHaveLuggageRack()) {
                query += " AND Car.luggageRack = " + Generics.booleanToInteger(filter.getHaveLuggageRack());
            }
            if (filter.getHaveBikeRack()) {
                query += " AND Car.bikeRack = " + Generics.booleanToInteger(filter.getHaveBikeRack());
            }
            if (filter.getAcceptDollars()) {
                query += " AND Car.isAcceptDollars = " + Generics.booleanToInteger(filter.getAcceptDollars());
            }
            if (filter.getHasAirConditioner()) {
                query += " AND Car.isAirConditioner = " + Generics.booleanToInteger(filter.getHasAirConditioner());
            }
            if (filter.getIsPetFriendly()) {
                query += " AND Car.isPetFriendly = " + Generics.booleanToInteger(filter.getIsPetFriendly());
            }
            if (filter.getIsBilingual()) {
                query += " AND Car.isBilingual = " + Generics.booleanToInteger(filter.getIsBilingual());
            }
            if (filter.getHaveWifi()) {
                query += " AND Car.haveWiFi = " + Generics.booleanToInteger(filter.getHaveWifi());
            }
            // Below the configured maximum the seat check is inclusive, at or above it strict.
            // With a maximum of 6: n=4 adds numPassengers >= 4, n=6 adds numPassengers > 6, and
            // n=0 adds nothing.
            if (filter.getNumPassengers() > 0 && filter.getNumPassengers() < Parameter.getMaxFilterPassengers()) {
                query += " AND Car.numPassengers >= " + filter.getNumPassengers();
            } else if (filter.getNumPassengers() > 0 && filter.getNumPassengers() >= Parameter.getMaxFilterPassengers()) {
                query += " AND Car.numPassengers > " + filter.getNumPassengers();
            }
        }
        return new Select()
                .from(Car.class)
                .innerJoin(User.class).on("User.Id = Car.user")
                .where(query)
                .orderBy("User.distance")
                .execute();
    }

    /**
     * Only the first row with logged YES is returned, and null when no row is logged in.
     */
    public static User getCurrentUser() {
        return new Select()
                .from(User.class)
                .where("logged = ?", Generics.YES)
                .executeSingle();
    }

    public static User getUser(Integer id) {
        return new Select()
                .from(User.class)
                .where("userId = ?", id)
                .executeSingle();
    }

    public static List<User> getPhotosToSend() {
        return new Select()
                .from(User.class)
                .where("photoSent = ?", Generics.NO)
                .execute();
    }

    public static List<User> getUsersToSend() {
        return new Select()
                .from(User.class)
                .where("profileChanged = ?", Generics.YES)
                .execute();
    }

    public static User getUserByEmail(String email) {
        return new Select()
                .from(User.class)
                .where("email = ?", email)
                .executeSingle();
    }

    public static User getUserByPhone(String phone) {
        return new Select()
                .from(User.class)
                .where("phoneNumber = ?", phone)
                .executeSingle();
    }

    public static User getUserByName(String firstName, String lastName) {
        return new Select()
                .from(User.class)
                .where("firstName = ? AND lastName = ?", firstName, lastName)
                .executeSingle();
    }

    /**
     * Inserts or updates the local row from server data and returns it, saved unless pending local
     * edits made it skip the update.
     */
    public static User newUser(Integer userId, String firstName, String lastName, String email,
                               String password, Integer enabled, Integer changePassword,
                               Integer driver, Double latitude, Double longitude,
                               IdentificationType identificationType, String identification,
                               String phoneNumber, Country country, Integer driverStatus,
                               String secret, Date createdDate, Date birthday, String gender,
                               String pictureKey, Integer logedInOtherDevice,
                               Double avgDriverGrade, Integer driverEnabled, String facebookId,
                               String driverLicense) {
        // The lookup key is chosen in order: userId, then email, then phone, then full name; the
        // first non-null one decides.
        User user;
        if (userId != null) {
            user = User.getUser(userId);
        } else if (email != null) {
            user = User.getUserByEmail(email);
        } else if (phoneNumber != null) {
            user = User.getUserByPhone(phoneNumber);
        } else {
            user = User.getUserByName(firstName, lastName);
        }
        // A row with profileChanged YES is returned untouched, so server values do not replace
        // edits that are still waiting to be sent.
        if (user == null || !user.isProfileChanged()) {
            // Defaults for a new row: not logged in, no photo pending, no rejected trip and
            // location sending on.
            if (user == null) {
                user = new User();
                user.userId = userId;
                user.logged = Generics.NO;
                user.photoSent = Generics.YES;
                user.rejectedTrip = Generics.NO;
                user.stopSendingLocation = Generics.NO;
            }
            user.firstName = firstName;
            user.lastName = lastName;
            user.email = email;
            user.password = password;
            user.enabled = enabled;
            user.changePassword = changePassword;
            user.driver = driver;
            // Checks the existing row's flag; a new row always takes the coordinates because its
            // flag was just set to NO.
            if (!user.shouldStopSendingLocation()) {
                user.latitude = latitude;
                user.longitude = longitude;
            }
            user.identificationType = identificationType;
            user.identification = identification;
            user.phoneNumber = phoneNumber;
            user.country = country;
            user.driverStatusId = driverStatus;
            // A null driverStatus clears driverStatusId but keeps the previously linked relation.
            if (driverStatus != null) {
                user.driverStatus = UserStatus.getUserStatus(driverStatus);
            }
            user.secret = secret;
            user.createdDated = createdDate;
            user.birthday = birthday;
            // Marks the row as matching the server.
            user.profileChanged = Generics.NO;
            user.gender = gender;
            user.pictureKey = pictureKey;
            user.loggedInOtherDevice = logedInOtherDevice;
            user.avgDriverGrade = avgDriverGrade;
            user.driverEnabled = driverEnabled;
            user.facebookId = facebookId;
            user.driverLicense = driverLicense;
            user.needUpdate = Generics.NO;
            user.save();
        }
        return user;
    }

    /**
     * True only for drivers with more than one car; a driver with zero or one car, and any
     * passenger, gets false.
     */
    public Boolean shouldPickCar() {
        Boolean pickCar = false;
        if (this.isDriver()) {
            List<Car> cars = Car.getCars(this);
            if (cars != null && cars.size() > 1) {
                pickCar = true;
            }
        }
        return pickCar;
    }

    public Car onRoadCar() {
        return Car.getOnRoadCar(this);
    }

    /**
     * Label for the status toggle: "available" when the current status is missing or not
     * available, otherwise "busy".
     */
    public String getNextStatus(Context context) {
        return (this.driverStatus == null || !this.driverStatus.isAvailable()) ? context.getString(R.string.available) :
                context.getString(R.string.busy);
    }

    /**
     * Each matching flag's value is parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException before the save; a flag matching none of the constants only re-saves
     * the row.
     */
    public void changeUserFlag(Integer flag, String value) {
        if (flag.equals(Api.USER_FLAG_ENABLED)) {
            enabled = Integer.valueOf(value);
        }
        if (flag.equals(Api.USER_FLAG_LOGGED)) {
            logged = Integer.valueOf(value);
        }
        if (flag.equals(Api.USER_FLAG_CHANGE_PASSWORD)) {
            changePassword = Integer.valueOf(value);
        }
        if (flag.equals(Api.USER_FLAG_DRIVER)) {
            driver = Integer.valueOf(value);
        }
        if (flag.equals(Api.USER_FLAG_DRIVER_ENABLED)) {
            driverEnabled = Integer.valueOf(value);
        }
        if (flag.equals(Api.USER_DRIVER_STATUS)) {
            driverStatusId = Integer.valueOf(value);
            driverStatus = UserStatus.getUserStatus(Integer.valueOf(value));
        }
        this.save();
    }
}
