/*
 * Shows a bar with the device's network state, driven by connectivity broadcasts received while
 * the view is attached. A broadcast with no connectivity switches the bar to the disconnected
 * message and slides it in. Any other broadcast, while the bar is showing, fades to the connected
 * message, blends the background colour and later slides the bar out. The state methods rely only
 * on translationY, where 0 means shown, and on the connected label's visibility. The optional
 * listener hears each change after the bar has been updated.
 */
package com.calnorio.mobileapp.views.contacts;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.ViewUtil;

public class ConnectionStatusBarView extends FrameLayout {
    /**
     * Start and end colours of the blend in changeColor. setDisconnectedState reads the colour
     * resource again rather than disconnectedColor, so changing this field affects only the start
     * of the blend.
     */
    public int connectedColor = getResources().getColor(R.color.main_screen_load_complete_status_color);
    public int disconnectedColor = getResources().getColor(R.color.main_screen_no_connection_status_color);
    /**
     * Created again each time a blend ends; only the latest handler is kept.
     */
    private Handler hideHandler;
    private NucleusTextView connectedTextView;
    private NucleusTextView disconnectedTextView;
    private ImageView connectedCheckmark;
    /**
     * Holds the latest blend so setDisconnectedState can cancel it.
     */
    private ValueAnimator colorBlender;
    private NetworkBroadcastReceiver networkBroadcastReceiver;


    public ConnectionStatusBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextViews();
    }

    public ConnectionStatusBarView(Context context) {
        this(context, null);
    }

    public ConnectionStatusBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the three children in code, each hidden until a state method shows it. onLayout
     * places them.
     */
    public void initTextViews() {
        connectedTextView = new NucleusTextView(getContext());
        connectedTextView.setText(getResources().getString(R.string.str_yes_internet));
        connectedTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        connectedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        connectedTextView.setTextColor(getResources().getColor(R.color.white));
        ViewUtil.wrapContentFL(connectedTextView);
        connectedTextView.setVisibility(GONE);
        addView(connectedTextView);

        connectedCheckmark = new ImageView(getContext());
        connectedCheckmark.setImageDrawable(getResources().getDrawable(R.drawable.white_checkmark));
        ViewUtil.wrapContentFL(connectedCheckmark);
        connectedCheckmark.setVisibility(GONE);
        addView(connectedCheckmark);

        disconnectedTextView = new NucleusTextView(getContext());
        disconnectedTextView.setText(getResources().getString(R.string.str_no_internet));
        disconnectedTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        disconnectedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        disconnectedTextView.setTextColor(getResources().getColor(R.color.white));
        ViewUtil.wrapContentFL(disconnectedTextView);
        disconnectedTextView.setVisibility(GONE);
        addView(disconnectedTextView);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int l;
        int t;
        l = (getWidth() - connectedTextView.getMeasuredWidth()) / 2;
        t = (getHeight() - connectedTextView.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(connectedTextView, l, t);

        l = (int) (l - connectedCheckmark.getMeasuredWidth() * 1.5);
        t = (getHeight() - connectedCheckmark.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(connectedCheckmark, l, t);
        t = (getHeight() - disconnectedTextView.getMeasuredHeight()) / 2;
        l = (getWidth() - disconnectedTextView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(disconnectedTextView, l, t);


    }

    /**
     * Acts only while the bar is shown, so a connect while hidden changes nothing. The label
     * starts at alpha 0 and fades in when the blend starts.
     */
    public void setConnectedState() {
        if (getTranslationY() == 0) {
            disconnectedTextView.setVisibility(GONE);
            connectedTextView.setAlpha(0);
            connectedTextView.setVisibility(VISIBLE);
            connectedCheckmark.setVisibility(VISIBLE);
            changeColor(disconnectedColor, connectedColor);
        }
    }

    public void setDisconnectedState() {
        // Acts while hidden or while the connected message shows, so repeated disconnect
        // broadcasts while the disconnected bar is showing are ignored. A colour blend still
        // running is stopped so it does not paint the connected colour over this state.
        if (getTranslationY() != 0 || connectedTextView.getVisibility() == VISIBLE) {
            if (colorBlender != null) {
                colorBlender.cancel();
            }
            disconnectedTextView.setTranslationY(0);
            connectedCheckmark.setVisibility(GONE);
            connectedTextView.setVisibility(GONE);
            connectedTextView.setAlpha(0);
            setBackgroundColor(getResources().getColor(R.color.main_screen_no_connection_status_color));
            disconnectedTextView.setAlpha(1);
            disconnectedTextView.setVisibility(VISIBLE);
            show();
        }
    }

    /**
     * Slides in only from a moved position; hide moves the bar down by its own height.
     */
    public void show() {
        if (getTranslationY() != 0) {
            animate().translationY(0).setDuration(450).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }

    public void hide() {
        if (getTranslationY() == 0) {
            animate().translationY(getHeight()).setDuration(450).start();

        }
    }

    /**
     * Blends over 750 ms as the animated fraction goes from 0 to 1. The labels swap when the blend
     * starts, and the hide is scheduled when it ends.
     */
    public void changeColor(final int startingColor, final int endColor) {
        colorBlender = ValueAnimator.ofFloat(0, 1);
        colorBlender.setDuration(750);
        colorBlender.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float position = animation.getAnimatedFraction();
                int blended = BitmapUtils.blendColors(endColor, startingColor, position);
                setBackgroundColor(blended);
            }
        });
        colorBlender.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ViewUtil.translationFadeAnimation(getContext(), disconnectedTextView, false, null);
                ViewUtil.translationFadeAnimation(getContext(), connectedTextView, true, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The hide is scheduled 2500 ms after the blend ends, so the bar starts sliding
                // away about 3250 ms after a connect, unless a disconnect has come since.
                hideHandler = new Handler();
                // onAnimationEnd also runs after a cancel from setDisconnectedState, so a hide is
                // scheduled then too; the visibility check keeps it from hiding the disconnected
                // bar.
                hideHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (connectedTextView.getVisibility() == VISIBLE) {
                            hide();
                        }
                    }
                }, 2500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorBlender.start();
    }

    /**
     * Registers a new receiver on each attach; it is unregistered on detach, so broadcasts reach
     * the bar only while it is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(networkBroadcastReceiver, connectivityFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(networkBroadcastReceiver);
    }

    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY defaults to false here, so a broadcast without it counts as
            // connected.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                setDisconnectedState();
                if (listener != null) {
                    listener.onDisconnected();
                }
            } else {
                setConnectedState();
                if (listener != null) {
                    listener.onConnected();
                }
            }
        }
    }
}
