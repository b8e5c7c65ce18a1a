/*
 * Connects WelcomeActivity's usernameTxt field to the view with id usernameTxt when ButterKnife
 * binds it, and clears the field on unbind.
 */
package cr.ole.appxi.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class WelcomeActivity$$ViewBinder<T extends WelcomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This lookup is required, so both welcome layouts must contain usernameTxt or binding throws.
    view = finder.findRequiredView(source, R.id.usernameTxt, "field 'usernameTxt'");
    target.usernameTxt = finder.castView(view, R.id.usernameTxt, "field 'usernameTxt'");
  }

  @Override public void unbind(T target) {
    target.usernameTxt = null;
  }
}
