/*
 * Looks up the sixteen input views of the car form in a given source, assigns them to the dialog's
 * fields, and nulls the same sixteen fields on unbind. Every lookup is required, and castView
 * casts to the field's declared type, so a missing id or a view of the wrong kind fails at bind
 * time rather than later. The quoted text in each call names the field and is used only in those
 * failure messages.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class CarDetailDialog$$ViewBinder<T extends CarDetailDialog> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines reuses the one view variable: find the view by id, then cast it into the
   * target field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.plateNumberTxt, "field 'plateNumberTxt'");
    target.plateNumberTxt = finder.castView(view, R.id.plateNumberTxt, "field 'plateNumberTxt'");
    view = finder.findRequiredView(source, R.id.brandTxt, "field 'brandTxt'");
    target.brandTxt = finder.castView(view, R.id.brandTxt, "field 'brandTxt'");
    view = finder.findRequiredView(source, R.id.modelTxt, "field 'modelTxt'");
    target.modelTxt = finder.castView(view, R.id.modelTxt, "field 'modelTxt'");
    view = finder.findRequiredView(source, R.id.yearTxt, "field 'yearTxt'");
    target.yearTxt = finder.castView(view, R.id.yearTxt, "field 'yearTxt'");
    // The id here is awdChk while the field is allWheelDriveChk; the message names the field, so a
    // failure points at the Java side.
    view = finder.findRequiredView(source, R.id.awdChk, "field 'allWheelDriveChk'");
    target.allWheelDriveChk = finder.castView(view, R.id.awdChk, "field 'allWheelDriveChk'");
    view = finder.findRequiredView(source, R.id.handicapChk, "field 'handicapChk'");
    target.handicapChk = finder.castView(view, R.id.handicapChk, "field 'handicapChk'");
    view = finder.findRequiredView(source, R.id.pickupChk, "field 'pickupChk'");
    target.pickupChk = finder.castView(view, R.id.pickupChk, "field 'pickupChk'");
    view = finder.findRequiredView(source, R.id.creditCardChk, "field 'creditCardChk'");
    target.creditCardChk = finder.castView(view, R.id.creditCardChk, "field 'creditCardChk'");
    view = finder.findRequiredView(source, R.id.bikeRackChk, "field 'bikeRackChk'");
    target.bikeRackChk = finder.castView(view, R.id.bikeRackChk, "field 'bikeRackChk'");
    view = finder.findRequiredView(source, R.id.luggageRackChk, "field 'luggageRackChk'");
    target.luggageRackChk = finder.castView(view, R.id.luggageRackChk, "field 'luggageRackChk'");
    // numPassengersTxt sits among the check boxes here but is an EditText field, and castView
    // matches it by the field's type.
    view = finder.findRequiredView(source, R.id.numPassengersTxt, "field 'numPassengersTxt'");
    target.numPassengersTxt = finder.castView(view, R.id.numPassengersTxt, "field 'numPassengersTxt'");
    view = finder.findRequiredView(source, R.id.petFriendlyChk, "field 'petFriendlyChk'");
    target.petFriendlyChk = finder.castView(view, R.id.petFriendlyChk, "field 'petFriendlyChk'");
    view = finder.findRequiredView(source, R.id.acceptUsdChk, "field 'acceptUsdChk'");
    target.acceptUsdChk = finder.castView(view, R.id.acceptUsdChk, "field 'acceptUsdChk'");
    view = finder.findRequiredView(source, R.id.airContionerChk, "field 'airContionerChk'");
    target.airContionerChk = finder.castView(view, R.id.airContionerChk, "field 'airContionerChk'");
    view = finder.findRequiredView(source, R.id.bilingualChk, "field 'bilingualChk'");
    target.bilingualChk = finder.castView(view, R.id.bilingualChk, "field 'bilingualChk'");
    view = finder.findRequiredView(source, R.id.wifiChk, "field 'wifiChk'");
    target.wifiChk = finder.castView(view, R.id.wifiChk, "field 'wifiChk'");
  }

  /**
   * Nulling every field releases the views; this list has to cover every field assigned in bind,
   * or that view stays referenced.
   */
  @Override public void unbind(T target) {
    target.plateNumberTxt = null;
    target.brandTxt = null;
    target.modelTxt = null;
    target.yearTxt = null;
    target.allWheelDriveChk = null;
    target.handicapChk = null;
    target.pickupChk = null;
    target.creditCardChk = null;
    target.bikeRackChk = null;
    target.luggageRackChk = null;
    target.numPassengersTxt = null;
    target.petFriendlyChk = null;
    target.acceptUsdChk = null;
    target.airContionerChk = null;
    target.bilingualChk = null;
    target.wifiChk = null;
  }
}
