/*
 * Looks up the three views of the accept-trip layout in a given source and stores them in the
 * dialog's fields, then clears those fields on unbind. Each lookup is required, so a missing id
 * fails at bind time instead of leaving a field null.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AcceptTripDialog$$ViewBinder<T extends AcceptTripDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profileImage, "field 'profileImage'");
    target.profileImage = finder.castView(view, R.id.profileImage, "field 'profileImage'");
    view = finder.findRequiredView(source, R.id.nameTxt, "field 'nameTxt'");
    target.nameTxt = finder.castView(view, R.id.nameTxt, "field 'nameTxt'");
    view = finder.findRequiredView(source, R.id.addressTxt, "field 'addressTxt'");
    target.addressTxt = finder.castView(view, R.id.addressTxt, "field 'addressTxt'");
  }

  @Override public void unbind(T target) {
    target.profileImage = null;
    target.nameTxt = null;
    target.addressTxt = null;
  }
}
