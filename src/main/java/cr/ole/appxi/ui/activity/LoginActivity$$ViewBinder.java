/*
 * Wires LoginActivity to its layout for ButterKnife. bind fetches each required view by id,
 * assigns the two EditText fields, and gives five views a DebouncingOnClickListener. These
 * listeners forward clicks to signInClick, loginClick, loginFBClick, requestPassword and
 * contactUs. unbind clears only the two fields; the listeners stay attached to their views.
 */
package cr.ole.appxi.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cr.ole.appxi.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string passed to findRequiredView names the field or method in the error
    // raised when the view is missing from the layout.
    view = finder.findRequiredView(source, R.id.usernameTxt, "field 'usernameTxt'");
    target.usernameTxt = finder.<EditText>castView(view, R.id.usernameTxt, "field 'usernameTxt'");
    view = finder.findRequiredView(source, R.id.passwordTxt, "field 'passwordTxt'");
    target.passwordTxt = finder.<EditText>castView(view, R.id.passwordTxt, "field 'passwordTxt'");
    view = finder.findRequiredView(source, R.id.signIn, "method 'signInClick'");
    // DebouncingOnClickListener drops clicks that arrive before the previous click has been
    // handled, so a quick double tap does not call signInClick twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.signInClick();
        }
      });
    view = finder.findRequiredView(source, R.id.loginBtn, "method 'loginClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.loginClick();
        }
      });
    view = finder.findRequiredView(source, R.id.loginFBBtn, "method 'loginFBClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.loginFBClick();
        }
      });
    view = finder.findRequiredView(source, R.id.forgotPassword, "method 'requestPassword'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.requestPassword();
        }
      });
    view = finder.findRequiredView(source, R.id.contactUsTxt, "method 'contactUs'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.contactUs();
        }
      });
  }

  @Override
  public void unbind(T target) {
    // The clickable views are held in no field, so only the two text fields need to be reset.
    target.usernameTxt = null;
    target.passwordTxt = null;
  }
}
