/*
 * Lays out a starting card that puts a fixed-size card header under an image overlapping its top
 * edge. initViews fills the header with the title and main strings and an empty sub text. onLayout
 * drops the header by half the image's height so the image sits half above it.
 */
package com.calnorio.mobileapp.views.onboarding;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.ViewUtil;

public class OnboardingStartingCardView extends FrameLayout {

    private OnboardingCardTopView cardTopView;
    private ImageView bear;

    public OnboardingStartingCardView(Context context) {
        this(context, null);
    }

    public OnboardingStartingCardView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnboardingStartingCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        cardTopView = new OnboardingCardTopView(getContext());
        // The header is added before the image, so the image draws over the header where they
        // overlap.
        addView(cardTopView);
        String title = getResources().getString(R.string.onboarding_starting_card_title);
        String main = getResources().getString(R.string.onboarding_starting_card_main);
        cardTopView.populate(title, main, "");

        bear = new ImageView(getContext());
        bear.setImageDrawable(getResources().getDrawable(R.drawable.nucleus_bear_card));
        ViewUtil.wrapContentFL(bear);
        addView(bear);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // E.g. with a height of 640 and a 100 px image, the image top is at 20 and the header top
        // at 20 + 50 = 70. The image is pinned one seventh of the width from the left rather than
        // centred.
        int bearMarginTop = getHeight() / 32;
        int marginTop = bearMarginTop + bear.getMeasuredHeight() / 2;
        int marginLeft = (getWidth() - cardTopView.getMeasuredWidth()) / 2;
        ViewUtil.defaultLayout(cardTopView, marginLeft, marginTop);

        marginLeft = getWidth() / 7;
        ViewUtil.defaultLayout(bear, marginLeft, bearMarginTop);

    }
}
