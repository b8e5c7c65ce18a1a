// Replacement for AndroidSwipeLayout (not served): keeps the rows that are open, and in Single
// mode closes the others when one opens.
package com.daimajia.swipe.adapters;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Records rows reported open through bind's listener; in Single mode, opening one closes and
 * forgets the rest.
 */
public class SwipeItemManager implements SwipeLayout.OpenListener {
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();
    Attributes.Mode mode = Attributes.Mode.Multiple;

    void bind(SwipeLayout layout) {
        layout.setOpenListener(this);
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        if (mode == Attributes.Mode.Single) {
            for (SwipeLayout other : shownLayouts) {
                if (other != layout) {
                    other.close();
                }
            }
            shownLayouts.clear();
        }
        shownLayouts.add(layout);
    }

    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    public void closeAllItems() {
        for (SwipeLayout layout : shownLayouts) {
            layout.close();
        }
        shownLayouts.clear();
    }
}
