/*
 * Turns raw touch events on a view into press-in and press-out calls on a NucleusTouchInterface,
 * using ScaleDownTouchListener when none is supplied. A down event or a move inside the view
 * presses in, while up, cancel or a move outside the view presses out.
 */
package com.calnorio.asset.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.calnorio.asset.utils.ViewUtil;

public class NucleusTouchListener implements View.OnTouchListener {


    private NucleusTouchInterface touchInterface;

    public NucleusTouchListener() {
        touchInterface = new ScaleDownTouchListener();
    }

    public NucleusTouchListener(NucleusTouchInterface touchInterface) {
        // A null argument gets the same default as the no-arg constructor, so touchInterface is
        // never null in onTouch.
        this.touchInterface = touchInterface == null ? new ScaleDownTouchListener() : touchInterface;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Set self to pressed state
                touchInterface.onTouchIn(v);
                break;
            case MotionEvent.ACTION_CANCEL:

                // Set self to standard state
                touchInterface.onTouchOut(v);
                break;
            case MotionEvent.ACTION_UP:

                // Set self to standard state
                touchInterface.onTouchOut(v);
                break;
            case MotionEvent.ACTION_MOVE:

                // The event coordinates are relative to the view, and ViewUtil judges them against
                // it, so dragging off the view clears the pressed look and dragging back restores
                // it; onTouchIn repeats on every inside move.
                boolean isOutside = ViewUtil.isOutsideView(v, x, y);
                if (isOutside) {

                    // Set self to standard state
                    touchInterface.onTouchOut(v);
                } else {

                    // Set self to pressed state
                    touchInterface.onTouchIn(v);
                }

                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still runs.
        return false;
    }
}
