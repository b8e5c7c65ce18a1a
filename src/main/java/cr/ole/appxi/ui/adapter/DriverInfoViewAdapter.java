/*
 * Supplies the Google Maps info window for driver markers, filling one shared view with the
 * driver's name, license, plate, photo and star rating. setMarkers must supply the
 * marker-to-driver map before any window is shown, because getInfoWindow looks the marker up in
 * it. getInfoWindow always returns the same inflated view, so getInfoContents, which returns null,
 * is not used for content.
 */
package cr.ole.appxi.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.db.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class DriverInfoViewAdapter implements GoogleMap.InfoWindowAdapter {
    private View myContentsView;
    private LatLng position;
    private HashMap<Marker, User> markers;
    private Context context;

    public DriverInfoViewAdapter(LayoutInflater infalter, Context context) {

        // Inflated once with no parent; each getInfoWindow call rewrites this single view and
        // returns it.
        myContentsView = infalter.inflate(R.layout.info_driver_detail, null);
        this.context = context;
    }

    public void setMarkers(HashMap<Marker, User> markers){
        this.markers = markers;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        TextView fullNameTxt = (TextView) myContentsView.findViewById(R.id.fullNameTxt);
        TextView driverLicenseTxt = (TextView) myContentsView.findViewById(R.id.driverLicenseTxt);
        TextView plateNumberTxt = (TextView) myContentsView.findViewById(R.id.plateNumberTxt);
        ImageView rating = (ImageView) myContentsView.findViewById(R.id.rating);
        CircleImageView profileImageView = (CircleImageView) myContentsView.findViewById(R.id.profileImage);


        position = marker.getPosition();

        User driver = markers.get(marker);

        // A marker not found in the map gets the view unchanged, still showing whichever driver
        // was drawn last.
        if (driver != null) {

            fullNameTxt.setText(driver.getFullName());
            // The license and plate rows are hidden when there is no value, so a driver without
            // them does not show the previous driver's text.
            if (driver.driverLicense != null) {
                driverLicenseTxt.setVisibility(View.VISIBLE);
                driverLicenseTxt.setText(driver.driverLicense);
            } else {
                driverLicenseTxt.setVisibility(View.GONE);
            }

            // onRoadCar is called up to three times here, and each call must give the same car for
            // the check to cover the read.
            if (driver.onRoadCar() != null && driver.onRoadCar().plateNumber != null) {
                plateNumberTxt.setVisibility(View.VISIBLE);
                plateNumberTxt.setText(driver.onRoadCar().plateNumber);
            } else {
                plateNumberTxt.setVisibility(View.GONE);
            }

            if (driver.pictureKey != null) {
                Picasso.with(context)
                        .load(driver.getPictureUrl())
                        .placeholder(R.drawable.user_default)
                        .into(profileImageView);
            } else {
                // Cancelling stops a photo still loading for an earlier driver from landing in the
                // reused image after the default is set.
                Picasso.with(context).cancelRequest(profileImageView);
                profileImageView.setImageResource(R.drawable.user_default);
            }
            // The star image comes from getStarsPic, and the five-star picture is shown while it
            // loads.
            Picasso.with(context)
                    .load(getStarsPic(driver.avgDriverGrade))
                    .placeholder(getStarsPic(5.0))
                    .into(rating);
        }

        return myContentsView;
    }

    /**
     * Truncates the rating to its whole part and picks a star drawable. For example, 3.9 gives 3
     * and ic_3stars, 0.4 gives 0 and ic_1star, so zero and one share the one-star image. Any whole
     * part other than 0 to 4, such as 5 or 6, falls to ic_5stars.
     */
    public static int getStarsPic(Double rating) {
        int stars = rating.intValue();
        int drawable = 0;
        switch (stars) {
            case 0:
            case 1:
                drawable = R.drawable.ic_1star;
                break;
            case 2:
                drawable = R.drawable.ic_2stars;
                break;
            case 3:
                drawable = R.drawable.ic_3stars;
                break;
            case 4:
                drawable = R.drawable.ic_4stars;
                break;
            default:
                drawable = R.drawable.ic_5stars;
                break;
        }
        return drawable;
    }

}
