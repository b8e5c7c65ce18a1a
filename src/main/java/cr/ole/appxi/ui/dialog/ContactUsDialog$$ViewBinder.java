/*
 * Binds the contact dialog's subject and body fields to views found by id and nulls both on
 * unbind; findRequiredView throws when either view is absent.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class ContactUsDialog$$ViewBinder<T extends ContactUsDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The body field is bound to the view whose id is message.
    view = finder.findRequiredView(source, R.id.message, "field 'bodyTxt'");
    target.bodyTxt = finder.castView(view, R.id.message, "field 'bodyTxt'");
    view = finder.findRequiredView(source, R.id.subject, "field 'subjectTxt'");
    target.subjectTxt = finder.castView(view, R.id.subject, "field 'subjectTxt'");
  }

  @Override public void unbind(T target) {
    target.bodyTxt = null;
    target.subjectTxt = null;
  }
}
