/*
 * Keeps server-supplied settings as key/value text rows and turns them into typed values for the
 * app. newParameter writes or replaces the value for a key. Each getter reads one fixed key
 * through getParameter and parses it, falling back to a built-in default when the row is absent or
 * the text does not parse, so the numeric settings always yield a number. The text settings return
 * null when unset. getDefaultPosition combines the two coordinate settings into a map point.
 */
package cr.ole.appxi.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import org.apache.commons.lang3.math.NumberUtils;

@Table(name = "Parameter")
public class Parameter extends Model{

    @Column(name = "value")
    public String value;

    @Column(index = true, name = "key")
    public String key;

    /**
     * Each constant is the key under which the matching setting is stored; rows written through
     * newParameter must use these exact strings for the getters to find them.
     */
    private static final String LIMITE_TAXISTAS_MOSTRAR = "limite_taxistas_mostrar";

    private static final String TIEMPO_DESCONEXION_TAXISTA_SEGUNDOS = "tiempo_desconexion_taxista_segundos";
    private static final String DISTANCIA_MINIMA_TAXISTA = "distancia_minima_taxista";
    private static final String LIMITE_HISTORIAL_USUARIO = "limite_historial_usuario";
    private static final String MAXIMUM_DISTANCE_DRIVERS = "distancia_maxima_taxis_km";
    private static final String UPDATE_FRECUENCY_USER = "frecuencia_actualizacion_usuario_miliseg";
    private static final String TIEMPO_ESPERA_SOLICITUD = "tiempo_espera_solicitud_ms";
    private static final String UPDATE_FRECUENCY_DRIVER = "frecuencia_actualizacion_taxi_milisegund";
    private static final String FILTRO_MAX_PASAJEROS = "filtro_max_pasajeros";
    private static final String FILTRO_MIN_PASAJEROS = "filtro_min_pasajeros";
    private static final String CONTACT_US_PHONE = "telefono_contactenos";
    private static final String TERMS_CONDITIONS_URL = "url_terminos_condiciones";
    private static final String CAMBIAR_ESTADO_AL_CERRAR = "cambia_estado_al_cerrar";
    private static final String LATITUD_MAP = "latitude_map";
    private static final String LONGITUD_MAP = "longitude_map";

    /**
     * Returns the first row with this key, or null when none exists.
     */
    public static Parameter getParameter(String key){
        return new Select()
                .from(Parameter.class)
                .where("key = ?", key)
                .executeSingle();
    }

    /**
     * Upsert by key: an existing row keeps its key and gets the new value, otherwise a new row is
     * created. Either way it is saved, so writing only through here leaves one row per key.
     */
    public static Parameter newParameter(String key, String value){
        Parameter parameter = Parameter.getParameter(key);

        if(parameter == null){
            parameter = new Parameter();
            parameter.key = key;
        }

        parameter.value = value;
        parameter.save();

        return parameter;
    }


    /**
     * True for the text 1 or for si in any letter case, such as Si or SI; any other stored text,
     * and a missing row, give false.
     */
    public static Boolean cambiarEstadoAlCerrar(){
        Parameter parameter = Parameter.getParameter(CAMBIAR_ESTADO_AL_CERRAR);

        return parameter != null && (parameter.value.equals("1") || parameter.value.toUpperCase().equals("SI") );
    }

    public static Integer getLimitDriversToShow(){

        Parameter parameter = Parameter.getParameter(LIMITE_TAXISTAS_MOSTRAR);

        // Default 20. The same missing-or-non-integer fallback applies to every numeric getter
        // below.
        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value) : 20;
    }

    /**
     * Value is in seconds, 600 by default. A stored 90 is returned as is, while 1.5 or -5 contain
     * non-digit characters and yield 600.
     */
    public static Integer getTimeToDisconnectDriver(){
        Parameter parameter = Parameter.getParameter(TIEMPO_DESCONEXION_TAXISTA_SEGUNDOS);

        // A digit string beyond the int range, such as 99999999999, passes isDigits but makes
        // Integer.valueOf throw NumberFormatException.
        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 600;
    }


    public static Integer getMinimunDistanceToUpdateLocation(){
        Parameter parameter = Parameter.getParameter(DISTANCIA_MINIMA_TAXISTA);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 50;
    }

    public static Integer getLimitHistoryUser(){
        Parameter parameter = Parameter.getParameter(LIMITE_HISTORIAL_USUARIO);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 10;
    }

    /**
     * The key names kilometres; the default is 5.
     */
    public static Integer getDistanceForDriversNearby(){
        Parameter parameter = Parameter.getParameter(MAXIMUM_DISTANCE_DRIVERS);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 5;
    }

    /**
     * The key names milliseconds; the default is 30000, while getDriverUpdateInterval below
     * defaults to 10000.
     */
    public static Integer getUserUpdateInterval(){
        Parameter parameter = Parameter.getParameter(UPDATE_FRECUENCY_USER);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 30000;
    }

    /**
     * Default 40000, in the milliseconds unit its key names.
     */
    public static Integer getRequestTimeOut(){
        Parameter parameter = Parameter.getParameter(TIEMPO_ESPERA_SOLICITUD);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 40000;
    }

    public static Integer getDriverUpdateInterval(){
        Parameter parameter = Parameter.getParameter(UPDATE_FRECUENCY_DRIVER);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 10000;
    }

    /**
     * The two passenger bounds are read independently, defaulting to 10 and 4.
     */
    public static Integer getMaxFilterPassengers(){
        Parameter parameter = Parameter.getParameter(FILTRO_MAX_PASAJEROS);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 10;
    }

    public static Integer getMinFilterPassengers(){
        Parameter parameter = Parameter.getParameter(FILTRO_MIN_PASAJEROS);

        return parameter != null && NumberUtils.isDigits( parameter.value ) ? Integer.valueOf( parameter.value ) : 4;
    }

    /**
     * Prefixes the stored text with the tel: scheme, so a stored 12345 becomes tel:12345. There is
     * no default, and the result is null when unset.
     */
    public static String getContactUsPhoneUri(){
        Parameter parameter = Parameter.getParameter(CONTACT_US_PHONE);

        return parameter != null ? "tel:" + parameter.value : null;
    }

    public static String getContactUsPhone(){
        Parameter parameter = Parameter.getParameter(CONTACT_US_PHONE);

        return parameter != null ? parameter.value : null;
    }

    public static String getTermsConditionsUrl(){
        Parameter parameter = Parameter.getParameter(TERMS_CONDITIONS_URL);

        return parameter != null ? parameter.value : null;
    }

    /**
     * isNumber also accepts signs and decimals, so a value like -83.6995 parses; anything else
     * falls back to the fixed default coordinate.
     */
    public static Double getLatitudeMap(){
        Parameter parameter = getParameter(LATITUD_MAP);

        return parameter != null && NumberUtils.isNumber( parameter.value ) ? Double.valueOf( parameter.value ) : 9.36970000;
    }

    public static Double getLongitudeMap(){
        Parameter parameter = getParameter(LONGITUD_MAP);

        return parameter != null && NumberUtils.isNumber( parameter.value ) ? Double.valueOf( parameter.value ) : -83.69950000;
    }

    /**
     * Reads both coordinate keys separately, and each falls back on its own, so an unparsable
     * latitude still pairs with a stored longitude.
     */
    public static LatLng getDefaultPosition(){

        return new LatLng(getLatitudeMap(), getLongitudeMap());
    }
}
