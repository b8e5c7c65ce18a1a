/*
 * Uploads cars that are waiting to be sent, from a persisted job that waits for a network
 * connection, and reports the outcome on the default EventBus. Each step reads Car.getCarsToSend,
 * takes the first car, and either creates it on the server or updates it, depending on whether it
 * already has a server carId. A successful answer stores the returned carId, marks the car sent,
 * starts the flag uploads on a separate thread and then looks up the next car. Request errors come
 * back through callbacks, so they end the run with ErrorSendingCar and never reach
 * shouldReRunOnThrowable.
 */
package cr.ole.appxi.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.CarResponse;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Generics;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends pending cars one at a time. Each sent car starts the next from its callback, until none
 * are left and CarSent is posted; a failed send ends the run.
 */
public class SendCarsJob extends Job {
    /**
     * Priority 70 runs behind the profile, list and password jobs and ahead of the message job.
     */
    public static final int PRIORITY = 70;

    public SendCarsJob() {
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        sendPendingCar();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Only a throwable raised while onRun runs reaches here. If any car is still pending the
        // job is retried; otherwise the library's default decides.
        List<Car> carList = Car.getCarsToSend();

        if (carList != null && carList.size() > 0) {
            return RetryConstraint.RETRY;

        } else {
            return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
        }
    }

    private void sendPendingCar() {
        List<Car> carList = Car.getCarsToSend();

        if (carList != null && carList.size() > 0) {
            Car theCar = carList.get(0);

            // A car with a null carId has never been created on the server, so it goes to addCar.
            // Once that call succeeds the car holds the returned id, so a later run sends it
            // through updateCar.
            if (theCar.carId == null) {
                addCar(theCar);
            } else {
                updateCar(theCar);
            }
        } else {
            // Posted both when the run has sent the last pending car and when onRun finds nothing
            // to send.
            EventBus.getDefault().post(new CarSent());
        }
    }

    private void updateCar(final Car theCar) {
        Api api = RestClient.getInstance().getApi();

        // The car's user must be set, because its secret is read before the request is built.
        api.updateCarInformation(theCar.user.secret, theCar.carId, theCar.plateNumber,
                theCar.brand, theCar.model, theCar.year, theCar.type,
                new Callback<ApiResponse<List<CarResponse>>>() {
                    @Override
                    public void success(ApiResponse<List<CarResponse>> listApiResponse, Response response) {
                        final List<CarResponse> list = listApiResponse.getValue();
                        final String suggestion = listApiResponse.getSuggestion();

                        // Retrofit runs this callback on the Android main thread, so saving and
                        // the next step happen on a new thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (list != null && list.size() > 0) {

                                    // Each returned entry writes its id onto the same car and
                                    // saves it. With several entries, the last entry's id is the
                                    // one kept.
                                    for (CarResponse carResponse : list) {
                                        theCar.carId = carResponse.getCarId();
                                        theCar.sent = Generics.YES;
                                        theCar.save();

                                        // The flags go out on their own thread, so the next car's
                                        // request can start before this car's flags are sent.
                                        updateCarFlags(theCar);
                                    }

                                    // Only a sent car goes on to the next one. After an empty
                                    // answer the chain ends and the car waits for another run.
                                    sendPendingCar();
                                } else {
                                    // An empty answer reports the server's suggestion text with no
                                    // RetrofitError.
                                    EventBus.getDefault().post(new ErrorSendingCar(suggestion, null));
                                }
                            }
                        });
                        thread.start();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The chain ends here; the car stays pending for another run.
                        EventBus.getDefault().post(new ErrorSendingCar(null, error));
                    }
                });
    }

    /**
     * Sends fifteen flag updates one after another on a single new thread, each using the car's
     * current field value. The enabled flag is always sent as YES.
     */
    private void updateCarFlags(final Car theCar) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_ENABLED, Generics.YES);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_AWD, theCar.isAwd);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_BIKE_RACK, theCar.bikeRack);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_CREDIT_CARD, theCar.acceptCreditCard);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_HANDICAP, theCar.isHandicap);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_LUGGAGE_RACK, theCar.luggageRack);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_PASSENGERS, theCar.numPassengers);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_PET_FRIENDLY, theCar.isPetFriendly);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_AIR_CONDITIONER, theCar.isAirConditioner);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_ACCEPT_DOLLARS, theCar.isAcceptDollars);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_PICKUP, theCar.isPickup);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_BILINGUAL, theCar.isBilingual);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_DELETED, theCar.deleted);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_ON_ROAD, theCar.onRoad);
                RestClient.updateCarFlag(theCar, Api.CAR_FLAG_WI_FI, theCar.haveWiFi);
            }
        });
        thread.start();
    }

    /**
     * Creating a car sends only the plate, brand, model and year; the type is not part of this
     * request. Other attributes reach the server through updateCarFlags once the new carId has
     * been stored.
     */
    private void addCar(final Car theCar) {
        Api api = RestClient.getInstance().getApi();

        api.addUserCar(theCar.user.secret, theCar.plateNumber, theCar.brand,
                theCar.model, theCar.year, new Callback<ApiResponse<List<CarResponse>>>() {
                    @Override
                    public void success(ApiResponse<List<CarResponse>> listApiResponse, Response response) {
                        final List<CarResponse> list = listApiResponse.getValue();
                        final String suggestion = listApiResponse.getSuggestion();

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (list != null && list.size() > 0) {

                                    for (CarResponse carResponse : list) {
                                        theCar.carId = carResponse.getCarId();
                                        theCar.sent = Generics.YES;
                                        theCar.save();

                                        updateCarFlags(theCar);
                                    }

                                    sendPendingCar();
                                } else {
                                    EventBus.getDefault().post(new ErrorSendingCar(suggestion, null));
                                }
                            }
                        });
                        thread.start();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed request reports the RetrofitError with no message. Nothing is
                        // saved, so the car keeps its earlier state.
                        EventBus.getDefault().post(new ErrorSendingCar(null, error));
                    }
                });
    }

    /**
     * Event for a failed send. This job sets either the server suggestion, for an empty answer, or
     * the RetrofitError, for a failed request, and passes null for the other.
     */
    public class ErrorSendingCar {
        private String errorMessage;
        private RetrofitError retrofitError;

        public ErrorSendingCar(String errorMessage, RetrofitError retrofitError) {
            this.errorMessage = errorMessage;
            this.retrofitError = retrofitError;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public RetrofitError getRetrofitError() {
            return retrofitError;
        }

        public void setRetrofitError(RetrofitError retrofitError) {
            this.retrofitError = retrofitError;
        }
    }

    /**
     * Event with no data, posted when no pending car is left.
     */
    public class CarSent {

    }
}
