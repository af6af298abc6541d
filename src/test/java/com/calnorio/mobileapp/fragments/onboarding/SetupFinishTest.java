/*
 * Drives the end of member onboarding under Robolectric: the photo step's result opening the
 * permissions screen, the setup-finished screen with its confetti, and the family-pending screen
 * that waits for an admin's approval. Member accounts are made and signed in through the same
 * server calls the app uses, and asMember copies the login reply into the MyUser and Family
 * globals, so each test does that before launch. The permissions tests drive PermissionsActivity
 * on its own, answer its prompts through answer, and read its dialogs by fragment tag with
 * dialogView. Approval is granted through dev calls, and approvalMails counts the requests in the
 * admin's mailbox.
 */
package com.calnorio.mobileapp.fragments.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.activities.OnboardingActivity;
import com.calnorio.mobileapp.activities.PermissionsActivity;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.UserUtil;

import com.github.jinatonic.confetti.ConfettiView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Jobs 19-21 and 19b: the photo step's result chain, permissions, setup finished and the wait for approval. */
public class SetupFinishTest extends OnboardingScreens {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * Storage is asked for as one prompt holding both permissions, and the test compares the whole
     * array, so the order here must match the order the screen requests them in.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Signs the member's phone in as the app keeps it, without going through the screens. */
    private static JSONObject asMember(String email) throws Exception {
        // The login reply carries userInfo and familyInfo objects, and their ids, the email and
        // the family name are copied into the globals the screens read.
        JSONObject login = post("LoginMobile", "Email", email, "Password", PASSWORD);
        MyUser.getGlobal().setId(login.getJSONObject("userInfo").getString("userID"));
        MyUser.getGlobal().setEmail(email);
        Family.getGlobal().setId(login.getJSONObject("familyInfo").getString("familyID"));
        Family.getGlobal().setName(login.getJSONObject("familyInfo").getString("familyName"));
        // The whole reply is returned so callers can read the user id for later dev approve calls.
        return login;
    }

    /**
     * Builds PermissionsActivity by itself and takes it through create, start and resume with
     * setup, without going through the onboarding activity.
     */
    private PermissionsActivity permissions() {
        return Robolectric.buildActivity(PermissionsActivity.class).setup().get();
    }

    /** The system's answer to the last permission prompt. */
    private static void answer(PermissionsActivity screen, boolean grant, boolean rationale) {
        // Answers whatever the screen asked for last, so a test clicks a row before calling this.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // The rationale flag is set for each permission before the callback, because the
            // screen picks its dialog from it: true after a denial gives the generic rationale
            // dialog, and false gives the go-to-settings one, as the denial test checks.
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], rationale);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // A grant is also recorded on the application, so a later permission check by the
            // screen sees it; a denial leaves the permission ungranted.
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs posted work, such as a dialog being shown, before the caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View dialogView(Activity screen, String tag, int id) {
        // Idling first lets a dialog fragment committed just before get attached. The search then
        // runs in the dialog's own view, so ids like dialog_title resolve inside it, and the
        // failure message names the missing tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertTrue("no dialog " + tag, dialog != null && dialog.getView() != null);
        return dialog.getView().findViewById(id);
    }

    @Test
    public void memberPhotoStepLeadsToPermissionsThenSetupFinishedWithConfettiThenPending() throws Exception {
        Home home = family("Franklin");
        asMember(member(home, false, false));
        launch();
        // Where the name step ends: the photo step, started for its result.
        IntentUtil.startPhotoActivity(activity, true);
        // Taking the intent removes it from the shadow's queue, so the next such call returns the
        // permissions intent that is started later.
        Intent photoIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        assertEquals(Activity.RESULT_OK, photoStep(photoIntent));
        // The upload leaves the member's thumb pointing under the server's photos path.
        assertTrue(MyUser.getGlobal().getThumb().startsWith(BASE + "/photos/"));

        // Returning the photo intent as OK makes the activity start PermissionsActivity for its
        // result.
        shadowOf(activity).receiveResult(photoIntent, Activity.RESULT_OK, null);
        Intent permissionsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), permissionsIntent.getComponent().getClassName());
        ViewGroup container = activity.findViewById(R.id.onboarding_container);
        // Each ConfettiView added to the onboarding container is kept here, and the count is
        // checked only after the finished screen has had time to drop them.
        List<View> dropped = new ArrayList<>();
        container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {
                if (child instanceof ConfettiView) {
                    dropped.add(child);
                }
            }

            @Override public void onChildViewRemoved(View parent, View child) {
            }
        });
        // The activity must have made its confetti before the permissions result is returned.
        await("confetti made", () -> activity.getConfetti() != null);
        // An OK result with an empty intent, which has no PERMISSIONS_FINISHED extra, still moves
        // on to the finished screen.
        shadowOf(activity).receiveResult(permissionsIntent, Activity.RESULT_OK, new Intent());
        OnboardingSetupFinishedFragment finished = awaitScreen(OnboardingSetupFinishedFragment.class);
        later(600);
        // Once later(600) has run, at least two confetti views must have been added.
        assertTrue("confetti drops into the screen", dropped.size() >= 2);
        // Back on the finished screen leaves the same fragment instance in place.
        activity.onBackPressed();
        settle();
        assertTrue("back is ignored", screen() == finished);

        // Only the go-to-home button moves on, and for this member it leads to the pending screen.
        click(R.id.onboarding_setup_finished_go_to_home_btn);
        awaitScreen(OnboardingFamilyPendingFragment.class);
    }

    @Test
    public void setupFinishedBackArrowReopensPermissionsAndARotationRightAwayDropsNothing() {
        // The controller is kept so the activity can be recreated later in the test, as a rotation
        // would do.
        ActivityController<OnboardingActivity> rotated = Robolectric.buildActivity(OnboardingActivity.class).setup();
        activity = rotated.get();
        IntentUtil.startPermissionsActivity(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // Running the pending transactions here applies the fragment change at once, so the screen
        // check needs no wait.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(screen() instanceof OnboardingSetupFinishedFragment);

        // The back arrow starts PermissionsActivity again for a result instead of popping the
        // fragment.
        assertTrue(view(R.id.onboarding_setup_finished_back_btn_container).performClick());
        assertEquals(PermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The activity is recreated right after the arrow. After 600 ms the new instance must show
        // the startup fragment, not the finished one.
        activity = rotated.recreate().get();
        later(600);
        assertTrue(screen() instanceof OnboardingStartupFragment);
    }

    @Test
    public void grantingEachPermissionChecksItsRowAndDoneReturnsFinished() {
        PermissionsActivity screen = permissions();
        // Done starts out disabled, and it is checked again only after all three rows are granted.
        assertFalse(screen.findViewById(R.id.permissions_done_btn).isEnabled());

        // Each row pairs a button with its check mark, and asked holds, at the same index, the
        // permissions that button must request.
        int[][] rows = {
                {R.id.camera_permission_btn, R.id.camera_check},
                {R.id.microphone_permission_btn, R.id.microphone_check},
                {R.id.storage_permission_btn, R.id.storage_check}};
        String[][] asked = {{CAMERA}, {MIC}, STORAGE};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(screen.findViewById(rows[i][0]).performClick());
            assertArrayEquals(asked[i], shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            // A grant with no rationale must show the row's check and disable its button.
            answer(screen, true, false);
            assertEquals(View.VISIBLE, screen.findViewById(rows[i][1]).getVisibility());
            assertFalse(screen.findViewById(rows[i][0]).isEnabled());
        }

        assertTrue(screen.findViewById(R.id.permissions_done_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.permissions_done_btn).performClick());
        // Done finishes the screen with RESULT_OK and an intent whose PERMISSIONS_FINISHED extra
        // is true.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("com.calnorio.mobileapp.intent.extra.PERMISSIONS_FINISHED", false));
    }

    @Test
    public void deniedPermissionIsExplainedAskedAgainOrSentToSettingsAndSkipLeavesAnyway() {
        PermissionsActivity screen = permissions();

        assertTrue(screen.findViewById(R.id.camera_permission_btn).performClick());
        // A denial with the rationale allowed opens the dialog tagged permissions, with the
        // generic rationale title.
        answer(screen, false, true);
        assertEquals(string(R.string.permissions_generic_rationale_title), ((TextView) dialogView(screen, "permissions", R.id.dialog_title)).getText().toString());
        // Its negative button asks for the camera again, which shows up as a new last request for
        // CAMERA alone.
        assertTrue(dialogView(screen, "permissions", R.id.dialog_negative_button).performClick());
        assertArrayEquals(new String[] {CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // A denial without a rationale puts the camera's go-to-settings title on the same tag. Its
        // negative button opens the app's details page in the system settings, addressed by a
        // package: URI.
        answer(screen, false, false);
        assertEquals(string(R.string.permissions_go_to_settings_camera), ((TextView) dialogView(screen, "permissions", R.id.dialog_title)).getText().toString());
        assertTrue(dialogView(screen, "permissions", R.id.dialog_negative_button).performClick());
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // No grant happened, so the camera check stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.camera_check).getVisibility());

        // Back is ignored. The Skip dialog is the way out: its negative button keeps the screen,
        // and its positive button finishes it with RESULT_OK.
        screen.onBackPressed();
        assertFalse("back does not leave", screen.isFinishing());
        assertTrue(screen.findViewById(R.id.permissions_skip_btn).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogView(screen, "Skip", R.id.dialog_negative_button).performClick());
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.permissions_skip_btn).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogView(screen, "Skip", R.id.dialog_positive_button).performClick());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void skipDialogKeepsItsTextsAfterARotationAndItsButtonsCloseIt() {
        ActivityController<PermissionsActivity> rotated = Robolectric.buildActivity(PermissionsActivity.class).setup();
        // Skip is clicked on the first instance and the activity is recreated before the dialog is
        // read, so the title and message must come back with the restored fragment.
        assertTrue(rotated.get().findViewById(R.id.permissions_skip_btn).performClick());
        PermissionsActivity screen = rotated.recreate().get();
        assertEquals(string(R.string.permissions_skip_dialog_title), ((TextView) dialogView(screen, "Skip", R.id.dialog_title)).getText().toString());
        assertEquals(string(R.string.permissions_skip_dialog_msg), ((TextView) dialogView(screen, "Skip", R.id.dialog_message)).getText().toString());
        assertTrue(dialogView(screen, "Skip", R.id.dialog_negative_button).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the negative button and an idle, no fragment with the Skip tag remains.
        assertNull(screen.getFragmentManager().findFragmentByTag("Skip"));
    }

    @Test
    public void familyPendingSendsTheRequestResendsItAndOpensMainOnceTheAdminApproves() throws Exception {
        Home home = family("Lamarr");
        String email = member(home, true, false);
        String userId = asMember(email).getJSONObject("userInfo").getString("userID");
        // With the login recorded through onLoginSuccess, launch lands on the pending screen,
        // which sends the first approval request by itself.
        UserUtil.onLoginSuccess(app);
        launch();

        awaitScreen(OnboardingFamilyPendingFragment.class);
        assertEquals("Lamarr", text(R.id.onboarding_family_pending_family_name_view));
        await("approval asked", () -> UserUtil.hasApprovalEmailBeenSent(app));
        // The admin's mailbox must then hold exactly one Approve mail.
        assertEquals(1, approvalMails(home));

        // A resend must add a second mail, dim the button to alpha 0.5 and swap its label for the
        // resent text.
        click(R.id.onboarding_family_pending_resend_email_btn);
        await("asked again", () -> approvalMails(home) == 2);
        await("button dimmed", () -> view(R.id.onboarding_family_pending_resend_email_btn).getAlpha() == 0.5f);
        assertEquals(string(R.string.onboarding_family_pending_resent_btn_text), text(R.id.onboarding_family_pending_resend_email_btn));
        // Six seconds later, with no approval yet, the pending screen must still be showing.
        later(6000);
        assertTrue(screen() instanceof OnboardingFamilyPendingFragment);

        // Once the member is approved on the server, the loop moves on a second at a time until
        // some activity has been started, then checks that it is MainActivity and that the app now
        // stores the family as approved.
        dev("approve?id=" + userId);
        await("main screen", () -> {
            later(1000);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        started(activity, MainActivity.class);
        assertTrue(UserUtil.isFamilyApproved(app));
    }

    @Test
    public void pendingScreenReopenedAfterTheRequestWasSentStillOpensMainOnceApproved() throws Exception {
        Home home = family("Hodgkin");
        JSONObject login = asMember(member(home, true, false));
        String userId = login.getJSONObject("userInfo").getString("userID");
        // The request is sent here with Resend false and the sent status is saved before launch,
        // and the single Approve mail checked at the end shows the screen sent no second one.
        post("SendUserApprovalRequest", "UserID", userId, "FamilyID", home.familyId, "Resend", "false");
        UserUtil.onLoginSuccess(app);
        UserUtil.saveApprovalEmailSentStatus(app);
        launch();
        awaitScreen(OnboardingFamilyPendingFragment.class);
        later(1000);
        // Each pass drops the connection and brings it back, so the connection returns twice while
        // the screen waits. Main must still open only once.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        settle();

        dev("approve?id=" + userId);
        await("main screen", () -> {
            later(1000);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        started(activity, MainActivity.class);
        assertEquals(1, approvalMails(home));
        // After one more check interval, no second start of MainActivity may be queued.
        nextCheck();
        assertNull("one check at a time, so main opens once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pendingScreenClosedBeforeTheApprovalChecksNoMore() throws Exception {
        // The member is approved only after the pending screen has been destroyed, and no activity
        // may start during the next check interval.
        dev("approve?id=" + pendingClosedAfter(() -> { }));
        nextCheck();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pendingScreenClosedWhileTheResendIsOutTakesItsReplyQuietly() throws Exception {
        // The resend is clicked just before the screen closes. The sleep gives its reply time to
        // come back, and later then runs its callback after destruction; that callback must start
        // no activity.
        pendingClosedAfter(() -> assertTrue(view(R.id.onboarding_family_pending_resend_email_btn).performClick()));
        Thread.sleep(500);
        later(600);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The pending screen of a member whose request went out, closed with back (which ends the app) right after
     *  the given step; returns the member's id. */
    private String pendingClosedAfter(Runnable step) throws Exception {
        // A new family and member, signed in and marked as already sent, so the activity opens on
        // the pending screen.
        String userId = asMember(member(family("Germain"), true, false)).getJSONObject("userInfo").getString("userID");
        UserUtil.onLoginSuccess(app);
        UserUtil.saveApprovalEmailSentStatus(app);
        ActivityController<OnboardingActivity> closed = Robolectric.buildActivity(OnboardingActivity.class).setup();
        activity = closed.get();
        awaitScreen(OnboardingFamilyPendingFragment.class);
        step.run();
        // Back on the pending screen finishes the activity, and the controller then takes it
        // through pause, stop and destroy, so whatever the screen scheduled runs after
        // destruction.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        closed.pause().stop().destroy();
        return userId;
    }

    /** The time for the pending screen's next approval check (every 5 s) to go out and its reply to land. */
    private void nextCheck() throws InterruptedException {
        // later(5000) covers the interval so the check goes out, the real sleep lets its reply
        // come back off the main thread, and later(100) runs the callback the reply posts.
        later(5000);
        Thread.sleep(500);
        later(100);
    }

    @Test
    public void pendingScreenKeepsShowingNoInternetWhenTheNetworkGoesAgainSoonAfterComingBack() throws Exception {
        asMember(member(family("Meitner"), true, false));
        UserUtil.onLoginSuccess(app);
        launch();
        awaitScreen(OnboardingFamilyPendingFragment.class);
        View bar = view(R.id.family_approval_connection_status_bar);
        // Four seconds pass first. The network then drops, comes back and drops again, one second
        // apart.
        later(4000);
        // gone, back, and gone again a second later while "connected" still shows
        for (boolean gone : new boolean[] {true, false, true}) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, gone));
            later(1000);
        }
        later(4000);
        // Four seconds after the last drop, the status bar must sit at translationY 0 with the
        // no-connection color, so the last drop wins over the return just before it.
        assertEquals(0f, bar.getTranslationY(), 0f);
        assertEquals(app.getColor(R.color.main_screen_no_connection_status_color), ((ColorDrawable) bar.getBackground()).getColor());
    }

    private static int approvalMails(Home home) {
        try {
            int count = 0;
            // Only mails to the admin whose subject starts with Approve are counted, so other
            // mails to that address leave the count alone. Any failure becomes an AssertionError,
            // so the method needs no throws clause.
            org.json.JSONArray mails = dev("mails?to=" + home.adminEmail).getJSONArray("mails");
            for (int i = 0; i < mails.length(); i++) {
                count += mails.getJSONObject(i).getString("subject").startsWith("Approve") ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
