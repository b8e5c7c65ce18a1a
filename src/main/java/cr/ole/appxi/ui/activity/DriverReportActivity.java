/*
 * Shows the signed-in driver's trip statistics as a pie chart. onCreate binds the chart and calls
 * getStats. getStats opens a progress dialog, asks the API for the stats of the current date and
 * converts each returned entry with toDriverStat. showStats then reads DriverStat.getStats for the
 * current user and adds one slice per status, colored by getPieColor. The progress dialog is
 * closed in showStats after a successful response, or in the failure callback.
 */
package cr.ole.appxi.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import butterknife.Bind;
import butterknife.ButterKnife;

import cr.ole.appxi.R;
import cr.ole.appxi.api.appxi.RestClient;
import cr.ole.appxi.api.appxi.model.ApiResponse;
import cr.ole.appxi.api.appxi.model.TripStatsResponse;
import cr.ole.appxi.db.DriverStat;
import cr.ole.appxi.db.RequestStatus;
import cr.ole.appxi.db.User;
import cr.ole.appxi.utils.Utils;

import java.util.Date;
import java.util.List;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverReportActivity extends AppCompatActivity {

    private static final String TAG = DriverReportActivity.class.getSimpleName();

    @Bind(R.id.piechart)
    PieChart pieChart;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_report);
        // ButterKnife.bind must run after setContentView so that the piechart view exists when the
        // pieChart field is assigned.
        ButterKnife.bind(this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.stats);
        getStats();
    }

    private void showStats() {
        Log.d(TAG, "Showing stats");
        Utils.dismissProgressDialog();
        // Slices are read back through DriverStat.getStats rather than taken from the API
        // response; a null or empty list adds no slices, yet the chart is still animated.
        List<DriverStat> stats = DriverStat.getStats(User.getCurrentUser());
        if (stats != null && stats.size() > 0) {
            for (DriverStat ds : stats) {
                pieChart.addPieSlice(new PieModel(ds.tripStatus.name, ds.count.floatValue(), getPieColor(ds.tripStatus)));
            }
        }
        pieChart.startAnimation();
    }

    private int getPieColor(RequestStatus status) {
        // Compares the code with each known RequestStatus constant in turn; for example, a
        // TERMINADO code gives the terminado color, and any code that matches none falls through
        // to pie1.
        if (status.code.equals(RequestStatus.CANCELADO_TAXI)) {
            return ContextCompat.getColor(this, R.color.cancelado_taxista);
        } else if (status.code.equals(RequestStatus.CANCELADO_USUARIO)) {
            return ContextCompat.getColor(this, R.color.cancelado_usuario);
        } else if (status.code.equals(RequestStatus.TERMINADO)) {
            return ContextCompat.getColor(this, R.color.terminado);
        } else if (status.code.equals(RequestStatus.TIEMPO_AGOTADO)) {
            return ContextCompat.getColor(this, R.color.tiempo_agotado);
        } else if (status.code.equals(RequestStatus.SOLICITADO)) {
            return ContextCompat.getColor(this, R.color.solicitado);
        }

        return ContextCompat.getColor(this, R.color.pie1);
    }

    private void getStats() {
        Utils.showProgressDialog(this, R.string.one_moment_plase, null);
        final User user = User.getCurrentUser();
        // Returns before any request is sent when there is no current user or the user is not a
        // driver.
        if (user == null || !user.isDriver()) return;
        // The request carries the user's secret and today's date formatted as DATE_SHORT.
        RestClient.getInstance().getApi().getTaxiStats(user.secret, Utils.dateToString(new Date(), Utils.DateFormatType.DATE_SHORT), new Callback<ApiResponse<List<TripStatsResponse>>>() {
            @Override
            public void success(ApiResponse<List<TripStatsResponse>> listApiResponse, Response response) {
                // A null or empty value skips the conversion, but showStats still runs, so the
                // dialog is closed and the chart is animated.
                if (listApiResponse.getValue() != null && listApiResponse.getValue().size() > 0) {
                    for (TripStatsResponse tripStatsResponse : listApiResponse.getValue()) {
                        // The return value of toDriverStat is discarded; showStats afterwards
                        // reads the stats through DriverStat.getStats.
                        tripStatsResponse.toDriverStat();
                    }
                }
                showStats();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.showToast(DriverReportActivity.this, R.string.api_error);
                Log.d(TAG, "Error at stats!");
                Utils.dismissProgressDialog();
            }
        });
    }
}
