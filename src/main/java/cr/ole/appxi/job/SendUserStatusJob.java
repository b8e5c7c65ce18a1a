/*
 * Sends each user's changed driver status to the server, one user per request, and repeats until
 * none are left. getUserWithStatusChanged takes the first user from User.getUserWithStatusChaged.
 * A non-empty reply makes a new thread clear that user's statusChanged, post UserStatusChanged and
 * call getUserWithStatusChanged again. When the list is empty it posts UserStatusSent instead. A
 * failed request is only logged, so the chain stops with no event.
 */
package cr.ole.appxi.job;

import com.activeandroid.util.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendUserStatusJob extends Job
{
    public static final int PRIORITY = 80;
    private static final String TAG = SendUserStatusJob.class.getSimpleName();

    public SendUserStatusJob()
    {
        // Priority 80, run only with network, and persisted across restarts.
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        getUserWithStatusChanged();
    }

    @Override
    protected void onCancel()
    {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // A retry is forced while any user still has an unsent status; otherwise the default
        // policy decides.
        List<User> users = User.getUserWithStatusChaged();

        return users != null && users.size() > 0 ? RetryConstraint.RETRY :
                super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    /**
     * Called again after each status the server takes, so it repeats until the list is empty.
     * UserStatusSent is posted only from here.
     */
    private void getUserWithStatusChanged()
    {
        List<User> users = User.getUserWithStatusChaged();

        if(users != null && users.size() > 0)
        {
            // Only the head of the list is sent; the rest wait for the pass that follows this
            // one's success.
            setStatus(users.get(0));
        }
        else
        {
            EventBus.getDefault().post(new UserStatusSent());
        }
    }

    private void setStatus(final User user)
    {
        Api api = RestClient.getInstance().getApi();
        // The status goes as flag Api.USER_DRIVER_STATUS with its id as text; for example, id 3 is
        // sent as "3".
        api.changeUserFlag(user.secret, Api.USER_DRIVER_STATUS, String.valueOf(user.driverStatusId), new Callback<ApiResponse<List<UserResponse>>>()
        {
            @Override
            public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response)
            {
                final List<UserResponse> list = listApiResponse.getValue();

                // The database writes and the next request run on a new thread.
                Thread updateUserStatus = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only a non-empty response clears statusChanged, posts
                        // UserStatusChanged and goes on to the next user.
                        if(list != null && list.size() > 0)
                        {
                            // The entries' content is never read: each entry saves the same user
                            // with statusChanged set to NO, so a two-entry reply saves the user
                            // twice.
                            for(UserResponse userResponse : list)
                            {
                                user.statusChanged = Generics.NO;
                                user.save();
                            }
                            EventBus.getDefault().post(new UserStatusChanged());
                            getUserWithStatusChanged();
                        }
                    }
                });
                updateUserStatus.start();
            }

            @Override
            public void failure(RetrofitError error)
            {
                // Neither event is posted on failure and the next user is not tried.
                Log.v(TAG, error.toString());
            }
        });
    }

    /**
     * Posted on EventBus when no changed status remains. It carries no data, and as a non-static
     * inner class it holds a reference to the job.
     */
    public class UserStatusSent
    {

    }

    public class UserStatusChanged
    {

    }
}
