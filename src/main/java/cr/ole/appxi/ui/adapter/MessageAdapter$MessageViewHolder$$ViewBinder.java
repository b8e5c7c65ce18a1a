/*
 * Finds the four views a MessageViewHolder needs inside a message item and stores them in its
 * fields, and unbind sets all four back to null. Each lookup is required, and castView casts to
 * the field's type. item_message must therefore hold these ids with these view types, or binding
 * fails.
 */
package cr.ole.appxi.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;

import cr.ole.appxi.R;

public class MessageAdapter$MessageViewHolder$$ViewBinder<T extends MessageAdapter.MessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dateTxt, "field 'dateTxt'");
    target.dateTxt = finder.castView(view, R.id.dateTxt, "field 'dateTxt'");
    view = finder.findRequiredView(source, R.id.messageTxt, "field 'messageTxt'");
    target.messageTxt = finder.castView(view, R.id.messageTxt, "field 'messageTxt'");
    // The id delete fills deleteBtn and the id swipe fills swipeLayout, so the field names differ
    // from the ids.
    view = finder.findRequiredView(source, R.id.delete, "field 'deleteBtn'");
    target.deleteBtn = finder.castView(view, R.id.delete, "field 'deleteBtn'");
    view = finder.findRequiredView(source, R.id.swipe, "field 'swipeLayout'");
    target.swipeLayout = finder.castView(view, R.id.swipe, "field 'swipeLayout'");
  }

  @Override public void unbind(T target) {
    target.dateTxt = null;
    target.messageTxt = null;
    target.deleteBtn = null;
    target.swipeLayout = null;
  }
}
