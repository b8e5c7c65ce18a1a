/*
 * Holds a directions reply: its geocoded waypoints, candidate routes and a status string.
 */
package cr.ole.appxi.api.googleMaps.model;

import java.util.List;

public class DirectionsResponse {

    private List<WaypointResponse> geocoded_waypoints;

    private List<RouteResponse> routes;

    private String status;
}
