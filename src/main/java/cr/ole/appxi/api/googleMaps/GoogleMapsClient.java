/*
 * Builds a single shared Retrofit client for the mapping web service and hands out its
 * GoogleMapsApi proxy. The first getInstance call creates the instance, whose constructor builds
 * the REST adapter and stores the proxy in a static field that getApi returns.
 */
package cr.ole.appxi.api.googleMaps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import cr.ole.appxi.api.appxi.ApiInterceptor;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * GoogleMapsClient instance.
 * This class sets up the retrofit client.
 *
 */
public class GoogleMapsClient {
    /**
     * A system property can override the endpoint; it is read once, when the class initializes.
     */
    private static final String BASE_URL = System.getProperty("appxi.maps.url", "https://maps.googleapis.com/maps/api");
    private static GoogleMapsApi api;
    private static GoogleMapsClient instance = null;

    protected GoogleMapsClient() {
        this.createRestClient();
    }

    public static GoogleMapsClient getInstance() {
        if(instance == null) {
            instance = new GoogleMapsClient();
        }
        return instance;
    }

    private void createRestClient() {
        // The quotes around the hyphens make them literal, so dates parse as, for example,
        // 2020-01-31 13:05:00.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd HH:mm:ss")
                .create();

        // Applied to every request this adapter sends.
        ApiInterceptor requestInterceptor = new ApiInterceptor();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(requestInterceptor)
                .build();
        api = restAdapter.create(GoogleMapsApi.class);
    }

    public GoogleMapsApi getApi() {
        return api;
    }
}
