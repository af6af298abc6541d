/*
 * Walks the sign-up steps of OnboardingActivity: the home-code info panel and code entry, email
 * entry with its taken-address dialog, email verification, password and its confirmation, and the
 * name step that makes the account. Most tests enter a step directly with at, which sets the
 * values of the earlier steps on the activity and then calls the given goTo method. Server-side
 * checks go through post and dev, and mails and lastMail read what the dev mailbox holds for an
 * address. Several tests press back while a server reply is still on its way and check that the
 * flow stays on the earlier screen.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.OnboardingActivity;
import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.mobileapp.views.NucleusActionButton;

import org.json.JSONArray;
import org.junit.Test;

/** Jobs 10-17: home code, email and its verification, password, name and the account made. */
public class SignUpTest extends OnboardingScreens {

    /** The step as the earlier steps leave it: the values they collected are on the activity. */
    private void at(java.util.function.Consumer<OnboardingActivity> goTo, String homeCode, String email, String password) {
        // launch comes first so the activity exists, and the values are set before goTo, so the
        // step opens with them in place.
        launch();
        activity.setHomeCode(homeCode);
        activity.setEmail(email);
        activity.setPassword(password);
        goTo.accept(activity);
        settle();
    }

    private void toHomeCode() {
        launch();
        activity.goToHomeCodeFlow();
        settle();
        // The proceed button on the info step leads to code entry, where the tests begin typing a
        // code.
        click(R.id.onboarding_homecode_proceed_btn);
        awaitScreen(OnboardingHomeCodeFragment.class);
    }

    private View dialogButton(String tag, int id) {
        // Searches only the dialog's own view. The caller must already have let the dialog attach,
        // as the await on its tag does.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue("no dialog " + tag, dialog != null && dialog.getView() != null);
        return dialog.getView().findViewById(id);
    }

    @Test
    public void homeCodeInfoPanelOpensClosesAndLeadsToTheCodeEntry() {
        launch();
        activity.goToHomeCodeFlow();
        settle();
        OnboardingHomeCodeInfoFragment info = awaitScreen(OnboardingHomeCodeInfoFragment.class);

        // The info button slides in the more-info panel, and back closes that panel while the same
        // step instance stays on screen.
        click(R.id.onboarding_homecode_info_btn);
        assertTrue(info.isMoreInfoViewOnScreen());
        assertTrue(shown(R.id.homecode_more_info_view));
        activity.onBackPressed();
        settle();
        assertFalse(info.isMoreInfoViewOnScreen());
        assertTrue("back closed the panel, not the step", screen() == info);

        click(R.id.onboarding_homecode_info_btn);
        // The panel's close button closes it as well.
        click(R.id.homecode_more_info_close_btn);
        assertFalse(info.isMoreInfoViewOnScreen());

        click(R.id.onboarding_homecode_proceed_btn);
        awaitScreen(OnboardingHomeCodeFragment.class);
    }

    @Test
    public void homeCodeOfAFamilyShowsItsNameAndLeadsOnToTheEmail() throws Exception {
        Home home = family("Noether");
        toHomeCode();

        type(R.id.homecode_input_edittext, home.code);
        // Each typed character fills one box, so for a six-character code the sixth box shows
        // substring(5), the last character.
        assertEquals(home.code.substring(5), text(R.id.homecode_textview_6));
        click(R.id.onboarding_homecode_action_button);
        // The code counts as accepted once the activity holds it, and by then the success message
        // and the family name are set.
        await("code accepted", () -> home.code.equals(activity.getHomeCode()));
        assertEquals(string(R.string.onboarding_homecode_success_msg), text(R.id.homecode_error_message));
        assertEquals("Noether", activity.getFamilyName());

        // Two seconds later the step moves by itself to the confirm screen, which shows the family
        // name.
        later(2000);
        awaitScreen(OnboardingHomeCodeConfirmFragment.class);
        assertEquals("Noether", text(R.id.homecode_confirm_family_name));
        click(R.id.onboarding_homecode_confirm_proceed_btn);
        awaitScreen(OnboardingEmailFragment.class);
    }

    @Test
    public void backRightAfterTheCodeIsAcceptedStaysBack() throws Exception {
        Home home = family("Meitner");
        toHomeCode();
        type(R.id.homecode_input_edittext, home.code);
        click(R.id.onboarding_homecode_action_button);
        await("code accepted", () -> home.code.equals(activity.getHomeCode()));
        // Back while the success message shows must cancel the automatic move: two seconds later
        // the info step is still on screen.
        activity.onBackPressed();
        later(2000);
        assertTrue(screen() instanceof OnboardingHomeCodeInfoFragment);
    }

    @Test
    public void backBeforeTheCodesReplyLandsStaysBack() throws Exception {
        // a family's code, then an unknown one
        for (String code : new String[] {family("Franklin").code, "000000"}) {
            toHomeCode();
            type(R.id.homecode_input_edittext, code);
            // the reply's post waits for the main queue's lock, so it lands once the step has slid away,
            // as a slower server's would
            synchronized (Looper.getMainLooper().getQueue()) {
                assertTrue(view(R.id.onboarding_homecode_action_button).performClick());
                activity.onBackPressed();
                settle();
            }
            // Once the lock is released, the sleep gives the reply time to arrive and later runs
            // it. The screen must stay on the info step whether or not the code belongs to a
            // family.
            Thread.sleep(500);
            later(2000);
            assertTrue(screen() instanceof OnboardingHomeCodeInfoFragment);
        }
    }

    @Test
    public void shortOrUnknownHomeCodeIsRefused() {
        toHomeCode();

        // Five characters keep the action disabled. Six enable it, even for a code no family has.
        type(R.id.homecode_input_edittext, "ABC12");
        assertFalse(view(R.id.onboarding_homecode_action_button).isEnabled());

        type(R.id.homecode_input_edittext, "000000");
        assertTrue(view(R.id.onboarding_homecode_action_button).isEnabled());
        click(R.id.onboarding_homecode_action_button);
        await("error shown", () -> shown(R.id.homecode_error_message));
        assertEquals(string(R.string.onboarding_homecode_default_error), text(R.id.homecode_error_message));
        // After 2.5 s the step is still on code entry, and the activity still holds no home code.
        later(2500);
        assertTrue(screen() instanceof OnboardingHomeCodeFragment);
        assertEquals(null, activity.getHomeCode());
    }

    @Test
    public void freeEmailGoesOnToVerificationATakenOneOffersSignIn() throws Exception {
        Home home = family("Hamilton");
        // Starts at the email step with only the home code set.
        at(OnboardingActivity::goToCreateAccount, home.code, null, null);

        type(R.id.onboarding_email_field, "someone@");
        click(R.id.onboarding_email_action_btn);
        // The error for a malformed address is checked straight after the click, with no wait.
        assertEquals(string(R.string.error_message_5), text(R.id.onboarding_email_feedback_msg));

        // The admin's address is already taken. The step opens a dialog tagged with its fragment's
        // name and hides the feedback line, and the dialog's positive button goes to sign-in with
        // the email filled in.
        type(R.id.onboarding_email_field, home.adminEmail);
        click(R.id.onboarding_email_action_btn);
        await("sign-in offered", () -> activity.getFragmentManager().findFragmentByTag("OnboardingEmailFragment") != null);
        assertFalse(shown(R.id.onboarding_email_feedback_msg));
        assertTrue(dialogButton("OnboardingEmailFragment", R.id.dialog_positive_button).performClick());
        settle();
        awaitScreen(OnboardingSignInFragment.class);
        assertEquals(home.adminEmail, text(R.id.signin_email_field));

        // A second call to at restarts the email step. A fresh address goes on to verification and
        // is kept on the activity.
        at(OnboardingActivity::goToCreateAccount, home.code, null, null);
        String fresh = unique("fresh");
        type(R.id.onboarding_email_field, fresh);
        click(R.id.onboarding_email_action_btn);
        awaitScreen(OnboardingEmailVerificationFragment.class);
        assertEquals(fresh, activity.getEmail());
    }

    @Test
    public void verificationIsSentResentAndMovesOnOnceTheEmailIsConfirmed() throws Exception {
        String email = unique("verify");
        at(OnboardingActivity::goToEmailVerification, "ABCDEF", email, null);

        // The system's sticky connectivity broadcast starts the first send.
        await("verification mail", () -> mails(email) == 1);

        // The button's second child is its label. It hides while the resend is out and shows again
        // once the reply lands, still with the plain resend text.
        NucleusActionButton resend = view(R.id.onboarding_email_verification_resend_btn);
        click(R.id.onboarding_email_verification_resend_btn);
        assertEquals("label gives way to the spinner", View.GONE, resend.getChildAt(1).getVisibility());
        await("resent", () -> mails(email) == 2);
        await("button reset after the reply", () -> resend.getChildAt(1).getVisibility() == View.VISIBLE);
        assertEquals("no retry label", string(R.string.onboarding_email_verification_resend_btn), text(R.id.onboarding_email_verification_resend_btn));

        // After five seconds the screen has polled, but the email is not confirmed yet, so the
        // screen stays.
        later(5000);
        await("polled", () -> true);
        assertTrue(screen() instanceof OnboardingEmailVerificationFragment);

        // The confirm link is cut from the mail body at confirm-email and called through dev. The
        // next poll finds the email verified and opens the password step with the email shown.
        String link = lastMail(email);
        dev(link.substring(link.indexOf("confirm-email")));
        later(5000);
        await("verified", () -> { later(100); return screen() instanceof OnboardingPasswordFragment; });
        assertEquals(email, text(R.id.onboarding_password_email_label));
    }

    @Test
    public void backRightAfterTheEmailIsFoundConfirmedStaysBack() throws Exception {
        // The email is already confirmed, so the first check succeeds.
        at(OnboardingActivity::goToCreateAccount, "ABCDEF", confirmedEmail(), null);
        activity.goToEmailVerification();
        // the looper runs on in small steps until the check's reply is in, and its callback runs
        for (long end = System.currentTimeMillis() + 10_000; !MyUser.getGlobal().getIsVerified() && System.currentTimeMillis() < end; ) {
            later(10);
            Thread.sleep(1);
        }
        Thread.sleep(50);
        later(0);
        assertTrue(screen() instanceof OnboardingEmailVerificationFragment);
        // Back at that moment, before any move to the password step, must return to the email
        // step.
        activity.onBackPressed();
        later(1000);
        assertTrue(screen() instanceof OnboardingEmailFragment);
    }

    @Test
    public void passwordAndItsConfirmationRefuseAWeakOneAndAMismatch() {
        at(OnboardingActivity::goToPasswordFragment, "ABCDEF", "me@example.org", null);

        // Letters alone are refused with the generic message, while abc123 is accepted and kept on
        // the activity.
        type(R.id.onboarding_password_field, "abcdef");
        click(R.id.onboarding_password_action_btn);
        assertEquals(string(R.string.onboarding_password_generic_error_message), text(R.id.onboarding_password_feedback_msg));
        assertTrue(screen() instanceof OnboardingPasswordFragment);

        type(R.id.onboarding_password_field, "abc123");
        click(R.id.onboarding_password_action_btn);
        awaitScreen(OnboardingConfirmPasswordFragment.class);
        assertEquals("abc123", activity.getPassword());

        // A confirmation that differs by one character shows the mismatch message, and the step
        // stays.
        type(R.id.onboarding_password_confirm_field, "abc124");
        click(R.id.onboarding_password_confirm_action_btn);
        assertEquals(string(R.string.onboarding_password_confirm_error_msg), text(R.id.onboarding_password_confirm_feedback_msg));
        assertTrue(screen() instanceof OnboardingConfirmPasswordFragment);

        type(R.id.onboarding_password_confirm_field, "abc123");
        click(R.id.onboarding_password_confirm_action_btn);
        awaitScreen(OnboardingNameFragment.class);
    }

    @Test
    public void nameNeedsBothFieldsThenTheAccountIsMadeAndAttachedToTheFamily() throws Exception {
        Home home = family("Curie");
        String email = confirmedEmail();
        at(OnboardingActivity::goToNameFragment, home.code, email, PASSWORD);

        type(R.id.first_name_field, "Marie");
        // The action stays disabled while the last name is empty or only spaces, and MyUser ends
        // up with the trimmed value.
        assertFalse(view(R.id.onboarding_name_action_button).isEnabled());
        type(R.id.last_name_field, "  ");
        assertFalse(view(R.id.onboarding_name_action_button).isEnabled());
        type(R.id.last_name_field, " Sklodowska ");
        click(R.id.onboarding_name_action_button);

        // Once the account is made, the photo step is started for a result.
        await("photo step", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("Sklodowska", MyUser.getGlobal().getLastName());
        // The family id and code come from the home code passed to at.
        assertEquals(home.familyId, Family.getGlobal().getId());
        assertEquals(home.code, Family.getGlobal().getFamilyCode());
        // On the server: a member of the family, not approved yet.
        org.json.JSONObject login = post("LoginMobile", "Email", email, "Password", PASSWORD);
        assertTrue(login.getJSONObject("userInfo").getBoolean("attachedFamily"));
        assertFalse(login.getJSONObject("userInfo").getBoolean("isApproved"));
        assertEquals(MyUser.getGlobal().getId(), login.getJSONObject("userInfo").getString("userID"));
    }

    private static int mails(String to) {
        try {
            // Counts every mail to the address, and any failure becomes an AssertionError, so the
            // method needs no throws clause.
            return dev("mails?to=" + to).getJSONArray("mails").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String lastMail(String to) throws Exception {
        JSONArray mails = dev("mails?to=" + to).getJSONArray("mails");
        // Returns the body of the last mail in the list. An empty list makes the index -1, and the
        // lookup fails.
        return mails.getJSONObject(mails.length() - 1).getString("body");
    }
}
