/*
 * Drives the onboarding screens of the launched activity through the start video, the sign-up
 * chooser, sign-in, the family admin's first sign-in and the forgotten-password form. It checks
 * which fragment shows, which activity is started and what the back end replies. The helpers keep
 * a fixed order: toSignUp and toSignIn begin with launch, so a test can call them again to start
 * over from the start screen. signIn fills both fields and asserts the button is enabled before it
 * clicks. Accounts are created with family and member before signing in, and post and dev read the
 * back end directly to confirm what happened on the server.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.activities.PermissionsActivity;
import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.mobileapp.utils.UserUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 6-9 and 18: the start screen, the sign-up chooser, signing in and the forgotten password. */
public class StartAndSignInTest extends OnboardingScreens {

    /**
     * The enabled assertion comes before the click, so a test that expects the button to stay
     * disabled must type into the fields itself, as the wrong-password test does while the
     * password is still empty.
     */
    private void signIn(String email, String password) {
        type(R.id.signin_email_field, email);
        type(R.id.signin_password_field, password);
        assertTrue(view(R.id.onboarding_signin_action_button).isEnabled());
        click(R.id.onboarding_signin_action_button);
    }

    /**
     * Begins with a fresh launch each time, so one test can reach the chooser twice and try both
     * of its buttons.
     */
    private void toSignUp() {
        launch();
        click(R.id.new_user_button);
        later(2000);
        awaitScreen(OnboardingSignUpFragment.class);
    }

    /**
     * Unlike toSignUp, there is no later call between the click and the wait for the sign-in
     * fragment.
     */
    private void toSignIn() {
        launch();
        click(R.id.onboarding_startup_sign_in_button);
        awaitScreen(OnboardingSignInFragment.class);
    }

    @Test
    public void startScreenPlaysTheVideoAndLeadsToSignUpAndSignIn() {
        launch();
        VideoView video = view(R.id.video_bg_view);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        // The URI must end in "/" followed by the raw resource id, which ties the playing video to
        // R.raw.nucleus_animation_video without depending on the URI's scheme and package part.
        assertTrue(shadowVideo.getVideoURIString().endsWith("/" + R.raw.nucleus_animation_video));

        click(R.id.new_user_button);
        later(2000);
        awaitScreen(OnboardingSignUpFragment.class);

        click(R.id.onboarding_signup_back_btn_container);
        later(1000);
        awaitScreen(OnboardingStartupFragment.class);

        click(R.id.onboarding_startup_sign_in_button);
        awaitScreen(OnboardingSignInFragment.class);
        // On the plain sign-in path the sub label stays invisible; the admin path through the
        // chooser shows it.
        assertEquals(View.INVISIBLE, view(R.id.sub_label).getVisibility());

        // Back from sign-in must pop to the start screen rather than finish the activity, which is
        // what the isFinishing check guards.
        activity.onBackPressed();
        later(1000);
        awaitScreen(OnboardingStartupFragment.class);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpChooserLeadsToTheHomeCodeStepsAndTheAdminSignIn() {
        toSignUp();
        click(R.id.create_account_button);
        awaitScreen(OnboardingHomeCodeInfoFragment.class);

        // The first branch left the chooser, so the test relaunches to reach it again for the
        // admin button.
        toSignUp();
        click(R.id.admin_signin_button);
        awaitScreen(OnboardingSignInFragment.class);
        assertTrue(shown(R.id.sub_label));
        // The admin path uses the same fragment class, so it is told apart by its screen name.
        assertEquals("onboarding_sign_in_family_admin", screen().getScreenName());
    }

    @Test
    public void approvedMemberWithPhotoSignsInToTheMainScreen() throws Exception {
        String email = member(family("Hopper"), true, true);
        toSignIn();

        signIn(email, PASSWORD);
        // Waits for any activity start recorded on the application; started then checks that it is
        // MainActivity.
        await("main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        started(activity, MainActivity.class);
        assertTrue(UserUtil.isLoggedIn(app));
        assertTrue(UserUtil.isFamilyApproved(app));
        assertEquals("Hopper", Family.getGlobal().getName());
    }

    @Test
    public void memberNotYetApprovedGoesToThePhotoStepOrWithAPhotoToThePendingScreen() throws Exception {
        Home home = family("Knuth");
        String withoutPhoto = member(home, false, false);
        String withPhoto = member(home, true, false);

        toSignIn();
        signIn(withoutPhoto, PASSWORD);
        // The photo step is started for result, so this wait polls the activity's for-result
        // queue, not the application's queue used for the main screen.
        await("photo step", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("com.calnorio.mobileapp.action.ONBOARDING_PHOTO", photo.getAction());

        toSignIn();
        signIn(withPhoto, PASSWORD);
        awaitScreen(OnboardingFamilyPendingFragment.class);
        assertEquals("Knuth", text(R.id.onboarding_family_pending_family_name_view));
    }

    @Test
    public void wrongPasswordAndMalformedEmailShowTheirMessages() throws Exception {
        Home home = family("Liskov");
        toSignIn();

        type(R.id.signin_email_field, home.adminEmail);
        // With only the email typed, the button must still be disabled.
        assertFalse("password still empty", view(R.id.onboarding_signin_action_button).isEnabled());
        signIn(home.adminEmail, "wrong-password1");
        await("error shown", () -> shown(R.id.signin_error_message));
        assertEquals(string(R.string.onboarding_signin_default_error_msg), text(R.id.signin_error_message));

        // A malformed email gets error_message_5 instead of the default message, and the screen
        // stays on sign-in.
        signIn("not-an-email", PASSWORD);
        assertEquals(string(R.string.error_message_5), text(R.id.signin_error_message));
        assertTrue(screen() instanceof OnboardingSignInFragment);
    }

    @Test
    public void familyAdminFirstSignInGoesThroughSetupAndPhotoToTheMainScreen() throws Exception {
        Home home = family("Turing");
        toSignUp();
        click(R.id.admin_signin_button);
        awaitScreen(OnboardingSignInFragment.class);

        signIn(home.adminEmail, PASSWORD);
        awaitScreen(OnboardingAdminSetupFragment.class);
        assertEquals(string(R.string.onboarding_admin_setup_detail, "Turing"), text(R.id.onboarding_admin_setup_detail));

        click(R.id.onboarding_admin_setup_got_it_btn);
        // The got-it click starts PhotoActivity for result, and the intent is read without a wait.
        Intent photoIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), photoIntent.getComponent().getClassName());

        // After the upload the photo step completes the admin's first sign-in on the server.
        assertEquals(Activity.RESULT_OK, photoStep(photoIntent));
        // Both the local user and a fresh LoginMobile post with the same credentials must report
        // the admin as no longer new.
        assertFalse(MyUser.getGlobal().getIsNew());
        assertFalse(post("LoginMobile", "Email", home.adminEmail, "Password", PASSWORD)
                .getJSONObject("userInfo").getBoolean("isNewUser"));

        // Handing the photo result back to the activity leads on to the permissions activity.
        // Answering that one with RESULT_OK and an empty intent leads to MainActivity.
        shadowOf(activity).receiveResult(photoIntent, Activity.RESULT_OK, null);
        Intent permissions = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        shadowOf(activity).receiveResult(permissions, Activity.RESULT_OK, new Intent());
        started(activity, MainActivity.class);
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        Home home = family("Dijkstra");
        toSignIn();
        click(R.id.signin_forgot_password_btn);
        awaitScreen(OnboardingForgotPasswordFragment.class);

        // A unique address is unknown to the back end, so the invalid-email message is expected.
        type(R.id.forgot_password_email_field, unique("nobody"));
        click(R.id.onboarding_forgot_password_action_button);
        await("error shown", () -> shown(R.id.forgot_password_feedback_message));
        assertEquals(string(R.string.onboarding_forgot_password_invalid_email_msg), text(R.id.forgot_password_feedback_message));

        type(R.id.forgot_password_email_field, home.adminEmail);
        // Typing a new address must hide the earlier feedback before the second click.
        assertFalse(shown(R.id.forgot_password_feedback_message));
        click(R.id.onboarding_forgot_password_action_button);
        await("sent shown", () -> shown(R.id.forgot_password_feedback_message));
        assertEquals(string(R.string.onboarding_forgot_password_success_message), text(R.id.forgot_password_feedback_message));
        // Reads the mails the back end recorded for the admin's address and checks the newest
        // subject.
        assertEquals("Your password was reset", last(dev("mails?to=" + home.adminEmail).getJSONArray("mails")).getString("subject"));
    }

    /**
     * Returns the last element; an empty array asks for index -1, which makes getJSONObject throw
     * a JSONException and fails the test.
     */
    private static org.json.JSONObject last(org.json.JSONArray items) throws Exception {
        return items.getJSONObject(items.length() - 1);
    }
}
