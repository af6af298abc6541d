/*
 * Shows a fixed-size rounded card header that stacks a title, a larger centred main text and a
 * lighter sub text, each centred horizontally. Text arrives through populate, either from the
 * four-argument constructor or later. populate stores the strings, updates the views and requests
 * a new layout, so positions follow the new text sizes. onLayout places the three rows top-down,
 * starting at one sixth of the height, with a gap of one sixteenth of the height between rows.
 */
package com.calnorio.mobileapp.views.onboarding;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class OnboardingCardTopView extends FrameLayout{

    /**
     * These hold the last populated strings; they are still null when initViews runs, so the views
     * start empty.
     */
    private String title;
    private String mainText;
    private String subText;
    private TextView titleTextView;
    private TextView mainTextView;
    private TextView subTextView;

    /**
     * Chains to the three-argument constructor first, so the child views exist before populate
     * writes to them.
     */
    public OnboardingCardTopView(Context context, String title, String mainText, String subText) {
        this(context, null, 0);
        populate(title, mainText, subText);
    }

    public OnboardingCardTopView(Context context) {
        this(context, null);
    }

    public OnboardingCardTopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnboardingCardTopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackground(getResources().getDrawable(R.drawable.nucleus_card_view_top_rounded));

        initViews();
    }

    /**
     * Only the main and sub text centre their lines inside their own bounds; the title is only
     * centred as a block by onLayout.
     */
    private void initViews() {
        titleTextView = new NucleusTextView(getContext());
        titleTextView.setText(title);
        titleTextView.setTextColor(getResources().getColor(R.color.onboarding_card_title_text_color));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ViewUtil.wrapContentFL(titleTextView);
        addView(titleTextView);

        mainTextView = new NucleusTextView(getContext());
        mainTextView.setText(mainText);
        mainTextView.setTextColor(getResources().getColor(R.color.nucleus_text_grey));
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mainTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mainTextView.setGravity(Gravity.CENTER);
        ViewUtil.wrapContentFL(mainTextView);
        addView(mainTextView);

        subTextView = new NucleusTextView(getContext());
        subTextView.setText(subText);
        subTextView.setTextColor(getResources().getColor(R.color.nucleus_text_light_grey));
        subTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subTextView.setGravity(Gravity.CENTER);
        ViewUtil.wrapContentFL(subTextView);
        addView(subTextView);
    }

    public void populate(String title, String mainText, String subText) {
        this.title = title;
        this.mainText = mainText;
        this.subText = subText;

        titleTextView.setText(title);
        mainTextView.setText(mainText);
        subTextView.setText(subText);
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always exactly the two dimension resources, whatever the parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(getResources()
                .getDimensionPixelSize(R.dimen.onboarding_card_top_view_width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getResources()
                .getDimensionPixelSize(R.dimen.onboarding_card_top_view_height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // E.g. with a height of 480, the title sits at 480 / 6 = 80. A 30 px title plus a 480 / 16
        // = 30 px gap puts the main text at 140, and a 60 px main text puts the sub text at 140 +
        // 60 + 30 = 230.
        int marginTop = getHeight() / 6;
        int marginLeft = (getWidth() - titleTextView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(titleTextView, marginLeft, marginTop);

        marginTop += titleTextView.getMeasuredHeight() + getHeight() / 16;
        marginLeft = (getWidth() - mainTextView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(mainTextView, marginLeft, marginTop);

        marginTop += mainTextView.getMeasuredHeight() + getHeight() / 16;
        marginLeft = (getWidth() - subTextView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(subTextView, marginLeft, marginTop);

    }
}
