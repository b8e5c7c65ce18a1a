/*
 * Connects SignInActivity's fields and click handlers to the views of its layout. bind looks up
 * each view by id, casts it to the field's type and stores it on the target, and for four views
 * attaches a debounced click listener that calls a handler method on the target. unbind clears the
 * same fields again. bind must run after the layout has been set, because every lookup here is a
 * required one and fails if the id is absent.
 */
package cr.ole.appxi.ui.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cr.ole.appxi.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The bound type is T, any SignInActivity subtype, so the fields and handler methods are reached
 * through the names SignInActivity declares.
 */
public class SignInActivity$$ViewBinder<T extends SignInActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is handled in two steps: findRequiredView locates it by id, then castView converts
   * it to the field's type. The description string is passed so that a failure names the field or
   * method involved. A layout lacking any of these ids therefore fails here, at bind time, instead
   * of leaving a null field that breaks later.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws IllegalStateException carrying this description when no view has the
    // id.
    view = finder.findRequiredView(source, R.id.firstNameTxt, "field 'firstNameTxt'");
    // castView reports a view of the wrong class as IllegalStateException with the same
    // description, rather than as a bare ClassCastException.
    target.firstNameTxt = finder.castView(view, R.id.firstNameTxt, "field 'firstNameTxt'");
    view = finder.findRequiredView(source, R.id.lastNameTxt, "field 'lastNameTxt'");
    target.lastNameTxt = finder.castView(view, R.id.lastNameTxt, "field 'lastNameTxt'");
    view = finder.findRequiredView(source, R.id.emailTxt, "field 'emailTxt'");
    target.emailTxt = finder.castView(view, R.id.emailTxt, "field 'emailTxt'");
    view = finder.findRequiredView(source, R.id.passwordTxt, "field 'passwordTxt'");
    target.passwordTxt = finder.castView(view, R.id.passwordTxt, "field 'passwordTxt'");
    view = finder.findRequiredView(source, R.id.confirmPasswordTxt, "field 'confirmPasswordTxt'");
    target.confirmPasswordTxt = finder.castView(view, R.id.confirmPasswordTxt, "field 'confirmPasswordTxt'");
    view = finder.findRequiredView(source, R.id.phoneTxt, "field 'phoneTxt'");
    target.phoneTxt = finder.castView(view, R.id.phoneTxt, "field 'phoneTxt'");
    view = finder.findRequiredView(source, R.id.acceptTerms, "field 'acceptTerms'");
    target.acceptTerms = finder.castView(view, R.id.acceptTerms, "field 'acceptTerms'");
    view = finder.findRequiredView(source, R.id.identificationTxt, "field 'identificationTxt'");
    target.identificationTxt = finder.castView(view, R.id.identificationTxt, "field 'identificationTxt'");
    view = finder.findRequiredView(source, R.id.driverLicenseTxt, "field 'driverLicenseTxt'");
    target.driverLicenseTxt = finder.castView(view, R.id.driverLicenseTxt, "field 'driverLicenseTxt'");
    view = finder.findRequiredView(source, R.id.plateNumberTxt, "field 'plateNumberTxt'");
    target.plateNumberTxt = finder.castView(view, R.id.plateNumberTxt, "field 'plateNumberTxt'");
    view = finder.findRequiredView(source, R.id.brandTxt, "field 'brandTxt'");
    target.brandTxt = finder.castView(view, R.id.brandTxt, "field 'brandTxt'");
    view = finder.findRequiredView(source, R.id.modelTxt, "field 'modelTxt'");
    target.modelTxt = finder.castView(view, R.id.modelTxt, "field 'modelTxt'");
    view = finder.findRequiredView(source, R.id.yearTxt, "field 'yearTxt'");
    target.yearTxt = finder.castView(view, R.id.yearTxt, "field 'yearTxt'");
    // The resource id awdChk differs from the field name. The description uses the field name, so
    // an error message points at the Java field and not at the id.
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
    view = finder.findRequiredView(source, R.id.petFriendlyChk, "field 'petFriendlyChk'");
    target.petFriendlyChk = finder.castView(view, R.id.petFriendlyChk, "field 'petFriendlyChk'");
    view = finder.findRequiredView(source, R.id.acceptUsdChk, "field 'acceptUsdChk'");
    target.acceptUsdChk = finder.castView(view, R.id.acceptUsdChk, "field 'acceptUsdChk'");
    view = finder.findRequiredView(source, R.id.airContionerChk, "field 'airContionerChk'");
    target.airContionerChk = finder.castView(view, R.id.airContionerChk, "field 'airContionerChk'");
    view = finder.findRequiredView(source, R.id.wifiChk, "field 'wifiChk'");
    target.wifiChk = finder.castView(view, R.id.wifiChk, "field 'wifiChk'");
    view = finder.findRequiredView(source, R.id.bilingualChk, "field 'bilingualChk'");
    target.bilingualChk = finder.castView(view, R.id.bilingualChk, "field 'bilingualChk'");
    // A single lookup serves both a field and a click method, so the description names both. The
    // view found here is stored on the target and also gets a listener.
    view = finder.findRequiredView(source, R.id.profileImage, "field 'profileImageView' and method 'choosePicOption'");
    target.profileImageView = finder.castView(view, R.id.profileImage, "field 'profileImageView'");
    // DebouncingOnClickListener ignores further clicks on every debounced view until the main
    // thread has run once more. A quick double tap on the photo therefore calls choosePicOption
    // once and does not stack two chooser dialogs.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.choosePicOption();
        }
      });
    view = finder.findRequiredView(source, R.id.numPassengersTxt, "field 'numPassengersTxt'");
    target.numPassengersTxt = finder.castView(view, R.id.numPassengersTxt, "field 'numPassengersTxt'");
    // The three layouts are stored only so the activity can show or hide whole sections depending
    // on the sign-up role.
    view = finder.findRequiredView(source, R.id.driverInfoLayout, "field 'driverInfoLayout'");
    target.driverInfoLayout = finder.castView(view, R.id.driverInfoLayout, "field 'driverInfoLayout'");
    view = finder.findRequiredView(source, R.id.carInformationLayout, "field 'carInformationLayout'");
    target.carInformationLayout = finder.castView(view, R.id.carInformationLayout, "field 'carInformationLayout'");
    view = finder.findRequiredView(source, R.id.phoneLayout, "field 'phoneLayout'");
    target.phoneLayout = finder.castView(view, R.id.phoneLayout, "field 'phoneLayout'");
    view = finder.findRequiredView(source, R.id.countryTxt, "field 'countryTxt'");
    target.countryTxt = finder.castView(view, R.id.countryTxt, "field 'countryTxt'");
    view = finder.findRequiredView(source, R.id.provinceTxt, "field 'provinceTxt'");
    target.provinceTxt = finder.castView(view, R.id.provinceTxt, "field 'provinceTxt'");
    view = finder.findRequiredView(source, R.id.cityTxt, "field 'cityTxt'");
    target.cityTxt = finder.castView(view, R.id.cityTxt, "field 'cityTxt'");
    view = finder.findRequiredView(source, R.id.districtTxt, "field 'districtTxt'");
    target.districtTxt = finder.castView(view, R.id.districtTxt, "field 'districtTxt'");
    view = finder.findRequiredView(source, R.id.genreTxt, "field 'genreTxt'");
    target.genreTxt = finder.castView(view, R.id.genreTxt, "field 'genreTxt'");
    // finishBtn, cancelBtn and showTerms have method bindings only. The view is found and given a
    // listener but is not stored on the target, yet the layout must still contain it.
    view = finder.findRequiredView(source, R.id.finishBtn, "method 'finishClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // Because of the debouncing, a double tap on the finish button reaches finishClicked
          // once, so one gesture starts at most one registration.
          target.finishClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.cancelBtn, "method 'canceled'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // Routes the cancel button to the activity's handler, which sets a cancelled result and
          // closes the screen.
          target.canceled();
        }
      });
    view = finder.findRequiredView(source, R.id.showTerms, "method 'showTerms'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // Routes the terms link to the activity's handler that opens the terms page.
          target.showTerms();
        }
      });
  }

  /**
   * Nulls every field that bind assigned, in the same order, so the target holds no view
   * references afterwards. The three button-only bindings have no field and so need nothing
   * cleared here.
   */
  @Override public void unbind(T target) {
    target.firstNameTxt = null;
    target.lastNameTxt = null;
    target.emailTxt = null;
    target.passwordTxt = null;
    target.confirmPasswordTxt = null;
    target.phoneTxt = null;
    target.acceptTerms = null;
    target.identificationTxt = null;
    target.driverLicenseTxt = null;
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
    target.petFriendlyChk = null;
    target.acceptUsdChk = null;
    target.airContionerChk = null;
    target.wifiChk = null;
    target.bilingualChk = null;
    target.profileImageView = null;
    target.numPassengersTxt = null;
    target.driverInfoLayout = null;
    target.carInformationLayout = null;
    target.phoneLayout = null;
    target.countryTxt = null;
    target.provinceTxt = null;
    target.cityTxt = null;
    target.districtTxt = null;
    target.genreTxt = null;
  }
}
