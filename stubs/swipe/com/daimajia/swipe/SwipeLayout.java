// Replacement for AndroidSwipeLayout (not served): a layout whose last child (the surface) slides
// aside on a horizontal swipe to show the first child (the bottom view) behind it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Slides the last child left by translation, clamped to the first child's width, once a horizontal
 * drag passes the touch slop; on release it snaps open past half that width, otherwise shut.
 */
public class SwipeLayout extends FrameLayout {

    public interface OpenListener {
        void onOpen(SwipeLayout layout);
    }

    private final int touchSlop;
    private float downX;
    private float startOffset;
    private boolean dragging;
    private OpenListener openListener;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOpenListener(OpenListener openListener) {
        this.openListener = openListener;
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    /**
     * Jumps straight to the open offset with no animation, whereas the library's open() animates
     * by default.
     */
    public void open() {
        surface().setTranslationX(-bottomWidth());
        if (openListener != null) {
            openListener.onOpen(this);
        }
    }

    public void close() {
        if (getChildCount() > 0) {
            surface().setTranslationX(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = surface().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = surface().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = Math.max(-bottomWidth(), Math.min(0, startOffset + event.getX() - downX));
                surface().setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (-surface().getTranslationX() > bottomWidth() / 2f) {
                    open();
                } else {
                    close();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
