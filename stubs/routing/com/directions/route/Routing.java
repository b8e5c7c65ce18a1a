// Replacement for the directions routing library (not served).
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

public class Routing extends AbstractRouting {

    public static class Builder {
        private final Routing routing = new Routing();

        public Builder travelMode(TravelMode travelMode) {
            // The straight-line routing here ignores the mode, unlike the real library.
            routing.travelMode = travelMode;
            return this;
        }

        public Builder waypoints(LatLng... points) {
            routing.waypoints = Arrays.asList(points);
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            routing.listener = listener;
            return this;
        }

        public Routing build() {
            return routing;
        }
    }
}
