// Stand-in for the RearrangeableLayout library: a FrameLayout whose children can be dragged
// around by touch, reporting each move to a listener.
package com.rajasharan.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

public class RearrangeableLayout extends FrameLayout {

    public interface ChildPositionListener {
        void onChildMoved(View childView, Rect oldPosition, Rect newPosition);
    }

    /** Drag offsets of moved children, reapplied after every layout pass. */
    private final WeakHashMap<View, int[]> offsets = new WeakHashMap<View, int[]>();
    private final int touchSlop;
    private ChildPositionListener listener;

    private View dragged;
    private Rect startPosition;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public RearrangeableLayout(Context context) {
        this(context, null);
    }

    public RearrangeableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RearrangeableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setChildPositionListener(ChildPositionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] offset = offsets.get(child);
            if (offset != null) {
                child.offsetLeftAndRight(offset[0]);
                child.offsetTopAndBottom(offset[1]);
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        offsets.remove(child);
        if (child == dragged) {
            dragged = null;
            dragging = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // The drag is taken over from the child once the finger has clearly moved, so
                // taps still reach clickable children.
                if (dragged != null && !dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    beginDragging();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: keep the stream if a child is under it.
                startDrag(ev);
                return dragged != null || super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                if (dragged == null) {
                    return super.onTouchEvent(ev);
                }
                if (!dragging) {
                    beginDragging();
                }
                moveBy(Math.round(ev.getX() - lastX), Math.round(ev.getY() - lastY));
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged == null) {
                    return super.onTouchEvent(ev);
                }
                endDrag();
                return true;
            default:
                return dragged != null || super.onTouchEvent(ev);
        }
    }

    private void startDrag(MotionEvent ev) {
        dragged = findChildAt((int) ev.getX(), (int) ev.getY());
        dragging = false;
        downX = lastX = ev.getX();
        downY = lastY = ev.getY();
        startPosition = dragged == null ? null : boundsOf(dragged);
    }

    private void beginDragging() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Moves the dragged child with the finger, keeping it inside this layout. */
    private void moveBy(int dx, int dy) {
        View child = dragged;
        dx = clamp(dx, -child.getLeft(), getWidth() - child.getRight());
        dy = clamp(dy, -child.getTop(), getHeight() - child.getBottom());
        if (dx == 0 && dy == 0) {
            return;
        }
        child.offsetLeftAndRight(dx);
        child.offsetTopAndBottom(dy);
        int[] offset = offsets.get(child);
        if (offset == null) {
            offset = new int[2];
            offsets.put(child, offset);
        }
        offset[0] += dx;
        offset[1] += dy;
        invalidate();
    }

    private void endDrag() {
        View child = dragged;
        Rect oldPosition = startPosition;
        boolean wasDragging = dragging;
        dragged = null;
        startPosition = null;
        dragging = false;
        if (child != null && wasDragging && listener != null) {
            Rect newPosition = boundsOf(child);
            if (!newPosition.equals(oldPosition)) {
                listener.onChildMoved(child, oldPosition, newPosition);
            }
        }
    }

    private View findChildAt(int x, int y) {
        // Last drawn child first, as it is on top.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private static Rect boundsOf(View child) {
        return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
    }

    private static int clamp(int value, int min, int max) {
        // When the child is larger than the layout, min can exceed max: no move in that case.
        if (min > max) {
            return 0;
        }
        return Math.max(min, Math.min(max, value));
    }
}
