/*
 * Places calls from a MainActivity contact row to the test hub and follows each through the call
 * screen: an answered audio call with mute, speaker, hang-up and posted metrics; a declined video
 * call; camera swapping; an unanswered call and its retry; adding a second hub; and a monitor call
 * with night vision, readings and an in-call notification. The helpers take the active call from
 * NucleusCommunication, ask the hub for that call's state by id and wait for the call controls to
 * show, so each test checks the hub's and the screen's view of the same call. hubState yields null
 * while there is no active call, so ids are captured before a call ends.
 */
package com.calnorio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.webrtc.PeerConnectionClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import stubs.backend.BackendServer;
import stubs.hub.Hub;

/** Outgoing calls to the hub from a contact row. */
public class OutgoingCallJobsTest extends CallTestBase {

    /**
     * Tag of the in-call notification, looked up with id 900 when the user leaves the screen
     * during a call.
     */
    private static final String IN_CALL_TAG = "com.calnorio.mobileapp.notification.tag.IN_CALL";

    private NucleusCall call() {
        return NucleusCommunication.GetGlobal().getActiveCall();
    }

    /**
     * Null without an active call; otherwise the hub's state string for it, as Received,
     * Established, Ended or Cancelled are used below.
     */
    private String hubState() {
        return call() == null ? null : hub.callState(call().getId());
    }

    private String callLabel() {
        return ((TextView) callScreen().findViewById(R.id.pre_call_fragment_call_label_textview)).getText().toString();
    }

    /**
     * A call counts as established once the call controls view is visible on the call screen.
     */
    private void established() {
        waitFor("call established", () -> callScreen().findViewById(R.id.call_controls_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void audioCallAnsweredMutedOnSpeakerAndEndedPostsItsMetrics() throws Exception {
        openMainWithHubOnline();
        // Count of tracked calls before this call, so the new metrics entry is the one at that
        // index.
        int tracked = BackendServer.get().trackedCalls().size();
        tapCall(R.id.contact_list_item_audio_call_btn);
        assertEquals(app.getString(R.string.lbl_calling_audio), callLabel());
        assertTrue(sounds.contains(sound(R.raw.outgoing_audio)));

        // Once established the hub reports Established and the accept tone is the last sound
        // played.
        established();
        assertEquals("Established", hubState());
        assertEquals(sound(R.raw.accept), lastSound());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Mute sets the system microphone mute and shows the mute-on message, whose HTML is
        // stripped so plain text can be compared.
        click(callScreen(), R.id.audio_call_mute_btn);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(texts(callScreen()).contains(android.text.Html.fromHtml(app.getString(R.string.call_action_message_mute_on)).toString()));
        click(callScreen(), R.id.audio_call_speaker_btn);
        assertTrue(audio.isSpeakerphoneOn());

        // The id is kept so the hub can be asked about this call after it has ended.
        String id = call().getId();
        click(callScreen(), R.id.in_call_fragment_end_call_btn);
        waitFor("hub hears the end", () -> "Ended".equals(hub.callState(id)));
        waitFor("call screen closed", () -> main.getCurrentFragment() == null);
        assertEquals(sound(R.raw.end_call), lastSound());

        // Metrics arrive asynchronously; the entry at the old count must carry type 1, the
        // initiated flag, the hub as first participant and the user's id in the peer block.
        waitFor("metrics posted", () -> BackendServer.get().trackedCalls().size() > tracked);
        JSONObject posted = new JSONObject(BackendServer.get().trackedCalls().get(tracked));
        assertEquals(1, posted.getJSONObject("call").getInt("type"));
        assertTrue(posted.getJSONObject("call").getBoolean("initiated"));
        assertEquals(hubId, posted.getJSONObject("call").getJSONArray("participants").getJSONObject(0).getString("peerId"));
        assertTrue(posted.getJSONObject("peer").toString().contains(userId));
    }

    @Test
    public void declinedVideoCallShowsDeclinedAndGoesBackHome() {
        // RING leaves the hub ringing without answering, so the test decides what happens next.
        hub.setCallAnswer(Hub.CallAnswer.RING);
        openMainWithHubOnline();
        tapCall(R.id.contact_list_item_video_call_btn);
        assertEquals(app.getString(R.string.lbl_calling_video), callLabel());
        assertTrue(sounds.contains(sound(R.raw.outgoing_video)));

        // declined once the screen is up, as a person at the hub does
        waitFor("ringing at the hub", () -> "Received".equals(hubState()));
        hub.decline(call().getId());

        // The bottom modal shows the declined label, and its negative button closes the call
        // screen back to the main screen.
        waitFor("declined", () -> texts(callScreen()).contains(app.getString(R.string.nucleus_call_bottom_modal_label_call_declined)));
        click(callScreen(), R.id.call_bottom_modal_negative_btn);
        waitFor("back home", () -> main.getCurrentFragment() == null);
    }

    @Test
    public void videoCallSwapsBetweenFrontAndBackCamera() {
        // a phone's back and front camera; the sandbox has none unless told, and then no capturer is made
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            // Facing constants double as camera ids here, so the back camera is id 0 and the front
            // id 1.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        try {
            openMainWithHubOnline();
            tapCall(R.id.contact_list_item_video_call_btn);
            established();
            // Video calls start on the front camera; each swap flips the static facing flag, which
            // changes asynchronously, hence the waits.
            assertTrue(PeerConnectionClient.isCameraFacingFront());
            click(callScreen(), R.id.in_call_fragment_swap_camera_btn);
            waitFor("back camera", () -> !PeerConnectionClient.isCameraFacingFront());
            click(callScreen(), R.id.in_call_fragment_swap_camera_btn);
            waitFor("front camera", PeerConnectionClient::isCameraFacingFront);
        } finally {
            // Clearing in finally keeps these cameras from reaching later tests in the same
            // sandbox.
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void unansweredCallOffersTryAgainWhichCallsOnceMore() {
        hub.setCallAnswer(Hub.CallAnswer.RING);
        openMainWithHubOnline();
        tapCall(R.id.contact_list_item_audio_call_btn);
        waitFor("ringing at the hub", () -> "Received".equals(hubState()));
        String first = call().getId();

        // the call times out after 20 s of real time
        waitFor("no answer", () -> texts(callScreen()).contains(app.getString(R.string.nucleus_call_bottom_modal_label_no_answer)));
        // The positive button places a new call, recognized by an id different from the first
        // while the hub reports it as Received.
        click(callScreen(), R.id.call_bottom_modal_positive_btn);
        waitFor("second call ringing", () -> call() != null && !first.equals(call().getId()) && "Received".equals(hubState()));

        String second = call().getId();
        // Ending before any answer uses the pre-call end button, and the hub records that as
        // Cancelled rather than Ended.
        click(callScreen(), R.id.pre_call_fragment_end_call_btn);
        waitFor("hub hears the cancel", () -> "Cancelled".equals(hub.callState(second)));
    }

    @Test
    public void secondHubIsAddedToAnAudioCall() throws Exception {
        // Both hubs are brought online; the returned id belongs to the second hub, listed as
        // Nursery.
        String nurseryId = openMainWithBothHubsOnline();
        tapCall(R.id.contact_list_item_audio_call_btn);
        established();

        // The add-peer list must offer only Nursery, and its add button may show only after the
        // list has filled, hence the separate wait.
        click(callScreen(), R.id.audio_call_add_peer_btn);
        ViewGroup list = callScreen().findViewById(R.id.nucleus_call_add_peers_to_call_list_view);
        waitFor("nursery offered", () -> texts(list).contains("Nursery") && list.getChildCount() == 1);
        waitFor("nursery can be added", () -> list.getChildAt(0).findViewById(R.id.add_peer_list_item_add_peer_to_call_btn).isShown());
        click(list.getChildAt(0), R.id.add_peer_list_item_add_peer_to_call_btn);

        // Joined means the call's participants include the nursery and the second hub reports
        // Established for the same call id, followed by the joined message on screen.
        waitFor("nursery joined", () -> call().getParticipantsIds().contains(nurseryId) && "Established".equals(hub2.callState(call().getId())));
        waitFor("joined message", () -> texts(callScreen()).contains(String.format(app.getString(R.string.xyz_joined_the_call), "Nursery")));
    }

    @Test
    public void monitorCallShowsNightVisionReadingsAndAnInCallNotificationWhenLeft() throws Exception {
        // Only the third flag set, which makes the row offer the monitor button.
        hub.setProperties(false, false, true);
        openMainWithHubOnline();
        waitFor("monitor button", () -> row().findViewById(R.id.contact_list_item_monitor_btn).getVisibility() == View.VISIBLE);
        tapCall(R.id.contact_list_item_monitor_btn);
        assertTrue(sounds.contains(sound(R.raw.outgoing_video)));
        established();
        assertEquals(NucleusCall.CallType.Monitor, call().getType());
        // The hub reports the media with this user as SEND_ONLY/SEND_ONLY, and the screen offers
        // the close label.
        assertEquals("SEND_ONLY/SEND_ONLY", hub.mediaWith(userId));
        assertTrue(texts(callScreen()).contains(app.getString(R.string.close_call_string)));

        // Night vision goes to the hub as a data message whose JSON sets the toggle key to true.
        click(callScreen(), R.id.in_call_fragment_night_vision_btn);
        waitFor("night vision asked", () -> hub.lastMessageFrom(userId) != null);
        assertTrue(new JSONObject(hub.lastMessageFrom(userId)).getBoolean("com.calnorio.main.user.data.string.TOGGLE_NIGHT_VISION"));

        // the readings reach the screen as first shown, without leaving it and coming back
        hub.sendReadings(userId, 71, "F", "40%");
        // Readings of 71 in F and 40% must show as the Fahrenheit format filled with 71 and the
        // humidity text unchanged.
        String fahrenheit = String.format(app.getString(R.string.temperature_format_fahrenheit), 71);
        TextView temperature = callScreen().findViewById(R.id.temperature_label);
        TextView humidity = callScreen().findViewById(R.id.humidity_label);
        waitFor("readings", () -> fahrenheit.equals(temperature.getText().toString()) && "40%".equals(humidity.getText().toString()));

        // Pausing during the call posts the in-call notification; resuming removes it while the
        // call stays active.
        controller.pause();
        waitFor("in-call notification", () -> shadowOf(notifications()).getNotification(IN_CALL_TAG, 900) != null);
        controller.resume();
        idle();
        assertNull(shadowOf(notifications()).getNotification(IN_CALL_TAG, 900));
        assertNotEquals(null, call());
    }
}
