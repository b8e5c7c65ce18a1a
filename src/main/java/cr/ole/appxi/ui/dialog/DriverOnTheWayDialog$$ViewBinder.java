/*
 * Connects the three driver views of the dialog layout to DriverOnTheWayDialog's fields when
 * ButterKnife binds it, and clears those fields again on unbind.
 */
package cr.ole.appxi.ui.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cr.ole.appxi.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class DriverOnTheWayDialog$$ViewBinder<T extends cr.ole.appxi.ui.dialog.DriverOnTheWayDialog> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// Each lookup is required: a layout without this id makes the finder fail with the field
		// name in its message, and castView then checks the view against the field's type.
		view = (View) finder.findRequiredView(source, R.id.plateNumberTxt, "field 'plateNumberTxt'");
		target.plateNumberTxt = (TextView) finder.castView(view, R.id.plateNumberTxt, "field 'plateNumberTxt'");
		view = (View) finder.findRequiredView(source, R.id.driverNameTxt, "field 'driverNameTxt'");
		target.driverNameTxt = (TextView) finder.castView(view, R.id.driverNameTxt, "field 'driverNameTxt'");
		view = (View) finder.findRequiredView(source, R.id.profileImage, "field 'profileImage'");
		target.profileImage = (CircleImageView) finder.castView(view, R.id.profileImage, "field 'profileImage'");
	}

	@Override public void unbind(T target) {
		target.plateNumberTxt = null;
		target.driverNameTxt = null;
		target.profileImage = null;
	}
}
