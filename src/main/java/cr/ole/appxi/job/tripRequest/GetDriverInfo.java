/*
 * Refreshes one driver's stored profile. It loads the local driver by id, requests his data by
 * secret, and on a new thread saves the first returned entry through toUser, then posts
 * DriverInfoUpdated. An unknown id, a failed request or an empty reply ends the run with no event.
 */
package cr.ole.appxi.job.tripRequest;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.User;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetDriverInfo extends Job
{
    public static final int PRIORITY = 110;
    /**
     * Set by the constructor; it picks the local record whose secret is sent.
     */
    private Integer driverId;

    public GetDriverInfo(Integer driverId)
    {
        // Priority 110, run only with network, and persisted across restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
        this.driverId = driverId;
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        getUserInfo();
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

    private void getUserInfo()
    {
        final User driver = User.getUser(driverId);

        // With no local record, no request is made.
        if(driver != null)
        {
            Api api = RestClient.getInstance().getApi();
            api.getUser(driver.secret, new Callback<ApiResponse<List<UserResponse>>>()
            {
                @Override
                public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response)
                {
                    final List<UserResponse> users = listApiResponse.getValue();

                    Thread  getUserInfo = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(users != null && users.size() > 0)
                            {
                                // Only the first entry is saved; toUser's return value is
                                // discarded.
                                users.get(0).toUser();
                                EventBus.getDefault().post(new DriverInfoUpdated());
                            }
                        }
                    });
                    getUserInfo.start();
                }

                @Override
                public void failure(RetrofitError error)
                {

                }
            });
        }
    }

    /**
     * Event with no data; receivers re-read the driver from the database.
     */
    public class DriverInfoUpdated
    {

    }
}
