/*
 * Binds the password field and the confirmation field of the change-password dialog to views found
 * by id, and nulls them on unbind. A missing id makes findRequiredView throw.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class ChangePasswordDialog$$ViewBinder<T extends ChangePasswordDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.passwordTxt, "field 'passwordTxt'");
    target.passwordTxt = finder.castView(view, R.id.passwordTxt, "field 'passwordTxt'");
    view = finder.findRequiredView(source, R.id.confirmPasswordTxt, "field 'confirmPasswordTxt'");
    target.confirmPasswordTxt = finder.castView(view, R.id.confirmPasswordTxt, "field 'confirmPasswordTxt'");
  }

  /**
   * After unbind, the dialog's form fields can no longer be read.
   */
  @Override public void unbind(T target) {
    target.passwordTxt = null;
    target.confirmPasswordTxt = null;
  }
}
