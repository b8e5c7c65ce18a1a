/*
 * Asks the user to confirm a chosen address, shown both as text and as a marker on a fixed map.
 * onCreate restores the address and position from saved state or from the arguments, and
 * onCreateDialog builds the view and the map from them. The yes and no buttons report to the
 * listener set through setRequestConfirmationDialogInterface and then dismiss the dialog.
 * onSaveInstanceState writes the same three keys back, and onDestroy removes the map fragment.
 */
package cr.ole.appxi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import cr.ole.appxi.R;
import cr.ole.appxi.utils.Utils;

/**
 * Simple dialog which ask to the user for confirmation of the address
 * selected.
 */

public class RequestConfirmationDialog extends DialogFragment {

    public static final String TAG = RequestConfirmationDialog.class.getSimpleName();
    /**
     * These keys are used in both the arguments bundle and the saved state. The position travels
     * as two doubles, and onCreate rebuilds the LatLng from them.
     */
    public static final String THE_ADDRESS = "address";
    public static final String THE_LATITUDE = "latitude";
    public static final String THE_LONGITUDE = "longitude";

    private String address;
    private LatLng position;
    /**
     * Optional receiver of the user's answer. When it is unset, both buttons just close the
     * dialog.
     */
    private RequestConfirmationDialogInterface requestConfirmationDialogInterface;

    @Bind(R.id.addressTxt)
    TextView addressTxt;

    /**
     * Map taken from the map fragment in initilizeMap. It is null when the fragment gives none.
     */
    GoogleMap googleMap;

    public RequestConfirmationDialog() {
        // Empty constructor required for DialogFragment
    }

    public interface RequestConfirmationDialogInterface {

        void requestConfirmed(String address, LatLng position);

        void requestCancelled();

    }

    public void setRequestConfirmationDialogInterface(RequestConfirmationDialogInterface requestConfirmationDialogInterface) {
        this.requestConfirmationDialogInterface = requestConfirmationDialogInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateDialog, so address and position are ready when the view and map are
        // built. Saved state takes priority over the arguments.
        if (savedInstanceState != null) {
            address = savedInstanceState.getString(THE_ADDRESS);
            double latitude = savedInstanceState.getDouble(THE_LATITUDE);
            double longitude = savedInstanceState.getDouble(THE_LONGITUDE);
            position = new LatLng(latitude, longitude);
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                address = arguments.getString(THE_ADDRESS);
                double latitude = arguments.getDouble(THE_LATITUDE);
                double longitude = arguments.getDouble(THE_LONGITUDE);
                position = new LatLng(latitude, longitude);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_location_confirm, (ViewGroup) getView(), false);
        ButterKnife.bind(this, dialogView);
        initilizeMap();

        addressTxt.setText(address);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each button first tells the listener, if one is set, and then calls dismiss so that the
        // fragment goes away along with the dialog.
        builder.setView(dialogView).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (requestConfirmationDialogInterface != null)
                    requestConfirmationDialogInterface.requestConfirmed(address, position);
                dismiss();
            }
        })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (requestConfirmationDialogInterface != null)
                        requestConfirmationDialogInterface.requestCancelled();
                    dismiss();
                }
            });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        // Removes the map fragment under R.id.locationMap, the one initilizeMap looked up, when
        // this dialog is destroyed, also after the activity's state was saved (a rotation).
        Fragment fragment = getFragmentManager().findFragmentById(R.id.locationMap);
        if (fragment != null) {
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(THE_ADDRESS, address);
        outState.putDouble(THE_LATITUDE, position.latitude);
        outState.putDouble(THE_LONGITUDE, position.longitude);
        super.onSaveInstanceState(outState);
    }

    private void initilizeMap() {

        // The map fragment is found by id in this fragment's manager, which is the same lookup
        // onDestroy uses to remove it.
        MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.locationMap));
        googleMap = mapFragment.getMap();

        // Without a map, the user gets a toast and the dialog still works from the address text
        // alone.
        if(googleMap == null) {
            Utils.showToast(getActivity(), R.string.unable_to_create_map);
        } else {
            // The camera jumps to the position, then animates to zoom level 15, and a single
            // marker shows the spot.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
            googleMap.addMarker(new MarkerOptions().position(position));
            // The toolbar, zoom controls, gestures and my-location are all turned off, so the map
            // is a fixed preview that cannot be moved.
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.setMyLocationEnabled(false);
        }
    }

}
