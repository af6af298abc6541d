package com.calnorio.asset.listeners;

import android.view.View;

/**
 * Shrinks a touched view a little and brings it back to full size when the touch leaves or ends.
 * Each call animates towards a fixed scale, so repeated calls from move events change nothing.
 */
public class ScaleDownTouchListener implements NucleusTouchInterface {

    private static final float PRESSED_SCALE = 0.95f;
    private static final float UNPRESSED_SCALE = 1f;
    private static final int SCALE_DURATION = 125;

    @Override
    public void onTouchIn(View v) {
        scale(v, PRESSED_SCALE);
    }

    @Override
    public void onTouchOut(View v) {
        scale(v, UNPRESSED_SCALE);
    }

    private void scale(View v, float size) {
        v.animate().scaleX(size).scaleY(size).setDuration(SCALE_DURATION);
    }
}
