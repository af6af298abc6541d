package com.calnorio.mobileapp.views.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.controllers.NucleusSound;
import com.calnorio.mobileapp.managers.WebRTCCallManager;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.webRTC.NucleusWebRTCManager;

/**
 * This class defines the bottom modal view that appears during an interruption call,
 * a call end that has a preceding error, or a call that times out or gets rejected.
 */
public class NucleusCallBottomModalView extends RelativeLayout implements NucleusCallEventsListener, View.OnClickListener {

    /**
     * LinearLayout Layout Params used to set the views within this view
     */
    private LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Zero width plus the 0.5 weight set in initViews makes two buttons split the row equally.
     * buttonLp instead lets a single button fill the whole row.
     */
    private LinearLayout.LayoutParams twoButtonLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

    private RelativeLayout positiveButton, negativeButton;

    private ImageView positiveButtonIcon, negativeButtonIcon;

    private NucleusTextView positiveButtonLabel, negativeButtonLabel;

    private NucleusCircleImageView avatarView;

    private NucleusTextView callLabelTextView;

    private NucleusTextView peerNameTextView;

    private CallRetryListener listener;

    /**
     * Holds the last call passed to onCallStatusChanged, whatever its state. A retry press hands
     * this call to the listener.
     */
    private NucleusCall failedCall;

    /**
     * Guards onMeasure so the initial off-screen placement happens only on the first measure pass,
     * not on every later layout.
     */
    private boolean isMeasured = false;

    /**
     * These two flags decide what the buttons do in onClick. hide() clears both of them.
     */
    private boolean isInterrupting = false;

    private boolean isTimedOut = false;



    public NucleusCallBottomModalView(Context context) {
        this(context, null);
    }

    public NucleusCallBottomModalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NucleusCallBottomModalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.nucleus_call_bottom_modal_view, this);

        initViews(view);
    }

    private void initViews(View bottomModal) {
        positiveButton = (RelativeLayout) bottomModal.findViewById(R.id.call_bottom_modal_positive_btn);
        positiveButtonIcon = (ImageView) bottomModal.findViewById(R.id.call_bottom_modal_positive_btn_icon);
        positiveButtonLabel = (NucleusTextView) bottomModal.findViewById(R.id.call_bottom_modal_positive_btn_label);
        negativeButton = (RelativeLayout) bottomModal.findViewById(R.id.call_bottom_modal_negative_btn);
        negativeButtonIcon = (ImageView) bottomModal.findViewById(R.id.call_bottom_modal_negative_btn_icon);
        negativeButtonLabel = (NucleusTextView) bottomModal.findViewById(R.id.call_bottom_modal_negative_btn_label);
        avatarView = (NucleusCircleImageView) bottomModal.findViewById(R.id.call_bottom_modal_profile_pic);
        callLabelTextView = (NucleusTextView) bottomModal.findViewById(R.id.call_bottom_modal_call_status_textview);
        peerNameTextView = (NucleusTextView) bottomModal.findViewById(R.id.call_bottom_modal_peer_name_textview);

        this.buttonLp.weight = 1f;
        this.twoButtonLp.weight = 0.5f;

        // This is the default click handler. setInterrupting replaces it with the listener it is
        // given.
        positiveButton.setOnClickListener(this);
        positiveButton.setOnTouchListener(ViewUtil.listItemTouchListener);

        negativeButton.setOnClickListener(this);
        negativeButton.setOnTouchListener(ViewUtil.listItemTouchListener);
    }

    /**
     * Sets the view when an interruption call is incoming
     */
    public void setInterrupting(DeviceBase peer, View.OnClickListener listener,
                                boolean isAudio) {
        this.avatarView.setImageUrl(peer.getThumb());
        this.avatarView.setVisibility(View.VISIBLE);

        String callLabelString = isAudio ?
                getResources().getString(R.string.interrupting_view_incoming_audio)
                : getResources().getString(R.string.interrupting_view_incoming_video);
        this.callLabelTextView.setText(callLabelString);

        String peerLabelString =
                String.format(getResources().getString(R.string.nucleus_call_bottom_modal_label_from_x), peer.getName());
        this.peerNameTextView.setText(peerLabelString);

        this.positiveButton.setVisibility(View.VISIBLE);
        this.positiveButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_green));
        String positiveLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_accept_drop);
        this.positiveButtonLabel.setText(positiveLabelString);

        String negativeLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_decline_keep_call);
        this.negativeButtonLabel.setText(negativeLabelString);

        // Overrides the listener set in initViews. onCallInterrupted passes this view, so onClick
        // still handles the press.
        this.positiveButton.setOnClickListener(listener);
        this.negativeButton.setOnClickListener(listener);
        show();
    }

    public void setCallDisconnected(DeviceBase peer) {
        String callLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_call_disconnected);
        this.callLabelTextView.setText(callLabelString);
        populate(peer, true, false);
    }

    public void setNoAnswer(DeviceBase peer) {
        String callLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_no_answer);
        this.callLabelTextView.setText(callLabelString);
        populate(peer, false, false);
    }

    public void setCallDeclined(DeviceBase peer) {
        String callLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_call_declined);
        this.callLabelTextView.setText(callLabelString);
        populate(peer, false, false);
        // Must run after populate, which resets both buttons to half-width params and makes them
        // visible. The result is a single full-width negative button.
        this.negativeButton.setLayoutParams(buttonLp);
        this.positiveButton.setVisibility(GONE);
    }

    public void setDeviceIsBusy(DeviceBase peer) {
        this.callLabelTextView.setText(getResources().getString(R.string.monitoring_reject_message));
        populate(peer, false, true);
        this.negativeButton.setLayoutParams(buttonLp);
        this.positiveButton.setVisibility(GONE);
    }

    /**
     * Sets the actual view when call is declined, busy, no answer, or call is over
     */
    public void populate(DeviceBase peer, boolean showProfPic, boolean isDeviceBusy) {
        if (showProfPic) {
            this.avatarView.setImageUrl(peer.getThumb());
            this.avatarView.setVisibility(View.VISIBLE);
        } else {
            this.avatarView.setVisibility(View.GONE);
        }
        this.positiveButton.setLayoutParams(twoButtonLp);
        this.negativeButton.setLayoutParams(twoButtonLp);

        this.positiveButton.setVisibility(View.VISIBLE);
        this.negativeButton.setVisibility(View.VISIBLE);

        String peerLabelString =
                String.format(getResources().getString(R.string.nucleus_call_bottom_modal_label_with_x), peer.getName());
        // A busy device shows its bare name instead of the formatted "with" label.
        String shownPeerLabelString = isDeviceBusy ? peer.getName() : peerLabelString;
        this.peerNameTextView.setText(shownPeerLabelString);

        this.positiveButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.try_again_video_btn));

        String positiveLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_try_again);
        this.positiveButtonLabel.setText(positiveLabelString);

        String negativeLabelString =
                getResources().getString(R.string.nucleus_call_bottom_modal_label_back_to_home);
        this.negativeButtonLabel.setText(negativeLabelString);

        show();
    }

    /**
     * Shows this view as a modal
     */
    public void show() {
        // The view stops at the offset from the dimension resource, not at zero. It rests that
        // many pixels below its laid-out position.
        animate()
                .translationY(getResources().getDimensionPixelSize(R.dimen.call_view_bottom_modal_off_screen_footer_height))
                .setDuration(150L)
                .setInterpolator(new OvershootInterpolator(1.2f))
                .start();
    }

    /**
     * Hides this view as a modal
     */
    public void hide() {
        // Moving down by the full measured height puts the whole view below its own bottom edge.
        // Clearing the flags means the next press falls back to retry or home behaviour.
        animate()
                .translationY(getMeasuredHeight())
                .setDuration(150L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        isInterrupting = false;
        isTimedOut = false;
    }

    /**
     * Expects at least one participant id. Only the host of the call sees the modal. A rejected
     * Monitor call shows the busy message instead of "declined".
     */
    private void onCallRejected(NucleusCall call) {
        DeviceBase peer = Family.getGlobal().getDeviceBaseById(call.getParticipantsIds().get(0));
        if (call.getHostId().equals(MyUser.getGlobal().getId())) {
            if (call.getType() == NucleusCall.CallType.Monitor) {
                setDeviceIsBusy(peer);
            } else {
                setCallDeclined(peer);
            }
        }
    }

    private void onCallTimedOut(NucleusCall call) {
        // Set even when this user is not the host. A retry press stays possible after any timeout
        // until hide() clears the flag.
        isTimedOut = true;
        DeviceBase peer = Family.getGlobal().getDeviceBaseById(call.getParticipantsIds().get(0));
        if (call.getHostId().equals(MyUser.getGlobal().getId())) {
            setNoAnswer(peer);
        }
    }

    private void onCallInterrupted(NucleusCall call) {
        DeviceBase peer = Family.getGlobal().getDeviceBaseById(call.getParticipantsIds().get(0));

        // The flag is raised for host and non-host alike, but only a non-host gets the incoming
        // prompt.
        isInterrupting = true;

        boolean isAudioCall = call.getType() == NucleusCall.CallType.Audio;
        if (!call.getHostId().equals(MyUser.getGlobal().getId())) {
            setInterrupting(peer, this, isAudioCall);
        }
    }

    private void onPeerDisconnected(NucleusCall call) {
        // Acts only once no participants remain. If the lookup returns null, the modal is left
        // untouched.
        if (call.getParticipantsIds().size() < 1) {
            DeviceBase peerDeviceBase = Family.getGlobal().getDeviceBaseById(call.getDisconnectedPeerId());
            if (peerDeviceBase != null) {
                setCallDisconnected(peerDeviceBase);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isMeasured) {
            // Placing the view at its measured height before the hide animation starts keeps it
            // from appearing at its laid-out position.
            setTranslationY(getMeasuredHeight());
            hide();
            isMeasured = true;
        }
    }

    private void onCallStatusChanged(final NucleusCall call) {
        // Kept from the time-out until the modal hides, so Try again retries the call that timed out.
        if (!isTimedOut) this.failedCall = call;

        NucleusCall acceptedHandledCall = NucleusCommunication.GetGlobal().getOngoingCall();

        NucleusCall handledAndEstablishedByAnotherDeviceCall = NucleusCommunication.GetGlobal()
                .getCurrentlyPreEstablishedHandledCall();

        // Everything is skipped when the ongoing call and the pre-established handled call have
        // the same id. Either one being null counts as different.
        if (acceptedHandledCall == null || handledAndEstablishedByAnotherDeviceCall == null ||
                !acceptedHandledCall.getId().equals(handledAndEstablishedByAnotherDeviceCall.getId())) {

            // An interrupt prompt is withdrawn, and its sound stopped, once the reported call
            // should end.
            if (isInterrupting && NucleusWebRTCManager.shouldCallEnd(call)) {
                NucleusSound.getInstance().stopSound();
                hide();
            }

            if (call.getState().equals(NucleusCall.CallState.Rejected)) {
                onCallRejected(call);
            }

            // With no ongoing call, only timeouts and rejections are handled. With one, only
            // interruptions and peer disconnects are handled.
            if (acceptedHandledCall == null) {

                if (call.getState().equals(NucleusCall.CallState.TimedOut)) {
                    onCallTimedOut(call);
                }

                if (handledAndEstablishedByAnotherDeviceCall != null &&
                        handledAndEstablishedByAnotherDeviceCall.getState()
                                .equals(NucleusCall.CallState.Rejected)) {
                    onCallRejected(handledAndEstablishedByAnotherDeviceCall);
                }

            } else {

                if (handledAndEstablishedByAnotherDeviceCall != null &&
                        handledAndEstablishedByAnotherDeviceCall.getState()
                                .equals(NucleusCall.CallState.Interrupting)) {
                    NucleusSound.getInstance().playSound(NucleusSound.CALL_WAITING, true);
                    onCallInterrupted(handledAndEstablishedByAnotherDeviceCall);
                }

                if (call.getState().equals(NucleusCall.CallState.PeerDisconnected)) {
                    onPeerDisconnected(call);
                }
            }

        }

    }

    @Override
    public void onCall(final NucleusCall nucleusCall) {
        // Call events may arrive off the main thread. Views must be changed only on the main
        // thread, so the handling is posted to the main looper.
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
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall, String peerId) {

    }

    public void setListener(CallRetryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_bottom_modal_positive_btn:
                if (isInterrupting) {
                    NucleusSound.getInstance().stopSound();
                    // Answers the pre-established handled call, not failedCall. The sound is
                    // stopped first.
                    NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().answer();
                    hide();
                } else {
                    // Retry fires only after a timeout. For declined, busy or disconnected states
                    // the positive button just hides the modal.
                    if (isTimedOut && listener != null) {
                        listener.onCallRetryPressed(failedCall);
                    }
                    hide();
                }
                break;
            case R.id.call_bottom_modal_negative_btn:
                if (isInterrupting) {
                    NucleusSound.getInstance().stopSound();
                    // Rejects the pre-established handled call, so the current call keeps going.
                    NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().reject();
                    hide();
                } else {
                    hide();
                    // Leave the call screen unless the current call is still going on
                    if (WebRTCCallManager.getCall() == null || NucleusWebRTCManager.shouldCallEnd(WebRTCCallManager.getCall())) {
                        ((MainActivity) getContext()).dismissCallFragment();
                    }
                }
                break;
        }
    }

    public interface CallRetryListener {
        void onCallRetryPressed(NucleusCall failedCall);
    }
}
