/*
 * Tests incoming hub calls end to end against the servers and hubs set up by the base class. Calls
 * arrive in one of two ways. A connected hub can call over signaling; the app then starts
 * MainActivity with the INCOMING_CALL action, and the helpers hand that intent to the open
 * activity. Or a push is posted to the back end, and its newest outbox entry is given to the GCM
 * listener service. While the screen is paused, calls become notifications that are found by tag
 * and call id. Saved calls are aged by rewriting their timestamp in shared preferences to test
 * whether they are replayed when MainActivity opens.
 */
package com.calnorio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.services.NucleusGcmListenerService;
import com.calnorio.mobileapp.utils.NotificationUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;
import stubs.hub.Hub;

/** Incoming calls from the hub. */
public class IncomingCallJobsTest extends CallTestBase {

    /**
     * Tag under which incoming-call notifications are posted; it is paired with the per-call id
     * from `NotificationUtil` to look one up.
     */
    private static final String GCM_TAG = "com.calnorio.mobileapp.notification.tag.GCM_CALL";
    /**
     * Key in the INCOMING_CALL preferences that holds the saved call's time in seconds since the
     * epoch; the tests rewrite it to age the saved call.
     */
    private static final String TIMESTAMP = "com.calnorio.mobilapp.sharedprefs.keys.TIMESTAMP";

    /** A hub calls; the app brings MainActivity up for it. */
    private String hubCalls(Hub from, String type) {
        // The hub must already be connected to the user, so callers open the main screen with the
        // hub online first.
        String id = from.call(userId, type);
        incomingScreenComesUp();
        // The ringing tone is checked as the data source of the last MediaPlayer created, as
        // recorded by the base class's media info provider.
        assertEquals(sound(R.raw.incoming_call_new), lastSound());
        return id;
    }

    /** MainActivity is started for an incoming call, as Android would deliver the intent, and shows it. */
    private void incomingScreenComesUp() {
        waitFor("main activity started for the call", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Each poll pops one started intent; any intent without the incoming-call action is
            // thrown away.
            if (next != null && "com.calnorio.mobileapp.action.INCOMING_CALL".equals(next.getAction())) {
                // Delivered to the activity that is already open, rather than building a second
                // one.
                controller.newIntent(next);
                return true;
            }
            return false;
        });
        // `findViewById` returns null until the call fragment is inflated, so the null check comes
        // before `isShown`.
        waitFor("incoming screen", () -> callScreen().findViewById(R.id.pre_call_fragment_received_call_answer_call_btn) != null
                && callScreen().findViewById(R.id.pre_call_fragment_received_call_answer_call_btn).isShown());
    }

    @Test
    public void incomingCallAnsweredInTheForeground() {
        openMainWithHubOnline();
        String id = hubCalls(hub, "Video");
        assertTrue(texts(callScreen()).contains(app.getString(R.string.lbl_caller_view_incoming_video_call)));
        click(callScreen(), R.id.pre_call_fragment_received_call_answer_call_btn);
        // Both sides must agree: the app shows its call controls and the hub reports the call as
        // Established.
        waitFor("established", () -> callScreen().findViewById(R.id.call_controls_view).getVisibility() == View.VISIBLE
                && "Established".equals(hub.callState(id)));
        assertEquals(sound(R.raw.accept), lastSound());
    }

    @Test
    public void videoCallGoesToTheSpeakerUnlessAWiredHeadsetIsIn() {
        openMainWithHubOnline();
        hubCalls(hub, "Video");
        click(callScreen(), R.id.pre_call_fragment_received_call_answer_call_btn);
        waitFor("established", () -> callScreen().findViewById(R.id.call_controls_view).getVisibility() == View.VISIBLE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Video calls switch the speaker on at first.
        waitFor("speaker on", audio::isSpeakerphoneOn);
        // The headset plug broadcast uses "state" 1 for plugged in and 0 for unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor("speaker off with the headset in", () -> !audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor("speaker on again", audio::isSpeakerphoneOn);
    }

    @Test
    public void wiredHeadsetIsNotWatchedOnceTheScreenIsLeft() {
        openMain();
        controller.pause();
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        // The recorded broadcasts include the test's own plug intent; the test passes only if the
        // app itself sent no wired-headset mode action after the pause.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("com.calnorio.mobileapp.action.AUDIO_MODE_WIRED_HEADSET", sent.getAction());
        }
    }

    /** The hub's video call answered, then the second hub's call waiting; returns the two ids. */
    private String[] secondHubCallsDuringAHubsCall() throws Exception {
        // The second hub is connected before the main screen opens, so both hubs can call.
        openMainWithBothHubsOnline();
        String first = hubCalls(hub, "Video");
        click(callScreen(), R.id.pre_call_fragment_received_call_answer_call_btn);
        // The ongoing call must be recorded before the second call comes in; otherwise it would
        // ring as a normal incoming call instead of waiting.
        waitFor("established", () -> "Established".equals(hub.callState(first)) && NucleusCommunication.GetGlobal().getOngoingCall() != null);
        String second = hub2.call(userId, "Audio");
        waitFor("call waiting", () -> texts(callScreen()).contains(app.getString(R.string.interrupting_view_incoming_audio)));
        return new String[] {first, second};
    }

    @Test
    public void waitingCallDeclinedKeepsTheFirst() throws Exception {
        String[] ids = secondHubCallsDuringAHubsCall();
        assertEquals(sound(R.raw.call_waiting), lastSound());
        // The negative button of the call-waiting sheet declines the waiting call, and the first
        // call must stay Established.
        click(callScreen(), R.id.call_bottom_modal_negative_btn);
        waitFor("hub hears the decline", () -> "Rejected".equals(hub2.callState(ids[1])));
        assertEquals(ids[0], NucleusCommunication.GetGlobal().getOngoingCall().getId());
        assertEquals("Established", hub.callState(ids[0]));
    }

    @Test
    public void waitingCallAcceptedEndsTheFirst() throws Exception {
        String[] ids = secondHubCallsDuringAHubsCall();
        click(callScreen(), R.id.call_bottom_modal_positive_btn);
        // Accepting the waiting call ends the first: its hub's media state with the user reads
        // INACTIVE/INACTIVE, while the second call is Established and the in-call screen shows.
        waitFor("second established, first ended", () -> "Established".equals(hub2.callState(ids[1]))
                && "INACTIVE/INACTIVE".equals(hub.mediaWith(userId))
                && callScreen().findViewById(R.id.in_call_fragment_end_call_btn) != null
                && callScreen().findViewById(R.id.in_call_fragment_end_call_btn).isShown());
        assertEquals(ids[1], NucleusCommunication.GetGlobal().getOngoingCall().getId());
        click(callScreen(), R.id.in_call_fragment_end_call_btn);
        // No current fragment means the call screen has closed.
        waitFor("screen closed", () -> main.getCurrentFragment() == null);
    }

    @Test
    public void endingAHubsCallOffersTheWaitingCall() throws Exception {
        endTheCallAndAnswerTheWaitingOne(secondHubCallsDuringAHubsCall()[1]);
    }

    /** Ends the call on the screen; the waiting call then comes up as an incoming call and is answered. */
    private void endTheCallAndAnswerTheWaitingOne(String waitingId) {
        click(callScreen(), R.id.in_call_fragment_end_call_btn);
        // The waiting call is offered again as a fresh incoming call, brought up through a started
        // intent.
        incomingScreenComesUp();
        click(callScreen(), R.id.pre_call_fragment_received_call_answer_call_btn);
        waitFor("waiting call established", () -> "Established".equals(hub2.callState(waitingId)));
    }

    @Test
    public void endingAPlacedCallOffersTheWaitingCall() throws Exception {
        openMainWithBothHubsOnline();
        // Here the user places the first call, so the second hub's video call interrupts a placed
        // call rather than an answered one.
        tapCall(R.id.contact_list_item_audio_call_btn);
        waitFor("established", () -> callScreen().findViewById(R.id.call_controls_view).getVisibility() == View.VISIBLE);
        String second = hub2.call(userId, "Video");
        waitFor("call waiting", () -> texts(callScreen()).contains(app.getString(R.string.interrupting_view_incoming_video)));
        endTheCallAndAnswerTheWaitingOne(second);
    }

    @Test
    public void incomingCallDeclinedInTheForeground() throws Exception {
        openMainWithHubOnline();
        String id = hubCalls(hub, "Audio");
        // The hub hears the decline before the screen's own close has run, as on a loaded phone, so
        // the Rejected event comes to a screen already gone.
        callScreen().findViewById(R.id.pre_call_fragment_received_call_decline_call_btn).performClick();
        // Real time passes without running the looper, so the hub's Rejected event is queued
        // before the screen's close runs; the wait gives up after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !"Rejected".equals(hub.callState(id)) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // A little more real time lets the app's receiving thread handle the event before
        // `waitFor` starts running the looper.
        Thread.sleep(200);
        waitFor("screen closed", () -> main.getCurrentFragment() == null);
        assertEquals("Rejected", hub.callState(id));
    }

    @Test
    public void ringingCallIsDroppedWhenTheNetworkGoes() {
        openMainWithHubOnline();
        String id = hubCalls(hub, "Audio");
        // `EXTRA_NO_CONNECTIVITY` set to true reports that the network is gone; a ringing call is
        // then rejected toward the hub.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor("hub hears the reject", () -> "Rejected".equals(hub.callState(id)));
    }

    /** The hub calls while the main screen is left; returns the call id once it is notified. */
    private String callWhileInTheBackground() {
        openMainWithHubOnline();
        // With the screen paused, the call is posted as a notification instead of showing the
        // incoming screen.
        controller.pause();
        String id = hub.call(userId, "Audio");
        // `getNotificationId` gives 0 until a notification is recorded for the call.
        waitFor("notification", () -> NotificationUtil.getNotificationId(app, id) != 0);
        return id;
    }

    @Test
    public void callInTheBackgroundPostsTheIncomingCallNotification() {
        String id = callWhileInTheBackground();
        Notification notification = shadowOf(notifications()).getNotification(GCM_TAG, NotificationUtil.getNotificationId(app, id));
        assertNotNull(notification);
        assertEquals("android.resource://com.calnorio.mobileapp/" + R.raw.incoming_external, String.valueOf(notification.sound));
        // "Kitchen" is the room name the base class gave the hub.
        assertTrue(shadowOf(notification).getContentText().toString().contains("Kitchen"));

        // The notification's saved intent is handed over as a tap would hand it, then the screen
        // resumes.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        controller.resume();
        waitFor("incoming screen", () -> callScreen().findViewById(R.id.pre_call_fragment_received_call_answer_call_btn) != null
                && callScreen().findViewById(R.id.pre_call_fragment_received_call_answer_call_btn).isShown());
    }

    @Test
    public void callEndedByTheHubInTheBackgroundBecomesAMissedCall() {
        String id = callWhileInTheBackground();
        int notificationId = NotificationUtil.getNotificationId(app, id);
        // The hub cancels the call while it is still only notified.
        hub.cancel(id);
        waitFor("missed call", this::missedCallShown);
        assertNull(shadowOf(notifications()).getNotification(GCM_TAG, notificationId));
        // The cancelled call's id is kept after the incoming notification is removed.
        assertEquals(id, NotificationUtil.getCancelledCallId(app));
    }

    @Test
    public void notificationTappedWithoutNetworkDropsTheSavedCall() {
        String id = callWhileInTheBackground();
        Notification notification = shadowOf(notifications()).getNotification(GCM_TAG, NotificationUtil.getNotificationId(app, id));
        assertNotNull(NotificationUtil.getSavedCall(app));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection when the intent arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor("saved call cleared by its receiver", () -> NotificationUtil.getSavedCall(app) == null);
        assertNull(main.getCurrentFragment());
    }

    private String pushCall() throws Exception {
        // The call as the hub would describe it; `nanoTime` makes each push id new, so tests do
        // not collide.
        JSONObject call = new JSONObject().put("nucleusCommunicationType", "call").put("state", "Received")
                .put("invitationState", "StandBy").put("callType", "Audio").put("id", "push-" + System.nanoTime())
                .put("hostId", hubId).put("participants", new JSONArray().put(userId)).put("quitedParticipant", "")
                .put("joinedParticipant", "").put("callStateInitiatorId", hubId);
        // The back end stores the push in the user's outbox; nothing is delivered until
        // `deliverLastPush` runs.
        post("SendCallNotification", "UserID", hubId, "ToUserID", userId, "AudioCall", "true", "RoomName", familyId,
                "EventID", call.getString("id"), "Data", call.toString());
        deliverLastPush();
        return call.getString("id");
    }

    /** Hands the newest push of the back end's outbox to the app's GCM listener service. */
    private void deliverLastPush() {
        // An empty outbox makes the index below -1 and the lookup throws.
        List<Map<String, String>> pushes = BackendServer.get().pushes(userId);
        Intent intent = new Intent();
        for (Map.Entry<String, String> extra : pushes.get(pushes.size() - 1).entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        // Start flags 0 and start id 1.
        Robolectric.buildService(NucleusGcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** Registers the push token through the main screen, then leaves it. */
    private void registeredAndInTheBackground() {
        openMain();
        // Push tests begin only after this flag shows the token was registered.
        waitFor("registered", () -> app.getSharedPreferences("nucleus.gcm.prefs", 0).getBoolean("REGISTERED_TO_GCM", false));
        controller.pause();
    }

    private boolean missedCallShown() {
        // The missed-call text is built from the app's own string with the room name, so the match
        // is exact.
        String missed = String.format(app.getString(R.string.notification_missed_call_audio), "Kitchen");
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (missed.equals(String.valueOf(shadowOf(n).getContentText()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushedCallIsNotifiedThenCancelledIntoAMissedCall() throws Exception {
        registeredAndInTheBackground();
        String id = pushCall();
        waitFor("incoming notification", () -> NotificationUtil.getNotificationId(app, id) != 0);
        int notificationId = NotificationUtil.getNotificationId(app, id);
        assertNotNull(shadowOf(notifications()).getNotification(GCM_TAG, notificationId));

        post("SendCancelCallNotification", "UserID", hubId, "ToUserID", userId, "RoomName", familyId, "EventID", id);
        deliverLastPush();
        waitFor("missed call", this::missedCallShown);
        assertNull(shadowOf(notifications()).getNotification(GCM_TAG, notificationId));
        assertNull(NotificationUtil.getSavedCall(app));
        assertEquals(id, NotificationUtil.getCancelledCallId(app));
    }

    @Test
    public void pushedCallWithoutACancelBecomesMissedAfter35Seconds() throws Exception {
        registeredAndInTheBackground();
        String id = pushCall();
        waitFor("incoming notification", () -> NotificationUtil.getNotificationId(app, id) != 0);
        // One jump of the looper clock runs every task delayed by up to 35 s, including the
        // missed-call timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        waitFor("missed call", this::missedCallShown);
        assertNull(NotificationUtil.getSavedCall(app));
    }

    /** A push call notified while the app is closed; returns its id. */
    private String pushedWhileClosed() throws Exception {
        registeredAndInTheBackground();
        controller.stop().destroy();
        // Cleared so that `tearDown` does not try to destroy an activity that is already
        // destroyed.
        controller = null;
        String id = pushCall();
        waitFor("incoming notification", () -> NotificationUtil.getNotificationId(app, id) != 0
                && shadowOf(notifications()).getNotification(GCM_TAG, NotificationUtil.getNotificationId(app, id)) != null);
        return id;
    }

    /** What a tap on the call's notification hands to MainActivity. */
    private Intent tapped(String id) {
        Notification notification = shadowOf(notifications()).getNotification(GCM_TAG, NotificationUtil.getNotificationId(app, id));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushedCallTappedWhileMainIsOpenShowsThatCall() throws Exception {
        registeredAndInTheBackground();
        String id = pushCall();
        waitFor("incoming notification", () -> NotificationUtil.getNotificationId(app, id) != 0);
        controller.newIntent(tapped(id));
        controller.resume();
        waitFor("incoming screen", () -> main.getCurrentFragment() != null);
        assertEquals(id, NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getId());
    }

    @Test
    public void notificationOpeningTheClosedAppShowsItsCallOnceThroughLaterResumes() throws Exception {
        // tapped once the saved call is past its 29 s, so the call comes from the notification alone
        tappedWhileClosedShowsOneCallScreen(30);
    }

    @Test
    public void notificationTappedWhileItsSavedCallIsFreshShowsThatCallOnce() throws Exception {
        // the saved call, shown as the screen starts, is the notification's own call
        tappedWhileClosedShowsOneCallScreen(0);
    }

    /** The closed app opened from the notification of a call saved the given seconds ago: one call screen,
     *  through a later resume too. */
    private void tappedWhileClosedShowsOneCallScreen(long savedSecondsAgo) throws Exception {
        String id = pushedWhileClosed();
        app.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", 0).edit()
                .putLong(TIMESTAMP, System.currentTimeMillis() / 1000 - savedSecondsAgo).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // The tapped intent is the launching intent here, because the app was closed.
        controller = Robolectric.buildActivity(MainActivity.class, tapped(id)).setup();
        main = controller.get();
        waitFor("incoming screen", () -> main.getCurrentFragment() != null);
        // A later resume must not push a second call screen; a single back stack entry shows the
        // call was opened once.
        controller.pause().resume();
        idle();
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertEquals(id, NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getId());
    }

    @Test
    public void savedCallOlderThan29SecondsIsNotReplayed() throws Exception {
        String id = pushedWhileClosed();
        // the saved call's time, in the seconds the main screen reads, put back 30 s
        SharedPreferences saved = app.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", 0);
        // Seconds, not milliseconds: 30 s back puts the call just past the replay window.
        saved.edit().putLong(TIMESTAMP, System.currentTimeMillis() / 1000 - 30).commit();
        openMain();
        idle();
        assertNull(main.getCurrentFragment());
        // The call is not shown, and its notification stays posted.
        assertNotNull(shadowOf(notifications()).getNotification(GCM_TAG, NotificationUtil.getNotificationId(app, id)));
    }

    @Test
    public void freshSavedCallIsReplayedWhenMainOpens() throws Exception {
        String id = pushedWhileClosed();
        long savedAt = app.getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", 0).getLong(TIMESTAMP, 0);
        // A difference under 5 confirms the time is stored in seconds; a value in milliseconds
        // would differ from this by far more.
        assertTrue("saved in seconds", Math.abs(System.currentTimeMillis() / 1000 - savedAt) < 5);
        openMain();
        waitFor("incoming screen", () -> callScreen().findViewById(R.id.pre_call_fragment_received_call_answer_call_btn) != null);
        assertEquals(id, NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getId());
        // Replaying the saved call takes its notification down, and no other notification remains.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
