/*
 * Connects DriverReportActivity to its layout for ButterKnife. bind looks up the required piechart
 * view and assigns it to the activity's pieChart field, and unbind sets that field back to null.
 */
package cr.ole.appxi.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

import org.eazegraph.lib.charts.PieChart;

public class DriverReportActivity$$ViewBinder<T extends DriverReportActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.piechart, "field 'pieChart'");
    target.pieChart = finder.<PieChart>castView(view, R.id.piechart, "field 'pieChart'");
  }

  @Override
  public void unbind(T target) {
    target.pieChart = null;
  }
}
