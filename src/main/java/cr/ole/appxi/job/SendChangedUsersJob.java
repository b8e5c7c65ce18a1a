/*
 * Uploads locally edited user profiles from a persisted job that waits for a network connection.
 * sendProfiles takes the first user from User.getUsersToSend and sends the profile update. Without
 * waiting for its answer, it then sends each place id that is set through
 * RestClient.updateUserFlag. A successful answer clears profileChanged, saves the user, applies
 * the returned entry and calls sendProfiles again, so the run continues until no user is left and
 * ProfileUpdateOk is posted. An empty answer posts ProfileUpdateError with the server's main
 * reason instead.
 */
package cr.ole.appxi.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;
import cr.ole.appxi.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendChangedUsersJob extends Job {
    /**
     * Priority 110 is the highest among these jobs, so this job runs first when several are
     * waiting.
     */
    public static final int PRIORITY = 110;
    private static final String TAG = SendChangedUsersJob.class.getSimpleName();

    public SendChangedUsersJob() {
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        sendProfiles();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Retries whenever a thrown error leaves users still pending; otherwise the library's
        // default applies.
        List<User> userList = User.getUsersToSend();

        if (userList != null && userList.size() > 0) {
            return RetryConstraint.RETRY;

        } else {
            return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
        }
    }

    private void sendProfiles() {
        List<User> usersToSend = User.getUsersToSend();
        if (usersToSend != null && usersToSend.size() > 0) {
            User user = usersToSend.get(0);

            sendProfile(user);

            // Only the places that are set are sent.
            if (user.provincia != null) {
                RestClient.updateUserFlag(user, Api.USER_PROVINCIA_ID, user.provincia.provinciaId);
            }
            if (user.canton != null) {
                RestClient.updateUserFlag(user, Api.USER_CANTON_ID, user.canton.cantonId);
            }
            if (user.distrito != null) {
                RestClient.updateUserFlag(user, Api.USER_DISTRITO_ID, user.distrito.distritoId);
            }
            if (user.country != null) {
                RestClient.updateUserFlag(user, Api.USER_COUNTRY_ID, user.country.countryId);
            }

        } else {
            // Also posted when onRun finds no user to send.
            EventBus.getDefault().post(new ProfileUpdateOk());
        }
    }

    private void sendProfile(final User user) {
        Api api = RestClient.getInstance().getApi();

        // The birthday is sent as a DATE_SHORT string. identificationType must be set, or this
        // line throws before any request is made.
        api.updateUser(user.secret, Utils.dateToString(user.birthday, Utils.DateFormatType.DATE_SHORT),
                user.gender, user.firstName, user.lastName, user.email, user.password, user.phoneNumber,
                user.identificationType.typeId, user.identification, user.facebookId,
                user.driverLicense, user.driver, new Callback<ApiResponse<List<UserResponse>>>() {
                    @Override
                    public void success(final ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                        final List<UserResponse> list = listApiResponse.getValue();

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (list != null && list.size() > 0) {
                                    for (UserResponse userResponse : list) {
                                        // profileChanged is cleared and saved before toUser runs
                                        // and before the next sendProfiles lookup.
                                        user.profileChanged = Generics.NO;
                                        user.save();

                                        userResponse.toUser();

                                        // Called once per returned entry, so a single entry moves
                                        // the run on to the next user.
                                        sendProfiles();
                                    }

                                } else {
                                    EventBus.getDefault().post(new ProfileUpdateError(listApiResponse.getMainReason()));
                                }
                            }
                        });
                        thread.start();
                    }

                    // A failed request posts no event and leaves profileChanged set on the user.
                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
    }

    /**
     * Event carrying the server's main reason when the update answer holds no entries.
     */
    public class ProfileUpdateError {
        private String errorMessage;

        public ProfileUpdateError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public class ProfileUpdateOk {

    }
}
