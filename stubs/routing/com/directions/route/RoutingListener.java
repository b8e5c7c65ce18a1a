// Replacement for the directions routing library (not served).
package com.directions.route;

import java.util.ArrayList;

public interface RoutingListener {
    void onRoutingFailure();

    void onRoutingStart();

    void onRoutingSuccess(ArrayList<Route> routes, int indexShortestRoute);

    void onRoutingCancelled();
}
