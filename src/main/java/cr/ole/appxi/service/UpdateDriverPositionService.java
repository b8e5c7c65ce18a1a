/*
 * A started and bound service that takes location fixes from both the network and GPS providers
 * and reports the accepted ones. onStartCommand and onBind both call startGettingLocation, which
 * picks the interval and distance from Parameter values (driver values for drivers) and replaces
 * any earlier listener. Each fix is compared with previousBestLocation by isBetterLocation. A
 * better fix becomes the new baseline and is posted as LocationUpdated and sent to the server,
 * unless Messenger messages have paused updates or the user should stop sending. After a send, a
 * change in a driver's status id posts UserStatusChanged.
 */
package cr.ole.appxi.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.User;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateDriverPositionService extends Service {

    private static final String TAG = UpdateDriverPositionService.class.getSimpleName();
    public static final String BROADCAST_ACTION = "updateLocation";
    /**
     * Default for minTime, used by isBetterLocation until startGettingLocation replaces it with a
     * Parameter value.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Values for Message.what sent to the Messenger that onBind returns; IncomingHandler handles
     * both.
     */
    public static final int MSG_PAUSE_UPDATING_LOCATION = 0;
    public static final int MSG_RESUME_UPDATING_LOCATION = 1;

    public UpdateDriverPositionService() {
    }

    public class UserStatusChanged
    {

    }

    private Intent intent;
    public LocationManager locationManager;
    public MyLocationListener listener;
    /**
     * Shared by the listener and isBetterLocation as the baseline that every new fix is compared
     * with.
     */
    public Location previousBestLocation = null;
    /**
     * Serves both as the minimum time between provider updates and as the window that
     * isBetterLocation uses to call a fix significantly newer or older.
     */
    private Integer minTime = TWO_MINUTES;
    /**
     * Set by IncomingHandler. While false, fixes still replace previousBestLocation but are
     * neither posted nor sent.
     */
    private boolean updateLocation = true;

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on both start and bind. Each call replaces the listener registered with both
        // providers.
        startGettingLocation();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startGettingLocation(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removing the old listener first stops repeated start or bind calls from leaving several
        // listeners that each receive every fix.
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        listener = new MyLocationListener();

        // Without fine-location permission no updates are requested, although a new listener has
        // already been created.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            User user = User.getCurrentUser();
            // Passengers get the user interval and the nearby-drivers distance; for drivers both
            // values are overwritten just below.
            minTime = Parameter.getUserUpdateInterval();
            Integer minDistance = Parameter.getDistanceForDriversNearby();

            if(user != null && user.isDriver()) {
                minTime = Parameter.getDriverUpdateInterval();
                minDistance = Parameter.getMinimunDistanceToUpdateLocation();
            }

            // One listener is registered with both providers, so network and GPS fixes are
            // compared against each other in isBetterLocation.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, listener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
        }
    }

    // Messages Handling
    public class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case MSG_RESUME_UPDATING_LOCATION:
                    updateLocation = true;
                    break;

                case MSG_PAUSE_UPDATING_LOCATION:
                    updateLocation = false;
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Bound clients receive this Messenger's binder from onBind and send pause or resume messages
     * to it; the Handler runs on the looper of the thread that constructs the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also restarts location requests and replaces the current listener.
        startGettingLocation();
        return mMessenger.getBinder();
    }

    public class LocationUpdated
    {
        private Location location;

        public LocationUpdated(Location location)
        {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    public class MyLocationListener implements LocationListener
    {
        private void updateLocation(Location loc)
        {
            // The baseline is replaced before the send checks, so a fix that is not sent still
            // becomes the reference for later comparisons.
            previousBestLocation = loc;
            User user = User.getCurrentUser();
            if(user != null && updateLocation && !user.shouldStopSendingLocation())
            {
                Log.d(TAG, "Did update the Position");
                EventBus.getDefault().post(new LocationUpdated(loc));

                user.setPosition(loc);
                // Asynchronous; the position has already been stored locally by setPosition, and
                // failures are ignored.
                user.sendPosition(new Callback<ApiResponse<List<UserResponse>>>() {
                    @Override
                    public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                        if(listApiResponse != null && listApiResponse.getValue() != null && listApiResponse.getValue().size() > 0) {
                            UserResponse userResponse = listApiResponse.getValue().get(0);
                            if (user.isDriver() && user.driverStatus != null && userResponse != null) {
                                // The old status id is captured before toUser runs. For example, a
                                // stored status of 1 and a reply carrying 2 post
                                // UserStatusChanged, while equal ids post nothing.
                                Integer lastStatusId = user.driverStatus.statusId;
                                User userResult = userResponse.toUser();
                                if (!lastStatusId.equals(userResult.driverStatus.statusId)) {
                                    EventBus.getDefault().post(new UserStatusChanged());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
            else
            {
                Log.d(TAG, "Didn't update the Position");
            }
        }

        @Override
        public void onLocationChanged(Location loc) {

            Log.i(TAG, "Location changed");

            // Seed the previous best location from the user's stored position
            // if we don't have a previous best location yet.

            if(previousBestLocation == null)
            {
                User user = User.getCurrentUser();

                if(user != null && user.getPosition() != null)
                {
                    previousBestLocation = new Location("Previous");
                    previousBestLocation.setLatitude(user.latitude);
                    previousBestLocation.setLongitude(user.longitude);
                    // The seeded fix has no accuracy set, so getAccuracy returns 0, and its
                    // provider is "Previous". A real fix with 20 m accuracy then counts as less
                    // accurate and comes from another provider, so it is accepted only once its
                    // time is more than minTime past this seed's time.
                    previousBestLocation.setTime(new Date().getTime());
                }

            }

            // A fix that fails the comparison is dropped and the baseline stays unchanged.
            if( isBetterLocation(loc, previousBestLocation) )
            {
                updateLocation(loc);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

            Log.v(TAG, "Gps Disabled");
        }

        @Override
        public void onProviderEnabled(String provider) {

            Log.v(TAG, "Gps Enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        // Example with minTime at 120000 ms: a fix 30 s newer from the same provider, with
        // accuracy 15 against 10, has a delta of 5, which is less accurate but within 200, so it
        // is better. The same fix from another provider is not.
        boolean isBetter = false;

        // A new location is always better than no location
        if (currentBestLocation == null) {
            isBetter = true;
        }
        else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // minTime is unboxed here, so the time window follows whichever interval
            // startGettingLocation last chose.
            boolean isSignificantlyNewer = timeDelta > minTime;
            boolean isSignificantlyOlder = timeDelta < -minTime;
            boolean isNewer = timeDelta > 0;

            // If more than the update interval has passed since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is older by more than the update interval, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null and a non-null provider do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "DONE");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Unregisters the current listener from both providers.
            locationManager.removeUpdates(listener);
        }
    }
}
