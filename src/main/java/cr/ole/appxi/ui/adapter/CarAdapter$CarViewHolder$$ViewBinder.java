/*
 * Finds the five views a CarViewHolder needs inside a card view and stores them in its fields, and
 * unbind sets all five back to null. Every lookup is required, so a card layout missing any of
 * these ids fails while binding.
 */
package cr.ole.appxi.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;

import cr.ole.appxi.R;

public class CarAdapter$CarViewHolder$$ViewBinder<T extends CarAdapter.CarViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.modelTxt, "field 'modelTxt'");
    target.modelTxt = finder.castView(view, R.id.modelTxt, "field 'modelTxt'");
    view = finder.findRequiredView(source, R.id.yearTxt, "field 'yearTxt'");
    target.yearTxt = finder.castView(view, R.id.yearTxt, "field 'yearTxt'");
    view = finder.findRequiredView(source, R.id.brandTxt, "field 'brandTxt'");
    target.brandTxt = finder.castView(view, R.id.brandTxt, "field 'brandTxt'");
    // The id delete fills the field deleteBtn, and below it the id swipe fills swipeLayout; the
    // field names differ from the ids.
    view = finder.findRequiredView(source, R.id.delete, "field 'deleteBtn'");
    // castView casts to the field's declared type, so the view with id delete must be a
    // LinearLayout and the view with id swipe a SwipeLayout.
    target.deleteBtn = finder.castView(view, R.id.delete, "field 'deleteBtn'");
    view = finder.findRequiredView(source, R.id.swipe, "field 'swipeLayout'");
    target.swipeLayout = finder.castView(view, R.id.swipe, "field 'swipeLayout'");
  }

  @Override public void unbind(T target) {
    target.modelTxt = null;
    target.yearTxt = null;
    target.brandTxt = null;
    target.deleteBtn = null;
    target.swipeLayout = null;
  }
}
