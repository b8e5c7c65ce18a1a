package cr.ole.appxi.api.googleMaps.model;

/**
 * One geocoding result; field names must keep matching the JSON keys.
 */
public class AddressResponse {

    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
