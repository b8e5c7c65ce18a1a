package cr.ole.appxi.api.googleMaps.model;

import java.util.List;

/**
 * One route alternative; field names mirror the JSON keys and must not be renamed.
 */
public class RouteResponse {

    private List<BoundResponse> bounds;

    private String copyrights;

    private List<LegResponse> legs;

    private PolylineResponse overview_polyline;

    private String summary;

    private List<String> warnings;

    private List<Integer> waypoint_order;
}
