/*
 * Shows and drives the in-call controls for audio, video and monitor calls. Construction registers
 * three application-context broadcast receivers and wires click listeners. configureView then
 * binds a NucleusCall, names the peer, and chooses one of three layouts, each starting from
 * resetView. Button clicks route through onClick to the global communication singleton and the
 * application's audio mode manager. In video and monitor calls, taps on a touch overlay fade the
 * controls out and back in, and a 5-second handler runnable hides them again after each
 * reappearance. Call events are reposted to the main looper before they touch views, and dispose
 * must be called to unregister the receivers and detach this view from the call.
 */
package com.calnorio.mobileapp.views.call;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCall.CallType;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.managers.PeerDataManager;
import com.calnorio.mobileapp.managers.WebRTCCallManager;
import com.calnorio.mobileapp.utils.SharedConstants;
import com.calnorio.mobileapp.utils.ViewUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to call events in two roles: as a per-call events handler added in configureView, and as
 * a global call events listener. It also acts as the click listener for every control and as the
 * animator listener for the hide fade.
 */
public class NucleusCallControlsView extends RelativeLayout implements NucleusCall.NucleusCallEventsHandler,
        View.OnClickListener, NucleusCallEventsListener, Animator.AnimatorListener {

    private static final String TAG = "CallControlFragment";

    private RelativeLayout nightVisionContainer;
    private FrameLayout nightVisionBtn;
    private FrameLayout monitorLabel;
    private FrameLayout videoView;
    private RelativeLayout gradientView;
    private FrameLayout controlsTouchView;
    private NucleusTextView temperatureView;
    private NucleusTextView humidityView;
    private RelativeLayout temperatureHumidityContainer;

    private RelativeLayout audioCallControlContainer;

    private Button audioMuteBtn;
    private Button audioSpeakerBtn;
    private Button audioAddPeerBtn;

    private RelativeLayout audioMuteBtnContainer;
    private RelativeLayout audioAddPeerBtnContainer;

    private NucleusCallAddPeerView addPeerView;
    private NucleusAudioCallPeersOnCallView peersOnCallView;

    private Button endCallBtn;
    private NucleusTextView peerNameTextView;
    private RelativeLayout endCallBtnContainer;
    private NucleusTextView endCallBtnLabel;
    private FrameLayout swapCameraBtn;
    private RelativeLayout videoMuteBtnContainer;
    private Button videoMuteBtn;
    private CallActionMessageBarView callActionMessageBarView;

    /**
     * Null until configureView runs. endCall and the headphone-out branch dereference it directly,
     * so configureView must come first.
     */
    private NucleusCall currentCall;
    /**
     * Mirrors the speaker state shown on the audio speaker button; the speaker button click passes
     * its negation to setSpeaker.
     */
    private boolean speakerStatus;
    /**
     * True while the microphone is unmuted, meaning the next mute press will mute; onMutePressed
     * flips it after each press.
     */
    private boolean shouldMute = true;

    private ImageView nightVisionLandscapeBtn;
    private ImageView nightVisionToolTip;
    private ImageView nightVisionToolTipLandscape;

    /**
     * These flags let the deregister methods skip unregistering a receiver that is not registered.
     * Unregistering one twice would make unregisterReceiver throw IllegalArgumentException, so a
     * second dispose stays harmless.
     */
    private boolean orientationReceiverRegistered = false;
    private boolean callControlReceiverRegistered = false;
    private boolean audioStateUiReceiverRegistered = false;

    private CallControlBroadcastReceiver callControlBroadcastReceiver;
    private AudioStateUiBroadcastReceiver audioStateUiBroadcastReceiver;
    private OrientationBroadcastReceiver orientationBroadcastReceiver;

    private View callView;

    /**
     * Created by new Handler() in init, so it posts to the looper of the thread that constructed
     * the view.
     */
    private Handler hideControlsHandler;
    /**
     * Set at the start of the hide fade and cleared by showCallControls; hideTouchListener reads
     * it to decide which of the two to run.
     */
    private boolean isHiding = false;

    private static final int HIDE_CALL_CONTROLS_DELAY = 5000;

    /**
     * Only showCallControls posts this. Both hideCallControls and showCallControls remove it
     * first, so at most one auto-hide is pending at a time.
     */
    private Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            hideCallControls();
        }

    };

    /**
     * Starts as Audio, so the orientation receiver and the hide/show methods ignore video-only and
     * monitor-only widgets until a video or monitor configuration runs.
     */
    private CallType callViewType = CallType.Audio;
    /**
     * Assigned only in initAddPeerView, which runs only for audio calls; onPropertyChanged
     * null-checks it for that reason.
     */
    private PeerDataManager peerDataManager;
    /**
     * Speaker state saved when headphones are plugged in; it is restored on unplug for audio calls
     * and cleared by the reset-speaker broadcast.
     */
    private boolean previousSpeakerStatus;
    /**
     * Local flag only: it flips before each send and is never read back from the remote device.
     */
    private boolean nightVisionStatus = false;

    public NucleusCallControlsView(Context context) {
        this(context, null);
    }

    public NucleusCallControlsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * The order matters: init registers the receivers and creates the handler, initView finds the
     * child views, and registerListeners attaches listeners to those views. The context must be a
     * MainActivity because init and initView cast it.
     */
    public NucleusCallControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initView();
        registerListeners();
    }

    /**
     * Points the hardware volume keys at the voice-call stream while the view is alive; dispose
     * switches them back to the ring stream.
     */
    public void init() {
        ((MainActivity) getContext()).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        registerAudioStateUiReceiver();
        registerCallControlReceiver();
        registerOrientationReceiver();
        hideControlsHandler = new Handler();
    }

    /**
     * Inflates the controls into this layout. callView and videoView are looked up in the
     * activity's hierarchy rather than in this view's, so the activity must already contain
     * R.id.call_view when the view is built.
     */
    private void initView() {
        inflate(getContext(), R.layout.view_call_control, this);

        peerNameTextView = (NucleusTextView) findViewById(R.id.in_call_fragment_peer_name_textview);
        endCallBtn = (Button) findViewById(R.id.in_call_fragment_end_call_btn);
        endCallBtnContainer = (RelativeLayout) findViewById(R.id.in_call_fragment_end_call_btn_container);
        endCallBtnLabel = (NucleusTextView) findViewById(R.id.end_call_btn_label);

        callActionMessageBarView = (CallActionMessageBarView) findViewById(R.id.call_action_message_bar_view);

        swapCameraBtn = (FrameLayout) findViewById(R.id.in_call_fragment_swap_camera_btn);
        videoMuteBtnContainer = (RelativeLayout) findViewById(R.id.video_call_mute_btn_container);
        videoMuteBtn = (Button) findViewById(R.id.video_call_mute_btn);

        audioCallControlContainer = (RelativeLayout) findViewById(R.id.call_fragment_audio_call_controls);
        audioMuteBtn = (Button) findViewById(R.id.audio_call_mute_btn);
        audioSpeakerBtn = (Button) findViewById(R.id.audio_call_speaker_btn);
        audioAddPeerBtn = (Button) findViewById(R.id.audio_call_add_peer_btn);
        audioMuteBtnContainer = (RelativeLayout) findViewById(R.id.audio_call_mute_btn_container);
        audioAddPeerBtnContainer = (RelativeLayout) findViewById(R.id.audio_call_add_peer_btn_container);

        addPeerView = (NucleusCallAddPeerView) findViewById(R.id.nucleus_call_add_peers_to_call_view);
        peersOnCallView = (NucleusAudioCallPeersOnCallView) findViewById(R.id.audio_call_peers_on_call_view);

        callView = ((MainActivity) getContext()).findViewById(R.id.call_view);
        videoView = (FrameLayout) callView.findViewById(R.id.videoViewHolder);

        controlsTouchView = (FrameLayout) findViewById(R.id.call_controls_touch_view);

        nightVisionLandscapeBtn = (ImageView) findViewById(R.id.in_call_fragment_night_vision_btn_landscape);
        nightVisionBtn = (FrameLayout) findViewById(R.id.in_call_fragment_night_vision_btn);
        nightVisionToolTip = (ImageView) findViewById(R.id.night_vision_tool_tip);
        nightVisionToolTipLandscape = (ImageView) findViewById(R.id.night_vision_tool_tip_landscape);

        nightVisionContainer = (RelativeLayout) findViewById(R.id.night_vision_btn_container);
        monitorLabel = (FrameLayout) findViewById(R.id.in_call_fragment_monitor_label);
        gradientView = (RelativeLayout) findViewById(R.id.landscape_gradient_view);

        temperatureView = (NucleusTextView) findViewById(R.id.temperature_label);
        humidityView = (NucleusTextView) findViewById(R.id.humidity_label);
        temperatureHumidityContainer = (RelativeLayout) findViewById(R.id.temp_humidity_label_container);

        //fade out tooltips
        Handler handler = new Handler();
        // Only alpha is animated here. A later setVisibility(VISIBLE) from the orientation
        // receiver leaves a faded tooltip transparent.
        handler.postDelayed(new Runnable() {
            public void run() {
                nightVisionToolTip.animate().alpha(0).setDuration(400).start();
                nightVisionToolTipLandscape.animate().alpha(0).setDuration(400).start();
            }
        }, 5000);
    }

    //**************************** fragment/view configuration methods *****************************//
    public void configureView(NucleusCall call, boolean callEstablishing) {
        currentCall = call;
        currentCall.addEventsHandler(this);

        DeviceBase peerDeviceBase;

        // If the local user hosts the call, the peer is the first participant; otherwise it is the
        // host. For example, with host "me" and participants [A, B], the name shown is A's. The
        // participant list must not be empty when the local user is host.
        if (currentCall.getHostId().equals(MyUser.getGlobal().getId())) {
            peerDeviceBase = Family.getGlobal().
                    getDeviceBaseById(currentCall.getParticipantsIds().get(0));
        } else {
            peerDeviceBase = Family.getGlobal().getDeviceBaseById(currentCall.getHostId());
        }
        // Assumes the family lookup finds a device for the peer id.
        peerNameTextView.setText(peerDeviceBase.getName());
        callView.setVisibility(View.VISIBLE);

        // Any type other than Audio or Video falls through to the monitor layout.
        if (call.getType().equals(CallType.Audio)) {
            configureAudioCallView(callEstablishing);
        } else if (call.getType().equals(CallType.Video)) {
            configureVideoCallView();
        } else {
            configureMonitorCallView();
        }

    }

    /**
     * Hides every type-specific group so that each configure method only has to reveal its own. It
     * does not touch the peer name, the end-call container or addPeerView.
     */
    private void resetView() {
        callView.setBackgroundColor(getResources().getColor(R.color.call_view_background_color));
        monitorLabel.setVisibility(View.GONE);
        nightVisionContainer.setVisibility(View.GONE);
        audioCallControlContainer.setVisibility(View.GONE);
        peersOnCallView.setVisibility(View.GONE);
        swapCameraBtn.setVisibility(View.GONE);
        videoMuteBtnContainer.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        temperatureHumidityContainer.setVisibility(View.GONE);

        endCallBtnLabel.setText(getResources().getString(R.string.end_call_string));
    }

    private void configureAudioCallView(boolean callEstablishing) {
        callViewType = CallType.Audio;
        // resetView runs first so that widgets from a previous video or monitor layout do not stay
        // visible.
        resetView();

        //There is no camera in audio mode, ignore the orientation sensor.
        ((MainActivity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // initAudioCallPeersOnCallView runs second and re-enables the add-peer button only while
        // someone is left to invite.
        initAddPeerView();
        initAudioCallPeersOnCallView();

        audioCallControlContainer.setVisibility(View.VISIBLE);
        endCallBtn.setBackgroundResource(R.drawable.end_audio_call);
        callView.setBackgroundColor(getResources().getColor(R.color.call_view_background_color));

        //reset speaker and mute state for a call that is being set up
        if (callEstablishing) {
            // When the view is reconfigured for a call already in progress, the current mute and
            // speaker states are kept as they are.
            resetAudioForCall();
        }

        // Reads the host from the communication singleton's ongoing call rather than currentCall,
        // so an ongoing call must exist at this point. Only the host keeps the add-peer button.
        if (!NucleusCommunication.GetGlobal().getOngoingCall().getHostId().equals(MyUser.getGlobal().getId())) {
            audioAddPeerBtnContainer.setVisibility(View.GONE);
        }

        // Removes the tap-to-hide listener so that audio controls stay visible all the time.
        controlsTouchView.setOnTouchListener(null);
    }

    /**
     * Brings the buttons and audio routing back to speaker off and microphone unmuted. The video
     * mute button is reset even for audio calls, which keeps both mute buttons in step with
     * shouldMute.
     */
    private void resetAudioForCall() {

        // Speaker and audio mute button only exist for audio calls.
        if (currentCall.getType() == CallType.Audio) {
            speakerStatus = false;
            audioSpeakerBtn.setBackgroundResource(R.drawable.speaker_button);
            NucleusMobileApplication.audioModeManager.setSpeakerOff();

            audioMuteBtn.setBackgroundResource(R.drawable.mute_button);
        }

        shouldMute = true;
        videoMuteBtn.setBackgroundResource(R.drawable.mute_button);
        NucleusMobileApplication.audioModeManager.muteMicrophone(false);
    }

    /**
     * Each touch event that reaches this listener flips the controls between showing and hiding.
     * Returning false does not consume the event, so the touch view's own handling still runs.
     */
    private OnTouchListener hideTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isHiding) {
                showCallControls();
            } else {
                hideCallControls();
            }
            return false;
        }

    };


    /**
     * Lets the sensor drive orientation so that video can go landscape; the orientation receiver
     * then adjusts the gradient.
     */
    private void configureVideoCallView() {
        callViewType = CallType.Video;
        resetView();

        ((MainActivity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        peerNameTextView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);

        videoMuteBtnContainer.setVisibility(View.VISIBLE);
        swapCameraBtn.setVisibility(View.VISIBLE);

        endCallBtn.setBackgroundResource(R.drawable.end_call);

        // Enables tap-to-hide. Controls start visible, and no auto-hide is scheduled until the
        // first show.
        controlsTouchView.setOnTouchListener(hideTouchListener);
    }

    /**
     * Monitor layout: black background, a close label on the end button, and the night-vision,
     * monitor and temperature/humidity widgets.
     */
    private void configureMonitorCallView() {
        callViewType = CallType.Monitor;
        resetView();

        ((MainActivity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        endCallBtn.setBackgroundResource(R.drawable.end_monitor_btn);
        endCallBtnLabel.setText(getResources().getString(R.string.close_call_string));

        nightVisionContainer.setVisibility(View.VISIBLE);
        monitorLabel.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        callView.setBackgroundColor(getResources().getColor(R.color.black));

        controlsTouchView.setOnTouchListener(hideTouchListener);

        temperatureHumidityContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Registers addPeerView with the communication singleton; dispose removes it. Setting this as
     * its button listener routes the add-peer view's negative button to onClick.
     */
    private void initAddPeerView() {
        NucleusCommunication.GetGlobal().addNucleusCallEventsListener(addPeerView);
        addPeerView.setButtonClickListener(this);

        peerDataManager = ((MainActivity) getContext()).getPeerDataManager();
        addPeerView.setPeerData(peerDataManager.createAddPeersToCallList());
        addPeerView.reset();

        //Nobody left to invite
        if (peerDataManager.createAddPeersToCallList().isEmpty()) {
            // This method only ever disables the button. initAudioCallPeersOnCallView, which runs
            // next, is what can enable it again.
            audioAddPeerBtn.setEnabled(false);
            audioAddPeerBtn.setAlpha(0.5f);
        }
    }

    //initializes the peers currently on call
    private void initAudioCallPeersOnCallView() {

        // Builds the other participants by leaving out the local user. For example, participants
        // [me, A, B] give [A, B]; that is two peers, so the single peer name is hidden.
        ArrayList<DeviceBase> peerList = new ArrayList<>();
        // Reads participants from WebRTCCallManager's call rather than currentCall.
        ArrayList<String> participantIds = WebRTCCallManager.getCall().getParticipantsIds();
        for (String id : participantIds) {
            if (!MyUser.getGlobal().getId().equals(id)) {
                peerList.add(Family.getGlobal().getDeviceBaseById(id));
            }
        }
        // The name label is shown only for exactly one other peer; with more peers,
        // peersOnCallView lists them instead.
        if (peerList.size() == 1) {
            peerNameTextView.setVisibility(View.VISIBLE);
        } else {
            peerNameTextView.setVisibility(View.GONE);
        }

        // Four or more other peers disables inviting. One to three enables it while someone is
        // left to invite. With zero other peers, the enabled state set earlier is left as it is.
        if (peerList.size() >= 4) {
            audioAddPeerBtn.setEnabled(false);
            audioAddPeerBtn.setAlpha(0.5f);
        } else if (!peerList.isEmpty() && !peerDataManager.createAddPeersToCallList().isEmpty()) {
            audioAddPeerBtn.setEnabled(true);
            audioAddPeerBtn.setAlpha(1.0f);
        }

        peersOnCallView.setPeerList(peerList);
        peersOnCallView.setVisibility(View.VISIBLE);

    }

    /**
     * The ViewUtil touch listeners give press feedback, and the click listeners send every control
     * to onClick.
     */
    private void registerListeners() {
        endCallBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        endCallBtn.setOnClickListener(this);
        swapCameraBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        swapCameraBtn.setOnClickListener(this);
        nightVisionBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        nightVisionBtn.setOnClickListener(this);
        nightVisionLandscapeBtn.setOnTouchListener(ViewUtil.alphaTouchListener);
        nightVisionLandscapeBtn.setOnClickListener(this);
        videoMuteBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        videoMuteBtn.setOnClickListener(this);
        audioMuteBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        audioMuteBtn.setOnClickListener(this);
        audioSpeakerBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        audioSpeakerBtn.setOnClickListener(this);
        audioAddPeerBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        audioAddPeerBtn.setOnClickListener(this);
    }

    //******************************* control class methods ************************************//
    @Override
    public void onClick(View view) {

        // Dispatches on view id. Both mute buttons share one handler, and so do both night-vision
        // buttons, so the portrait and landscape variants behave the same.
        switch (view.getId()) {
            case R.id.video_call_mute_btn:
                onMutePressed();
                break;
            case R.id.audio_call_mute_btn:
                onMutePressed();
                break;
            case R.id.audio_call_speaker_btn:
                setSpeaker(!speakerStatus);
                break;
            case R.id.audio_call_add_peer_btn:
                // The add-peer view is reset before it slides in, so a previous selection is not
                // carried over.
                addPeerView.reset();
                addPeer();
                break;
            case R.id.nucleus_call_add_peers_to_call_negative_btn:
                onCancelInvitePressed();
                break;
            case R.id.in_call_fragment_swap_camera_btn:
                swapCamera();
                break;
            case R.id.in_call_fragment_night_vision_btn:
                toggleNightVision();
                break;
            case R.id.in_call_fragment_night_vision_btn_landscape:
                toggleNightVision();
                break;
            case R.id.in_call_fragment_end_call_btn:
                endCall();
                break;
            // Clicks from any other id are ignored.
            default:

        }

    }

    /**
     * Updates both mute buttons together so that audio and video layouts show one shared state.
     * For example, with shouldMute true, a press mutes the microphone, shows the muted status and
     * sets shouldMute to false; the next press undoes it.
     */
    private void onMutePressed() {

        if (shouldMute) {
            videoMuteBtn.setBackgroundResource(R.drawable.mute_on);
            audioMuteBtn.setBackgroundResource(R.drawable.mute_on);
            NucleusMobileApplication.audioModeManager.muteMicrophone(true);
            callActionMessageBarView.showMuteStatus(true);
        } else {
            videoMuteBtn.setBackgroundResource(R.drawable.mute_button);
            audioMuteBtn.setBackgroundResource(R.drawable.mute_button);
            NucleusMobileApplication.audioModeManager.muteMicrophone(false);
            callActionMessageBarView.showMuteStatus(false);
        }

        shouldMute = !shouldMute;
    }

    /**
     * Public so the headphone receiver can force the speaker off or on. The field is stored first
     * because the drawable and the audio routing are both chosen from it.
     */
    public void setSpeaker(boolean speaker) {
        speakerStatus = speaker;
        int id = speakerStatus ? R.drawable.speaker_on : R.drawable.speaker_button;
        audioSpeakerBtn.setBackgroundResource(id);
        if (speakerStatus) {
            callActionMessageBarView.showSpeakerStatus(true);
            NucleusMobileApplication.audioModeManager.setSpeakerOn();
        } else {
            callActionMessageBarView.showSpeakerStatus(false);
            NucleusMobileApplication.audioModeManager.setSpeakerOff();
        }
    }

    /**
     * If ending the bound call returns false, it falls back to ending whatever the singleton
     * reports as the ongoing call, when there is one.
     */
    private void endCall() {
        if (!currentCall.end()) {
            if (NucleusCommunication.GetGlobal().getOngoingCall() != null) {
                NucleusCommunication.GetGlobal().getOngoingCall().end();
            }
        }
    }

    private void swapCamera() {
        NucleusCommunication.GetGlobal().switchCamera();
    }

    /**
     * Makes addPeerView visible and animates it to the off-screen-footer offset over 450 ms.
     * setListener(null) clears any listener left on the view's reused property animator.
     */
    private void addPeer() {
        addPeerView.setVisibility(View.VISIBLE);
        int offScreenFooterBottom = getResources().getDimensionPixelSize(R.dimen.call_view_bottom_modal_off_screen_footer_height);
        addPeerView.animate().translationY(offScreenFooterBottom).setDuration(450)
                .setListener(null).setInterpolator(new OvershootInterpolator(1f)).start();
    }

    /**
     * Triggered by the invited-peer broadcast: it resizes the list and switches the add-peer view
     * to its inviting state.
     */
    public void showInvitingPeerView() {
        addPeerView.resizeListView();
        addPeerView.showInvitingView();
    }

    /**
     * Slides the add-peer view down by its own measured height without making it GONE, then calls
     * cancel on WebRTCCallManager's current call.
     */
    private void onCancelInvitePressed() {
        addPeerView.animate().translationY(addPeerView.getMeasuredHeight()).setDuration(150).
                setInterpolator(new AccelerateDecelerateInterpolator()).start();

        WebRTCCallManager.getCall().cancel();
    }

    /**
     * Releases the add-peer listener, restores the volume control stream and orientation,
     * unregisters the broadcast receivers and hides the call view.
     */
    public void dispose() {
        // Pairs with the registration in initAddPeerView.
        NucleusCommunication.GetGlobal().removeNucleusCallEventsListener(addPeerView);
        ((MainActivity) getContext()).setVolumeControlStream(AudioManager.STREAM_RING);//Restore ringer volume control
        ((MainActivity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Each deregister is guarded by its flag, so calling dispose more than once does not
        // unregister a receiver twice.
        deregisterAudioStateUiReceiver();
        deregisterCallControlReceiver();
        deregisterOrientationReceiver();

        callView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);

        // currentCall is null if dispose runs before configureView.
        if (currentCall != null) {
            currentCall.removeEventsHandler(this);
        }
    }

    /**
     * Flips the local flag and sends it as a boolean JSON field to the first participant of the
     * ongoing call. The first press sends true and the second sends false. The flag changes even
     * if the remote side does not act on it.
     */
    private void toggleNightVision() {
        nightVisionStatus = !nightVisionStatus;

        NucleusCall nucleusCall = NucleusCommunication.GetGlobal().getOngoingCall();
        // Assumes the monitored device is participant 0 and that an ongoing call exists.
        DeviceBase deviceBase = Family.getGlobal().getDeviceBaseById(nucleusCall.getParticipantsIds().get(0));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("com.calnorio.main.user.data.string.TOGGLE_NIGHT_VISION", nightVisionStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deviceBase.getPeer().sendUserDataToRemotePeer(jsonObject.toString());
    }

    //********************************** Broadcast Receiver class ******************************//
    private void registerAudioStateUiReceiver() {
        // Receivers are registered on the application context, so they outlive the activity's own
        // receiver cleanup; only dispose unregisters them.
        audioStateUiReceiverRegistered = true;
        audioStateUiBroadcastReceiver = new AudioStateUiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calnorio.mobileapp.broadcast.INTENT_ACTION_AUDIO_UI_RESET_SPEAKER_SETTINGS");
        intentFilter.addAction("com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_IN");
        intentFilter.addAction("com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_OUT");

        getContext().getApplicationContext().registerReceiver(audioStateUiBroadcastReceiver, intentFilter);
    }

    private void deregisterAudioStateUiReceiver() {
        if (audioStateUiReceiverRegistered) {
            getContext().getApplicationContext().unregisterReceiver(audioStateUiBroadcastReceiver);
            audioStateUiReceiverRegistered = false;
        }
    }

    private void registerCallControlReceiver() {
        Log.d(TAG, "call control receiver registered!");
        callControlBroadcastReceiver = new CallControlBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calnorio.mobileapp.callcontrol.invited_peer");
        getContext().getApplicationContext().registerReceiver(callControlBroadcastReceiver, intentFilter);
        callControlReceiverRegistered = true;
    }

    private void deregisterCallControlReceiver() {
        if (callControlReceiverRegistered) {
            Log.d(TAG, "call control receiver deregistered");
            getContext().getApplicationContext().unregisterReceiver(callControlBroadcastReceiver);
            callControlReceiverRegistered = false;
        }
    }

    private void registerOrientationReceiver() {
        Log.d(TAG, "orientation receiver registered");
        orientationBroadcastReceiver = new OrientationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calnorio.mobileapp.action.INTENT_ACTION_ORIENTATION_CHANGED");
        getContext().getApplicationContext().registerReceiver(orientationBroadcastReceiver, intentFilter);
        orientationReceiverRegistered = true;
    }

    private void deregisterOrientationReceiver() {
        if (orientationReceiverRegistered) {
            Log.d(TAG, "orientation receiver deregistered");
            getContext().getApplicationContext().unregisterReceiver(orientationBroadcastReceiver);
            orientationReceiverRegistered = false;
        }
    }


    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly.
     */
    private class AudioStateUiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Headset is received yo!");

            switch (intent.getAction()) {

                case "com.calnorio.mobileapp.broadcast.INTENT_ACTION_AUDIO_UI_RESET_SPEAKER_SETTINGS":
                    // Clearing the saved state means the next unplug during an audio call leaves
                    // the speaker off.
                    previousSpeakerStatus = false;
                    break;

                case "com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_IN":
                    // Saves the speaker state and switches the speaker off so audio goes to the
                    // headphones. For example, speaker on, then plug in: the saved state is true
                    // and the speaker turns off; on unplug in an audio call, setSpeaker(true)
                    // restores it.
                    previousSpeakerStatus = speakerStatus;
                    if (speakerStatus) {
                        setSpeaker(false);
                    }
                    break;

                case "com.calnorio.mobileapp.action.INTENT_ACTION_AUDIO_UI_HEADPHONE_OUT":
                    // Video and monitor calls always go to the speaker on unplug, after a 350 ms
                    // delay posted to the main thread; audio calls restore the saved state.
                    if (currentCall.getType() == CallType.Video || currentCall.getType() == CallType.Monitor) {
                        Log.d(TAG, "headset plugged out in monitor/video.. turning speaker on");
                        // Turn the speaker on after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setSpeaker(true);
                            }
                        }, 350);

                    } else {
                        setSpeaker(previousSpeakerStatus);
                    }
            }
        }
    }


    /**
     * The filter admits only the invited-peer action; any other action just logs.
     */
    private class CallControlBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "com.calnorio.mobileapp.callcontrol.invited_peer":
                    Log.d(TAG, "invited peer intent received!");
                    showInvitingPeerView();
                    break;
                default:
                    Log.d(TAG, "unrecognized intent action detected. ignoring...");
            }

        }
    }

    private class OrientationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // If the extra is missing, the orientation defaults to portrait. Values other than
            // landscape and portrait are ignored.
            int orientation = intent.getIntExtra("com.calnorio.mobileapp.extra.CURRENT_ORIENTATION", Configuration.ORIENTATION_PORTRAIT);

            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Audio calls ignore orientation. Landscape shows the gradient and, for
                    // monitor calls, swaps in the landscape night-vision button and tooltip;
                    // portrait reverses this.
                    if (callViewType != CallType.Audio) {
                        gradientView.setVisibility(View.VISIBLE);
                        if (callViewType == CallType.Monitor) {
                            nightVisionBtn.setVisibility(View.GONE);
                            nightVisionToolTip.setVisibility(View.GONE);
                            nightVisionToolTipLandscape.setVisibility(View.VISIBLE);
                            nightVisionLandscapeBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    if (callViewType != CallType.Audio) {
                        gradientView.setVisibility(View.GONE);
                        if (callViewType == CallType.Monitor) {
                            nightVisionLandscapeBtn.setVisibility(View.GONE);
                            nightVisionToolTipLandscape.setVisibility(View.GONE);
                            nightVisionBtn.setVisibility(View.VISIBLE);
                            nightVisionToolTip.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Only sets text. The container is shown only in the monitor layout.
     */
    public void setTemperature(String temperature) {
        temperatureView.setText(temperature);
    }

    public void setHumidity(String humidity) {
        humidityView.setText(humidity);
    }

    /**
     * Fades the shared controls and the type-specific ones to alpha 0 over 400 ms. Only the
     * peer-name fade carries this view as listener, so onAnimationEnd or onAnimationCancel fires
     * once per hide; the other fades clear any leftover listener with null.
     */
    private void hideCallControls() {
        isHiding = true;
        // Cancels a pending auto-hide so that a manual hide does not run a second hide later.
        hideControlsHandler.removeCallbacks(hideControlsRunnable);
        peerNameTextView.animate().alpha(0).setDuration(400).setListener(this).start();
        endCallBtnContainer.animate().alpha(0).setDuration(400).setListener(null).start();
        gradientView.animate().alpha(0).setDuration(400).setListener(null).start();
        if (callViewType == CallType.Video) {
            videoMuteBtnContainer.animate().alpha(0).setDuration(400).setListener(null).start();
            swapCameraBtn.animate().alpha(0).setDuration(400).setListener(null).start();
        } else if (callViewType == CallType.Monitor) {
            nightVisionContainer.animate().alpha(0).setDuration(400).setListener(null).start();
            monitorLabel.animate().alpha(0).setDuration(400).setListener(null).start();
            temperatureHumidityContainer.animate().alpha(0).setDuration(400).setListener(null).start();
        }
    }

    /**
     * Each show restarts the 5-second auto-hide timer and clears isHiding.
     */
    private void showCallControls() {
        isHiding = false;
        hideControlsHandler.removeCallbacks(hideControlsRunnable);
        // Alpha is set to 0 before the views become VISIBLE, so they fade in from transparent
        // instead of flashing at whatever alpha an earlier fade left.
        gradientView.setAlpha(0);
        peerNameTextView.setAlpha(0);
        endCallBtnContainer.setAlpha(0);
        gradientView.setVisibility(View.VISIBLE);
        peerNameTextView.setVisibility(View.VISIBLE);
        endCallBtnContainer.setVisibility(View.VISIBLE);
        gradientView.animate().alpha(1).setDuration(400).setListener(null).start();
        peerNameTextView.animate().alpha(1).setDuration(400).setListener(null).start();
        endCallBtnContainer.animate().alpha(1).setDuration(400).setListener(null).start();
        if (callViewType == CallType.Video) {
            videoMuteBtnContainer.setAlpha(0);
            swapCameraBtn.setAlpha(0);
            videoMuteBtnContainer.setVisibility(View.VISIBLE);
            swapCameraBtn.setVisibility(View.VISIBLE);
            videoMuteBtnContainer.animate().alpha(1).setDuration(400).setListener(null).start();
            swapCameraBtn.animate().alpha(1).setDuration(400).setListener(null).start();
        } else if (callViewType == CallType.Monitor) {
            monitorLabel.setAlpha(0);
            nightVisionContainer.setAlpha(0);
            temperatureHumidityContainer.setAlpha(0);
            monitorLabel.setVisibility(View.VISIBLE);
            nightVisionContainer.setVisibility(View.VISIBLE);
            temperatureHumidityContainer.setVisibility(View.VISIBLE);
            monitorLabel.animate().alpha(1).setDuration(400).setListener(null).start();
            nightVisionContainer.animate().alpha(1).setDuration(400).setListener(null).start();
            temperatureHumidityContainer.animate().alpha(1).setDuration(400).setListener(null).start();
        }
        // Controls shown by a tap hide again after 5000 ms unless another tap comes first.
        hideControlsHandler.postDelayed(hideControlsRunnable, HIDE_CALL_CONTROLS_DELAY);
    }

    /**
     * Two independent checks, so a single update can post both messages. A quit message needs a
     * non-empty quitted id and at least one remaining participant; a join message needs an
     * established invitation and a non-empty joined id.
     */
    private void onCallStatusChanged(NucleusCall call) {
        if (call.getState().equals(NucleusCall.CallState.PeerQuited)) {
            if (!call.getQuitedParticipantId().isEmpty() && call.getParticipantsIds().size() > 0) {
                DeviceBase peerQuitted = Family.getGlobal().getDeviceBaseById(call.getQuitedParticipantId());
                callActionMessageBarView.showAdditionalPeerMessage(peerQuitted.getName(), false);
            }
        }

        if (call.getInvitationState().equals(NucleusCall.CallState.Established)) {
            if (!call.getJoinedParticipantId().isEmpty()) {
                DeviceBase peerJoined = Family.getGlobal().getDeviceBaseById(call.getJoinedParticipantId());
                callActionMessageBarView.showAdditionalPeerMessage(peerJoined.getName(), true);
            }
        }
    }

    @Override
    public void onCall(final NucleusCall nucleusCall) {
        // Call events are reposted to the main looper because onCallStatusChanged updates views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCallStatusChanged(nucleusCall);
            }
        });
    }

    @Override
    public void callStartedWithOfflinePeer(NucleusCall nucleusCall) {

    }

    @Override
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall, String id) {

    }

    /**
     * Ignores which property changed and rebuilds the peer list from WebRTCCallManager's call on
     * every change. It does not update the peer name visibility or the add-peer button's enabled
     * state.
     */
    @Override
    public void onPropertyChanged(NucleusCall.Property property) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NucleusCall call = WebRTCCallManager.getCall();
                if (call != null) {
                    ArrayList<DeviceBase> peerList = new ArrayList<>();
                    ArrayList<String> participantIds = call.getParticipantsIds();
                    for (String id : participantIds) {
                        if (!MyUser.getGlobal().getId().equals(id)) {
                            peerList.add(Family.getGlobal().getDeviceBaseById(id));
                        }
                    }
                    // Leaves the peer and invite lists untouched while the call is in one of the
                    // shared ending states.
                    if (!SharedConstants.endingCallStates.contains(call.getState())) {
                        NucleusCallControlsView.this.peersOnCallView.setPeerList(peerList);
                        addPeerView.reset();
                        // peerDataManager is null unless an audio layout was configured.
                        if (peerDataManager != null) {
                            addPeerView.setPeerData(peerDataManager.createAddPeersToCallList());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Reached only from the peer-name hide fade. Setting the faded controls GONE takes them out of
     * layout and touch handling.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        gradientView.setVisibility(View.GONE);
        peerNameTextView.setVisibility(View.GONE);
        endCallBtnContainer.setVisibility(View.GONE);
        if (callViewType == CallType.Video) {
            videoMuteBtnContainer.setVisibility(View.GONE);
            swapCameraBtn.setVisibility(View.GONE);
        } else if (callViewType == CallType.Monitor) {
            monitorLabel.setVisibility(View.GONE);
            nightVisionContainer.setVisibility(View.GONE);
            temperatureHumidityContainer.setVisibility(View.GONE);
        }
    }

    /**
     * If the hide fade is cancelled, the controls are shown again and a new auto-hide is
     * scheduled.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        showCallControls();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
