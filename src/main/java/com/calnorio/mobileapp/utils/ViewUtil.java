package com.calnorio.mobileapp.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnorio.mobileapp.R;

import java.lang.reflect.Field;

/**
 * methods for working with, using, and styling views
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class ViewUtil {
    private static final int FADE_ANIMATION_DURATION = 200;

    private static final float PRESSED_SCALE = 0.95f;
    private static final float UNPRESSED_SCALE = 1f;

    // Returning false leaves the event unconsumed, so click listeners on the same view still fire.
    // CANCEL also resets the view, otherwise a gesture taken over by a scrolling parent would
    // leave it pressed.
    public static View.OnTouchListener defaultTouchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Set View to pressed
                    setPressedState(view, true);
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_UP: {
                    // Set View to unpressed
                    setPressedState(view, false);
                    break;
                }
            }

            return false;
        }
    };

    // The pressed colour replaces whatever background the view had. On release the background
    // becomes plain white, not the original.
    public static View.OnTouchListener listItemTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setBackgroundColor(v.getResources().getColor(R.color.pressed_grey));
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_UP: {
                    // Set View to unpressed
                    v.setBackgroundColor(v.getResources().getColor(R.color.white));
                    break;
                }
            }
            return false;
        }
    };

    public static View.OnTouchListener alphaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setAlpha(0.6f);
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_UP: {
                    // Set View to unpressed
                    v.setAlpha(1.0f);
                    break;
                }
            }
            return false;
        }
    };

    public static View.OnTouchListener navButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A FrameLayout must hold an ImageView as child 0, or the cast throws
                    // ClassCastException. Views of any other type are left unchanged.
                    if (v instanceof FrameLayout) {
                        FrameLayout fl = (FrameLayout) v;
                        ((ImageView) fl.getChildAt(0)).setColorFilter(android.graphics.Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                    } else if (v instanceof ImageView) {
                        ((ImageView) v).setColorFilter(android.graphics.Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_UP: {
                    // Set View to unpressed
                    if (v instanceof FrameLayout) {
                        FrameLayout fl = (FrameLayout) v;
                        ((ImageView) fl.getChildAt(0)).setColorFilter(null);
                    } else if (v instanceof ImageView) {
                        ((ImageView) v).setColorFilter(null);
                    }
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Change the color of the background to a shade of gray
     *
     * @param view    The view to modify
     * @param pressed What state is the view in?
     */
    public static void setPressedState(View view, boolean pressed) {
        if (view.getBackground() != null) {
            if (pressed) {
                view.getBackground().setColorFilter(
                        android.graphics.Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            } else {
                view.getBackground().setColorFilter(null);
            }

        } else {
            float size = pressed ? PRESSED_SCALE : UNPRESSED_SCALE;
            // view.animate() returns the same animator each time, so the X and Y scaling run
            // together.
            view.animate().scaleX(size).setDuration(125);
            view.animate().scaleY(size).setDuration(125);
        }
    }

    /**
     * to fade a view and start it at the current translation
     * @param context the context for measurements
     * @param view the view to animate
     * @param fadeIn whether or not the animation is fading in or out
     * @param listener an animation listener to use, if providing one
     */
    public static void translationFadeAnimation( final Context context,
                                                 final View view,
                                                 final boolean fadeIn,
                                                 final Animator.AnimatorListener listener) {

        // Worked example with a translation dimension of 10 px. Fading in moves translationY from
        // 10 to 0 while alpha goes from 0 to 1. Fading out moves it from -10 to -20 while alpha
        // goes from 1 to 0. The start value is applied on the first frame and is not read from the
        // view.
        final float fromAlpha = fadeIn ? 0 : 1;
        final float toAlpha = fadeIn ? 1 : 0;
        final float by = fadeIn ? 1 : -1;
        final float translation = by * context.getResources().getDimension(R.dimen.reset_password_animation_vertical_translation);

        final ValueAnimator slideAnimator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        slideAnimator.setDuration(FADE_ANIMATION_DURATION);
        slideAnimator.setInterpolator(new LinearInterpolator());
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float value = (Float) slideAnimator.getAnimatedValue();
                view.setAlpha(value);
                view.setTranslationY(translation * (1 - (by * slideAnimator.getAnimatedFraction())));
            }
        });
        // The listener is optional. Passing null only skips the start and end callbacks.
        if (listener != null) {
            slideAnimator.addListener(listener);
        }
        slideAnimator.start();
    }

    /**
     * set the given view to have wrap_content dimensions within a FrameLayout
     * @param view to change layout params
     */
    public static void wrapContentFL(View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * set the given view to have wrap_content dimensions within a RelativeLayout
     * @param view to change layout params
     */
    public static void wrapContentRL(View view) {
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * set a view's layout to print in the left-top, respecting its margins
     *
     * @param view        the view to be laid out
     * @param leftMargin  the left margin to use
     * @param topMargin   the top margin to use
     */
    public static void defaultLayout(View view, int leftMargin, int topMargin) {
        // This uses the measured size, so the view must be measured first. Before that, both the
        // measured width and height are 0.
        view.layout(
                leftMargin, topMargin,
                leftMargin + view.getMeasuredWidth(),
                topMargin + view.getMeasuredHeight()
        );
    }

    /**
     * give the status bar a tint
     * @param activity  the activity that the status bar should be tinted
     * @param rawColor  the raw color hex to tint the status bar
     */
    public static void tintStatusBar(Activity activity, int rawColor) {
        Window window = activity.getWindow();

        // Below Lollipop this method does nothing. A status bar colour only takes effect with the
        // system-bar-background flag set and the translucent-status flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(BitmapUtils.shadeHexThreeQuarters(rawColor));
        }
    }

    /**
     * Translate dp to pixels, useful for setting values which are not in a View's XML,
     * so you can't use @dimen tags.
     * @param res the resourses object for getting configuration values
     * @param dp as a float, dps to convert
     */
    public static float dp2px(Resources res, float dp){
        final float scale = res.getDisplayMetrics().density;
        // Example: density 2.0 and 10 dp give 20.5, and a caller casting to int gets 20. sp2px
        // adds no such offset.
        return  dp * scale + 0.5f;
    }

    /**
     * Translate sp to pixels.
     * @param res as the resourses object
     * @param sp as a float, sps to convert
     */
    public static float sp2px(Resources res, float sp){
        final float scaled = res.getDisplayMetrics().scaledDensity;
        return  sp * scaled;
    }

    // Resources
    public static int getResId(String resourceName, Class<?> c) {
        // If the name has no matching field, the generic error message id is returned. Any other
        // reflection failure returns -1 instead.
        int res = R.string.generic_error_dialog_message;
        try {
            Field idField = c.getDeclaredField(resourceName);
            // For a static field, the object passed to getInt is ignored.
            res = idField.getInt(idField);
        } catch (NoSuchFieldException nsfe) {
            // Do nothing
        } catch (Exception e) {
            res = -1;
            e.printStackTrace();
        }
        return res;
    }
}
