/*
 * Connects a ProfileDriverFragment to its layout: bind finds the required EditText views with ids
 * identificationTxt and driverLicenseTxt in source, casts each and stores it in the matching
 * target field. unbind sets both fields back to null.
 */
package cr.ole.appxi.ui.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class ProfileDriverFragment$$ViewBinder<T extends ProfileDriverFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.identificationTxt, "field 'identificationTxt'");
    target.identificationTxt = finder.castView(view, R.id.identificationTxt, "field 'identificationTxt'");
    view = finder.findRequiredView(source, R.id.driverLicenseTxt, "field 'driverLicenseTxt'");
    target.driverLicenseTxt = finder.castView(view, R.id.driverLicenseTxt, "field 'driverLicenseTxt'");
  }

  @Override public void unbind(T target) {
    target.identificationTxt = null;
    target.driverLicenseTxt = null;
  }
}
