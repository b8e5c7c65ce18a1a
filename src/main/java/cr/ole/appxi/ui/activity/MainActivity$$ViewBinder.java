/*
 * Connects the main screen's view fields and two click handlers to its inflated layout. bind looks
 * up each required view in source by id through finder, casts it to the field's type and stores it
 * on target. For statusBtn and userBusyLayout it also attaches a listener that forwards clicks to
 * target.statusBtnClicked and target.changeStatus. unbind later sets the same fields back to null.
 * bind needs the layout to exist in source already, because every lookup is required and a missing
 * id stops binding at that view.
 */
package cr.ole.appxi.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cr.ole.appxi.R;

/**
 * The type bound limits target to MainActivity or a subclass, and every field written here must be
 * visible from this package because it is assigned directly.
 */
public class MainActivity$$ViewBinder<T extends cr.ole.appxi.ui.activity.MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Lookups run in a fixed order. The quoted third argument of each call is only the text of the
   * failure message, so it names the field or method for a reader of that error and does not
   * choose the view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each listener has to be attached before view is
    // reassigned to the next id.
    View view;
    view = finder.findRequiredView(source, R.id.statusBtn, "field 'statusBtn' and method 'statusBtnClicked'");
    target.statusBtn = finder.castView(view, R.id.statusBtn, "field 'statusBtn'");
    // DebouncingOnClickListener drops any click that arrives, on this or any other such listener,
    // before the main thread runs the re-enable step it posts after each accepted click. doClick
    // ignores the clicked view and calls the handler on target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.statusBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.userCardLayout, "field 'userCardLayout'");
    target.userCardLayout = finder.castView(view, R.id.userCardLayout, "field 'userCardLayout'");
    view = finder.findRequiredView(source, R.id.profileImage, "field 'profileImage'");
    target.profileImage = finder.castView(view, R.id.profileImage, "field 'profileImage'");
    view = finder.findRequiredView(source, R.id.fullNameTxt, "field 'fullNameTxt'");
    target.fullNameTxt = finder.castView(view, R.id.fullNameTxt, "field 'fullNameTxt'");
    view = finder.findRequiredView(source, R.id.driverLicenseTxt, "field 'driverLicenseTxt'");
    target.driverLicenseTxt = finder.castView(view, R.id.driverLicenseTxt, "field 'driverLicenseTxt'");
    view = finder.findRequiredView(source, R.id.plateNumberTxt, "field 'plateNumberTxt'");
    target.plateNumberTxt = finder.castView(view, R.id.plateNumberTxt, "field 'plateNumberTxt'");
    view = finder.findRequiredView(source, R.id.rating, "field 'rating'");
    target.rating = finder.castView(view, R.id.rating, "field 'rating'");
    view = finder.findRequiredView(source, R.id.callBtn, "field 'callBtn'");
    target.callBtn = finder.castView(view, R.id.callBtn, "field 'callBtn'");
    view = finder.findRequiredView(source, R.id.requestBtn, "field 'requestBtn'");
    target.requestBtn = finder.castView(view, R.id.requestBtn, "field 'requestBtn'");
    // userBusyLayout is both a stored field and the click source for changeStatus, so a tap
    // anywhere on that layout triggers it.
    view = finder.findRequiredView(source, R.id.userBusyLayout, "field 'userBusyLayout' and method 'changeStatus'");
    target.userBusyLayout = finder.castView(view, R.id.userBusyLayout, "field 'userBusyLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.changeStatus();
      }
    });
    view = finder.findRequiredView(source, R.id.plateNumberLayout, "field 'plateNumberLayout'");
    target.plateNumberLayout = finder.castView(view, R.id.plateNumberLayout, "field 'plateNumberLayout'");
    view = finder.findRequiredView(source, R.id.driverLicenseLayout, "field 'driverLicenseLayout'");
    target.driverLicenseLayout = finder.castView(view, R.id.driverLicenseLayout, "field 'driverLicenseLayout'");
    view = finder.findRequiredView(source, R.id.addressTxt, "field 'addressTxt'");
    target.addressTxt = finder.castView(view, R.id.addressTxt, "field 'addressTxt'");
    view = finder.findRequiredView(source, R.id.tripQuestionTxt, "field 'tripQuestionTxt'");
    target.tripQuestionTxt = finder.castView(view, R.id.tripQuestionTxt, "field 'tripQuestionTxt'");
    view = finder.findRequiredView(source, R.id.statusLayout, "field 'statusLayout'");
    target.statusLayout = finder.castView(view, R.id.statusLayout, "field 'statusLayout'");
    view = finder.findRequiredView(source, R.id.statusTxt, "field 'statusTxt'");
    target.statusTxt = finder.castView(view, R.id.statusTxt, "field 'statusTxt'");
    view = finder.findRequiredView(source, R.id.messageLayout, "field 'messageLayout'");
    target.messageLayout = finder.castView(view, R.id.messageLayout, "field 'messageLayout'");
    view = finder.findRequiredView(source, R.id.messageTxt, "field 'messageTxt'");
    target.messageTxt = finder.castView(view, R.id.messageTxt, "field 'messageTxt'");
    view = finder.findRequiredView(source, R.id.tripReviewLayout, "field 'tripReviewLayout'");
    target.tripReviewLayout = finder.castView(view, R.id.tripReviewLayout, "field 'tripReviewLayout'");
    view = finder.findRequiredView(source, R.id.reviewTxt, "field 'reviewTxt'");
    target.reviewTxt = finder.castView(view, R.id.reviewTxt, "field 'reviewTxt'");
    view = finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
    target.ratingBar = finder.castView(view, R.id.ratingBar, "field 'ratingBar'");
    // Here, and for posBtn, userPosition and nav_view, the layout id differs from the field name.
    // The id picks the view; the field name only decides which field is assigned.
    view = finder.findRequiredView(source, R.id.negBtn, "field 'negativeButton'");
    target.negativeButton = finder.castView(view, R.id.negBtn, "field 'negativeButton'");
    view = finder.findRequiredView(source, R.id.posBtn, "field 'positiveBtn'");
    target.positiveBtn = finder.castView(view, R.id.posBtn, "field 'positiveBtn'");
    view = finder.findRequiredView(source, R.id.messageCardLayout, "field 'messageCardLayout'");
    target.messageCardLayout = finder.castView(view, R.id.messageCardLayout, "field 'messageCardLayout'");
    view = finder.findRequiredView(source, R.id.userPosition, "field 'userPositionImageView'");
    target.userPositionImageView = finder.castView(view, R.id.userPosition, "field 'userPositionImageView'");
    view = finder.findRequiredView(source, R.id.nav_view, "field 'navigationView'");
    target.navigationView = finder.castView(view, R.id.nav_view, "field 'navigationView'");
  }

  /**
   * Clears each field bound above so the activity no longer refers to those views. The click
   * listeners set in bind stay on the views and still capture target.
   */
  @Override public void unbind(T target) {
    target.statusBtn = null;
    target.userCardLayout = null;
    target.profileImage = null;
    target.fullNameTxt = null;
    target.driverLicenseTxt = null;
    target.plateNumberTxt = null;
    target.rating = null;
    target.callBtn = null;
    target.requestBtn = null;
    target.userBusyLayout = null;
    target.plateNumberLayout = null;
    target.driverLicenseLayout = null;
    target.addressTxt = null;
    target.tripQuestionTxt = null;
    target.statusLayout = null;
    target.statusTxt = null;
    target.messageLayout = null;
    target.messageTxt = null;
    target.tripReviewLayout = null;
    target.reviewTxt = null;
    target.ratingBar = null;
    target.negativeButton = null;
    target.positiveBtn = null;
    target.messageCardLayout = null;
    target.userPositionImageView = null;
    target.navigationView = null;
  }
}
