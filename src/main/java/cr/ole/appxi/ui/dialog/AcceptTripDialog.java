/*
 * Shows a yes/no alert for one trip request: it loads the Trip by id, fills in the requesting
 * user's name, address and picture, and reports the choice to a listener. On first creation the
 * trip id comes from the arguments; after recreation it comes from the saved state, which
 * onSaveInstanceState writes under the same key. The listener is set from outside and is not put
 * into the saved state, so after recreation the buttons do nothing until it is set again.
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
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Trip;

import de.hdodenhof.circleimageview.CircleImageView;

public class AcceptTripDialog extends DialogFragment {
    public final static String TAG = AcceptTripDialog.class.getSimpleName();
    /**
     * Bundle key for the trip id, used both in the arguments and in the saved state.
     */
    public final static String TRIP_ID = "tripId";

    @Bind(R.id.profileImage) CircleImageView profileImage;
    @Bind(R.id.nameTxt) TextView nameTxt;
    @Bind(R.id.addressTxt) TextView addressTxt;

    private Trip trip;

    private AcceptTripDialogInterface acceptTripDialogInterface;

    /**
     * Callbacks for the two buttons; each receives the same Trip that was shown, which is null if
     * no trip was found.
     */
    public interface AcceptTripDialogInterface {
        public void AcceptTrip(Trip trip);
        public void RejectTrip(Trip trip);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_accept_trip, (ViewGroup) getView(), false);
        ButterKnife.bind(this, view);

        // Saved state wins over the arguments; getInt returns 0 for a missing key, so a dialog
        // saved without a trip asks Trip.getTrip for id 0.
        if (savedInstanceState != null){
            trip = Trip.getTrip(savedInstanceState.getInt(TRIP_ID));
        } else{
            Bundle arguments = getArguments();
            if (arguments != null){
                trip = Trip.getTrip(arguments.getInt(TRIP_ID));
            }
        }

        if (trip != null){
            nameTxt.setText(String.format(getString(R.string.trip_request_trip), trip.user.getFullName()));
            // A null or empty address hides the row instead of showing a blank line.
            if (trip.address == null || trip.address.isEmpty()) {
                addressTxt.setVisibility(View.GONE);
            } else {
                addressTxt.setText(trip.address);
                addressTxt.setVisibility(View.VISIBLE);
            }

            // Picasso loads the picture asynchronously and shows the default user image until it
            // arrives.
            Picasso.with(getActivity()).load(trip.user.getPictureUrl())
                    .placeholder(R.drawable.user_default)
                    .into(profileImage);
        }

        builder.setTitle(R.string.app_name)
                .setView(view)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (acceptTripDialogInterface != null){
                            acceptTripDialogInterface.RejectTrip(trip);
                        }
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (acceptTripDialogInterface != null){
                            acceptTripDialogInterface.AcceptTrip(trip);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trip != null) {
            outState.putInt(TRIP_ID, trip.tripId);
        }
    }

    public void setAcceptTripDialogInterface(AcceptTripDialogInterface acceptTripDialogInterface){
        this.acceptTripDialogInterface = acceptTripDialogInterface;
    }
}
