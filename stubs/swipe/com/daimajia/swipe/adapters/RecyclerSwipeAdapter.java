// Replacement for AndroidSwipeLayout (not served): a RecyclerView adapter whose rows hold a
// SwipeLayout (found by getSwipeLayoutResourceId) watched by mItemManger.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected SwipeItemManager mItemManger = new SwipeItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.mode = mode;
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
        SwipeLayout layout = (SwipeLayout) holder.itemView.findViewById(getSwipeLayoutResourceId(holder.getAdapterPosition()));
        if (layout != null) {
            mItemManger.bind(layout);
        }
    }
}
