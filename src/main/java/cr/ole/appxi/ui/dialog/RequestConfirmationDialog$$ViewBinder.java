/*
 * Binds RequestConfirmationDialog's address text view from its layout on bind, failing if the id
 * is missing, and clears the field again on unbind.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class RequestConfirmationDialog$$ViewBinder<T extends cr.ole.appxi.ui.dialog.RequestConfirmationDialog> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = (View) finder.findRequiredView(source, R.id.addressTxt, "field 'addressTxt'");
		target.addressTxt = (TextView) finder.castView(view, R.id.addressTxt, "field 'addressTxt'");
	}

	@Override public void unbind(T target) {
		target.addressTxt = null;
	}
}
