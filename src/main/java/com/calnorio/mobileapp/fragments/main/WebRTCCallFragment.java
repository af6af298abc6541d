/*
 * Runs the call screen. It shows a pre-call view until a call is established, then switches to the
 * call controls. Call lifecycle events arrive through the listener methods, and temperature and
 * humidity readings arrive from a peer. The global NucleusCommunication call state and Family
 * device lookups are shared with the rest of the app. onCreate builds the manager and reads the
 * view type, and onCreateView binds the views that onViewCreated, onResume and the event methods
 * then use. onResume registers the views and this fragment as listeners, onPause may post an
 * in-call notification, and onDestroy undoes the registrations.
 */
package com.calnorio.mobileapp.fragments.main;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.controllers.NucleusSound;
import com.calnorio.mobileapp.fragments.NucleusFragment;
import com.calnorio.mobileapp.managers.WebRTCCallManager;
import com.calnorio.mobileapp.utils.BitmapUtils;
import com.calnorio.mobileapp.utils.NotificationUtil;
import com.calnorio.mobileapp.utils.SharedConstants;
import com.calnorio.mobileapp.views.call.NucleusCallBottomModalView;
import com.calnorio.mobileapp.views.call.NucleusCallControlsView;
import com.calnorio.mobileapp.views.call.NucleusPreCallView;
import com.calnorio.mobileapp.webRTC.NucleusWebRTCManager;

import org.json.JSONObject;

public class WebRTCCallFragment extends NucleusFragment implements WebRTCCallManager.OnLocalCallEventsListener, NucleusCallBottomModalView.CallRetryListener, NucleusPeer.NucleusPeerEventsHandler {
    private static final String TAG = WebRTCCallFragment.class.getSimpleName();

    /**
     * Passed unchanged as the timeout of initiateCall when a failed call is retried from the
     * bottom modal.
     */
    private static final int DEFAULT_CALL_TIMEOUT = 20;

    private NucleusPreCallView preCallView;
    private NucleusCallControlsView callControlsView;
    private NucleusCallBottomModalView bottomModalView;

    private WebRTCCallManager webRTCCallManager;

    /**
     * Read from the arguments in onCreate and handed to preCallView.init once the view exists.
     */
    private int currentViewType;

    /**
     * Peer whose events reach this fragment; set on resume when an active call has a participant,
     * released in onDestroy.
     */
    private NucleusPeer peerToMonitor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is created before any view, so onDestroy can always dispose it;
        // setListener(this) routes its local call events to this fragment.
        webRTCCallManager = new WebRTCCallManager(getActivity());
        webRTCCallManager.setListener(this);

        // getArguments() must be non-null here; a missing key yields 0, as Bundle.getInt defaults
        // to 0.
        currentViewType = getArguments().getInt("com.calnorio.mobileapp.fragment.argument.key.PRE_CALL_VIEW_TYPE");
    }

    @Override
    public void onDestroy() {
        // Teardown order: the notification is removed first, then the sensor and manager are
        // released before the views and the listeners added in onResume.
        cancelInCallNotificationIfNeeded();
        webRTCCallManager.deactivateSensor();
        webRTCCallManager.dispose();
        callControlsView.dispose();
        getMainActivity().fullScreen(false);
        NucleusSound.getInstance().stopSound();
        NucleusCommunication.GetGlobal().removeNucleusCallEventsListener(bottomModalView);
        NucleusCommunication.GetGlobal().removeNucleusCallEventsListener(callControlsView);
        // Only set when onResume found an active call with a non-empty first participant id, hence
        // the null check.
        if (peerToMonitor != null) {
            peerToMonitor.removeEventsHandler(this);
            peerToMonitor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().fullScreen(true);
        NucleusCommunication.GetGlobal().addNucleusCallEventsListener(bottomModalView);
        NucleusCommunication.GetGlobal().addNucleusCallEventsListener(callControlsView);
        // Removes any notification posted by onPause, since the call screen is visible again.
        cancelInCallNotificationIfNeeded();
        addPeerEventsHandlerToMonitorCall();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground during an established call puts a notification up in its place.
        displayInCallNotificationIfNeeded();
    }

    private void displayInCallNotificationIfNeeded() {
        // Only an ongoing call in the Established state gets a notification; ringing or ended
        // calls get none.
        if (NucleusCommunication.GetGlobal().getOngoingCall() != null && NucleusCommunication.GetGlobal().getOngoingCall().getState() == NucleusCall.CallState.Established) {


            NucleusCall call = NucleusCommunication.GetGlobal().getOngoingCall();
            DeviceBase peer;

            // The other side is picked by role: if this user hosts, it is the first participant,
            // otherwise it is the host; e.g. host "A", participants ["B"], me "A" gives device
            // "B".
            if (call.getHostId().equals(MyUser.getGlobal().getId())) {
                peer = Family.getGlobal().getDeviceBaseById(call.getParticipantsIds().get(0));
            } else {
                peer = Family.getGlobal().getDeviceBaseById(call.getHostId());
            }

            // Values the background task needs are captured as finals here, on the calling thread,
            // before the task starts.
            final String imageUrl = peer.getThumb();
            final NucleusCall.CallType callType = call.getType();

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The avatar is built from the thumb URL inside the AsyncTask runnable, off
                    // the calling thread.
                    Bitmap  profBitmap = BitmapUtils.generateNotificationAvatarBitmap(imageUrl);

                    // The fragment may have been detached by the time the task runs; then no
                    // notification is shown.
                    Activity activity = getActivity();
                    if (activity != null) {
                        Notification inCallNotification = NotificationUtil.buildInCallNotification(activity.getApplicationContext(), callType, profBitmap);
                        NotificationUtil.displayNotification(activity.getApplicationContext(), inCallNotification, SharedConstants.NOTIFICATION_TAG_IN_CALL, SharedConstants.NOTIFICATION_ID_IN_CALL);
                    }
                }
            });

        }
    }

    /**
     * Uses the same tag and id as the display call, so it removes exactly that notification;
     * getActivity() must be non-null here.
     */
    private void cancelInCallNotificationIfNeeded() {
        // Remove ongoing call notification if active
        NotificationUtil.cancelNotification(getActivity().getApplicationContext(), SharedConstants.NOTIFICATION_TAG_IN_CALL, SharedConstants.NOTIFICATION_ID_IN_CALL);
    }

    private void addPeerEventsHandlerToMonitorCall() {
        // Only the first participant of the active call is monitored, and an empty id skips
        // monitoring.
        if (NucleusCommunication.GetGlobal().getActiveCall() != null) {
            String id = NucleusCommunication.GetGlobal().getActiveCall().getParticipantsIds().get(0);
            if (!id.isEmpty()) {
                peerToMonitor = Family.getGlobal().getDeviceBaseById(id).getPeer();
                peerToMonitor.addEventsHandler(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webrtc_call, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        bottomModalView = (NucleusCallBottomModalView) view.findViewById(R.id.call_bottom_modal_view);
        bottomModalView.setListener(this);
        callControlsView = (NucleusCallControlsView) view.findViewById(R.id.call_controls_view);
        preCallView = (NucleusPreCallView) view.findViewById(R.id.pre_call_view);
        preCallView.setListener(this);
        // The controls stay hidden until a call is established or an ongoing Monitor call is found
        // in onViewCreated.
        callControlsView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preCallView.init(currentViewType);

        // An ongoing Monitor-type call skips the pre-call view and shows the controls at once for
        // that call.
        if (NucleusCommunication.GetGlobal().getOngoingCall() != null && NucleusCommunication.GetGlobal().getOngoingCall().getType() == NucleusCall.CallType.Monitor) {
            preCallView.setVisibility(View.GONE);
            callControlsView.setVisibility(View.VISIBLE);
            callControlsView.configureView(NucleusCommunication.GetGlobal().getOngoingCall(), true);
        }
    }

    @Override
    public void onCallEnded(NucleusCall call) {
        Log.d(TAG, "onCallEnded");

        // A call that ended without ever being established saves its id as cancelled, clears the
        // stored incoming call and notifications, and drops the activity intent's action.
        if (getActivity() != null && call.getPrevState() != NucleusCall.CallState.Established) {
            NotificationUtil.saveCancelledCallId(getActivity(), call.getId());
            NotificationUtil.clearSavedIncomingCall(getActivity());
            NotificationUtil.clearAllNotificationIds(getActivity());
            getMainActivity().getIntent().setAction(null);
        }

        NucleusSound.getInstance().playSound(NucleusSound.END_CALL, false);
        // While the pre-call view is up, two cases keep the screen open in a failed state so the
        // user can retry: this user hosted and the call timed out or was rejected, or the call's
        // previous state was PeerDisconnected.
        if (preCallView.getVisibility() == View.VISIBLE) {

            if (call.getHostId().equals(MyUser.getGlobal().getId())
                    && (call.getState().equals(NucleusCall.CallState.TimedOut) || call.getState().equals(NucleusCall.CallState.Rejected))) {
                Log.d(TAG, "onCallEnded.. pre-call view call failed");
                preCallView.setCallFailed();
                return;
            } else if(call.getPrevState().equals(NucleusCall.CallState.PeerDisconnected)) {
                Log.d(TAG, "onCallEnded.. pre-call view call failed");
                preCallView.setCallFailed();
                return;
            }
        }

        // The screen closes only when no active call remains, the manager says the active call
        // should end, or the active call is a waiting one, which is then offered as an incoming call.
        NucleusCall activeCall = NucleusCommunication.GetGlobal().getActiveCall();
        if (activeCall == null || NucleusWebRTCManager.shouldCallEnd(activeCall) || activeCall.getState() == NucleusCall.CallState.Interrupting) {
            clearBackStack();
        }
    }

    @Override
    public void onCallEstablished(NucleusCall call) {
        Log.d(TAG, "onCallEstablished");
        NucleusSound.getInstance().playSound(NucleusSound.ACCEPT, false);
        // The sensor is active only for audio calls; any other call type turns it off.
        if (call.getType() == NucleusCall.CallType.Audio) {
            webRTCCallManager.activateSensor();
        } else {
            webRTCCallManager.deactivateSensor();
        }

        preCallView.setVisibility(View.GONE);
        callControlsView.setVisibility(View.VISIBLE);
        // The flag is true when the controls are first shown and false for later updates in
        // onCallUpdated.
        callControlsView.configureView(call, true);
    }

    @Override
    public void onCallUpdated(NucleusCall call) {
        Log.d(TAG, "onCallUpdated");
        callControlsView.configureView(call, false);
    }

    @Override
    public void onPeerInvitedToCall(NucleusCall call) {
        Log.d(TAG, "onPeerInvitedToCall");
        callControlsView.showInvitingPeerView();
    }

    @Override
    public void onCallRetryPressed(NucleusCall failedCall) {
            // Retries with the same call type toward the first participant of the failed call,
            // then resets the pre-call view to its calling state.
            Family.getGlobal().getDeviceBaseById(failedCall.getParticipantsIds().get(0)).getPeer().initiateCall(failedCall.getType(), DEFAULT_CALL_TIMEOUT);
            preCallView.retryCall();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onPropertyChanged(NucleusPeer.Property property) {

    }

    @Override
    public void onGotUserDataFromPeer(final JSONObject jsonObject) {
        // Peer data arrives on the connection's threads; the labels are set on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showReadings(jsonObject);
            }
        });
    }

    private void showReadings(JSONObject jsonObject) {
        // -100 marks a missing temperature; optInt also returns it when the value is present but
        // not a number.
        int temp = jsonObject.optInt("com.calnorio.main.user.data.string.TEMPERATURE", -100);
        String humidity = jsonObject.optString("com.calnorio.main.user.data.string.HUMIDITY", "");

        if (temp != -100) {
            String unit = jsonObject.optString("com.calnorio.main.user.data.string.TEMPERATURE_UNIT");

            String unitStringFormat = getString(R.string.temperature_format_celsius);
            // Only "F" selects the Fahrenheit format; any other unit, including a missing one
            // (optString gives ""), uses Celsius, e.g. 21 with "C" is formatted with the Celsius
            // string.
            if (unit.equals("F")) {
                unitStringFormat = getString(R.string.temperature_format_fahrenheit);
            }
            String temperatureDisplay = String.format(unitStringFormat, temp);
            Log.d(TAG, "monitoring received temp: " + temperatureDisplay);

            callControlsView.setTemperature(temperatureDisplay);
            callControlsView.requestLayout();
        }

        // An empty or missing humidity leaves the label unchanged; otherwise the text is shown as
        // sent.
        if (!humidity.isEmpty()) {
            Log.d(TAG, "monitoring received humidity: " + humidity);

            callControlsView.setHumidity(humidity);
            callControlsView.requestLayout();
        }
    }

    @Override
    public void onMediaStateChanged(NucleusPeer nucleusPeer, boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio) {
    }
}
