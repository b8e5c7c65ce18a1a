/*
 * Connects a ProfileCarsFragment to its layout: bind finds the required view with id recyclerView
 * in source, casts it and stores it in the target's field, and unbind sets that field back to
 * null.
 */
package cr.ole.appxi.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class ProfileCarsFragment$$ViewBinder<T extends ProfileCarsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
