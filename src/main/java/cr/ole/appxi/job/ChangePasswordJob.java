/*
 * Changes the signed-in user's password on the server from a queue job that waits for a network
 * connection and is kept across app restarts. onRun hands off to changeThePassword, which first
 * updates the local User and then sends an asynchronous Retrofit request. The request's callback
 * either applies the server's answer or rolls the local record back. Because the request is
 * asynchronous, onRun returns as soon as it is sent, so request errors arrive in the failure
 * callback and never reach the queue's retry logic.
 */
package cr.ole.appxi.job;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordJob extends Job {
    public static final int PRIORITY = 80;
    private static final String TAG = ChangePasswordJob.class.getSimpleName();

    private String newPassword;

    public ChangePasswordJob(String newPassword) {
        super(new Params(PRIORITY).requireNetwork().persist());

        this.newPassword = newPassword;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        changeThePassword();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void changeThePassword() {
        final User user = User.getCurrentUser();
        // With no current user nothing is changed or sent, and the job simply finishes.
        if (user != null) {
            Api api = RestClient.getInstance().getApi();

            // The local user is saved with the new password, and changePassword is cleared, before
            // the request goes out. A failed request puts both back.
            final String oldPassword = user.password;
            final Integer oldChangePassword = user.changePassword;
            user.setPassword(newPassword);
            user.changePassword = Generics.NO;
            user.save();

            api.changePassword(user.secret, newPassword, new Callback<ApiResponse<List<UserResponse>>>() {
                @Override
                public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                    List<UserResponse> retValues = listApiResponse.getValue();

                    // Only the first returned entry is applied. A null or empty list leaves the
                    // locally saved password and flag as they were set before the request.
                    if (retValues != null && retValues.size() > 0) {
                        retValues.get(0).toUser();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The password and change flag captured before the request are written back
                    // and saved, so the local record again holds its earlier values.
                    Log.v(TAG, "ERROR UPDATING PASSWORD");
                    Log.v(TAG, error.toString());
                    user.password = oldPassword;
                    user.changePassword = oldChangePassword;
                    user.save();
                }
            });
        }
    }
}
