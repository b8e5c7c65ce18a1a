/*
 * Lists the current user's cars and opens CarDetailDialog to add a car or edit a tapped one.
 * onCreateView binds the view and calls setCars, which loads the cars with Car.getCars. setCars
 * builds the adapter once and later reattaches it with a fresh list. The fragment registers itself
 * as the dialog's CarDetailDialogInterface, so carCreated reloads the list when the dialog calls
 * back.
 */
package cr.ole.appxi.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.util.Attributes;

import cr.ole.appxi.R;
import cr.ole.appxi.db.Car;
import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.adapter.CarAdapter;
import cr.ole.appxi.ui.adapter.DividerItemDecoration;
import cr.ole.appxi.ui.dialog.CarDetailDialog;

import java.util.List;

public class ProfileCarsFragment extends Fragment implements CarDetailDialog.CarDetailDialogInterface {
    @Bind(R.id.recyclerView) RecyclerView recyclerView;
    List<Car> carList;
    private CarAdapter carAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_cars, container, false);
        ButterKnife.bind(this, rootView);

        setCars();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.divider))
        );

        return rootView;
    }

    /**
     * Opens the dialog without arguments, so it receives no CAR_ID or CAR_DB_ID; it uses the
     * activity's platform FragmentManager, not the support one.
     */
    public void addCar() {
        CarDetailDialog carDetailDialog = new CarDetailDialog();
        carDetailDialog.setCarDetailDialogInterface(this);
        carDetailDialog.show(getActivity().getFragmentManager(), CarDetailDialog.TAG);
    }

    public void modifyCar(Car car) {
        // Cars without a carId are ignored, so tapping them does nothing. The dialog gets both the
        // carId and the record id from getId().
        if (car != null && car.carId != null) {
            CarDetailDialog carDetailDialog = new CarDetailDialog();
            Bundle bundle = new Bundle();
            if (car.carId != null) {
                bundle.putInt(CarDetailDialog.CAR_ID, car.carId);
            }
            bundle.putLong(CarDetailDialog.CAR_DB_ID, car.getId());
            carDetailDialog.setArguments(bundle);
            carDetailDialog.setCarDetailDialogInterface(this);
            carDetailDialog.show(getActivity().getFragmentManager(), CarDetailDialog.TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unlike setMessages, this does not check for a missing user and passes whatever
     * getCurrentUser returns to Car.getCars.
     */
    private void setCars() {
        User user = User.getCurrentUser();
        carList = Car.getCars(user);
        if (carAdapter == null) {
            carAdapter = new CarAdapter(getActivity(), this.carList);
            carAdapter.setMode(Attributes.Mode.Single);
            carAdapter.setCarAdapterListener(new CarAdapter.CarAdapterListener() {
                @Override
                public void onClick(Car carSelected) {
                    modifyCar(carSelected);
                }
            });
            recyclerView.setAdapter(carAdapter);
        } else {
            // The adapter outlives the view, so a recreated view's new RecyclerView needs it
            // attached again before the list is replaced.
            recyclerView.setAdapter(carAdapter);
            carAdapter.setCarList(carList);
        }
    }

    @Override
    public void carCreated() {
        // Called by CarDetailDialog through the interface set in addCar or modifyCar; rereads
        // every car rather than adding one.
        setCars();
    }
}
