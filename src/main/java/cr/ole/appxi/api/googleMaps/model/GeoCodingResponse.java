package cr.ole.appxi.api.googleMaps.model;

import java.util.List;

/**
 * Answer of the reverse geocoding; field names must keep matching the JSON keys.
 */
public class GeoCodingResponse {

    private List<AddressResponse> results;

    private String status;

    public List<AddressResponse> getResults() {
        return results;
    }
}
