/*
 * Edits or creates the current user's car in a form dialog and queues it for sending. On first
 * creation it loads a car from the arguments, first by server id scoped to the current user and
 * then by local database id, and copies its values into the form. After recreation it instead
 * restores every form value, the user and the car from the saved state. The positive button is
 * rewired in onStart so an invalid form keeps the dialog open; a valid form updates or creates the
 * car, schedules SendCarsJob, puts the car on the road if the user has none, notifies the listener
 * and dismisses. Cancel deletes a loaded car whose carId is null.
 */
package cr.ole.appxi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.application.AppxiApplication;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.CarByDay;
import cr.ole.appxi.db.Generics;
import cr.ole.appxi.db.User;
import cr.ole.appxi.job.SendCarsJob;
import cr.ole.appxi.utils.Utils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.math.NumberUtils;

public class CarDetailDialog extends DialogFragment {
    public final static String TAG = CarDetailDialog.class.getSimpleName();

    /**
     * CAR_ID and CAR_DB_ID are read from both the arguments and the saved state; USER_ID and the
     * form keys are read only from the saved state.
     */
    public final static String CAR_ID = "carId";
    public final static String CAR_DB_ID = "carDBId";
    public final static String USER_ID = "userId";
    public final static String PLATE_NUMBER = "plateNumber";
    public final static String MODEL = "model";
    public final static String BRAND = "brand";
    public final static String YEAR = "year";
    public final static String ALL_WHEEL_DRIVE = "awd";
    public final static String HANDICAP = "handicap";
    public final static String PICKUP = "pickup";
    public final static String CREDIT_CARD = "creditCard";
    public final static String BIKE_RACK = "bikeRack";
    public final static String LUGGAGE_RACK = "luggageRack";
    public final static String NUM_PASSENGERS = "numPassengers";
    public final static String BILINGUAL = "bilingual";
    public final static String AIR_CONDITIONER = "airConditioner";
    public final static String PET_FRIENDLY = "petFriendly";
    public final static String WI_FI = "wiFi";
    public final static String ACCEPT_USD = "acceptUsd";

    @Bind(R.id.plateNumberTxt) EditText plateNumberTxt;
    @Bind(R.id.brandTxt) EditText brandTxt;
    @Bind(R.id.modelTxt) EditText modelTxt;
    @Bind(R.id.yearTxt) EditText yearTxt;
    @Bind(R.id.awdChk) CheckBox allWheelDriveChk;
    @Bind(R.id.handicapChk) CheckBox handicapChk;
    @Bind(R.id.pickupChk) CheckBox pickupChk;
    @Bind(R.id.creditCardChk) CheckBox creditCardChk;
    @Bind(R.id.bikeRackChk) CheckBox bikeRackChk;
    @Bind(R.id.luggageRackChk) CheckBox luggageRackChk;
    @Bind(R.id.numPassengersTxt) EditText numPassengersTxt;
    @Bind(R.id.petFriendlyChk) CheckBox petFriendlyChk;
    @Bind(R.id.acceptUsdChk) CheckBox acceptUsdChk;
    @Bind(R.id.airContionerChk) CheckBox airContionerChk;
    @Bind(R.id.bilingualChk) CheckBox bilingualChk;
    @Bind(R.id.wifiChk) CheckBox wifiChk;

    /**
     * Owner passed to Car.newCar; after recreation it is restored through USER_ID, which is only
     * saved when the user has a non-null userId.
     */
    private User user;
    /**
     * The car being edited; null until one is loaded or commitChanges creates one, and set back to
     * null when cancel deletes an unsent car.
     */
    private Car car;
    /**
     * Stays true unless an existing car is loaded from the arguments or the saved state. It only
     * chooses which toast is shown after saving.
     */
    private Boolean creating = true;
    private CarDetailDialogInterface carDetailDialogInterface;

    /**
     * carCreated is called after every successful save, for edited cars as well as new ones.
     */
    public interface CarDetailDialogInterface {
        public void carCreated();
    }

    public void setCarDetailDialogInterface(CarDetailDialogInterface carDetailDialogInterface){
        this.carDetailDialogInterface = carDetailDialogInterface;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_car_info, (ViewGroup) getView(), false);
        ButterKnife.bind(this, view);

        // The form is restored from the saved state rather than from the car, so unsaved edits
        // survive recreation.
        if (savedInstanceState != null){
            plateNumberTxt.setText(savedInstanceState.getString(PLATE_NUMBER));
            brandTxt.setText(savedInstanceState.getString(BRAND));
            modelTxt.setText(savedInstanceState.getString(MODEL));
            yearTxt.setText(savedInstanceState.getString(YEAR));
            allWheelDriveChk.setChecked(savedInstanceState.getBoolean(ALL_WHEEL_DRIVE));
            handicapChk.setChecked(savedInstanceState.getBoolean(HANDICAP));
            pickupChk.setChecked(savedInstanceState.getBoolean(PICKUP));
            creditCardChk.setChecked(savedInstanceState.getBoolean(CREDIT_CARD));
            bikeRackChk.setChecked(savedInstanceState.getBoolean(BIKE_RACK));
            luggageRackChk.setChecked(savedInstanceState.getBoolean(LUGGAGE_RACK));
            numPassengersTxt.setText(savedInstanceState.getString(NUM_PASSENGERS));
            petFriendlyChk.setChecked(savedInstanceState.getBoolean(PET_FRIENDLY));
            bilingualChk.setChecked(savedInstanceState.getBoolean(BILINGUAL));
            acceptUsdChk.setChecked(savedInstanceState.getBoolean(ACCEPT_USD));
            airContionerChk.setChecked(savedInstanceState.getBoolean(AIR_CONDITIONER));
            wifiChk.setChecked(savedInstanceState.getBoolean(WI_FI));

            user = User.getUser(savedInstanceState.getInt(USER_ID));
            // The server id is tried first; only if that finds nothing is the local id under
            // CAR_DB_ID used, which covers cars saved without a carId.
            car = Car.getCar(savedInstanceState.getInt(CAR_ID));

            if (car == null){
                car = Car.getCar(savedInstanceState.getLong(CAR_DB_ID));
            }
            if (car != null){
                creating = false;
            }
        } else {
            user = User.getCurrentUser();

            Bundle arguments = getArguments();
            if (arguments != null) {
                // Unlike the restore path above, the server-id lookup here also takes the current
                // user.
                car = Car.getCar(arguments.getInt(CAR_ID), user);
                if (car == null){
                    car = Car.getCar(arguments.getLong(CAR_DB_ID));
                }
            }
            if (car != null){
                creating = false;

                plateNumberTxt.setText(car.plateNumber);
                brandTxt.setText(car.brand);
                modelTxt.setText(car.model);
                // Formatted with the device locale; on save the text is read back with
                // NumberUtils.toInt.
                yearTxt.setText(String.format(Locale.getDefault(), "%d", car.year));

                allWheelDriveChk.setChecked(car.awd());
                handicapChk.setChecked(car.handicap());
                pickupChk.setChecked(car.pickup());
                creditCardChk.setChecked(car.doesAcceptCreditCard());
                luggageRackChk.setChecked(car.hasLuggageRack());
                bikeRackChk.setChecked(car.hasBikeRack());
                petFriendlyChk.setChecked(car.petFriendly());
                bilingualChk.setChecked(car.bilingual());
                acceptUsdChk.setChecked(car.acceptDollars());
                airContionerChk.setChecked(car.airConditioner());
                wifiChk.setChecked(car.offersWifi());

                // The count is shown as a plain number, so 0 shows as "0" rather than an empty
                // field.
                numPassengersTxt.setText(String.valueOf(car.numPassengers));
            }
        }

        builder.setView(view)
            .setTitle(R.string.car_information)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // When creating, car is still null and nothing is deleted; only a loaded car
                    // without a carId is removed.
                    shouldDeleteCar();
                    dialogInterface.cancel();
                }
            });

        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The buttons only exist once the dialog is shown, which is why the positive button is
        // wired here rather than in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null){
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // commitChanges repeats this check, but the second check only runs after this
                    // one passed, so no error toast appears twice.
                    if (isFormValid()){
                        commitChanges();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Texts are trimmed when saved, so restored fields lose leading and trailing spaces.
        outState.putString(PLATE_NUMBER, plateNumberTxt.getText().toString().trim());
        outState.putString(BRAND, brandTxt.getText().toString().trim());
        outState.putString(MODEL, modelTxt.getText().toString().trim());
        outState.putString(YEAR, yearTxt.getText().toString().trim());
        outState.putBoolean(ALL_WHEEL_DRIVE, allWheelDriveChk.isChecked());
        outState.putBoolean(HANDICAP, handicapChk.isChecked());
        outState.putBoolean(PICKUP, pickupChk.isChecked());
        outState.putBoolean(CREDIT_CARD, creditCardChk.isChecked());
        outState.putBoolean(BIKE_RACK, bikeRackChk.isChecked());
        outState.putBoolean(LUGGAGE_RACK, luggageRackChk.isChecked());
        outState.putBoolean(BILINGUAL, bilingualChk.isChecked());
        outState.putBoolean(PET_FRIENDLY, petFriendlyChk.isChecked());
        outState.putBoolean(ACCEPT_USD, acceptUsdChk.isChecked());
        outState.putBoolean(AIR_CONDITIONER, airContionerChk.isChecked());
        outState.putBoolean(WI_FI, wifiChk.isChecked());
        outState.putString(NUM_PASSENGERS, numPassengersTxt.getText().toString().trim());

        // When USER_ID is not written, the restore path calls User.getUser with 0, since getInt
        // defaults to 0.
        if (user != null && user.userId != null){
            outState.putInt(USER_ID, user.userId);
        }
        if (car != null){
            outState.putLong(CAR_DB_ID, car.getId());
            // cars not yet sent have no server id; they are restored by CAR_DB_ID
            if (car.carId != null){
                outState.putInt(CAR_ID, car.carId);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the form into the loaded car or creates a new one, then queues sending, sets the
     * on-road car if needed, notifies the listener and dismisses.
     */
    private void commitChanges(){
        if (isFormValid()){
            if (car != null){
                car.plateNumber = plateNumberTxt.getText().toString().trim();
                car.brand = brandTxt.getText().toString().trim();
                car.model = modelTxt.getText().toString().trim();
                // toInt returns 0 for text it cannot parse: "2015.5" passes isNumber in
                // isFormValid but is stored as year 0, and an empty passenger count is stored as
                // 0.
                car.year = NumberUtils.toInt(yearTxt.getText().toString().trim());
                car.isAwd = Generics.booleanToInteger(allWheelDriveChk.isChecked());
                car.isPickup = Generics.booleanToInteger(pickupChk.isChecked());
                car.isHandicap = Generics.booleanToInteger(handicapChk.isChecked());
                car.acceptCreditCard = Generics.booleanToInteger(creditCardChk.isChecked());
                car.luggageRack = Generics.booleanToInteger(luggageRackChk.isChecked());
                car.bikeRack = Generics.booleanToInteger(bikeRackChk.isChecked());
                car.numPassengers = NumberUtils.toInt(numPassengersTxt.getText().toString().trim());
                car.isPetFriendly = Generics.booleanToInteger(petFriendlyChk.isChecked());
                car.isBilingual = Generics.booleanToInteger(bilingualChk.isChecked());
                car.isAcceptDollars = Generics.booleanToInteger(acceptUsdChk.isChecked());
                car.isAirConditioner = Generics.booleanToInteger(airContionerChk.isChecked());
                car.haveWiFi = Generics.booleanToInteger(wifiChk.isChecked());
                // Clearing deleted and sent marks the edited car as a live, unsent change before
                // it is saved.
                car.deleted = Generics.NO;
                car.sent = Generics.NO;
                car.save();
            } else {
                // Argument order matters: here bilingual comes right after the passenger count and
                // pet friendly after air conditioner, unlike the update branch; newCar's parameter
                // order decides which flag each value sets.
                car = Car.newCar(null,
                        plateNumberTxt.getText().toString().trim(),
                        brandTxt.getText().toString().trim(),
                        modelTxt.getText().toString().trim(),
                        NumberUtils.toInt(yearTxt.getText().toString().trim()),
                        user,
                        Generics.booleanToInteger(allWheelDriveChk.isChecked()),
                        Generics.booleanToInteger(pickupChk.isChecked()),
                        Generics.booleanToInteger(handicapChk.isChecked()),
                        Generics.booleanToInteger(creditCardChk.isChecked()),
                        Generics.booleanToInteger(luggageRackChk.isChecked()),
                        Generics.booleanToInteger(bikeRackChk.isChecked()),
                        NumberUtils.toInt(numPassengersTxt.getText().toString().trim()),
                        Generics.booleanToInteger(bilingualChk.isChecked()),
                        Generics.booleanToInteger(acceptUsdChk.isChecked()),
                        Generics.booleanToInteger(airContionerChk.isChecked()),
                        Generics.booleanToInteger(petFriendlyChk.isChecked()),
                        Generics.booleanToInteger(wifiChk.isChecked())
                        );
            }

            // The send job is queued after the local save, for new and edited cars alike.
            AppxiApplication.getInstance().getJobManager().addJobInBackground(new SendCarsJob());

            // If the current user has no on-road car, this car becomes the one on the road and a
            // CarByDay entry is recorded for the current date.
            Car onRoadCar = Car.getOnRoadCar(User.getCurrentUser());
            if (onRoadCar == null){
                car.setOnRoad(true);

                CarByDay.newCarByDay(car.user, car, new Date());
            }

            if (carDetailDialogInterface != null){
                carDetailDialogInterface.carCreated();
            }

            // Only the toast differs; both paths have already saved the car.
            if (creating) {
                Utils.showToast(getActivity(), R.string.car_created);
            } else {
                Utils.showToast(getActivity(), R.string.car_modified);
            }

            dismiss();
        }
    }

    /**
     * Checks plate, brand, year, model and passengers in that order and stops at the first
     * problem, showing a toast, focusing that field and returning false.
     */
    private Boolean isFormValid(){
        if (plateNumberTxt.getText().toString().trim().equals("")){
            Utils.showToast(getActivity(), R.string.plate_empty_error);
            plateNumberTxt.requestFocus();
            return false;
        } else if (brandTxt.getText().toString().trim().equals("")){
            Utils.showToast(getActivity(), R.string.brand_empty_error);
            brandTxt.requestFocus();
            return false;
        } else if (yearTxt.getText().toString().trim().equals("")){
            Utils.showToast(getActivity(), R.string.year_empty_error);
            yearTxt.requestFocus();
            return false;
        } else if (!NumberUtils.isNumber(yearTxt.getText().toString())){
            Utils.showToast(getActivity(), R.string.year_no_number_error);
            yearTxt.requestFocus();
            return false;
        } else if (modelTxt.getText().toString().trim().equals("")){
            Utils.showToast(getActivity(), R.string.model_empty_error);
            modelTxt.requestFocus();
            return false;
        } else if (!numPassengersTxt.getText().toString().isEmpty() && !NumberUtils.isNumber(numPassengersTxt.getText().toString())){
            Utils.showToast(getActivity(), R.string.num_passengers_no_number_errpr);
            numPassengersTxt.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * A car that already has a carId is never deleted here; car is cleared after the delete so
     * commitChanges creates a new one instead of saving the deleted one.
     */
    private void shouldDeleteCar(){
        if (car != null){
            if (car.carId == null){
                car.delete();
                car = null;
            }
        }
    }
}
