/*
 * Builds a fixed-size action button that holds a centred text label and a loading spinner inside a
 * FrameLayout, drawn over one SolidButtonDrawable. A caller starts work with animateLoading, which
 * hides the label and spins the spinner. It then reports the outcome through onLoadingFinished
 * with one of the result codes, which shows a check mark or a retry message. alphaState changes
 * how enabled and error states look: the whole view is dimmed instead of the background being
 * recoloured. Touch events shade the background and the label while the button is held.
 */
package com.calnorio.mobileapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.ViewUtil;

public class NucleusActionButton extends FrameLayout implements View.OnTouchListener {

    /**
     * Result codes for onLoadingFinished; any other value matches no case and changes nothing.
     */
    public static final int ON_SUCCESS          = 0;
    public static final int ON_FAILURE          = 1;
    public static final int ON_ERROR            = 2;

    private NucleusTextView buttonLabel;

    private int enabledBackgroundId             = R.drawable.button_enabled_blue;
    private int disabledBackgroundId            = R.drawable.button_disabled_blue;
    private int defaultBackgroundId             = R.drawable.button_enabled_blue;

    private Drawable spinnerDrawable;
    private Drawable checkDrawable;
    private String label;

    private ImageView loadingSpinner;
    /**
     * Set only by setAlphaBackground and never cleared, so once set it governs every later
     * setEnabled and ON_ERROR call.
     */
    private boolean alphaState = false;

    /**
     * Created before initViews because initViews colours this drawable and installs it as the view
     * background.
     */
    private SolidButtonDrawable background;

    public NucleusActionButton(Context context) {
        this(context, null);
    }

    public NucleusActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NucleusActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        background = new SolidButtonDrawable(context);

        initViews(context);

        // After initViews, which paints the drawable blue, so the disabled colour stays.
        setEnabled(false);

        // Runs last so the label text is applied to a label view that already exists.
        configureAttributes(attrs);
    }

    private void configureAttributes(AttributeSet attrs) {

        // Buttons built in code get an empty label; those inflated from XML get the attribute
        // value instead.
        String label = "";

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NucleusActionButton);

            // Null when the attribute is not set.
            label = a.getString(R.styleable.NucleusActionButton_actionLabel);

            a.recycle();
        }

        populate(label);
    }

    private void initViews(Context context) {

        spinnerDrawable = getResources().getDrawable(R.drawable.action_button_spinner);
        checkDrawable = getResources().getDrawable(R.drawable.action_button_check);

        background.setBackgroundColor(getResources().getColor(R.color.nucleus_action_button_blue));

        loadingSpinner = new ImageView(context);
        int size = getResources().getDimensionPixelSize(R.dimen.load_spinner_size);
        LayoutParams imageParams = new LayoutParams(size, size);

        loadingSpinner.setLayoutParams(imageParams);
        loadingSpinner.setImageDrawable(spinnerDrawable);
        addView(loadingSpinner);
        // Hidden at the start; animateLoading is what makes it visible.
        loadingSpinner.setVisibility(View.GONE);

        buttonLabel = new NucleusTextView(context);
        buttonLabel.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.nucleus_text_size_x_large));
        buttonLabel.setTextColor(getResources().getColor(R.color.white));
        buttonLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        ViewUtil.wrapContentFL(buttonLabel);

        addView(buttonLabel);

        setBackground(background);

        // Listens to its own touches so the pressed shading follows the finger.
        setOnTouchListener(this);
    }

    public void populate(String label) {
        this.label = label;
        buttonLabel.setText(label);
    }

    /**
     * Hides the spinner and brings the label back by sliding it up from one vertical margin below
     * its place while fading it in over 350 ms.
     */
    public void reset() {

        loadingSpinner.setVisibility(View.GONE);

        buttonLabel.setTranslationY(getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        buttonLabel.setAlpha(0f);

        buttonLabel.setVisibility(View.VISIBLE);

        buttonLabel.animate()
                .translationY(0f)
                .alpha(1.0f)
                .setDuration(350)
                .start();

    }

    /**
     * Restores the spinner image first, because an earlier ON_SUCCESS result swaps it for the
     * check mark.
     */
    public void animateLoading() {

        loadingSpinner.setImageDrawable(spinnerDrawable);

        buttonLabel.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        // Pivots at half the spinner's own width and height, so it turns about its centre.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // One full turn per second; the linear interpolator keeps the speed constant, and the
        // infinite repeat runs until onLoadingFinished calls clearAnimation.
        rotate.setDuration(1000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        loadingSpinner.startAnimation(rotate);
    }

    /**
     * Success leaves the label hidden and turns the spinner into a check mark. Failure and error
     * both show the retry text, but failure resets the colour to blue, while error turns it red
     * unless alphaState is set.
     */
    public void onLoadingFinished(int resultType) {

        switch (resultType) {

            case ON_SUCCESS:

                setButtonColor(getResources().getColor(R.color.nucleus_action_button_blue));

                loadingSpinner.clearAnimation();

                // Alpha and offset are set before the animation starts, so the check mark fades in
                // while rising from one margin below.
                loadingSpinner.setAlpha(0f);
                loadingSpinner.setTranslationY(getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));

                loadingSpinner.setImageDrawable(checkDrawable);

                loadingSpinner.animate()
                        .translationY(0f)
                        .alpha(1.0f)
                        .setDuration(350)
                        .start();

                break;

            case ON_FAILURE:

                setButtonColor(getResources().getColor(R.color.nucleus_action_button_blue));
                populate(getResources().getString(R.string.photo_activity_please_try_again));

                loadingSpinner.clearAnimation();
                loadingSpinner.setVisibility(GONE);

                buttonLabel.setVisibility(VISIBLE);

                break;

            case ON_ERROR:

                populate(getResources().getString(R.string.photo_activity_please_try_again));

                if (alphaState == false)
                    setButtonColor(getResources().getColor(R.color.nucleus_error_red));

                loadingSpinner.clearAnimation();
                loadingSpinner.setVisibility(GONE);

                buttonLabel.setVisibility(VISIBLE);

                break;
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        // In alpha mode the view fades to 0.2 when disabled and the background colour is left
        // alone; otherwise only the background switches between blue and disabled white.
        if (alphaState)
            setAlpha(isEnabled ? 1f : .2f);

        else {
            int color = isEnabled ? getResources().getColor(R.color.nucleus_action_button_blue) : getResources().getColor(R.color.nucleus_action_button_disabled_white);

            background.setBackgroundColor(color);
        }
    }

    /**
     * Ignores the parent's measure specs, so the button is always exactly
     * settings_action_button_width by button_min_height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getResources().getDimensionPixelSize(R.dimen.settings_action_button_width);
        int height = getResources().getDimensionPixelSize(R.dimen.button_min_height);

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Centres the label; for example, a 300 px wide button with a 120 px label gives a left
        // offset of 90.
        int leftMargin = (getWidth() - buttonLabel.getMeasuredWidth()) / 2;
        int topMargin = (getHeight() - buttonLabel.getMeasuredHeight()) / 2;

        ViewUtil.defaultLayout(buttonLabel, leftMargin, topMargin);

        // The spinner is centred the same way, so the label and the spinner share one spot.
        leftMargin = (getWidth() - loadingSpinner.getMeasuredWidth()) / 2;
        topMargin  = (getHeight() - loadingSpinner.getMeasuredHeight()) / 2;

        ViewUtil.defaultLayout(loadingSpinner, leftMargin, topMargin);
    }

    /**
     * Enables alpha mode and then disables the button, so it shows at 0.2 alpha.
     */
    public void setAlphaBackground(int topColor) {

        alphaState = true;

        setEnabled(false);
    }

    public void setButtonColor(int background) {

        this.background.setBackgroundColor(background);

        // Redraws this view after the drawable changes colour.
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Down shades both the background and the white label text; up, cancel and button release
        // restore them, and other actions such as move are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                background.setPressed(true);

                buttonLabel.setTextColor(BitmapUtils.shadeHexHalf(getResources().getColor(R.color.white)));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:

                background.setPressed(false);

                buttonLabel.setTextColor(getResources().getColor(R.color.white));
                break;
        }

        // Returning false leaves the event unconsumed, so normal click handling still runs.
        return false;
    }
}
