/*
 * Connects TripsActivity's recyclerView field to the view with id recyclerView when ButterKnife
 * binds the activity, and sets the field back to null on unbind.
 */
package cr.ole.appxi.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class TripsActivity$$ViewBinder<T extends TripsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout has no view with this id, so activity_trips must
    // contain it.
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
