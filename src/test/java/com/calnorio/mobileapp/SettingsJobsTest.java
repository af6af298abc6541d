/*
 * Drives the settings activity under Robolectric as a logged-in user and checks where each tap
 * ends: the fragment on screen, a toast, a started activity, or the state held by the back end,
 * read through Servers and BackendServer. Every test begins from a new SettingsActivity built by
 * open(), and the private helpers reach an account editor, read a form's error line or try a
 * login. Back-end replies arrive later, so steps that depend on them poll with waitUntil instead
 * of reading the screen right after a tap. The controller field is kept so the rotation test can
 * recreate the same activity.
 */
package com.calnorio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.activities.OnboardingActivity;
import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.mobileapp.activities.SettingsActivity;
import com.calnorio.mobileapp.fragments.settings.SettingsAboutFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsFeedbackFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsLegalDetailsFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsMainFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountEmailFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountNameFragment;
import com.calnorio.mobileapp.fragments.settings.SettingsYourAccountPasswordFragment;
import com.calnorio.mobileapp.utils.SharedConstants;
import com.calnorio.testsupport.Servers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

/** The settings screens, from the user's taps to the screen, toast or back-end state they end in. */
public class SettingsJobsTest extends LoggedInTest {

    /**
     * Controller of the activity open() built last; kept so a test can call recreate() on it, as
     * the rotation test does.
     */
    private ActivityController<SettingsActivity> settings;

    private SettingsActivity open() {
        // setup() takes the activity from creation to resumed and visible, so the first fragment
        // is in place before the test looks.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();
        // Lets pending work on the looper settle before the caller reads any views.
        idle(500);
        return activity;
    }

    private static TextView text(SettingsActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** The error line under a form: its text, or null while it is hidden. */
    private static String error(SettingsActivity activity, int id) {
        TextView view = text(activity, id);
        // A hidden or gone line both give null, so a test can tell "no error" apart from an error
        // whose text is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Goes home, then Your account, then taps the given row, so the caller starts on whatever that
     * row opens.
     */
    private SettingsActivity openAccountRow(int row) {
        SettingsActivity activity = open();
        tap(activity.findViewById(R.id.settingsRowYourAccount));
        tap(activity.findViewById(row));
        return activity;
    }

    private static boolean canLogIn(String email, String password) throws Exception {
        // optBoolean gives false when "ok" is missing or not a boolean, so a refused login and an
        // odd reply both count as "cannot log in".
        return Servers.post("LoginMobile", "Email", email, "Password", password).optBoolean("ok");
    }

    /**
     * The back press and the wait bring the previous screen back, so the next row tap lands on it
     * again.
     */
    private static void opensThenBack(SettingsActivity activity, int row, Class<?> screen) {
        tap(activity.findViewById(row));
        assertTrue(screen.isInstance(activity.getCurrentFragment()));
        activity.onBackPressed();
        idle(500);
    }

    private static void refusedByTheServer(SettingsActivity activity, View button, int errorId, String message)
            throws InterruptedException {
        tap(button);
        // The error line appears only after the server replies, so it is polled rather than read
        // right after the tap.
        waitUntil("the server's answer", () -> error(activity, errorId) != null);
        assertEquals(message, error(activity, errorId));
    }

    /** Taps the button, sees the toast on the account screen, then only the new credentials log in. */
    private static void savedThenLogsIn(SettingsActivity activity, View button, String toast, String email,
            String password, String staleEmail, String stalePassword) throws Exception {
        tap(button);
        waitUntil("the account screen", () -> activity.getCurrentFragment() instanceof SettingsYourAccountFragment);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The new pair must work and the stale pair must fail; for an email change the stale pair
        // is the old address with the same password, for a password change the same address with
        // the old password.
        assertTrue(canLogIn(email, password));
        assertFalse(canLogIn(staleEmail, stalePassword));
    }

    @Test
    public void homeRowsOpenTheirScreensTheVersionTellsWebRtcAndCloseFinishes() {
        SettingsActivity activity = open();
        assertTrue(activity.getCurrentFragment() instanceof SettingsMainFragment);
        // The label shows the app version with a leading "v"; the feedback test expects the same
        // number without it.
        assertEquals("v3.2.29", text(activity, R.id.version_name).getText().toString());

        // Tapping the version label puts the WebRTC version in a toast rather than opening a
        // screen.
        tap(activity.findViewById(R.id.version_name));
        assertEquals("WebRTC version 58.3.04.15", ShadowToast.getTextOfLatestToast());

        opensThenBack(activity, R.id.settingsRowContactUs, SettingsFeedbackFragment.class);
        opensThenBack(activity, R.id.settingsRowYourAccount, SettingsYourAccountFragment.class);
        // Both back presses return to the home fragment, so the rows are reached again from there.
        assertTrue(activity.getCurrentFragment() instanceof SettingsMainFragment);

        // The close control finishes the activity instead of popping a fragment.
        tap(activity.findViewById(R.id.main_fragment_back_button_container));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yourAccountShowsTheUserAndItsRowsLeadToTheEditors() {
        SettingsActivity activity = open();
        tap(activity.findViewById(R.id.settingsRowYourAccount));
        // First and last name of the logged-in user, joined by a space.
        assertEquals("Ada Admin", text(activity, R.id.settingsYourAccountNameTextview).getText().toString());
        assertEquals(email, text(activity, R.id.settingsYourAccountEmailTextview).getText().toString());

        opensThenBack(activity, R.id.settingsYourAccountNameRow, SettingsYourAccountNameFragment.class);
        tap(activity.findViewById(R.id.settingsYourAccountPhotoRow));
        // The photo row starts PhotoActivity instead of showing a fragment; Robolectric records
        // the intent so it can be read here.
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // A null action marks the photo screen's settings use, as the assertion message says.
        assertNull("settings mode", photo.getAction());

        opensThenBack(activity, R.id.settingsYourAccountEmailRow, SettingsYourAccountEmailFragment.class);
        tap(activity.findViewById(R.id.settingsYourAccountPasswordRow));
        assertTrue(activity.getCurrentFragment() instanceof SettingsYourAccountPasswordFragment);
    }

    @Test
    public void changeNameNeedsBothNamesThenSavesThemOnTheServer() throws Exception {
        SettingsActivity activity = openAccountRow(R.id.settingsYourAccountNameRow);
        View button = activity.findViewById(R.id.settings_your_account_name_action_button);
        // The save button stays disabled while the form is unchanged.
        assertFalse("unchanged", button.isEnabled());
        type(activity.findViewById(R.id.settings_your_account_change_first_name_edittext), "Grace");
        // Two spaces still leave the button disabled, so a whitespace-only name counts as empty.
        type(activity.findViewById(R.id.settings_your_account_change_last_name_edittext), "  ");
        assertFalse("blank last name", button.isEnabled());
        type(activity.findViewById(R.id.settings_your_account_change_last_name_edittext), "Hopper");

        tap(button);
        waitUntil("the account screen", () -> activity.getCurrentFragment() instanceof SettingsYourAccountFragment);
        assertEquals("Name updated successfully!", ShadowToast.getTextOfLatestToast());
        // Lets the account screen refresh its name line before it is read.
        idle(500);
        assertEquals("Grace Hopper", text(activity, R.id.settingsYourAccountNameTextview).getText().toString());
        // Logging in again returns the stored user record, showing the names reached the server
        // and not only the screen.
        JSONObject user = Servers.post("LoginMobile", "Email", email, "Password", PASSWORD).getJSONObject("userInfo");
        assertEquals("Grace", user.getString("firstName"));
        assertEquals("Hopper", user.getString("lastName"));
    }

    @Test
    public void changeEmailRefusesSameMalformedAndWrongPasswordThenMovesTheLogin() throws Exception {
        SettingsActivity activity = openAccountRow(R.id.settingsYourAccountEmailRow);
        int errorId = R.id.settings_your_account_email_error_textview;
        View button = activity.findViewById(R.id.settings_your_account_email_action_button);
        View newEmail = activity.findViewById(R.id.settings_your_account_email_edittext);
        View password = activity.findViewById(R.id.settings_your_account_email_password_edittext);
        assertEquals(email, text(activity, R.id.settings_your_account_current_email_textview).getText().toString());

        // The current address upper-cased is refused with error_message_7, so the same-address
        // check ignores case; the error is read without waiting, so it is decided before any
        // request.
        type(newEmail, email.toUpperCase());
        tap(button);
        assertEquals(activity.getString(R.string.error_message_7), error(activity, errorId));
        // An address without "@" is refused on the spot with error_message_5.
        type(newEmail, "grace.example.org");
        tap(button);
        assertEquals(activity.getString(R.string.error_message_5), error(activity, errorId));

        // nanoTime makes the new address unique on each run, so the server cannot refuse it as
        // already in use.
        String changed = "grace" + System.nanoTime() + "@example.org";
        type(newEmail, changed);
        type(password, "wrong1");
        // A wrong password passes the local checks and only the server refuses it, with this exact
        // message.
        refusedByTheServer(activity, button, errorId, "The current email or password is wrong");

        type(password, PASSWORD);
        savedThenLogsIn(activity, button, "Email updated successfully!", changed, PASSWORD, email, PASSWORD);
        // Besides the server, the app's global user now carries the new address.
        assertEquals(changed, MyUser.getGlobal().getEmail());
    }

    @Test
    public void changePasswordRefusesMismatchWeakAndWrongCurrentThenChangesIt() throws Exception {
        SettingsActivity activity = openAccountRow(R.id.settingsYourAccountPasswordRow);
        int errorId = R.id.settings_your_account_password_error_textview;
        View button = activity.findViewById(R.id.settings_your_account_password_action_button);
        View current = activity.findViewById(R.id.settings_your_account_password_edittext);
        View fresh = activity.findViewById(R.id.settings_your_account_new_password_edittext);
        View verify = activity.findViewById(R.id.settings_your_account_verify_password_edittext);

        // "better2" against "better" differ in length, and the button stays disabled.
        type(fresh, "better2");
        type(verify, "better");
        assertFalse("lengths differ", button.isEnabled());
        // Same length but different text enables the button; the mismatch is reported only on tap.
        type(verify, "better3");
        tap(button);
        assertEquals(activity.getString(R.string.the_two_passwords_do_not_match_try_again), error(activity, errorId));

        // "weakly" matches in both fields yet is refused locally with error_message_2, while
        // "better2" below passes the local checks.
        type(fresh, "weakly");
        type(verify, "weakly");
        tap(button);
        assertEquals(activity.getString(R.string.error_message_2), error(activity, errorId));

        // A wrong current password gets past the local checks and is refused by the server.
        type(current, "wrong1");
        type(fresh, "better2");
        type(verify, "better2");
        refusedByTheServer(activity, button, errorId, "The current password is wrong");

        type(current, PASSWORD);
        savedThenLogsIn(activity, button, "Password updated successfully!", email, "better2", email, PASSWORD);
    }

    @Test
    public void resetPasswordDialogMailsAKnownAddressAndSaysNotSentOtherwise() throws Exception {
        SettingsActivity activity = openAccountRow(R.id.settingsYourAccountEmailRow);
        tap(activity.findViewById(R.id.settings_your_account_email_forgot_password_btn));
        // The dialog is found by its fragment tag, "Reset Password".
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Reset Password");
        tap(dialog.getDialog().findViewById(R.id.reset_password_cancel_button));
        // Cancel removes the dialog without sending anything.
        assertNull(activity.getFragmentManager().findFragmentByTag("Reset Password"));

        tap(activity.findViewById(R.id.settings_your_account_email_forgot_password_btn));
        DialogFragment sent = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Reset Password");
        tap(sent.getDialog().findViewById(R.id.reset_password_accept_button));
        // The mail is read from BackendServer's record for the user's address; the dialog closes
        // by itself once the request succeeds.
        waitUntil("the reset mail", () -> !BackendServer.get().mails(email).isEmpty());
        waitUntil("the dialog closing", () -> activity.getFragmentManager().findFragmentByTag("Reset Password") == null);
        // The body is "Temporary password: " followed by the password, so removing the prefix
        // leaves the password to log in with.
        String temporary = BackendServer.get().mails(email).get(0).get("body").replace("Temporary password: ", "");
        assertTrue(canLogIn(email, temporary));

        // Pointing the global user at an address the server does not know makes the next request
        // fail.
        MyUser.getGlobal().setEmail("nobody" + System.nanoTime() + "@example.org");
        tap(activity.findViewById(R.id.settings_your_account_email_forgot_password_btn));
        DialogFragment notSent = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Reset Password");
        tap(notSent.getDialog().findViewById(R.id.reset_password_accept_button));
        TextView status = (TextView) notSent.getDialog().findViewById(R.id.reset_password_sent);
        waitUntil("the error", () -> activity.getString(R.string.reset_password_not_sent).equals(status.getText().toString()));
        // Still open 1.5 s after the error and gone by 2.1 s, so the failed dialog dismisses
        // itself about 2 s after showing the error.
        idle(1500);
        assertTrue("still open before 2 s", notSent.isAdded());
        idle(600);
        assertFalse(notSent.isAdded());
    }

    @Test
    public void resetPasswordDialogStillMailsAfterARotation() throws Exception {
        SettingsActivity before = openAccountRow(R.id.settingsYourAccountEmailRow);
        tap(before.findViewById(R.id.settings_your_account_email_forgot_password_btn));
        // recreate() destroys and rebuilds the activity as a configuration change does; the
        // restored dialog must still send the mail, and it is looked up in the new activity's
        // fragment manager.
        SettingsActivity activity = settings.recreate().get();
        idle(500);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Reset Password");
        tap(dialog.getDialog().findViewById(R.id.reset_password_accept_button));
        waitUntil("the reset mail", () -> !BackendServer.get().mails(email).isEmpty());
        waitUntil("the dialog closing", () -> activity.getFragmentManager().findFragmentByTag("Reset Password") == null);
    }

    @Test
    public void contactUsSendsTopicAndMessageThenShowsTheSentPanel() throws Exception {
        SettingsActivity activity = open();
        tap(activity.findViewById(R.id.settingsRowContactUs));
        View send = activity.findViewById(R.id.settings_feedback_action_button);
        View message = activity.findViewById(R.id.settings_feedback_edittext);
        // With an empty message the send button is disabled.
        assertFalse("empty message", send.isEnabled());

        // Spaces enable the button, but the tap is refused with error_message_4, so whitespace
        // only is rejected at send time.
        type(message, "   ");
        tap(send);
        assertEquals(activity.getString(R.string.error_message_4), error(activity, R.id.settings_feedback_error_textview));

        Spinner topics = (Spinner) activity.findViewById(R.id.topic_spinner);
        // Picks the second topic; the short idle lets the selection take effect before it is read
        // back.
        topics.setSelection(1);
        idle(10);
        String topic = topics.getSelectedItem().toString();
        // A unique body lets the loop below find this message among all feedback the back end
        // holds.
        String body = "The hub in the kitchen " + System.nanoTime();
        type(message, body);
        tap(send);
        View panel = activity.findViewById(R.id.feedback_success_screen);
        waitUntil("the sent panel", () -> panel.getVisibility() == View.VISIBLE);
        idle(500);
        // Translation 0 after the extra idle means the panel's slide-in has ended.
        assertEquals(0f, panel.getTranslationY(), 0f);
        Map<String, String> sent = null;
        // Keeps the last item whose body matches; if none matches, sent stays null and the next
        // line throws.
        for (Map<String, String> item : BackendServer.get().feedback()) {
            sent = body.equals(item.get("body")) ? item : sent;
        }
        assertEquals(topic, sent.get("subject"));
        assertEquals(MyUser.getGlobal().getId(), sent.get("from"));
        // "sw" carries the app version without the leading "v" the home screen shows.
        assertEquals("3.2.29", sent.get("sw"));

        tap(activity.findViewById(R.id.settings_feedback_back_to_settings_button));
        assertTrue(activity.getCurrentFragment() instanceof SettingsMainFragment);
    }

    @Test
    public void legalRowLeadsToTheTermsAndThePrivacyPages() {
        SettingsActivity activity = open();
        tap(activity.findViewById(R.id.settingsRowLegal));
        assertTrue(activity.getCurrentFragment() instanceof SettingsAboutFragment);

        tap(activity.findViewById(R.id.settings_about_terms_row));
        assertTrue(activity.getCurrentFragment() instanceof SettingsLegalDetailsFragment);
        WebView terms = (WebView) activity.findViewById(R.id.settings_legal_details_webview);
        // getLastLoadedUrl gives the URL handed to the web view's loadUrl.
        assertEquals(SharedConstants.TERMS_URL, shadowOf(terms).getLastLoadedUrl());
        activity.onBackPressed();
        idle(500);
        assertTrue(activity.getCurrentFragment() instanceof SettingsAboutFragment);

        tap(activity.findViewById(R.id.settings_about_privacy_row));
        // Looked up again because the details screen is shown anew for the privacy row.
        WebView privacy = (WebView) activity.findViewById(R.id.settings_legal_details_webview);
        assertEquals(SharedConstants.PRIVACY_URL, shadowOf(privacy).getLastLoadedUrl());
    }

    @Test
    public void touchingTheBackControlOfALegalPageAndOfTheLegalScreenGoesBack() {
        SettingsActivity activity = open();
        tap(activity.findViewById(R.id.settingsRowLegal));
        tap(activity.findViewById(R.id.settings_about_terms_row));
        // First closes the legal page, then the legal screen, each by a raw touch instead of a
        // click.
        for (int back : new int[] { R.id.settings_legal_details_back_button_container, R.id.settings_about_back_button_container }) {
            View control = activity.findViewById(back);
            // Down then up 10 ms later at (4,4), inside the control, makes a complete tap as the
            // touch handler sees it.
            control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4, 4, 0));
            control.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 4, 4, 0));
            idle(500);
        }
        assertTrue(activity.getCurrentFragment() instanceof SettingsMainFragment);
    }

    @Test
    public void logOutUnregistersThePushTokenClearsTheDataAndGoesToTheStart() throws Exception {
        // Registers a token first so the logout has one to unregister; await blocks until the
        // callback reports.
        await(cb -> MyUser.getGlobal().registerPushNotificationToken("gcm-token-" + System.nanoTime(), cb));
        String userId = MyUser.getGlobal().getId();
        String tokenId = MyUser.getGlobal().getPushNotificationToken();
        // commit() writes at once, so the logged-in flag is stored before the activity opens.
        app.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE).edit()
                .putBoolean(SharedConstants.PREFS_KEY_USER_LOGGED_IN, true).commit();
        SettingsActivity activity = open();

        tap(activity.findViewById(R.id.settingsRowLogOut));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Logout");
        tap(dialog.getDialog().findViewById(R.id.cancel_button));
        assertFalse(dialog.isAdded());

        tap(activity.findViewById(R.id.settingsRowLogOut));
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Logout");
        tap(dialog.getDialog().findViewById(R.id.logout_button));
        waitUntil("the start screen", activity::isFinishing);

        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TASK means back from the start screen cannot return to settings.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout empties the user preferences entirely, not just the logged-in flag.
        assertTrue(app.getSharedPreferences(SharedConstants.SHARED_PREF_NAME_USER, Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(MyUser.getGlobal().getId() == null || MyUser.getGlobal().getId().isEmpty());
        // Once the logout has removed the token, a second unregister is not ok, so its failure
        // proves the logout did it; the exception is rethrown unchecked because the lambda cannot
        // throw checked ones.
        waitUntil("the token gone", () -> {
            try {
                return !Servers.post("UnregisterPushNotificationToken", "UserID", userId, "TokenID", tokenId).optBoolean("ok");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
