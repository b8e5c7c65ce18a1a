package cr.ole.appxi.api.googleMaps.model;

/**
 * A distance or duration, as text and as a number; field names must keep matching the JSON keys.
 */
public class TextValueResponse {

    private String text;

    private Integer value;
}
