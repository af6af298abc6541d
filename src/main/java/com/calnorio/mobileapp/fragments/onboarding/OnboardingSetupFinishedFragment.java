/*
 * Shows the closing celebration screen of onboarding and then hands off to the family-approval
 * check. The view starts transparent with the image at 60% scale. onViewCreated posts two delayed
 * runnables on a shared Handler: at 400 ms the first confetti burst runs and the view fades in; at
 * 550 ms a second burst runs and the image grows to full size. Each burst uses the container kept
 * from onCreateView, and onDestroyView clears any runnables still pending. The back button opens
 * the permissions activity, and the go-home button calls next.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.jinatonic.confetti.CommonConfetti;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.views.NucleusButton;

import java.util.Random;

public class OnboardingSetupFinishedFragment extends OnboardingFragment implements View.OnClickListener {

    private static final String TAG = OnboardingSetupFinishedFragment.class.getSimpleName();
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_setup_complete";

    /**
     * Size of the pool the generator picks from. rand.nextInt(5) yields 0 to 4, so the activity's
     * confetti list must hold at least five bitmaps.
     */
    private final int numConfetti = 5;

    /**
     * ConfettiManager calls this for every piece it emits; each piece wraps one of the activity's
     * first numConfetti bitmaps, chosen at random, so many pieces share the same bitmap.
     */
    private ConfettoGenerator confettoGenerator = new ConfettoGenerator() {
        @Override
        public Confetto generateConfetto(Random rand) {
            Bitmap bitmap = getOnboardingActivity().getConfetti().get(rand.nextInt(numConfetti));
            return new BitmapConfetto(bitmap);
        }
    };

    /**
     * Parent from onCreateView; dropConfetti draws into it and reads its size when each burst
     * starts.
     */
    private ViewGroup container;
    private FrameLayout backBtn;
    private NucleusButton nextBtn;
    private ImageView finishedImg;
    /**
     * Holds both delayed animation runnables so onDestroyView can remove them together.
     */
    private Handler handler = new Handler();

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = container;

        View view = inflater.inflate(R.layout.fragment_onboarding_setup_finished, container, false);
        initViews(view);
        registerListeners();

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Begin rendering animations
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropConfetti();
                view.animate()
                        .alpha(1.0f)
                        .setDuration(250)
                        .start();
            }
        }, 400);

        // Second step, 150 ms after the first: another burst, and the image grows from 0.6 to 1.0.
        // OvershootInterpolator takes it briefly past full size before it settles.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropConfetti();
                finishedImg.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setInterpolator(new OvershootInterpolator())
                        .setDuration(450)
                        .start();

            }
        }, 550);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animations belong to this view; a new view starts them again.
        handler.removeCallbacksAndMessages(null);
    }

    private void initViews(View view) {

        backBtn = (FrameLayout) view.findViewById(R.id.onboarding_setup_finished_back_btn_container);
        nextBtn = (NucleusButton) view.findViewById(R.id.onboarding_setup_finished_go_to_home_btn);
        finishedImg = (ImageView) view.findViewById(R.id.onboarding_setup_finished_image);

        // These are the starting values the delayed animations move away from; without them the
        // screen would appear fully drawn at once.
        view.setAlpha(0.0f);
        finishedImg.setScaleX(0.6f);
        finishedImg.setScaleY(0.6f);
    }

    private void registerListeners() {

        backBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    /**
     * Runs two emitters over the same source for one second at the same rate: bitmap pieces from
     * confettoGenerator, and the library's raining confetti in white and the loading-status color.
     */
    private void dropConfetti() {

        int lowVelocity = getResources().getDimensionPixelOffset(R.dimen.default_velocity_slow);
        int normalVelocity = getResources().getDimensionPixelOffset(R.dimen.default_velocity_normal);

        int emissionTime = 1000;
        int emissionRate = 30;
        int rotationCoeff = 180;
        // The source rectangle spans the container's full width and sits above it, from two thirds
        // of its height above the top edge down to that edge. For example, a 900 px tall container
        // gives y from -600 to 0, so pieces fall in from above.
        ConfettiSource confettiSource = new ConfettiSource(0, -container.getHeight() * 2 / 3, container.getWidth(), 0);
        // Horizontal speed centers on zero with the slow dimension as its spread. Vertical speed
        // centers on the normal dimension with the same spread. Rotation starts at 180 with a
        // spread of 180.
        new ConfettiManager(getOnboardingActivity(), confettoGenerator, confettiSource, container)
                .setEmissionDuration(emissionTime)
                .setEmissionRate(emissionRate)
                .setVelocityX(0, lowVelocity)
                .setVelocityY(normalVelocity, lowVelocity)
                .setInitialRotation(rotationCoeff, rotationCoeff)
                .animate();

        int[] colorArry = new int[] { Color.WHITE, getResources().getColor(R.color.main_screen_loading_status_color)};

        CommonConfetti.rainingConfetti(container, confettiSource, colorArry)
                .stream(emissionTime)
                .setEmissionRate(emissionRate)
                .animate();
    }

    @Override
    public void next() {

        getOnboardingActivity().verifyFamilyApproval();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Back from this screen launches the permissions activity instead of popping the
            // fragment stack.
            case R.id.onboarding_setup_finished_back_btn_container:
                IntentUtil.startPermissionsActivity(getOnboardingActivity());
                break;

            case R.id.onboarding_setup_finished_go_to_home_btn:
                next();
                break;
        }
    }

    @Override
    public String getBackstackFlag() {

        return TAG;
    }

    @Override
    public String getScreenName() {

        return ANALYTICS_SCREEN_NAME;
    }
}
