// Replacement for the directions routing library (not served). The directions web service can't
// be had, so a route is the straight path through the waypoints, split into short steps. It is
// worked out off the main thread and the listener hears of it on the main thread.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRouting {
    private static final int STEPS = 10;

    public enum TravelMode {
        DRIVING
    }

    protected TravelMode travelMode;
    protected List<LatLng> waypoints;
    protected RoutingListener listener;

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        listener.onRoutingStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Route> routes = route();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (routes == null) {
                            listener.onRoutingFailure();
                        } else {
                            listener.onRoutingSuccess(routes, 0);
                        }
                    }
                });
            }
        }).start();
    }

    private ArrayList<Route> route() {
        if (waypoints == null || waypoints.size() < 2 || waypoints.contains(null)) {
            return null;
        }
        List<LatLng> points = new ArrayList<>();
        points.add(waypoints.get(0));
        for (int i = 1; i < waypoints.size(); i++) {
            LatLng from = waypoints.get(i - 1);
            LatLng to = waypoints.get(i);
            for (int step = 1; step <= STEPS; step++) {
                double f = (double) step / STEPS;
                points.add(new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                        from.longitude + (to.longitude - from.longitude) * f));
            }
        }
        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route(points));
        return routes;
    }
}
