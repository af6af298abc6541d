/*
 * Shows a fixed-size, initially disabled button with a centred label, and swaps the label for a
 * spinning image while work runs. When the work ends, the button settles into a success, failure
 * or error look. Callers set the text with populate, call animateLoading when work begins, and
 * later pass one of the ON_ constants to onLoadingFinished. The label and spinner are stacked
 * children positioned by hand in onLayout, and their visibility decides which one shows. A
 * disabled button is dimmed as a whole.
 */
package com.calnorio.mobileapp.views.onboarding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.asset.utils.NucleusTypefaceManager;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class OnboardingActionButton extends FrameLayout {

    /**
     * Result codes accepted by onLoadingFinished; any other value leaves the view as it is.
     */
    public static final int ON_SUCCESS = 0;
    public static final int ON_FAILURE = 1;
    public static final int ON_ERROR = 2;

    private NucleusTextView buttonLabel;
    private ImageView loadingSpinner;
    /**
     * The spinner and check drawables are kept as fields so the spinner image can be swapped to
     * the check and back without reloading resources.
     */
    private Drawable spinnerDrawable;
    private Drawable checkDrawable;

    public OnboardingActionButton(Context context) {
        this(context, null);
    }

    public OnboardingActionButton(Context context, AttributeSet attrs) {
        this(context , attrs, 0);
    }

    public OnboardingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackground(getResources().getDrawable(R.drawable.button_enabled_blue));
        // Starts disabled, so the overridden setEnabled dims it to 0.2 alpha until a caller
        // enables it.
        setEnabled(false);

        initViews(context);
    }

    private void initViews(Context context) {

        spinnerDrawable = getResources().getDrawable(R.drawable.temp_w_spinning);
        checkDrawable = getResources().getDrawable(R.drawable.check_green);

        // The spinner is added before the label, so the label draws on top; the spinner starts
        // hidden and only appears during loading.
        loadingSpinner = new ImageView(context);
        int size = getResources().getDimensionPixelSize(R.dimen.load_spinner_size);
        loadingSpinner.setLayoutParams(new LayoutParams(size, size));
        loadingSpinner.setImageDrawable(spinnerDrawable);
        addView(loadingSpinner);
        loadingSpinner.setVisibility(View.GONE);

        buttonLabel = new NucleusTextView(context);
        buttonLabel.setFont(NucleusTypefaceManager.MEDIUM_FONT);
        buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        buttonLabel.setTextColor(getResources().getColor(R.color.white));
        buttonLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        ViewUtil.wrapContentFL(buttonLabel);
        addView(buttonLabel);

    }

    public void populate(String label) {

        buttonLabel.setText(label);

    }

    public void animateLoading() {

        // The image is reset to the spinner first because a previous success leaves the check
        // drawable in the image view.
        loadingSpinner.setImageDrawable(spinnerDrawable);
        buttonLabel.setVisibility(GONE);
        loadingSpinner.setVisibility(VISIBLE);


        // Turns the image around its own centre (pivot 0.5, 0.5 relative to itself) once every
        // 1000 ms, repeating until onLoadingFinished calls clearAnimation; linear interpolation
        // keeps the speed constant across turns.
        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        loadingSpinner.startAnimation(rotate);

    }

    public void onLoadingFinished(int resultType) {

        // On success the spinner stops but stays visible showing the check, and the label stays
        // hidden. Failure and error both bring the label back with the retry text, and error also
        // switches to the error background.
        switch(resultType) {
            case ON_SUCCESS:
                setBackground(getResources().getDrawable(R.drawable.button_enabled_blue));
                loadingSpinner.clearAnimation();
                loadingSpinner.setImageDrawable(checkDrawable);
                break;
            case ON_FAILURE:
                setBackground(getResources().getDrawable(R.drawable.button_enabled_blue));
                populate(getResources().getString(R.string.photo_activity_please_try_again));
                loadingSpinner.clearAnimation();
                loadingSpinner.setVisibility(GONE);
                buttonLabel.setVisibility(VISIBLE);
                break;
            case ON_ERROR:
                populate(getResources().getString(R.string.photo_activity_please_try_again));
                setBackground(getResources().getDrawable(R.drawable.nucleus_rounded_button_error_state));
                loadingSpinner.clearAnimation();
                loadingSpinner.setVisibility(GONE);
                buttonLabel.setVisibility(VISIBLE);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        // A disabled button renders at 20% opacity and an enabled one at full opacity; this also
        // runs from the constructor.
        setAlpha(enabled ? 1.0f : 0.2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs: the button is always measured at exactly these two dimension
        // resources, so layout XML sizes have no effect.
        int lockedWidth = getResources().getDimensionPixelSize(R.dimen.settings_action_button_width);
        int lockedHeight = getResources().getDimensionPixelSize(R.dimen.button_min_height);
        super.onMeasure(MeasureSpec.makeMeasureSpec(lockedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lockedHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Centres each child after FrameLayout's own pass, e.g. a 300 px wide button with a 120 px
        // label gives a left offset of (300 − 120) / 2 = 90.
        int marginLeft = (getWidth() - buttonLabel.getMeasuredWidth()) / 2;
        int marginTop = (getHeight() - buttonLabel.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(buttonLabel, marginLeft, marginTop);


        marginLeft = (getWidth() - loadingSpinner.getMeasuredWidth()) / 2;
        marginTop = (getHeight() - loadingSpinner.getMeasuredHeight()) / 2;
        ViewUtil.defaultLayout(loadingSpinner, marginLeft, marginTop);
    }
}
