/*
 * Shows the current user's finished trips in a vertical list, then refreshes that list after
 * asking the server for the user's recent trips. onCreate binds the views and fills the list at
 * once through setTrips. getLatestTrips then requests trips with the user's secret and a history
 * limit from Parameter, and passes each returned TripResponse through toTrip. setTrips then
 * reloads through Trip.getFinishedTrips. setTrips is the only place the list is read, and it
 * reuses one TripAdapter across calls.
 */
package cr.ole.appxi.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.Api;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.TripResponse;
import cr.ole.appxi.db.Parameter;
import cr.ole.appxi.db.Trip;
import cr.ole.appxi.db.User;
import cr.ole.appxi.ui.adapter.TripAdapter;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TripsActivity extends AppCompatActivity {


    @Bind(R.id.recyclerView)
    RecyclerView recyclerView;

    private TripAdapter tripAdapter;
    /**
     * The list last returned by Trip.getFinishedTrips; each setTrips call replaces it.
     */
    List<Trip> trips;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips);
        ButterKnife.bind(this);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Fills the list before the network call, so the trips Trip.getFinishedTrips already
        // returns appear without waiting for the server.
        setTrips();

        setTitle(R.string.trips);

        getLatestTrips();

    }

    private void getLatestTrips() {
        User user = User.getCurrentUser();
        // With no current user, no request is made and the list stays as onCreate filled it.
        if (user != null) {
            Api api = RestClient.getInstance().getApi();

            api.getUserTrips(user.secret, Parameter.getLimitHistoryUser(), new Callback<ApiResponse<List<TripResponse>>>() {
                @Override
                public void success(ApiResponse<List<TripResponse>> listApiResponse, Response response) {
                    List<TripResponse> tripResponseList = listApiResponse.getValue();
                    // A null or empty response leaves the list untouched; the reload runs only
                    // after at least one TripResponse has gone through toTrip.
                    if (tripResponseList != null && tripResponseList.size() > 0) {
                        for (TripResponse tripResponse : tripResponseList) {
                            tripResponse.toTrip();
                        }
                        setTrips();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the list is reloaded anyway, so it shows whatever
                    // Trip.getFinishedTrips returns at that moment.
                    setTrips();
                }
            });
        }
    }

    private void setTrips() {
        trips = Trip.getFinishedTrips(User.getCurrentUser());
        // Only the first call creates the adapter and attaches it to recyclerView; later calls
        // hand the new list to the same adapter through setTrips.
        if (tripAdapter == null) {
            tripAdapter = new TripAdapter(trips, this);
            recyclerView.setAdapter(tripAdapter);
        } else {
            tripAdapter.setTrips(trips);
        }
    }

}
