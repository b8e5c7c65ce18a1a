/*
 * Shows the driver assigned to a trip in an alert dialog, with the driver's name, plate number and
 * photo. onCreateDialog inflates the layout, binds the views, loads the trip by id from saved
 * state or from the arguments, and fills the views from the trip's taxi driver. It also adds an
 * accept button. onSaveInstanceState stores the same id so that a recreated dialog finds the same
 * trip.
 */
package cr.ole.appxi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Trip;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Simple dialog which shows the user the driver assigned to the trip.
 */

public class DriverOnTheWayDialog extends DialogFragment {

    public static final String TAG = DriverOnTheWayDialog.class.getSimpleName();
    /**
     * Key for the trip id, used by both the arguments bundle and the saved state.
     */
    public static final String TRIP_ID = "tripId";

    private Trip trip;

    @Bind(R.id.driverNameTxt)
    TextView driverNameTxt;

    @Bind(R.id.plateNumberTxt)
    TextView plateNumberTxt;

    @Bind(R.id.profileImage)
    CircleImageView profileImage;

    public DriverOnTheWayDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_driver_on_the_way, (ViewGroup) getView(), false);

        ButterKnife.bind(this, dialogView);

        // Saved state takes priority over the arguments. If no id was saved, getInt yields 0 and
        // that id is passed to Trip.getTrip.
        if (savedInstanceState != null) {
            trip = Trip.getTrip(savedInstanceState.getInt(TRIP_ID));
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                trip = Trip.getTrip(arguments.getInt(TRIP_ID));
            }
        }
        if (trip != null) {
            driverNameTxt.setText(trip.taxiDriver.getFullName());
            // Without an on-road car, the plate line is hidden instead of being left blank.
            if (trip.taxiDriver.onRoadCar() != null) {
                plateNumberTxt.setText(String.format(getString(R.string.plate_number_with_number),
                    trip.taxiDriver.onRoadCar().plateNumber));
            } else {
                plateNumberTxt.setVisibility(View.GONE);
            }

            // Picasso shows the default user picture until the photo arrives. With no URL, the
            // image view is left as it was inflated.
            if (trip.taxiDriver.getPictureUrl() != null) {
                Picasso.with(getActivity()).
                    load(trip.taxiDriver.getPictureUrl()).
                    placeholder(R.drawable.user_default).
                    into(profileImage);
            }
        }
        // A null listener is enough here, because AlertDialog closes itself after any button
        // click.
        builder.setView(dialogView)
            .setPositiveButton(R.string.accept, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (trip != null) {
            outState.putInt(TRIP_ID, trip.tripId);
        }
        super.onSaveInstanceState(outState);
    }

}
