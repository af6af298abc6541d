/*
 * Shows a status bar that slides into view with either a connecting message or a success message
 * with a checkmark, then slides back down. Its three child views are built in code and centred by
 * hand in onLayout. Each call to setLoadingState or setAllOnlineState brings the bar into view and
 * restarts a 2-second timer on a Handler. When the timer fires, hide moves the bar down by its own
 * height; a tap does the same at once.
 */
package com.calnorio.mobileapp.views.contacts;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class LoadStatusBarView extends FrameLayout {
    private NucleusTextView connectingMessageTextView;
    private NucleusTextView successMessageTextView;
    private ImageView connectedCheckmark;
    /**
     * Public so callers can change the background colors the two state methods apply.
     */
    public int loadingColor = getResources().getColor(R.color.main_screen_loading_status_color);
    public int successColor = getResources().getColor(R.color.main_screen_load_complete_status_color);

    private Handler handler;
    /**
     * Kept as one instance so show can remove the pending hide before posting it again.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public LoadStatusBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTextViews();
        // A Handler made with no arguments is tied to the constructing thread's Looper, so the
        // delayed hide runs on that thread.
        handler = new Handler();
    }

    public LoadStatusBarView(Context context) {
        this(context, null);
    }

    public LoadStatusBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initTextViews() {
        connectingMessageTextView = new NucleusTextView(getContext());
        connectingMessageTextView.setText(getResources().getString(R.string.connection_status_connecting_message));
        connectingMessageTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        connectingMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        connectingMessageTextView.setTextColor(getResources().getColor(R.color.nucleus_text_grey));
        ViewUtil.wrapContentFL(connectingMessageTextView);
        connectingMessageTextView.setVisibility(GONE);
        addView(connectingMessageTextView);

        successMessageTextView = new NucleusTextView(getContext());
        successMessageTextView.setText(getResources().getString(R.string.connection_status_success_message));
        successMessageTextView.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        successMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        successMessageTextView.setTextColor(getResources().getColor(R.color.white));
        ViewUtil.wrapContentFL(successMessageTextView);
        successMessageTextView.setVisibility(GONE);
        addView(successMessageTextView);

        connectedCheckmark = new ImageView(getContext());
        connectedCheckmark.setImageDrawable(getResources().getDrawable(R.drawable.white_checkmark));
        ViewUtil.wrapContentFL(connectedCheckmark);
        connectedCheckmark.setVisibility(GONE);
        addView(connectedCheckmark);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the bar down by its height at once; the pending timer is left as it is.
                animate().translationY(getHeight()).setDuration(450).start();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Centres the success text; in a 400-px-wide bar, text 200 px wide gets a left margin of
        // 100.
        int marginLeft = (getWidth() - successMessageTextView.getMeasuredWidth()) / 2;
        int marginTop = (getHeight() - successMessageTextView.getMeasuredHeight()) / 2;

        ViewUtil.defaultLayout(successMessageTextView, marginLeft, marginTop);

        // The checkmark sits to the left of the success message
        marginLeft -= connectedCheckmark.getMeasuredWidth() * 1.5;
        marginTop = (getHeight() - connectedCheckmark.getMeasuredHeight()) / 2;

        ViewUtil.defaultLayout(connectedCheckmark, marginLeft, marginTop);

        marginTop = (getHeight() - connectingMessageTextView.getMeasuredHeight()) / 2;
        marginLeft = (getWidth() - connectingMessageTextView.getMeasuredWidth()) / 2;

        // The connecting text is centred on its own, since it never shows together with the
        // success views.
        ViewUtil.defaultLayout(connectingMessageTextView, marginLeft, marginTop);
    }

    public void setLoadingState() {
        successMessageTextView.setVisibility(GONE);
        connectedCheckmark.setVisibility(GONE);
        setBackgroundColor(loadingColor);
        // The other state's views are hidden before show, so only one message is ever visible.
        show();
        connectingMessageTextView.setVisibility(VISIBLE);
        ViewUtil.translationFadeAnimation(getContext(), connectingMessageTextView, true, null);
    }

    public void setAllOnlineState() {
        connectingMessageTextView.setVisibility(GONE);
        setBackgroundColor(successColor);
        show();
        successMessageTextView.setVisibility(VISIBLE);
        connectedCheckmark.setVisibility(VISIBLE);
        ViewUtil.translationFadeAnimation(getContext(), successMessageTextView, true, null);
    }

    private void show() {
        clearAnimation();
        // Removing first means repeated calls push the hide back to 2 s after the latest call, not
        // the first.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2000);

        // A translation of 0 means the bar is already in place, so no slide is started.
        if (getTranslationY() != 0) {
            animate().translationY(0f).setDuration(450).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }

    public void hide() {
        // Moving down by its full height places the bar just below its laid-out position.
        animate().translationY(getHeight()).setDuration(450).start();
    }
}
