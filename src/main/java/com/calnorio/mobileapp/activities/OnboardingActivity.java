/*
 * Runs onboarding as a series of fragments swapped into one container, each pushed on the back
 * stack through setFragment. On creation it shows the startup screen and starts building confetti
 * bitmaps in the background. For a logged-in user it then jumps to the main activity or to the
 * family-pending screen. Fragments move the flow through the public goTo helpers and share entered
 * details (email, password, family, home code) through the getters and setters. The forward flag
 * records whether the last move was a push or a back press, and results from the photo and
 * permissions screens decide how setup ends.
 */
package com.calnorio.mobileapp.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingAdminSetupFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingConfirmPasswordFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingEmailFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingEmailVerificationFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingFamilyPendingFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingForgotPasswordFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingHomeCodeInfoFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingNameFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingPasswordFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingSetupFinishedFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingSignInFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingSignUpFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingStartupFragment;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.SharedConstants;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.mobileapp.utils.ViewUtil;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.List;

public class OnboardingActivity extends Activity {
    private static final String TAG = OnboardingActivity.class.getSimpleName();

    /**
     * True after every setFragment call and false once back is pressed. It stays false after a pop
     * until the next push.
     */
    private boolean forward = true;
    /**
     * Set only by goToAdminFirstTimeSignin and never cleared in this class, so once set it sends
     * every later permissions result in this instance to the main activity.
     */
    private boolean isAdminFirstSignIn = false;

    /**
     * Null until the background job in generateConfetti finishes. It is read and written only
     * under confettiLock.
     */
    private List<Bitmap> confetti;
    private final Object confettiLock = new Object();

    /**
     * Details entered during onboarding, held only in memory. The save-state overrides write
     * nothing, so these start null again if the activity is recreated.
     */
    private String familyName;
    private String familyId;
    private String email;
    private String homeCode;
    private String password;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        ViewUtil.tintStatusBar(this, Color.BLACK);

        // The startup screen is pushed first, so checkCurrentStatus can stack the pending screen
        // on top of it.
        setFragment(new OnboardingStartupFragment());

        generateConfetti();

        // Move to the next onboarding step if appropriate
        checkCurrentStatus();
    }

    @Override
    public void onBackPressed() {
        // The finished screen ignores back entirely.
        if (getCurrentFragment() instanceof OnboardingSetupFinishedFragment) {
            return;
        }

        // Set before any handling, including the cases that only hide an overlay and stay on the
        // same screen.
        setForward(false);
        if (getCurrentFragment() instanceof OnboardingSignUpFragment) {
            // The sign-up screen handles back itself instead of popping the stack.
            getCurrentFragment().back();
        } else if (!(getCurrentFragment() instanceof OnboardingStartupFragment) && getCurrentFragment() != null) {
            if (getCurrentFragment() instanceof OnboardingHomeCodeInfoFragment && ((OnboardingHomeCodeInfoFragment) getCurrentFragment()).isMoreInfoViewOnScreen()) {
                ((OnboardingHomeCodeInfoFragment) getCurrentFragment()).hideAdditionalInfo();
            } else if (getCurrentFragment() instanceof OnboardingEmailFragment && ((OnboardingEmailFragment) getCurrentFragment()).isTermsViewOnScreen()) {
                ((OnboardingEmailFragment) getCurrentFragment()).hideTermsView();
            } else if (getCurrentFragment() instanceof OnboardingFamilyPendingFragment) {
                finish();
            } else {
                // The framework pops the fragment back stack: after startup then sign-in, back
                // returns to startup.
                super.onBackPressed();
            }
        } else {
            // On the startup screen, or with an empty container, back leaves onboarding. The
            // startup entry that setFragment also put on the stack is never popped.
            finish();
        }
    }

    /**
     * Generate the confetti animation assets
     */
    private void generateConfetti() {
        // The outer lock is held only while the task is handed off. The worker takes the lock
        // again to publish the list, so getConfetti sees either null or the complete result.
        synchronized (confettiLock) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    List<Bitmap> generated = BitmapUtils.generateConfetti(OnboardingActivity.this);
                    synchronized (confettiLock) {
                        confetti = generated;
                    }
                }
            });
        }
    }

    // region Onboarding Navigation
    public void setFragment(OnboardingFragment fragment) {
        setForward(true);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.onboarding_container, fragment);
        // Each screen is tagged with its own back-stack name, so every push is one entry that
        // onBackPressed can pop.
        transaction.addToBackStack(fragment.getBackstackFlag());

        // This allows a commit after state has been saved, where a plain commit would throw. No
        // state is kept anyway, because the save-state overrides are empty.
        transaction.commitAllowingStateLoss();
    }

    public OnboardingFragment getCurrentFragment() {
        Fragment frag = getFragmentManager().findFragmentById(R.id.onboarding_container);
        // Null only when the container is empty. Any other fragment type there is treated as a
        // programming error.
        if (frag == null) {
            return null;
        } else if (frag instanceof OnboardingFragment) {
            return (OnboardingFragment) frag;
        } else {
            throw new RuntimeException("Wrong Fragment Type!!");
        }
    }

    // endregion

    /**
     * Check if the user has made it through any of the pre-Account validation steps
     */
    private void checkCurrentStatus() {
        if (UserUtil.isLoggedIn(this)) {
            // A logged-out user stays on the startup screen. An approved family goes straight to
            // the main activity and this activity finishes; otherwise the pending screen is shown.
            if (UserUtil.isFamilyApproved(this)) {
                IntentUtil.startMainActivity(getApplicationContext(), false);
                finish();
            } else {
                verifyFamilyApproval();
            }
        }
    }

    /**
     * Non-OK results and unknown request codes pass through both checks and leave the current
     * screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permissions finished. An admin first sign-in goes to the main activity with true, and
        // every other path shows the finished screen.
        if (requestCode == SharedConstants.PERMISSIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (isAdminFirstSignIn) {
                IntentUtil.startMainActivity(getApplicationContext(), true);
            } else {
                finishSetup();
            }

        }

        // The photo screen succeeded: continue to the permissions screen.
        if (requestCode == SharedConstants.PHOTO_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            IntentUtil.startPermissionsActivity(this);
        }
    }

    /**
     * Leaving out super means the activity's view and fragment state is not written, so recreation
     * starts over from onCreate's startup screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    // region Append-Flags
    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }
    // endregion


    // region Navigation Helpers
    public void goToSignIn(boolean isAdminSignIn, String email) {
        OnboardingSignInFragment signInFragment = new OnboardingSignInFragment();

        Bundle args = new Bundle();
        args.putBoolean("com.calnorio.mobileapp.fragment.bundle.ADMIN_SIGN_IN", isAdminSignIn);

        // A null or empty email leaves the key out of the bundle rather than storing an empty
        // value.
        if (email != null && !email.isEmpty()) {
            args.putString("com.calnorio.mobileapp.fragment.bundle.SIGN_IN_EMAIL", email);
        }

        signInFragment.setArguments(args);
        setFragment(signInFragment);
    }

    public void goToSignUp() {
        setFragment(new OnboardingSignUpFragment());
    }

    public void goToHomeCodeFlow() {
        setFragment(new OnboardingHomeCodeInfoFragment());
    }

    public void goToForgotPassword() {
        setFragment(new OnboardingForgotPasswordFragment());
    }

    public void goToCreateAccount() {
        setFragment(new OnboardingEmailFragment());
    }

    public void goToAdminFirstTimeSignin() {
        // Prefilled from the global user and family. The flag set below changes how the permissions
        // result is handled.
        setEmail(MyUser.getGlobal().getEmail());
        setFamilyName(Family.getGlobal().getName());
        setFamilyId(Family.getGlobal().getId());
        isAdminFirstSignIn = true;
        setFragment(new OnboardingAdminSetupFragment());
    }

    public void goToEmailVerification() {
        setFragment(new OnboardingEmailVerificationFragment());
    }

    public void goToNameFragment() {
        setFragment(new OnboardingNameFragment());
    }

    public void goToPasswordFragment() {
        setFragment(new OnboardingPasswordFragment());
    }

    public void goToPasswordConfirm() {
        setFragment(new OnboardingConfirmPasswordFragment());
    }

    public void finishSetup() {
        setFragment(new OnboardingSetupFinishedFragment());
    }

    public void verifyFamilyApproval() {
        setFragment(new OnboardingFamilyPendingFragment());
    }

    public void hideKeyboard() {
        View v = getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing happens.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
    // endregion Navigation Helpers

    // region Getters and Setters
    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHomeCode() {
        return homeCode;
    }

    public void setHomeCode(String homeCode) {
        this.homeCode = homeCode;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public List<Bitmap> getConfetti() {
        // Returns null while generation is still running, so callers must handle a missing list.
        synchronized (confettiLock) {
            return confetti;
        }
    }
    // endregion

}
