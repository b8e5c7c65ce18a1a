/*
 * Wires the profile fragment's views from a layout source into its fields and releases them again.
 * bind looks up each required view by id, casts it to the field's declared type and assigns it.
 * The profile image also gets a click listener that forwards to choosePicOption. unbind nulls the
 * same ten fields so the fragment no longer holds references to those views.
 */
package cr.ole.appxi.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cr.ole.appxi.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileMainFragment$$ViewBinder<T extends ProfileMainFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when source has no view with the id, and the quoted text names the
   * field and method in that error, so a layout missing any of these ids fails at bind time rather
   * than later with a null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.firstNameTxt, "field 'firstNameTxt'");
    target.firstNameTxt = finder.castView(view, R.id.firstNameTxt, "field 'firstNameTxt'");
    view = finder.findRequiredView(source, R.id.lastNameTxt, "field 'lastNameTxt'");
    target.lastNameTxt = finder.castView(view, R.id.lastNameTxt, "field 'lastNameTxt'");
    view = finder.findRequiredView(source, R.id.emailTxt, "field 'emailTxt'");
    target.emailTxt = finder.castView(view, R.id.emailTxt, "field 'emailTxt'");
    view = finder.findRequiredView(source, R.id.phoneTxt, "field 'phoneTxt'");
    target.phoneTxt = finder.castView(view, R.id.phoneTxt, "field 'phoneTxt'");
    view = finder.findRequiredView(source, R.id.profileImage, "field 'profileImageView' and method 'choosePicOption'");
    target.profileImageView = finder.castView(view, R.id.profileImage, "field 'profileImageView'");
    // DebouncingOnClickListener ignores a second click that arrives before the first has been
    // handled, so one quick double tap does not open two photo dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.choosePicOption();
      }
    });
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
  }

  /**
   * Only the fields are cleared; the click listener set in bind stays attached to the image view
   * itself.
   */
  @Override public void unbind(T target) {
    target.firstNameTxt = null;
    target.lastNameTxt = null;
    target.emailTxt = null;
    target.phoneTxt = null;
    target.profileImageView = null;
    target.countryTxt = null;
    target.provinceTxt = null;
    target.cityTxt = null;
    target.districtTxt = null;
    target.genreTxt = null;
  }
}
