/*
 * Wraps an encoded polyline string and turns it into a list of map coordinates on demand.
 */
package cr.ole.appxi.api.googleMaps.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineResponse {

    private String points;

    public PolylineResponse(String points) {
        this.points = points;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    /**
     * Reads the encoded polyline format, where each point is a pair of variable-length latitude
     * and longitude deltas. A string that ends in the middle of a value makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    public List<LatLng> decodePolyline() {

        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = points.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Subtracting 63 gives a 6-bit group whose low 5 bits are data; bit 0x20 marks
                // that another group follows, so the loop stops on the first group below 32.
                b = points.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Undoes the sign folding, where the low bit flags a negative value: result 3 gives ~1
            // = -2, and result 4 gives 2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            // Each value is a delta from the previous point, so lat and lng accumulate across
            // iterations.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = points.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Coordinates are kept in units of 1e-5 degrees, so 3849000 becomes 38.49.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }
}
