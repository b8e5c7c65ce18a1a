/*
 * Binds RequestPasswordDialog's email input field from its layout on bind, failing if the id is
 * missing, and clears the field again on unbind.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

public class RequestPasswordDialog$$ViewBinder<T extends cr.ole.appxi.ui.dialog.RequestPasswordDialog> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = (View) finder.findRequiredView(source, R.id.usernameTxt, "field 'usernameTxt'");
		target.usernameTxt = (EditText) finder.castView(view, R.id.usernameTxt, "field 'usernameTxt'");
	}

	@Override public void unbind(T target) {
		target.usernameTxt = null;
	}
}
