/*
 * Declares the server's HTTP endpoints as Retrofit 1 service methods that RestClient turns into an
 * implementation. Every call is a GET and returns void, with the parsed body handed to the
 * Callback as an ApiResponse that wraps the payload type, usually a list. Parameters marked Query
 * go into the URL query string, Header parameters are sent as request headers, and Path parameters
 * are put into the URL path. The integer constants are the flag ids and distance modes that
 * callers pass as arguments to these methods.
 */
package cr.ole.appxi.api.appxi;

import cr.ole.appxi.api.appxi.model.AdResponse;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.CarResponse;
import cr.ole.appxi.api.appxi.model.CountryResponse;
import cr.ole.appxi.api.appxi.model.IdentificationTypeResponse;
import cr.ole.appxi.api.appxi.model.MessageResponse;
import cr.ole.appxi.api.appxi.model.ParameterResponse;
import cr.ole.appxi.api.appxi.model.RequestStatusResponse;
import cr.ole.appxi.api.appxi.model.TripResponse;
import cr.ole.appxi.api.appxi.model.TripStatsResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.api.appxi.model.UserStatusResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Api {
    /**
     * Values for the mode query of getNearbyTaxis.
     */
    Integer MODE_MILES = 1;
    Integer MODE_KILOMETERS = 0;

    /**
     * Flag ids 1 to 11, sent as flagId to changeUserFlag; RestClient.updateUserFlag compares the
     * flag against these to decide which field of the local User it refreshes from the server's
     * response.
     */
    Integer USER_FLAG_ENABLED = 1;
    Integer USER_FLAG_DRIVER = 2;
    Integer USER_FLAG_LOGGED = 3;
    Integer USER_FLAG_CHANGE_PASSWORD = 4;
    Integer USER_FLAG_DRIVER_ENABLED = 5;
    Integer USER_DRIVER_STATUS = 6;
    Integer USER_DEVICE_ID = 7;
    Integer USER_PROVINCIA_ID = 8;
    Integer USER_CANTON_ID = 9;
    Integer USER_DISTRITO_ID = 10;
    Integer USER_COUNTRY_ID = 11;

    /**
     * Car flag ids 1 to 15, sent as flag to updateCarFlag; RestClient.updateCarFlag maps each to
     * one Car field, e.g. CAR_FLAG_PASSENGERS copies getNumPassengers into numPassengers, so its
     * value is a count rather than an on/off value.
     */
    Integer CAR_FLAG_ENABLED = 1;
    Integer CAR_FLAG_ON_ROAD = 2;
    Integer CAR_FLAG_AWD = 3;
    Integer CAR_FLAG_CREDIT_CARD = 4;
    Integer CAR_FLAG_HANDICAP = 5;
    Integer CAR_FLAG_BIKE_RACK = 6;
    Integer CAR_FLAG_LUGGAGE_RACK = 7;
    Integer CAR_FLAG_PICKUP = 8;
    Integer CAR_FLAG_PASSENGERS = 9;
    Integer CAR_FLAG_DELETED = 10;
    Integer CAR_FLAG_BILINGUAL = 11;
    Integer CAR_FLAG_AIR_CONDITIONER = 12;
    Integer CAR_FLAG_ACCEPT_DOLLARS = 13;
    Integer CAR_FLAG_PET_FRIENDLY = 14;
    Integer CAR_FLAG_WI_FI = 15;

    /**
     * Takes no user credential, only what ApiInterceptor adds.
     */
    @GET("/countries")
    void getCountries(Callback<ApiResponse<List<CountryResponse>>> cb);

    /**
     * Sends the secret as a query parameter rather than the header most other user calls use; n is
     * passed through unchanged.
     */
    @GET("/users/trips")
    void getUserTrips (@Query("secret") String secret, @Query("n") int n, Callback<ApiResponse<List<TripResponse>>> cb);

    /**
     * The secret header selects the user, and the profile fields travel as query parameters with
     * the same names registerUser uses.
     */
    @GET("/users/update")
    void updateUser(
            @Header("secret") String secret,
            @Query("birthday") String birthday,
            @Query("gender") String gender,
            @Query("first") String firstName,
            @Query("last") String lastName,
            @Query("mail") String email,
            @Query("password") String password,
            @Query("telephone") String phone,
            @Query("identificationType") Integer idType,
            @Query("id") String identification,
            @Query("facebookId") String facebookId,
            @Query("driverLicense") String driverLicense,
            @Query("userType") Integer userType,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    /**
     * The secret becomes part of the URL path instead of a query or header.
     */
    @GET("/users/{secret}")
    void getUser(@Path("secret") String secret, Callback<ApiResponse<List<UserResponse>>> cb);

    /**
     * All three credentials travel as headers, not in the query string.
     */
    @GET("/users/login")
    void login(
            @Header("identifier") String identifier,
            @Header("password") String password,
            @Header("facebookId") String facebookId,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    /**
     * Takes the same fields as updateUser but no secret, since the account does not exist yet.
     */
    @GET("/users/register")
    void registerUser (
            @Query("birthday") String birthday,
            @Query("gender") String gender,
            @Query("first") String firstName,
            @Query("last") String lastName,
            @Query("mail") String email,
            @Query("password") String password,
            @Query("telephone") String phone,
            @Query("identificationType") Integer idType,
            @Query("id") String identification,
            @Query("facebookId") String facebookId,
            @Query("driverLicense") String driverLicense,
            @Query("userType") Integer userType,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    /**
     * The payload is a single AdResponse, not a list.
     */
    @GET("/ads/list")
    void getAds (Callback<ApiResponse<AdResponse>> cb);

    @GET("/request/status")
    void getStatuses (Callback<ApiResponse<List<RequestStatusResponse>>> cb);

    @GET("/params/get")
    void getParameters (@Query("paramKey") String paramKey,  Callback<ApiResponse<List<ParameterResponse>>> cb);

    @GET("/identifierTypes")
    void getIdentificationTypes(Callback<ApiResponse<List<IdentificationTypeResponse>>> cb);

    /**
     * The payload is a bare String rather than a model object.
     */
    @GET("/users/photo/url")
    void getPhotoURL (Callback<ApiResponse<String>> cb);

    /**
     * flagValue is a String; RestClient's Integer overload converts with String.valueOf, so
     * Integer 1 is sent as "1".
     */
    @GET("/users/flag")
    void changeUserFlag(
            @Header("secret") String secret,
            @Query("flagId") Integer flagId,
            @Query("flagValue") String flagValue,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    /**
     * Coordinates are boxed Doubles sent as query parameters next to the secret header.
     */
    @GET("/users/updateGeo")
    void updatePosition(
            @Header("secret") String secret,
            @Query("latitude") Double latitude,
            @Query("longitude") Double longitude,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    @GET("/cars/get")
    void getUserCars(
            @Header("secret") String secret,
            Callback<ApiResponse<List<CarResponse>>> cb
    );

    /**
     * Identifies the caller by numeric userId instead of a secret; mode takes MODE_MILES or
     * MODE_KILOMETERS.
     */
    @GET("/taxis/near")
    void getNearbyTaxis(
            @Query("userId") Integer userId,
            @Query("distance") Integer distance,
            @Query("resultLimit") Integer resultLimit,
            @Query("mode") Integer mode,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    @GET("/users/statuses")
    void getUserStatus(
            Callback<ApiResponse<List<UserStatusResponse>>> cb
    );

    /**
     * Unlike addUserCar, this needs the carId of an existing car and also carries a type.
     */
    @GET("/cars/update")
    void updateCarInformation(
            @Header("secret") String secret,
            @Query("carId") Integer carId,
            @Query("plate") String plate,
            @Query("brand") String brand,
            @Query("model") String model,
            @Query("year") Integer year,
            @Query("type") String type,
            Callback<ApiResponse<List<CarResponse>>> cb
    );

    @GET("/users/rp")
    void requestPassword(
            @Query("identifier") String identifier,
            Callback<ApiResponse<String>> cb
    );

    @GET("/users/update/password")
    void changePassword(
            @Header("secret") String secret,
            @Query("password") String password,
            Callback<ApiResponse<List<UserResponse>>> cb
    );

    /**
     * Creates a car for the user named by the secret header; the response lists CarResponse items.
     */
    @GET("/cars/add")
    void addUserCar(
            @Header("secret") String secret,
            @Query("plate") String plate,
            @Query("brand") String brand,
            @Query("model") String model,
            @Query("year") Integer year,
            Callback<ApiResponse<List<CarResponse>>> cb
    );

    /**
     * The query names car, flag and value differ from the Java parameter names; carFlagId takes
     * one of the CAR_FLAG constants.
     */
    @GET("/cars/flag")
    void updateCarFlag(
            @Header("secret") String secret,
            @Query("car") Integer carId,
            @Query("flag") Integer carFlagId,
            @Query("value") Integer carFlagValue,
            Callback<ApiResponse<List<CarResponse>>> cb
    );

    @GET("/message/put")
    void sendMessage(
            @Header("secret") String secret,
            @Query("title") String title,
            @Query("message") String message,
            Callback<ApiResponse<List<MessageResponse>>> cb
    );

    /**
     * The query key taxiId carries the driver's secret, and requestDate is sent as whatever string
     * the caller formats.
     */
    @GET("/taxi/request")
    void requestDriver(
        @Header("secret") String secret,
        @Query("taxiId") String taxiSecret,
        @Query("requestDate") String requestDate,
        @Query("tripId") Integer tripId,
        @Query("userAddress") String userAddress,
        Callback<ApiResponse<List<TripResponse>>> cb
    );

    /**
     * Looks up the driver's current trip by the driver's secret in the query.
     */
    @GET("/taxi/currentTrip")
    void getPendingTripRequest(
            @Query("taxiSecret") String secret,
            Callback<ApiResponse<List<TripResponse>>> cb
    );

    @GET("/trip/get")
    void getTrip(
        @Query("tripId") Integer tripId,
        Callback<ApiResponse<List<TripResponse>>> cb
    );

    /**
     * Both parties' secrets go in the query, and responseStatus carries the driver's answer as an
     * integer.
     */
    @GET("/taxi/acceptOrDeny")
    void acceptDenyTrip(
        @Query("taxiSecret") String taxiSecret,
        @Query("userSecret") String userSecret,
        @Query("tripId") Integer tripId,
        @Query("responseStatus") Integer responseStatus,
        Callback<ApiResponse<List<TripResponse>>> cb
    );

    @GET("/taxi/stats")
    void getTaxiStats (
            @Query("taxiSecret") String taxiSecret,
            @Query("date") String date,
            Callback<ApiResponse<List<TripStatsResponse>>> cb
    );

    /**
     * status filters the driver's trips by an integer status.
     */
    @GET("/driver/trips")
    void getDriverTrips(
            @Header("secret") String secret,
            @Query("status") Integer status,
            Callback<ApiResponse<List<TripResponse>>> cb
    );

    /**
     * Needs the same secret pair and tripId as acceptDenyTrip.
     */
    @GET("/taxi/endTrip")
    void endTrip(
            @Query("taxiSecret") String taxiSecret,
            @Query("userSecret") String userSecret,
            @Query("tripId") Integer tripId,
            Callback<ApiResponse<List<TripResponse>>> cb
    );

    /**
     * The header is named userSecret, not secret; tripId and grade are primitive ints, so they can
     * never be null.
     */
    @GET("/trip/review")
    void setTripReview(
            @Header("userSecret") String secret,
            @Query("tripId") int tripId,
            @Query("grade") int grade,
            @Query("comments") String comments,
            Callback<ApiResponse<List<TripResponse>>> cb
    );

    /**
     * RestClient.sendCustomPush calls this with the user's secret as channel, once with "es" and
     * once with "en", and skips null or empty messages.
     */
    @GET("/customPush")
    void sendCustomPushMessage(
            @Query("channel") String channel,
            @Query("message") String message,
            @Query("key") String key,
            @Query("value") String value,
            @Query("language") String language,
            Callback<ApiResponse<String>> cb
    );

    /**
     * The plain variant, with no key, value or language.
     */
    @GET("/push")
    void sendPushMessage(
            @Query("channel") String channel,
            @Query("message") String message,
            Callback<ApiResponse<String>> cb
    );
}
