package cr.ole.appxi.api.googleMaps.model;

/**
 * One step of a leg; field names must keep matching the JSON keys.
 */
public class StepResponse {

    private TextValueResponse distance;

    private TextValueResponse duration;

    private PositionResponse end_location;

    private String html_instructions;

    private PolylineResponse polyline;

    private PositionResponse start_location;

    private String travel_mode;
}
