/*
 * Refreshes reference data and the current user's state from the server in one persisted job that
 * waits for a network connection. onRun either fetches only the user status or starts every fetch
 * in turn. Each fetch is an asynchronous Retrofit request, so all requests go out together and
 * their answers are handled in whatever order they arrive. Each success handler moves the list
 * work onto a new thread and converts each entry with that entry's own method. Only the user
 * status fetch leads to more work: a non-empty status list leads to getUserInfo, which compares
 * the account's device id with this job's and can post ShouldLogout.
 */
package cr.ole.appxi.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.CountryResponse;
import cr.ole.appxi.api.appxi.model.IdentificationTypeResponse;
import cr.ole.appxi.api.appxi.model.ParameterResponse;
import cr.ole.appxi.api.appxi.model.RequestStatusResponse;
import cr.ole.appxi.api.appxi.model.UserResponse;
import cr.ole.appxi.api.appxi.model.UserStatusResponse;
import cr.ole.appxi.api.olecr.OleClient;
import cr.ole.appxi.db.User;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetListJob extends Job {
    /**
     * Priority 100 runs ahead of the password, car and message jobs and behind the changed-users
     * job, since higher values run first in this queue.
     */
    public static final int PRIORITY = 100;

    /**
     * When true, only the user status and the user info that follows it are fetched. The
     * constructor always overwrites this default.
     */
    private Boolean getOnlyUser = false;
    /**
     * Device id of this install, compared in checkDeviceId with the id the server holds for the
     * account.
     */
    private String deviceId;

    public GetListJob(String deviceId, Boolean getOnlyUser) {
        super(new Params(PRIORITY).requireNetwork().persist());

        this.deviceId = deviceId;
        this.getOnlyUser = getOnlyUser;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // The calls below only start requests. onRun returns before any answer is handled, so the
        // job counts as finished even if every request later fails.
        if (getOnlyUser) {
            getUserStatus();
        } else {
            getIdentificationTypes();
            getCountries();
            getParameters();
            getStatuses();
            getUserStatus();
            getProvincias();
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void getUserStatus() {
        Api api = RestClient.getInstance().getApi();

        api.getUserStatus(new Callback<ApiResponse<List<UserStatusResponse>>>() {
            @Override
            public void success(ApiResponse<List<UserStatusResponse>> listApiResponse, Response response) {
                final List<UserStatusResponse> list = listApiResponse.getValue();

                // Retrofit delivers this callback on the Android main thread, so converting the
                // entries runs on a thread of its own.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            for (UserStatusResponse userStatusResponse : list) {
                                userStatusResponse.toUserStatus();
                            }

                            // User info is requested only after a non-empty status list has been
                            // processed. An empty, null or failed status fetch skips it, and with
                            // it the device check.
                            getUserInfo();
                        }
                    }
                });
                thread.start();
            }

            // A failed fetch is ignored: nothing is stored, no event is posted and the job is not
            // rerun.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getUserInfo() {
        User user = User.getCurrentUser();

        // Without a signed-in user there is no secret to send, so the device check does not run.
        if (user != null) {
            Api api = RestClient.getInstance().getApi();

            api.getUser(user.secret, new Callback<ApiResponse<List<UserResponse>>>() {
                @Override
                public void success(ApiResponse<List<UserResponse>> listApiResponse, Response response) {
                    final List<UserResponse> list = listApiResponse.getValue();

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (list != null && list.size() > 0) {
                                for (UserResponse userResponse : list) {
                                    userResponse.toUser();

                                    // The check runs once for each returned entry, so several
                                    // entries can post several ShouldLogout events.
                                    checkDeviceId(userResponse.getDeviceId());
                                }
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * For example, with deviceId "A", a server value of "B" posts ShouldLogout. A value of "A" or
     * null posts nothing.
     */
    private void checkDeviceId(String userDeviceId) {
        // another device is logged into this account
        if (userDeviceId != null && !userDeviceId.equals(deviceId)) {
            EventBus.getDefault().post(new ShouldLogout());
        }
    }

    private void getStatuses() {
        Api api = RestClient.getInstance().getApi();

        api.getStatuses(new Callback<ApiResponse<List<RequestStatusResponse>>>() {
            @Override
            public void success(ApiResponse<List<RequestStatusResponse>> listApiResponse, Response response) {
                final List<RequestStatusResponse> list = listApiResponse.getValue();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            for (RequestStatusResponse requestStatusResponse : list) {
                                requestStatusResponse.toRequestStatus();
                            }
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getParameters() {
        Api api = RestClient.getInstance().getApi();

        // Only a null list is skipped here. An empty list simply runs the loop zero times.
        api.getParameters("", new Callback<ApiResponse<List<ParameterResponse>>>() {
            @Override
            public void success(ApiResponse<List<ParameterResponse>> listApiResponse, Response response) {
                final List<ParameterResponse> parameters = listApiResponse.getValue();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (parameters != null) {
                            for (ParameterResponse parameter : parameters) {
                                parameter.toParameter();
                            }
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getIdentificationTypes() {
        Api api = RestClient.getInstance().getApi();

        // Identification types and countries follow the same pattern: a null or empty list stores
        // nothing.
        api.getIdentificationTypes(new Callback<ApiResponse<List<IdentificationTypeResponse>>>() {
            @Override
            public void success(ApiResponse<List<IdentificationTypeResponse>> listApiResponse, Response response) {
                final List<IdentificationTypeResponse> typeList = listApiResponse.getValue();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (typeList != null && typeList.size() > 0) {
                            for (IdentificationTypeResponse identificationTypeResponse : typeList) {
                                identificationTypeResponse.toIdentificationType();
                            }
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getCountries() {
        Api api = RestClient.getInstance().getApi();

        api.getCountries(new Callback<ApiResponse<List<CountryResponse>>>() {
            @Override
            public void success(ApiResponse<List<CountryResponse>> listApiResponse, Response response) {
                final List<CountryResponse> countryList = listApiResponse.getValue();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (countryList != null && countryList.size() > 0) {
                            for (CountryResponse countryResponse : countryList) {
                                countryResponse.toCountry();
                            }
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getProvincias() {
        // Delegated to OleClient; no result from it is used by this job.
        OleClient.getProvincias(null);
    }

    /**
     * Event with no data, posted on the default EventBus by checkDeviceId.
     */
    public class ShouldLogout {

    }
}
