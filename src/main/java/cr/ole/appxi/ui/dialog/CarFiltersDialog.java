/*
 * Shows a dialog of car search filters, made of eleven checkboxes and a passenger-count seek bar,
 * and reports the user's choice through the default EventBus. onCreateDialog inflates and binds
 * the layout, then fills the controls from the saved state, from a Filter passed in the arguments,
 * or from the minimum passenger count. It then wires the seek bar and the two buttons. OK runs
 * applyFilters, which builds a new Filter and posts FilterApplied only when some control differs
 * from its default; Clear filters posts FilterCleared. The numPassengers field is shared by the
 * seek bar listener, the label writer, state saving and applyFilters.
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
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Filter;
import cr.ole.appxi.db.Parameter;

import de.greenrobot.event.EventBus;

public class CarFiltersDialog extends DialogFragment {

    public static final String TAG = CarFiltersDialog.class.getSimpleName();
    /**
     * Key for the Filter parcelable, read from the arguments and from the saved state.
     */
    public static final String FILTERS = "filters";

    @Bind(R.id.awdChk)
    CheckBox allWheelDriveChk;

    @Bind(R.id.handicapChk)
    CheckBox handicapChk;

    @Bind(R.id.pickupChk)
    CheckBox pickupChk;

    @Bind(R.id.creditCardChk)
    CheckBox creditCardChk;

    @Bind(R.id.bikeRackChk)
    CheckBox bikeRackChk;

    @Bind(R.id.luggageRackChk)
    CheckBox luggageRackChk;

    @Bind(R.id.numPassengersTxt)
    TextView numPassengersTxt;

    @Bind(R.id.seekBar)
    SeekBar passengerSeekBar;

    @Bind(R.id.petFriendlyChk)
    CheckBox petFriendlyChk;

    @Bind(R.id.acceptUsdChk)
    CheckBox acceptUsdChk;

    @Bind(R.id.airContionerChk)
    CheckBox airContionerChk;

    @Bind(R.id.bilingualChk)
    CheckBox bilingualChk;

    @Bind(R.id.wifiChk)
    CheckBox wifiChk;

    /**
     * Keys under which onSaveInstanceState stores each control's value and onCreateDialog reads it
     * back; both sides must use the same constant.
     */
    public static final String AIR_CONDITIONER = "airConditioner";
    public static final String WI_FI = "wiFi";
    public static final String NUM_PASSENGERS = "numPassengers";
    public static final String PET_FRIENDLY = "petFriendly";
    public static final String ACCEPT_USD = "acceptUsd";
    public static final String BILINGUAL = "bilingual";
    public static final String ALL_WHEEL_DRIVE = "awd";
    public static final String HANDICAP = "handicap";
    public static final String PICKUP = "pickup";
    public static final String CREDIT_CARD = "creditCard";
    public static final String BIKE_RACK = "bikeRack";
    public static final String LUGGAGE_RACK = "luggageRack";

    /**
     * Filter taken from the arguments or the saved state, replaced by a new one each time
     * applyFilters posts an event.
     */
    private Filter filter;
    /**
     * Boxed so that applyFilters can compare it with equals. It stays 0 when arguments exist but
     * hold no Filter.
     */
    private Integer numPassengers = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_search_filters, (ViewGroup) getView(), false);
        // Binding must come before any control is touched, since every bound field is null until
        // ButterKnife sets it.
        ButterKnife.bind(this, dialogView);

        if (savedInstanceState != null) {
            // Restore state members from saved instance
            allWheelDriveChk.setChecked(savedInstanceState.getBoolean(ALL_WHEEL_DRIVE));
            handicapChk.setChecked(savedInstanceState.getBoolean(HANDICAP));
            pickupChk.setChecked(savedInstanceState.getBoolean(PICKUP));
            creditCardChk.setChecked(savedInstanceState.getBoolean(CREDIT_CARD));
            bikeRackChk.setChecked(savedInstanceState.getBoolean(BIKE_RACK));
            luggageRackChk.setChecked(savedInstanceState.getBoolean(LUGGAGE_RACK));
            numPassengers = savedInstanceState.getInt(NUM_PASSENGERS);
            petFriendlyChk.setChecked(savedInstanceState.getBoolean(PET_FRIENDLY));
            bilingualChk.setChecked(savedInstanceState.getBoolean(BILINGUAL));
            acceptUsdChk.setChecked(savedInstanceState.getBoolean(ACCEPT_USD));
            airContionerChk.setChecked(savedInstanceState.getBoolean(AIR_CONDITIONER));
            wifiChk.setChecked(savedInstanceState.getBoolean(WI_FI));

            filter = savedInstanceState.getParcelable(FILTERS);
        } else {
            Bundle bundle = getArguments();

            if (bundle != null) {
                filter = bundle.getParcelable(FILTERS);

                // With arguments but no Filter, the checkboxes keep their layout state and
                // numPassengers keeps its initial 0.
                if (filter != null) {
                    allWheelDriveChk.setChecked(filter.getIsAwd());
                    handicapChk.setChecked(filter.getIsHandicap());
                    pickupChk.setChecked(filter.getIsPickup());
                    creditCardChk.setChecked(filter.getAcceptCreditCard());
                    bikeRackChk.setChecked(filter.getHaveBikeRack());
                    luggageRackChk.setChecked(filter.getHaveLuggageRack());
                    numPassengers = filter.getNumPassengers();
                    petFriendlyChk.setChecked(filter.getIsPetFriendly());
                    bilingualChk.setChecked(filter.getIsBilingual());
                    acceptUsdChk.setChecked(filter.getAcceptDollars());
                    airContionerChk.setChecked(filter.getHasAirConditioner());
                    wifiChk.setChecked(filter.getHaveWifi());
                }
            } else {
                numPassengers = Parameter.getMinFilterPassengers();
                // This label text is replaced below, once the seek bar's maximum is set.
                setNumPassengersTxtValue();
            }
        }

        // The maximum is set first: the label marks a count at the maximum with "+".
        passengerSeekBar.setMax(Parameter.getMaxFilterPassengers());
        setNumPassengersTxtValue();
        // Progress is set before the listener is attached, so this initial value is not raised to
        // the minimum. SeekBar clamps values above its maximum.
        passengerSeekBar.setProgress(numPassengers);

        passengerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below the minimum snap back. With a minimum of 1, dragging to 0 calls
                // setProgress(1), which re-enters this method with 1; both passes leave
                // numPassengers at 1 and the label reading 1.
                if (progress < Parameter.getMinFilterPassengers()) {
                    seekBar.setProgress(Parameter.getMinFilterPassengers());
                    numPassengers = Parameter.getMinFilterPassengers();
                } else {
                    numPassengers = progress;
                }
                setNumPassengersTxtValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both buttons use the default AlertDialog handling, so the dialog closes after either
        // click.
        builder.setView(dialogView)
                .setTitle(R.string.filters)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        applyFilters();
                    }
                })
                .setNegativeButton(R.string.clear_filters, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearFilters();
                    }
                });

        return builder.create();
    }

    /**
     * Saves every checkbox and the passenger count under the keys onCreateDialog reads; the label
     * and the seek bar are rebuilt from numPassengers.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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
        outState.putInt(NUM_PASSENGERS, numPassengers);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes numPassengers to the label and adds a plus when the count reaches the seek bar
     * maximum: with a maximum of 6, a count of 6 shows as 6+ and a count of 5 as 5.
     */
    private void setNumPassengersTxtValue() {
        String num = String.valueOf(numPassengers);

        if (numPassengers >= passengerSeekBar.getMax())
            num += "+";

        numPassengersTxt.setText(num);
    }

    /**
     * Builds the Filter only when the passenger count is not the minimum or some box is checked.
     * Otherwise nothing is posted and the dialog just closes.
     */
    private void applyFilters() {
        // Only apply the filters when at least one of them differs from its default
        if (!numPassengers.equals(Parameter.getMinFilterPassengers()) ||
                allWheelDriveChk.isChecked() ||
                handicapChk.isChecked() ||
                pickupChk.isChecked() ||
                creditCardChk.isChecked() ||
                bikeRackChk.isChecked() ||
                luggageRackChk.isChecked() ||
                petFriendlyChk.isChecked() ||
                acceptUsdChk.isChecked() ||
                airContionerChk.isChecked() ||
                wifiChk.isChecked() ||
                bilingualChk.isChecked()) {
            // Arguments follow the Filter constructor's order, with numPassengers before the Wi-Fi
            // flag. Swapping two boolean arguments would still compile and would silently mix up
            // the filters.
            filter = new Filter(allWheelDriveChk.isChecked(),
                    handicapChk.isChecked(),
                    pickupChk.isChecked(),
                    creditCardChk.isChecked(),
                    bikeRackChk.isChecked(),
                    luggageRackChk.isChecked(),
                    petFriendlyChk.isChecked(),
                    acceptUsdChk.isChecked(),
                    airContionerChk.isChecked(),
                    bilingualChk.isChecked(),
                    numPassengers,
                    wifiChk.isChecked()
            );

            // Subscribers receive the new Filter through FilterApplied.getFilter.
            EventBus.getDefault().post(new FilterApplied(filter));
        }

        dismiss();
    }

    /**
     * Only posts the event; the filter field and the controls are left as they are.
     */
    private void clearFilters() {
        EventBus.getDefault().post(new FilterCleared());
    }

    /**
     * Event with no data, posted when the user clears the filters.
     */
    public class FilterCleared {

    }

    /**
     * Event carrying the Filter built by applyFilters.
     */
    public class FilterApplied {

        private Filter filter;

        public FilterApplied(Filter filter) {
            this.filter = filter;
        }

        public Filter getFilter() {
            return filter;
        }
    }
}
