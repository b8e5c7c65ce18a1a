package cr.ole.appxi.api.appxi;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.CarResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Country;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;
import cr.ole.appxi.db.UserStatus;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Handles the API connections from the RetroFit library
 */
public class RestClient {

    private static RestClient instance = null;
    private static final String BASE_URL = System.getProperty("appxi.api.url", "https://api.rideservice.example/api/v1");
    private static Api api;

    /**
     * Singleton constructor
     */
    protected RestClient() {
        createRestClient();
    }

    /**
     * Returns the singleton instance of this class
     * @return Singleton instance of RestClient
     */
    public static RestClient getInstance() {
        if(instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    /**
     * Creates a RetroFit RestAdapter to retrieve information from the API
     */
    private void createRestClient () {
        // Create a new gson configuration with the date format used by the API
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd HH:mm:ss")
                .create();


        ApiInterceptor requestInterceptor = new ApiInterceptor();
            // Create a Rest adapter with the base url and the gson converter
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE )
                .setRequestInterceptor(requestInterceptor)
                .build();
        // Create the default api
        api = restAdapter.create(Api.class);
    }

    public Api getApi () {
        return api;
    }

    /**
     * Sends a push notification to a channel
     * @param user User channel to send the notification
     * @param message Message to be sent
     * @param key Optional key parameter to identify the message
     * @param value Optional value parameter to identify the message
     */
    public static void sendCustomPush (User user, String message, String key, String value) {
        sendCustomPush(user.secret, message, key, value, "es");
        sendCustomPush(user.secret, message, key, value, "en");
    }

    /**
     * Sends a push notification to a channel
     * @param channel Channel for the message
     * @param message Message to be sent
     * @param key Optional key parameter to identify the message
     * @param value Optional value parameter to identify the message
     * @param language Language for the message
     */
    public static void sendCustomPush (String channel, String message, String key, String value, String language) {
        if(message != null && !message.isEmpty() ) {
            Api api = new RestClient().getApi();
            api.sendCustomPushMessage(channel, message, key, value, language, new Callback<ApiResponse<String>>() {
                @Override
                public void success(ApiResponse<String> stringApiResponse, Response response) {
                    Log.v("MESSAGE", "MESSAGE SENT");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.v("MESSAGE", "ERROR SENDING MESSAGE");
                }
            });
        }
    }

    /**
     * Updates a user flag
     * @param user User to be updated
     * @param flag Flag identifier to be changed
     * @param value Value of the flag
     * @see Api
     */
    public static void updateUserFlag (User user, final Integer flag, Integer value) {
        updateUserFlag(user, flag, String.valueOf(value));
    }

    /**
     * Updates a user flag
     * @param user User to be updated
     * @param flag Flag identifier to be changed
     * @param value Value of the flag
     * @see Api
     */
    public static void updateUserFlag (final User user, final Integer flag, final String value) {
        if(user != null && value != null) {
            user.changeUserFlag(flag, value);
            Api api = RestClient.getInstance().getApi();
            api.changeUserFlag(user.secret, flag, value, new Callback<ApiResponse<List<UserResponse>>>() {
                @Override
                public void success(final ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                    final List<UserResponse> list = listApiResponse.getValue();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (list != null && list.size() > 0) {
                                for (UserResponse userResponse : list) {
                                    if (flag.equals(Api.USER_FLAG_ENABLED)) {
                                        user.enabled = Generics.booleanToInteger(userResponse.getEnabled());
                                    }
                                    if (flag.equals(Api.USER_FLAG_LOGGED)) {
                                        user.logged = Generics.booleanToInteger(userResponse.getLogged());
                                    }
                                    if (flag.equals(Api.USER_FLAG_CHANGE_PASSWORD)) {
                                        user.changePassword = Generics.booleanToInteger(userResponse.getChangePassword());
                                    }
                                    if (flag.equals(Api.USER_FLAG_DRIVER)) {
                                        user.driver = Generics.booleanToInteger(userResponse.getDriver());
                                    }
                                    if (flag.equals(Api.USER_FLAG_DRIVER_ENABLED)) {
                                        user.driverEnabled = Generics.booleanToInteger(userResponse.getDriverEnabled());
                                    }
                                    if (flag.equals(Api.USER_DRIVER_STATUS)) {
                                        user.driverStatusId = userResponse.getDriverStatus();
                                        user.driverStatus = UserStatus.getUserStatus(userResponse.getDriverStatus());
                                    }
                                    if (flag.equals(Api.USER_PROVINCIA_ID)) {
                                        user.provincia = userResponse.getProvincia();
                                    }
                                    if (flag.equals(Api.USER_CANTON_ID)) {
                                        user.canton = userResponse.getCanton();
                                    }
                                    if (flag.equals(Api.USER_DISTRITO_ID)) {
                                        user.distrito = userResponse.getDistrito();
                                    }
                                    if (flag.equals(Api.USER_COUNTRY_ID)) {
                                        user.country = Country.getCountry(userResponse.getCountry());
                                    }
                                    user.save();
                                }
                            }
                        }
                    }).start();
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Updates a car flag
     * @param car Car to be updated
     * @param flag Flag identifier to be changed
     * @param value Value of the flag
     * @see Api
     */
    public static void updateCarFlag(final Car car, final Integer flag, final Integer value) {
        Api api = RestClient.getInstance().getApi();
        api.updateCarFlag(car.user.secret, car.carId, flag, value, new Callback<ApiResponse<List<CarResponse>>>() {
            @Override
            public void success(ApiResponse<List<CarResponse>> listApiResponse, Response response) {
                final List<CarResponse> list = listApiResponse.getValue();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(list != null && list.size() > 0) {
                            for (CarResponse carResponse : list) {
                                if(flag.equals(Api.CAR_FLAG_AWD)) {
                                    car.isAwd = carResponse.getOffRoadFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_ON_ROAD)) {
                                    car.onRoad = carResponse.getOnroadFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_LUGGAGE_RACK)) {
                                    car.luggageRack = carResponse.getSuitCaseFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_HANDICAP)) {
                                    car.isHandicap = carResponse.getHandicapFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_CREDIT_CARD)) {
                                    car.acceptCreditCard = carResponse.getCreditCardFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_BIKE_RACK)) {
                                    car.bikeRack = carResponse.getBikeFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_ENABLED)) {
                                    car.enabled = carResponse.getEnabledFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_PICKUP)) {
                                    car.isPickup = carResponse.getPickupFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_DELETED)) {
                                    car.deleted = carResponse.getDeletedFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_PASSENGERS)) {
                                    car.numPassengers = carResponse.getNumPassengers();
                                }
                                if(flag.equals(Api.CAR_FLAG_BILINGUAL)) {
                                    car.isBilingual = carResponse.getBilingualFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_ACCEPT_DOLLARS)) {
                                    car.isAcceptDollars = carResponse.getAcceptDollarsFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_AIR_CONDITIONER)) {
                                    car.isAirConditioner = carResponse.getAirConditionerFlag();
                                }
                                if(flag.equals(Api.CAR_FLAG_PET_FRIENDLY)) {
                                    car.isPetFriendly = carResponse.getPetFriendlyFlag();
                                }
                                car.save();
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }
}
