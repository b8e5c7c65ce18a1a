/*
 * Connects the profile screen's toolbar, tab strip, pager and floating button fields to views
 * found in source by id. Clicks on the button go to target.fabClicked through a debouncing
 * listener. unbind sets the same four fields back to null, while the listener stays on the button.
 */
package cr.ole.appxi.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cr.ole.appxi.R;

public class ProfileActivity$$ViewBinder<T extends cr.ole.appxi.ui.activity.ProfileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.tabs, "field 'tabLayout'");
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.viewpager, "field 'viewPager'");
    // The id fab_line is bound to the field named fab, and its listener is attached before view is
    // reused.
    view = finder.findRequiredView(source, R.id.fab_line, "field 'fab' and method 'fabClicked'");
    target.fab = finder.castView(view, R.id.fab_line, "field 'fab'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.fabClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.toolbar = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.fab = null;
  }
}
