/*
 * Sends each pending trip's accept-or-deny decision to the server, one trip per request, and
 * chains until none remain. sendPendingTrips takes the first entry from Trip.getTripPendingToSend.
 * A successful reply with trips stores each one through toTrip, then calls sendPendingTrips again.
 * When the pending list is empty, TripsSent is posted. A failure, or a reply with no trips, stops
 * the chain without any event.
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

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AcceptOrDenyJob extends Job
{
    public static final int PRIORITY = 200;
    private static final String TAG = AcceptOrDenyJob.class.getSimpleName();

    public AcceptOrDenyJob()
    {
        // At priority 200 this is the highest of these jobs; it is persisted and needs network.
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        sendPendingTrips();
    }

    @Override
    protected void onCancel()
    {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // Pending trips force a retry; with none pending, the default policy decides.
        List<Trip> trips = Trip.getTripPendingToSend();

        return trips != null && trips.size() > 0 ? RetryConstraint.RETRY :
                super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void sendPendingTrips()
    {
        List<Trip> trips = Trip.getTripPendingToSend();

        if(trips != null && trips.size() > 0)
        {
            acceptDenyTrip(trips.get(0));
        }
        else
        {
            EventBus.getDefault().post(new TripsSent());
        }
    }

    private void acceptDenyTrip(final Trip tripInfo)
    {
        Api api = RestClient.getInstance().getApi();

        // The request carries both parties' secrets, the trip id and the trip status id, which
        // holds the decision.
        api.acceptDenyTrip(tripInfo.taxiDriver.secret, tripInfo.user.secret, tripInfo.tripId, tripInfo.tripStatusId,
                new Callback<ApiResponse<List<TripResponse>>>()
        {
            @Override
            public void success(ApiResponse<List<TripResponse>> listApiResponse, Response response)
            {
                Log.d(TAG, "TRIP UPDATED");
                // A null or empty value stops the chain here, and TripsSent is not posted.
                if(listApiResponse.getValue() != null && listApiResponse.getValue().size() > 0)
                {
                    List<TripResponse> list = listApiResponse.getValue();

                    if (list != null && list.size() > 0)
                    {
                        for(TripResponse tripResponse : list)
                        {
                            // Each returned trip goes through toTrip; its return value is
                            // discarded.
                            tripResponse.toTrip();
                        }
                    }
                    // The next pass re-reads the pending trips from the database.
                    sendPendingTrips();
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                // Failure only logs; the chain stops and no event is posted.
                Log.d("TRIP", "ERROR UPDATING TRIP");
                error.printStackTrace();
            }
        });
    }

    public class TripsSent
    {

    }
}
