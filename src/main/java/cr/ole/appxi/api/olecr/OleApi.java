/*
 * Declares the Retrofit endpoints for province, canton and district lookups. Each method returns
 * at once and delivers the parsed list, or an error, through the passed Callback.
 */
package cr.ole.appxi.api.olecr;

import cr.ole.appxi.api.olecr.model.CantonResponse;
import cr.ole.appxi.api.olecr.model.DistritoResponse;
import cr.ole.appxi.api.olecr.model.ProvinciaResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface OleApi {

    @GET("/provincias.php")
    void getProvincias(Callback<List<ProvinciaResponse>> callback);

    @GET("/provincias.php")
    void getProvincia(@Query("provincia") Integer provincia, Callback<List<ProvinciaResponse>> callback);

    @GET("/cantones.php")
    void getCantones(@Query("provincia") Integer provincia, Callback<List<CantonResponse>> callback);

    @GET("/distritos.php")
    void getDistritos(@Query("provincia") Integer provincia, @Query("canton") Integer canton, Callback<List<DistritoResponse>> callback);
}
