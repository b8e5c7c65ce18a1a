/*
 * Adds a user-agent header and an apiKey header to every request sent through the RestAdapter that
 * RestClient builds with this interceptor.
 */
package cr.ole.appxi.api.appxi;

import retrofit.RequestInterceptor;

/**
 * Interceptor for all the connections against the Api
 */
public class ApiInterceptor implements RequestInterceptor{

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String USER_AGENT = "Appxi/Android";

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("user-agent", USER_AGENT);
        request.addHeader("apiKey", API_KEY);
    }
}
