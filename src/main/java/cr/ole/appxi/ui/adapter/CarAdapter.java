/*
 * Lists cars in swipeable cards. Tapping a card reports its car to a listener, and the delete
 * button revealed by swiping removes the car. onCreateViewHolder wraps each inflated card in a
 * CarViewHolder whose own listener forwards taps to the CarAdapterListener set through
 * setCarAdapterListener. onBindViewHolder fills the texts and wires the delete button for that
 * row. carList is shared by binding, deletion and getItemCount, and a delete changes it in place.
 */
package cr.ole.appxi.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.Generics;

import java.util.List;

public class CarAdapter extends RecyclerSwipeAdapter<CarAdapter.CarViewHolder> {

    private List<Car> carList;
    private CarAdapterListener carAdapterListener;
    private Context context;

    public CarAdapter(Context context, List<Car> carList) {
        this.context = context;
        this.carList = carList;
    }

    /**
     * Replaces the list and redraws every row, unlike a delete, which notifies only the affected
     * range.
     */
    public void setCarList(List<Car> carList) {
        this.carList = carList;
        notifyDataSetChanged();
    }

    public void setCarAdapterListener(CarAdapterListener carAdapterListener) {
        this.carAdapterListener = carAdapterListener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, which the inherited item manager uses to find
        // each row's SwipeLayout.
        return R.id.swipe;
    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // If the adapter was built without a context, it uses the parent's context from the first
        // holder it creates onward.
        if (context == null) {
            context = viewGroup.getContext();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.card_car_swipe, viewGroup, false);
        return new CarViewHolder(view, new CarViewHolder.CarViewHolderListener() {
            @Override
            public void onClick(Car carSelected) {
                // There is no null check here, so setCarAdapterListener must be called before any
                // card can be tapped.
                carAdapterListener.onClick(carSelected);
            }
        });
    }

    public static interface CarAdapterListener {
        public void onClick(Car carSelected);
    }

    @Override
    public void onBindViewHolder(final CarViewHolder holder, final int position) {
        Car car = carList.get(position);
        holder.car = car;
        // brandTxt shows the plate number; model and year fill the other two fields.
        holder.brandTxt.setText(car.plateNumber);
        // String.valueOf makes the year text, so setText does not take the number as a resource
        // id.
        holder.yearTxt.setText(String.valueOf(car.year));
        holder.modelTxt.setText(car.getFullName());

        // A new listener is set on each bind, which replaces the one from the row this holder
        // showed before.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The car is marked deleted with Generics.YES and then dropped from the list.
                // position is the value captured at bind time. notifyItemRangeChanged rebinds the
                // later rows so their delete handlers capture the shifted positions. For example,
                // deleting position 2 of 5 leaves 4 cars and rebinds from position 2 onward.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                carList.get(position).setDeleted(Generics.YES);
                carList.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, carList.size());
                mItemManger.closeAllItems();
            }
        });
    }

    public static class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public interface CarViewHolderListener {
            public void onClick(Car carSelected);
        }

        CarViewHolderListener listener;
        @Bind(R.id.modelTxt)
        TextView modelTxt;
        @Bind(R.id.yearTxt)
        TextView yearTxt;
        @Bind(R.id.brandTxt)
        TextView brandTxt;
        @Bind(R.id.delete)
        LinearLayout deleteBtn;
        @Bind(R.id.swipe)
        SwipeLayout swipeLayout;
        Car car;


        public CarViewHolder(View itemView, CarViewHolderListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The card and all three text views share one onClick, so a tap anywhere on the card
            // reports the same car.
            itemView.setOnClickListener(this);
            modelTxt.setOnClickListener(this);
            yearTxt.setOnClickListener(this);
            brandTxt.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Closes the swipe first, then reports car, which is whatever the latest
            // onBindViewHolder set for this holder.
            swipeLayout.close();
            listener.onClick(car);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows; an empty list gives zero either way.
        return carList != null && carList.size() > 0 ? carList.size() : 0;
    }

}
