/*
 * Binds the car filter dialog's view fields to views found by id in an inflated layout, and
 * releases them again. bind looks up each id in the source, casts the view to the field's type and
 * stores it on the target. unbind sets the same thirteen fields back to null. CarFiltersDialog
 * calls this through ButterKnife.bind in onCreateDialog, so every field is set before the dialog
 * reads or writes any control.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class CarFiltersDialog$$ViewBinder<T extends CarFiltersDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception carrying the quoted description when the id is
    // absent. A layout missing any of these views therefore stops binding at that point instead of
    // leaving a null field.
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
    view = finder.findRequiredView(source, R.id.numPassengersTxt, "field 'numPassengersTxt'");
    target.numPassengersTxt = finder.castView(view, R.id.numPassengersTxt, "field 'numPassengersTxt'");
    // The layout id here is seekBar while the field is passengerSeekBar; the description names the
    // field, so a failure points at the Java side.
    view = finder.findRequiredView(source, R.id.seekBar, "field 'passengerSeekBar'");
    target.passengerSeekBar = finder.castView(view, R.id.seekBar, "field 'passengerSeekBar'");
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
   * Clearing the fields drops the references to the view tree, and the dialog's controls are
   * unusable until bind runs again.
   */
  @Override public void unbind(T target) {
    target.allWheelDriveChk = null;
    target.handicapChk = null;
    target.pickupChk = null;
    target.creditCardChk = null;
    target.bikeRackChk = null;
    target.luggageRackChk = null;
    target.numPassengersTxt = null;
    target.passengerSeekBar = null;
    target.petFriendlyChk = null;
    target.acceptUsdChk = null;
    target.airContionerChk = null;
    target.bilingualChk = null;
    target.wifiChk = null;
  }
}
