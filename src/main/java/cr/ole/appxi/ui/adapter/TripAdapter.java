/*
 * Binds each Trip of a list to a row of item_trip, filling in the date, the driver's name and
 * picture, the car plate, the address and the star rating. Missing driver, car or date leave their
 * text empty. The picture is reset to the default before Picasso loads the driver's image, so a
 * recycled row never keeps another trip's face. setTrips swaps the list and redraws every row.
 */
package cr.ole.appxi.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Trip;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The rider's finished trips: when, with which driver and car, where from, and the stars given.
 */
public class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripViewHolder> {

    /**
     * May be null, and getItemCount treats it as empty.
     */
    private List<Trip> trips;
    private Context context;

    public TripAdapter(List<Trip> trips, Context context) {
        this.trips = trips;
        this.context = context;
    }

    /**
     * Replaces the list reference as given and rebinds every row, whatever changed.
     */
    public void setTrips(List<Trip> trips) {
        this.trips = trips;
        notifyDataSetChanged();
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_trip, viewGroup, false);
        return new TripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, int position) {
        Trip trip = trips.get(position);
        // Every text is set on each bind, even to empty, so a recycled row never keeps the
        // previous trip's values.
        holder.dateTxt.setText(trip.startingDate != null ? trip.startDateStr() : "");
        holder.fullNameTxt.setText(trip.taxiDriver != null ? trip.taxiDriver.getFullName() : "");
        holder.plateNumberTxt.setText(trip.car != null ? trip.car.plateNumber : "");
        holder.addressTxt.setText(trip.address);
        // A trip not rated yet shows no stars.
        if (trip.grade != null) {
            holder.rating.setVisibility(View.VISIBLE);
            // The grade is passed as a double to DriverInfoViewAdapter.getStarsPic, which picks
            // the star image.
            holder.rating.setImageResource(DriverInfoViewAdapter.getStarsPic(trip.grade.doubleValue()));
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the trip is
            // rated.
            holder.rating.setVisibility(View.INVISIBLE);
        }
        // Reset first, because a recycled holder may still show the previous driver's picture and
        // not every trip has one.
        holder.profileImage.setImageResource(R.drawable.user_default);
        if (trip.taxiDriver != null && trip.taxiDriver.getPictureUrl() != null) {
            // The placeholder shows the default image until the download finishes.
            Picasso.with(context)
                    .load(trip.taxiDriver.getPictureUrl())
                    .placeholder(R.drawable.user_default)
                    .into(holder.profileImage);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return trips != null ? trips.size() : 0;
    }

    /**
     * Looks each view up once when the holder is created, so binding does no findViewById.
     */
    public static class TripViewHolder extends RecyclerView.ViewHolder {
        TextView dateTxt;
        TextView fullNameTxt;
        TextView plateNumberTxt;
        TextView addressTxt;
        ImageView rating;
        CircleImageView profileImage;

        public TripViewHolder(View itemView) {
            super(itemView);
            dateTxt = (TextView) itemView.findViewById(R.id.dateTxt);
            fullNameTxt = (TextView) itemView.findViewById(R.id.fullNameTxt);
            plateNumberTxt = (TextView) itemView.findViewById(R.id.plateNumberTxt);
            addressTxt = (TextView) itemView.findViewById(R.id.addressTxt);
            rating = (ImageView) itemView.findViewById(R.id.rating);
            profileImage = (CircleImageView) itemView.findViewById(R.id.profileImage);
        }
    }
}
