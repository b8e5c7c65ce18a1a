/*
 * A persisted job that refreshes the current passenger's active trip from the server. onRun calls
 * updateUsersTrip, which does nothing for drivers, for a missing user or when there is no active
 * trip. Otherwise it asks the API for that trip by id, and on success it converts the first
 * returned item with toTrip and posts a TripUpdated event on the default EventBus. Failures are
 * only logged.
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
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateTripJob extends Job {

    public static final int PRIORITY = 100;

    private static final String TAG = UpdateTripJob.class.getSimpleName();

    public UpdateTripJob() {
        // requireNetwork keeps the job waiting until a connection is available, and persist keeps
        // it queued across process restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        updateUsersTrip();
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }


    private void updateUsersTrip()
    {
        User user = User.getCurrentUser();
        if(user != null && !user.isDriver()) {
            Trip trip = Trip.getActiveTrip(user);
            if (trip != null) {
                Api restAPI = RestClient.getInstance().getApi();
                // The request is asynchronous, so onRun returns before any response arrives. A
                // failed request is only logged in the callback and never throws into the job, so
                // it does not reach shouldReRunOnThrowable.
                restAPI.getTrip(trip.tripId, new Callback<ApiResponse<List<TripResponse>>>() {
                    @Override
                    public void success(ApiResponse<List<TripResponse>> listApiResponse, Response response) {
                        if (listApiResponse.getValue() != null && listApiResponse.getValue().size() > 0) {
                            // Only the first element is used, and the value returned by toTrip is
                            // ignored, so any effect comes from the call itself.
                            listApiResponse.getValue().get(0).toTrip();
                            EventBus.getDefault().post(new TripUpdated());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.v(TAG, "ERROR GETTING INFO");
                        Log.v(TAG, error.toString());
                    }
                });
            }
        }
    }

    /**
     * Marker event with no data; subscribers react only to its type.
     */
    public class TripUpdated
    {

    }
}
