/*
 * Drives the screen shown before a call connects, for either an incoming or an outgoing call. init
 * runs populateView, configureView and connectCall in that order. populateView reads the call from
 * WebRTCCallManager and sets isAudioCall, which configureView needs to pick the sound and end
 * button. connectCall then subscribes this view to events from the host's peer. An answer or
 * decline tap is sent at once when that peer is ready; otherwise the choice is kept in
 * savedCallState and replayed from onPropertyChanged when the peer reports isConnected.
 */
package com.calnorio.mobileapp.views.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.controllers.NucleusSound;
import com.calnorio.mobileapp.managers.WebRTCCallManager;
import com.calnorio.mobileapp.utils.NotificationUtil;
import com.calnorio.mobileapp.utils.ViewUtil;

import org.json.JSONObject;

public class NucleusPreCallView extends RelativeLayout implements View.OnClickListener, NucleusPeer.NucleusPeerEventsHandler {

    private static final String TAG = NucleusPreCallView.class.getSimpleName();

    /**
     * Values for init's callViewType. populateView treats any value other than INCOMING_CALL_VIEW
     * as outgoing, while configureView plays no sound and sets no buttons for an unknown value.
     */
    public static final int INCOMING_CALL_VIEW = 0;
    public static final int OUTGOING_CALL_VIEW = 1;

    /**
     * Set from the call's type in populateView and read by configureView, so it is only meaningful
     * once populateView has run for the current call.
     */
    private boolean isAudioCall = false;
    private AudioManager audioManager;
    private int currentViewType;
    /**
     * Snapshot of WebRTCCallManager.getCall() taken in populateView. acceptCall and rejectCall ask
     * the manager again, so the two can differ if the manager's call changes.
     */
    private NucleusCall currentCall;
    private WebRTCCallManager.OnLocalCallEventsListener listener;

    private NucleusTextView peerNameLabel;
    private NucleusTextView callLabel;
    private ImageView callLabelIcon;
    private NucleusPreCallProfileView preCallProfileView;
    private Button endCallBtn;
    private Button answerBtn;
    private Button declineBtn;

    private RelativeLayout endCallBtnContainer;
    private RelativeLayout callResponseButtonContainer;

    /**
     * An answer or decline chosen while the host's peer was not ready: Established means answer,
     * Rejected means decline. It is null until such a tap and is set to Received after every
     * isConnected event, so a saved choice is replayed at most once.
     */
    private NucleusCall.CallState savedCallState;

    public NucleusPreCallView(Context context) {
        this(context, null);
    }

    public NucleusPreCallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so the child views are found and their click and touch
     * listeners are set before any public method can run.
     */
    public NucleusPreCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        registerListeners();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void initView() {
        inflate(getContext(), R.layout.view_pre_call, this);
        peerNameLabel = findViewById(R.id.pre_call_fragment_peer_name_textview);
        callLabel = findViewById(R.id.pre_call_fragment_call_label_textview);
        callLabelIcon = findViewById(R.id.pre_call_fragment_call_label_icon);
        preCallProfileView = findViewById(R.id.pre_call_fragment_nucleus_call_profile_view);

        endCallBtn = findViewById(R.id.pre_call_fragment_end_call_btn);
        endCallBtnContainer = findViewById(R.id.pre_call_fragment_end_call_btn_container);
        callResponseButtonContainer = findViewById(R.id.pre_call_fragment_call_received_response_btn_container);
        answerBtn = findViewById(R.id.pre_call_fragment_received_call_answer_call_btn);
        declineBtn = findViewById(R.id.pre_call_fragment_received_call_decline_call_btn);
    }

    /**
     * populateView, onRejectCallPressed and rejectCall call onCallEnded on this listener without a
     * null check, so it must be set before init.
     */
    public void setListener(WebRTCCallManager.OnLocalCallEventsListener listener) {
        this.listener = listener;
    }

    private void registerListeners() {
        endCallBtn.setOnClickListener(this);
        endCallBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        answerBtn.setOnClickListener(this);
        answerBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        declineBtn.setOnClickListener(this);
        declineBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
    }

    /**
     * populateView must come first because it loads currentCall and isAudioCall, which
     * configureView and connectCall read.
     */
    public void init(int callViewType) {
        currentViewType = callViewType;
        populateView();
        configureView();
        connectCall();
    }

    /**
     * Reverses setCallFailed: the three labels go from half back to full opacity over 400 ms, and
     * the profile rings animate again.
     */
    public void retryCall() {
        peerNameLabel.animate().alpha(1.0f).setDuration(400).start();
        callLabel.animate().alpha(1).setDuration(400).start();
        callLabelIcon.animate().alpha(1).setDuration(400).start();
        preCallProfileView.animateRings();
    }

    private void configureView() {
        switch (currentViewType) {
            case INCOMING_CALL_VIEW:
                NucleusSound.getInstance().playSound(NucleusSound.INCOMING_INTERNAL, true);
                callResponseButtonContainer.setVisibility(VISIBLE);
                endCallBtnContainer.setVisibility(GONE);
                break;
            case OUTGOING_CALL_VIEW:
                if (isAudioCall) {
                    NucleusSound.getInstance().playSound(NucleusSound.OUTGOING_AUDIO, true);
                    endCallBtn.setBackgroundResource(R.drawable.end_audio_call);
                } else {
                    if (NucleusCommunication.GetGlobal().getActiveCall() != null &&
                            NucleusCommunication.GetGlobal().getActiveCall().getType() == NucleusCall.CallType.Monitor) {  //if the active call is a monitoring call
                        NucleusSound.getInstance().playSound(NucleusSound.OUTGOING_VIDEO, true);
                        callLabelIcon.setImageResource(R.drawable.monitor);
                        callLabel.setText(getResources().getString(R.string.monitoring_call_connecting));
                        endCallBtn.setBackgroundResource(R.drawable.end_monitor_btn);
                    } else {
                        NucleusSound.getInstance().playSound(NucleusSound.OUTGOING_VIDEO, true);
                        endCallBtn.setBackgroundResource(R.drawable.end_call);
                    }
                }
                callResponseButtonContainer.setVisibility(GONE);
                endCallBtnContainer.setVisibility(VISIBLE);
                break;
        }
    }

    private void populateView() {
        // With no call in the manager, the labels keep their inflated text and connectCall
        // subscribes to nothing.
        currentCall = WebRTCCallManager.getCall();
        if (currentCall != null) {
            // A call whose id matches the one stored as cancelled from a notification is cancelled
            // at once and reported ended. The screen is still filled in below.
            if (NotificationUtil.getCancelledCallId(getContext().getApplicationContext()).equals(currentCall.getId())) {
                currentCall.cancel();
                listener.onCallEnded(currentCall);
            }
            NotificationUtil.cancelAllNotifications(getContext().getApplicationContext());
            isAudioCall = currentCall.getType().equals(NucleusCall.CallType.Audio);

            String callLabelText;
            DeviceBase peerDeviceBase;

            // For an incoming call the peer shown is the call's host. For an outgoing call it is
            // the first listed participant, so with several participants only that one is shown.
            if (currentViewType == INCOMING_CALL_VIEW) {
                peerDeviceBase = Family.getGlobal().getDeviceBaseById(currentCall.getHostId());
                if (isAudioCall) {
                    callLabelText = getResources().getString(R.string.lbl_caller_view_incoming_audio_call);
                } else {
                    callLabelText = getResources().getString(R.string.lbl_caller_view_incoming_video_call);
                }

            } else {
                peerDeviceBase = Family.getGlobal().getDeviceBaseById(currentCall.getParticipantsIds().get(0));
                if (isAudioCall) {
                    callLabelText = getResources().getString(R.string.lbl_calling_audio);
                } else {
                    callLabelText = getResources().getString(R.string.lbl_calling_video);
                }
            }
            callLabel.setText(callLabelText);
            // For example, an incoming audio call shows the incoming-audio label with the audio
            // icon; any other type gets the video label and icon.
            int iconRes = isAudioCall ? R.drawable.audio_call_label_icon : R.drawable.video_call_label_icon;
            callLabelIcon.setImageDrawable(getResources().getDrawable(iconRes));
            peerNameLabel.setText(peerDeviceBase.getName());
            preCallProfileView.setPeerAvatarImageUrl(peerDeviceBase.getThumb());
            preCallProfileView.animateRings();
        }
    }

    /**
     * Registers this view for events from the peer whose id is the call's host id, which is how
     * onPropertyChanged later learns that the peer connected. The didStart flag is only logged. If
     * that peer is not known yet, no events arrive here, and a saved choice is not replayed.
     */
    private void connectCall()  {

        boolean isStarted =NucleusCommunication.GetGlobal().getDidStart();
        Log.e(TAG, "nucleus communication is " + isStarted);
        if (currentCall != null) {
            String remoteConnectedPeerId = currentCall.getHostId();
            NucleusPeer remotePeer = NucleusCommunication.GetGlobal().getPeer(remoteConnectedPeerId);
            if (remotePeer != null) {
                remotePeer.addEventsHandler(this);
            }
        }
    }

    /**
     * Dims the peer name, label and icon to half opacity over 400 ms and stops the rings;
     * retryCall restores them.
     */
    public void setCallFailed() {
        preCallProfileView.stopAnimatingRings();
        peerNameLabel.animate().alpha(.5f).setDuration(400).start();
        callLabel.animate().alpha(.5f).setDuration(400).start();
        callLabelIcon.animate().alpha(.5f).setDuration(400).start();
    }

    /**
     * Used while an answer waits for the peer. It swaps the answer and decline buttons for the end
     * button, so a later tap goes through onCancelCallPressed. The label is chosen by call type.
     */
    public void showConnectingCallView() {
        callResponseButtonContainer.setVisibility(GONE);
        endCallBtnContainer.setVisibility(VISIBLE);
        String callLabelText = currentCall.getType() == NucleusCall.CallType.Audio ?
                getResources().getString(R.string.lbl_connecting_audio_call) :
                getResources().getString(R.string.lbl_connecting_video_call);
        callLabel.setText(callLabelText);
    }

    /**
     * Answers only when the host peer exists, has a peer-connection client and reports ICE
     * connected. Otherwise it shows the connecting view and saves Established for
     * onPropertyChanged. With no current call it only reloads currentCall from the manager, so the
     * tap does nothing else.
     */
    private void onAcceptCallPressed() {

        if (currentCall != null) {
            String remoteConnectedPeerId = currentCall.getHostId();
            NucleusPeer remotePeer = NucleusCommunication.GetGlobal().getPeer(remoteConnectedPeerId);
            if (remotePeer != null && remotePeer.getPeerConnectionClient() != null && remotePeer.getPeerConnectionClient().GetIsIceConnected())
                acceptCall();
            else {
                showConnectingCallView();
                savedCallState = NucleusCall.CallState.Established;
            }
        } else {
            currentCall = WebRTCCallManager.getCall();
        }
    }

    /**
     * Answers the call the manager holds now. If the manager has none, it plays the accept sound
     * and gives up audio focus instead.
     */
    private void acceptCall() {
        if (WebRTCCallManager.getCall() != null) {
            WebRTCCallManager.getCall().answer();
        } else{
            NucleusSound.getInstance().playSound(NucleusSound.ACCEPT, false );
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * The decline is sent only when the host peer reports itself connected; otherwise Rejected is
     * saved for onPropertyChanged. Either way the listener hears at once that the call ended, so
     * the screen can close while the decline is still pending.
     */
    private void onRejectCallPressed() {

        if (currentCall != null) {
            String remoteConnectedPeerId = currentCall.getHostId();
            NucleusPeer remotePeer = NucleusCommunication.GetGlobal().getPeer(remoteConnectedPeerId);
            if (remotePeer != null && remotePeer.getIsConnected()) rejectCall();
            else savedCallState = NucleusCall.CallState.Rejected;
            listener.onCallEnded(currentCall);
        } else {
            currentCall = WebRTCCallManager.getCall();
        }
    }

    /**
     * Rejects the manager's current call. If there is none, it only reports currentCall as ended
     * to the listener.
     */
    private void rejectCall() {
        if (WebRTCCallManager.getCall() != null) {
            WebRTCCallManager.getCall().reject();
        } else{
            listener.onCallEnded(currentCall);
        }
    }

    /**
     * For an outgoing call the end button cancels the manager's call. For an incoming call, where
     * the end button appears only after showConnectingCallView, it rejects currentCall directly.
     */
    private void onCancelCallPressed() {
        if (currentViewType == OUTGOING_CALL_VIEW) {
            if (WebRTCCallManager.getCall() != null) {
                WebRTCCallManager.getCall().cancel();
            }
        } else {
            currentCall.reject();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; registerListeners gives this listener only to the three buttons.
        switch (v.getId()) {
            case R.id.pre_call_fragment_received_call_decline_call_btn:
                onRejectCallPressed();
                break;
            case R.id.pre_call_fragment_received_call_answer_call_btn:
                onAcceptCallPressed();
                break;
            case R.id.pre_call_fragment_end_call_btn:
                onCancelCallPressed();
                break;
        }
    }


    @Override
    public void onMediaStateChanged(NucleusPeer peer, boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio) {

    }

    /**
     * Only a change to isConnected acts here. The replay is posted to the main looper so
     * savedCallState is read and reset on the main thread, like the taps that set it.
     */
    @Override
    public void onPropertyChanged(NucleusPeer.Property property) {
        Log.d(TAG, property.toString());
        if (property == NucleusPeer.Property.isConnected && getContext() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (savedCallState == NucleusCall.CallState.Established) acceptCall();
                    else if (savedCallState == NucleusCall.CallState.Rejected) rejectCall();
                    // Reset after every replay, so a later connect event neither answers nor
                    // declines again.
                    savedCallState = NucleusCall.CallState.Received;
                }
            });
        }
    }

    @Override
    public void onGotUserDataFromPeer(JSONObject jsonObject) {

    }

    /**
     * A closed screen stops watching the host's peer, unless a decline is still to be sent once
     * that peer connects.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (currentCall != null && savedCallState != NucleusCall.CallState.Rejected) {
            NucleusPeer remotePeer = NucleusCommunication.GetGlobal().getPeer(currentCall.getHostId());
            if (remotePeer != null) {
                remotePeer.removeEventsHandler(this);
            }
        }
    }

}
