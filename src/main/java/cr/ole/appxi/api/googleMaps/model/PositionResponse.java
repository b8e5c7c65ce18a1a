package cr.ole.appxi.api.googleMaps.model;

/**
 * A point; field names must keep matching the JSON keys.
 */
public class PositionResponse {

    private Double lat;

    private Double lng;
}
