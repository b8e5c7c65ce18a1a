package cr.ole.appxi.api.googleMaps;

import cr.ole.appxi.api.googleMaps.model.DirectionsResponse;
import cr.ole.appxi.api.googleMaps.model.GeoCodingResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * These mirror the values of the status field in Google Maps web service replies. Compare them
 * with equals, not ==.
 */
public interface GoogleMapsApi {
    String STATUS_OK = "OK";
    String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
    String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
    String STATUS_NOT_FOUND =  "NOT_FOUND";
    String STATUS_MAX_WAYPOINTS_EXCEEDED = "MAX_WAYPOINTS_EXCEEDED";
    String STATUS_UNKNOWN_ERROR = "UNKNOWN_ERROR";
    /**
     * These are the accepted values for the mode query parameter of getDrivingDirections.
     */
    String MODE_DRIVING = "driving";
    String MODE_WALKING = "walking";
    String MODE_BICYCLING = "bicycling";
    String MODE_TRANSIT = "transit";

    /**
     * Get directions from origin to destination.
     * The result is delivered to the callback as a {@link DirectionsResponse}.
     */
    @GET("/directions/json")
    void getDrivingDirections(@Query("origin")String from,
                              @Query("destination")String to,
                              @Query("key")String apikey,
                              @Query("language")String language,
                              @Query("mode")String mode,
                              Callback<DirectionsResponse> callback);

    /**
     * Get the address for a "lat,lng" position.
     * The result is delivered to the callback as a {@link GeoCodingResponse}.
     */
    @GET("/geocode/json")
    void getAddress(@Query("latlng") String latlng, @Query("language") String language,
                    @Query("key")String apikey, Callback<GeoCodingResponse> callback);
}
