/*
 * Fetches driver data for the current rider and stores it locally, announcing the result on
 * EventBus. With no active trip, it asks the API for nearby taxis, marks the stored drivers busy
 * and saves each returned one. With an active trip, it refreshes that trip's driver instead. Each
 * reply is handled on a new thread, which posts DriverFound, and any failed request posts
 * ErrorTrying. A driver who has an active trip gets neither a request nor an event.
 */
package cr.ole.appxi.job.tripRequest;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FindDriversJob extends Job
{
    public static final int PRIORITY = 90;
    private static final String TAG = FindDriversJob.class.getSimpleName();
    private Integer usersFound = 0;
    private Integer usersDownloaded = 0;

    public FindDriversJob()
    {
        // Priority 90, run only with network, and persisted across restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws Throwable
    {
        getDrivers();
    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // A retry is forced while the current user has no active trip; once one exists, the
        // default policy decides.
        Trip trip = Trip.getActiveTrip(User.getCurrentUser());

        return trip == null ? RetryConstraint.RETRY :
                super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void getDrivers()
    {
        User user = User.getCurrentUser();

        if(user != null)
        {
            // The current user is looked up a second time here instead of reusing user.
            Trip trip = Trip.getActiveTrip(User.getCurrentUser());

            if(trip == null)
            {
                // Only a rider gets a request here: getNearbyDrivers checks isDriver again.
                getNearbyDrivers();
            }
            else
            {
                if(!user.isDriver())
                {
                     // A driver with an active trip falls through this check, so nothing is
                     // requested or posted.
                     getUserInfo(trip.taxiDriver);
                }
            }
        }
    }

    private void getNearbyDrivers()
    {
        User user = User.getCurrentUser();

        if(user != null && !user.isDriver())
        {
            Api api = RestClient.getInstance().getApi();

            // The radius and result limit come from stored Parameter values, measured in
            // kilometres.
            api.getNearbyTaxis(user.userId, Parameter.getDistanceForDriversNearby(),
                    Parameter.getLimitDriversToShow(), Api.MODE_KILOMETERS, new Callback<ApiResponse<List<UserResponse>>>()
                    {
                        @Override
                        public void success(ApiResponse<List<UserResponse>> userResponseApiResponse, Response response)
                        {
                            final List<UserResponse> list = userResponseApiResponse.getValue();

                            Thread updateDriversThread = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Every stored driver is marked busy before the reply is
                                    // saved, even if the reply is empty. Only drivers in the new
                                    // list are then written back through toUser.
                                    User.setDriversAsBusy();

                                    if (list != null && list.size() > 0)
                                    {
                                        for(UserResponse userResponse : list)
                                        {
                                            userResponse.toUser();
                                        }
                                    }
                                    // DriverFound is posted even when no driver came back.
                                    EventBus.getDefault().post(new DriverFound());
                                }
                            });
                            updateDriversThread.start();
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            EventBus.getDefault().post(new ErrorTrying());
                        }
                    });
        }
    }

    private void getUserInfo(final User user)
    {
        if(user != null)
        {
            Api api = RestClient.getInstance().getApi();

            // The driver is looked up by secret, not by id.
            api.getUser(user.secret, new Callback<ApiResponse<List<UserResponse>>>()
            {
                @Override
                public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response)
                {
                    final List<UserResponse> users = listApiResponse.getValue();

                    Thread updateDriverInfoThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(users != null && users.size() > 0)
                            {
                                // The reply is saved as its own User record with needUpdate set to
                                // NO; the user passed in is only logged.
                                User other = users.get(0).toUser();
                                other.needUpdate = Generics.NO;
                                other.save();
                                Log.v(TAG, user.getFullName());
                            }
                            else
                            {
                                // An empty reply still marks the local driver as not needing an
                                // update.
                                user.needUpdate = Generics.NO;
                                user.save();
                            }
                            // Both branches post DriverFound.
                            EventBus.getDefault().post(new DriverFound());
                        }
                    });
                    updateDriverInfoThread.start();
                }

                @Override
                public void failure(RetrofitError error)
                {
                    EventBus.getDefault().post(new ErrorTrying());
                }
            });
        }
    }

    /**
     * Event with no data: receivers re-read the stored drivers.
     */
    public class DriverFound
    {

    }

    public class ErrorTrying
    {

    }
}
