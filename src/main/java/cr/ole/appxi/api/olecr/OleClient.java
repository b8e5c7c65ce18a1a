/*
 * Keeps one lazily created client whose constructor builds a Retrofit REST adapter for the
 * location service. The static helpers get the shared OleApi through getInstance and issue an
 * asynchronous request. On success they run every returned item through its toCanton, toDistrito
 * or toProvincia conversion, then call dataLoaded on the optional TownCallback. On failure they
 * only call errorLoading. The base URL is taken from the appxi.ole.url system property.
 */
package cr.ole.appxi.api.olecr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import cr.ole.appxi.api.olecr.model.CantonResponse;
import cr.ole.appxi.api.olecr.model.DistritoResponse;
import cr.ole.appxi.api.olecr.model.ProvinciaResponse;
import cr.ole.appxi.db.Canton;
import cr.ole.appxi.db.Provincia;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class OleClient {

    /**
     * Read once when the class loads; the default applies only when the property is unset.
     */
    private static final String BASE_URL = System.getProperty("appxi.ole.url", "http://api.example/crservice");

    //region singleton

    private static OleClient instance = null;

    public static OleClient getInstance() {
        // The first call constructs the client, and with it the REST adapter; later calls return
        // the same object.
        if (instance == null) {
            instance = new OleClient();
        }
        return instance;
    }

    protected OleClient() {
        createRestClient();
    }
    //endregion

    //region builder and initializers

    private static OleApi api;

    /**
     * Gson parses dates with the pattern yyyy-MM-dd HH:mm:ss, OkHttp carries the requests, and
     * logging is turned off; the adapter then generates the OleApi implementation.
     */
    private void createRestClient() {

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd HH:mm:ss")
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE) //AQUI SE DICE CUANTO LOGS SE IMPRIMEN
                .build();

        // The api field is static, so each construction replaces it for every instance.
        api = restAdapter.create(OleApi.class);
    }
    //region getters

    public OleApi getApi() {
        // Set by the constructor, which is why the helpers reach it through getInstance instead of
        // reading the field directly.
        return api;
    }

    //endregion

    //region api service calls

    public interface TownCallback {
        /**
         * Fired after the conversion loop, including when the server returned a null or empty
         * list.
         */
        void dataLoaded();
        /**
         * Fired on any RetrofitError; no items are converted in that case.
         */
        void errorLoading();
    }

    public static void getCantones(final Provincia provincia, final TownCallback townCallback) {
        // A null provincia makes the call a no-op: no request is sent and neither callback fires.
        if (provincia != null) {
            OleApi api = OleClient.getInstance().getApi();
            api.getCantones(provincia.provinciaId, new Callback<List<CantonResponse>>() {
                @Override
                public void success(List<CantonResponse> cantonResponses, Response response) {
                    // A null or empty list skips conversion but still counts as a successful load.
                    if (cantonResponses != null && cantonResponses.size() > 0) {
                        for (CantonResponse cantonResponse : cantonResponses) {
                            cantonResponse.toCanton();
                        }
                    }
                    // townCallback may be null, and the data is still converted.
                    if (townCallback != null) {
                        townCallback.dataLoaded();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (townCallback != null) {
                        townCallback.errorLoading();
                    }
                }
            });
        }
    }

    public static void getDistritos(final Canton canton, final TownCallback townCallback) {
        // A null canton is ignored, but a canton whose provincia is null throws
        // NullPointerException on the next line, before any request is sent.
        if (canton != null) {
            OleApi api = OleClient.getInstance().getApi();
            api.getDistritos(canton.provincia.provinciaId, canton.cantonId, new Callback<List<DistritoResponse>>() {
                @Override
                public void success(List<DistritoResponse> distritoResponses, Response response) {
                    if (distritoResponses != null && distritoResponses.size() > 0) {
                        for (DistritoResponse distritoResponse : distritoResponses) {
                            distritoResponse.toDistrito();
                        }
                    }
                    if (townCallback != null) {
                        townCallback.dataLoaded();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (townCallback != null) {
                        townCallback.errorLoading();
                    }
                }
            });
        }
    }

    public static void getProvincias(final TownCallback townCallback) {
        // There is no argument to check here, so a request is always sent.
        OleApi api = OleClient.getInstance().getApi();
        api.getProvincias(new Callback<List<ProvinciaResponse>>() {
            @Override
            public void success(List<ProvinciaResponse> provinciaResponses, Response response) {
                if (provinciaResponses != null && provinciaResponses.size() > 0) {
                    for (ProvinciaResponse provinciaResponse : provinciaResponses) {
                        provinciaResponse.toProvincia();
                    }
                }
                if (townCallback != null) {
                    townCallback.dataLoaded();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (townCallback != null) {
                    townCallback.errorLoading();
                }
            }
        });
    }

    //endregion
}
