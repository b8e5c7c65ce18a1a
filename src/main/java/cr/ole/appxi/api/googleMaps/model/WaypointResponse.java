/*
 * Holds one geocoded waypoint's geocoder status, place id and type strings.
 */
package cr.ole.appxi.api.googleMaps.model;

import java.util.List;

public class WaypointResponse {

    private String geocoder_status;

    private String place_id;

    private List<String> types;
}
