/*
 * Drives trip requests for the current user. A rider picks a driver, either the one given by id or
 * the first nearby match for the filter, and sends a trip request. A driver instead fetches his
 * pending trip requests. Each returned trip is stored, marked active and passed to
 * checkTripStatus, which maps its status to one event: TripRequested, TripActive, TripCancelled or
 * TripEnded. For a driver, a still-requested trip calls checkDriversTrip again, so the poll
 * repeats while the server returns a requested trip. Events carry only a trip id and reload the
 * trip when read.
 */
package cr.ole.appxi.job.tripRequest;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.TripResponse;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Filter;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.TripDriverRequest;
import cr.ole.appxi.db.User;
import cr.ole.appxi.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetAppXiJob extends Job
{
    private static final int PRIORITY = 100;
    private static final String TAG = GetAppXiJob.class.getSimpleName();
    /**
     * Only the driver's id is kept; requestTrip reloads the user from it.
     */
    private Integer driverId;
    private String address;
    private Filter filter;

    /**
     * This constructor leaves filter, driverId and address null, so requestTrip picks a nearby
     * driver with a null filter.
     */
    public GetAppXiJob()
    {
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    public GetAppXiJob(Filter filter, User driver, String address)
    {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.filter = filter;

        // With no driver given, driverId stays null and requestTrip picks from nearby drivers.
        if(driver != null)
        {
            this.driverId = driver.userId;
        }

        this.address = address;
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        requestTrip();
    }

    @Override
    protected void onCancel()
    {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {

        // No custom rule: the default retry policy applies.
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void requestTrip()
    {
        User user = User.getCurrentUser();

        if(user != null)
        {
            // A driver never sends a request; he only fetches pending ones.
            if(user.isDriver())
            {
               checkDriversTrip();
            }
            else
            {
                User driverToRequest = null;

                if(driverId != null)
                {
                    // If this lookup yields null, the check below posts NoDriversAround.
                    driverToRequest = User.getUser(driverId);
                }
                else
                {
                    List<Car> drivers = User.getDriversNearby(filter, true);

                    if(drivers != null && drivers.size() > 0)
                    {
                        // The first entry in the nearby list wins.
                        driverToRequest = drivers.get(0).user;
                    }
                    else
                    {
                        EventBus.getDefault().post(new NoDriversAround());
                        // The return stops NoDriversAround from being posted a second time below.
                        return;
                    }
                }

                if(driverToRequest != null)
                {
                    // A trip id of 0 asks for a new trip, so sendRequest skips the stored-trip
                    // lookup.
                    sendRequest(user, driverToRequest, 0);
                }
                else
                {
                    EventBus.getDefault().post(new NoDriversAround());
                }
            }
        }
    }

    private void checkDriversTrip()
    {
        User user = User.getCurrentUser();

        if(user != null && user.isDriver())
        {
            Api api = RestClient.getInstance().getApi();
            api.getPendingTripRequest(user.secret, new Callback<ApiResponse<List<TripResponse>>>()
            {
                @Override
                public void success(ApiResponse<List<TripResponse>> listApiResponse, Response response)
                {
                    Log.v(TAG, "TRIP REQUEST RETRIEVE");
                    // A null or empty reply posts nothing.
                    if(listApiResponse.getValue() != null && listApiResponse.getValue().size() > 0)
                    {
                        Log.v(TAG, "TRIP FOUND FOR DRIVER");
                        // The driver's current trip is his active one, as sendRequest makes the
                        // rider's.
                        Trip trip = listApiResponse.getValue().get(0).toTrip();
                        // The driver's current trip becomes his active one, as sendRequest makes
                        // the rider's.
                        trip.setActive();
                        checkTripStatus(trip);
                    }
                }

                @Override
                public void failure(RetrofitError error)
                {
                    Log.v(TAG, error.toString());
                }
            });
        }
    }

    private void sendRequest(final User user, final User driverToRequest, final Integer tripId)
    {
        // For an existing trip, a stored trip cancelled by the user is announced first, and the
        // request is still sent afterwards.
        if(tripId > 0)
        {
            Trip trip = Trip.getTrip(tripId);
            if(trip != null && trip.tripStatus.cancelledByUser())
            {
                checkTripStatus(trip);
            }
        }

        Api api = RestClient.getInstance().getApi();

        // The request carries the current time formatted as DATE_FULL and the address given to the
        // constructor.
        api.requestDriver(user.secret, driverToRequest.secret, Utils.dateToString(new Date(), Utils.DateFormatType.DATE_FULL),
                tripId, address, new Callback<ApiResponse<List<TripResponse>>>()
        {
            @Override
            public void success(ApiResponse<List<TripResponse>> listApiResponse, Response response)
            {
                final List<TripResponse> list = listApiResponse.getValue();

                Thread requestTripThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (list != null && list.size() > 0)
                        {
                            // Only the first trip in the response is used. It is marked active and
                            // given status SOLICITADO before its status is checked and the driver
                            // request is recorded.
                            Trip trip = list.get(0).toTrip();
                            trip.setActive();
                            trip.setStatus(RequestStatus.SOLICITADO);
                            checkTripStatus(trip);
                            TripDriverRequest.newTripDriverRequest(trip, trip.taxiDriver, trip.tripStatus);
                        }
                    }
                });
                requestTripThread.start();
            }

            @Override
            public void failure(RetrofitError error)
            {
                // On failure for an existing trip, it is set to CANCELADO_USUARIO and made
                // inactive, then checkTripStatus announces it. For trip id 0, a failure does
                // nothing.
                if(tripId > 0)
                {
                    Trip trip = Trip.getTrip(tripId);
                    trip.setStatus(RequestStatus.CANCELADO_USUARIO);
                    trip.setInactive();
                    checkTripStatus(trip);
                }
            }
        });
    }

    private void checkTripStatus(Trip trip)
    {
        User user = User.getCurrentUser();

        // With no current user or no trip, no event is posted.
        if(user != null && trip != null)
            {
            // The first matching status wins, and a status that matches none posts nothing. Only
            // an ended trip is made inactive here.
            if(trip.tripStatus.requested())
            {
                EventBus.getDefault().post(new TripRequested(trip.tripId));
                // checkDriversTrip does nothing unless the current user is a driver, so for a
                // rider this only posts the event.
                checkDriversTrip();
            }
            else if(trip.tripStatus.isActive())
            {
                EventBus.getDefault().post(new TripActive(trip.tripId));
            }
            else if(trip.tripStatus.cancelled() || trip.tripStatus.timeOut() || trip.tripStatus.rejected())
            {
                EventBus.getDefault().post(new TripCancelled(trip.tripId));
            }
            else if(trip.tripStatus.ended())
            {
                trip.setInactive();
                EventBus.getDefault().post(new TripEnded(trip.tripId));
            }
        }
    }

    public class NoDriversAround
    {

    }

    /**
     * Holds only the id; getTrip reloads from the database on each call, so a receiver sees the
     * trip as stored at that moment.
     */
    private class TripBase
    {
        private Integer tripId;

        public TripBase(Integer tripId)
        {
            this.tripId = tripId;
        }

        public Trip getTrip()
        {
            return Trip.getTrip(tripId);
        }
    }

    public class TripRequested extends TripBase
    {
        public TripRequested(Integer tripId)
        {
            super(tripId);
        }
    }

    public class TripActive extends TripBase
    {
        public TripActive(Integer tripId)
        {
            super(tripId);
        }
    }

    public class TripCancelled extends TripBase
    {
        public TripCancelled(Integer tripId)
        {
            super(tripId);
        }
    }

    public class TripEnded extends TripBase
    {
        public TripEnded(Integer tripId)
        {
            super(tripId);
        }
    }

    public class TripNeedsToBeRejected extends TripBase
    {

        public TripNeedsToBeRejected(Integer tripId)
        {
            super(tripId);
        }
    }

}
