/*
 * Holds one leg of a route: distance and duration as text/value pairs, start and end addresses and
 * positions, and the leg's steps.
 */
package cr.ole.appxi.api.googleMaps.model;

import java.util.List;

public class LegResponse {

    private TextValueResponse distance;

    private TextValueResponse duration;

    private String end_address;

    private PositionResponse end_location;

    private String start_address;

    private PositionResponse start_location;

    private List<StepResponse> steps;
}
