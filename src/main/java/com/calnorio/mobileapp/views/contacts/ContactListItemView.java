/*
 * Shows one contact device as a list row with a picture, a name, a status line with a badge, and
 * audio, video and monitor call buttons. What the row shows comes from the state of the device's
 * peer. The row registers as the peer's event handler, and property changes are moved onto the UI
 * thread, where they either reset the row or refresh its status. reset shows the loading dots
 * while the peer is not connected, and their finish callback leads to updateStatus, which picks
 * the offline, online, privacy or do-not-disturb look and then reports to MainActivity. Button
 * taps start a call through the peer and open the call screen.
 */
package com.calnorio.mobileapp.views.contacts;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusCommunicationException;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.data.DeviceBase;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.ViewUtil;

import org.json.JSONObject;

public class ContactListItemView extends FrameLayout implements View.OnClickListener, ContactListItemLoadingView.LoadListener, Animator.AnimatorListener, NucleusPeer.NucleusPeerEventsHandler {
    private static final String TAG = ContactListItemView.class.getSimpleName();
    /**
     * Passed to the peer's initiateCall as the timeout argument for every call started from a row.
     */
    private static final int DEFAULT_CALL_TIMEOUT = 20;
    private DeviceBase deviceBase;
    private MainActivity mainActivity;
    private NucleusCircleImageView profilePic;
    private ImageView statusIcon;
    private LinearLayout nameAndStatusContainer;
    private NucleusTextView contactName;
    private NucleusTextView contactStatus;
    private View audioCallBtn;
    private View videoCallBtn;
    private View monitorBtn;
    private View monitorBtnDnd;
    private ContactListItemLoadingView loadingView;

    public ContactListItemView(Context context) {
        this(context, null);
    }

    public ContactListItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The cast means the row can only be built with a MainActivity context; any other context
        // throws ClassCastException here.
        mainActivity = (MainActivity) context;

        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.contact_list_item_view, this);

        nameAndStatusContainer = (LinearLayout) view.findViewById(R.id.contact_list_name_status_linear_layout);

        // Animates the status line as it is shown or hidden inside the name container.
        nameAndStatusContainer.setLayoutTransition(new LayoutTransition());

        profilePic = (NucleusCircleImageView) view.findViewById(R.id.contact_profile_image);
        statusIcon = (ImageView) view.findViewById(R.id.contact_status_icon);

        contactName = (NucleusTextView) view.findViewById(R.id.contact_list_name_text_view);
        contactStatus = (NucleusTextView) view.findViewById(R.id.contact_list_status_text_view);

        audioCallBtn = view.findViewById(R.id.contact_list_item_audio_call_btn);
        audioCallBtn.setOnTouchListener(ViewUtil.alphaTouchListener);

        videoCallBtn = view.findViewById(R.id.contact_list_item_video_call_btn);
        videoCallBtn.setOnTouchListener(ViewUtil.alphaTouchListener);

        monitorBtn = view.findViewById(R.id.contact_list_item_monitor_btn);
        monitorBtn.setOnTouchListener(ViewUtil.alphaTouchListener);

        monitorBtnDnd = view.findViewById(R.id.contact_list_item_monitor_btn_dnd);
        monitorBtnDnd.setOnTouchListener(ViewUtil.alphaTouchListener);

        audioCallBtn.setOnClickListener(this);
        videoCallBtn.setOnClickListener(this);
        monitorBtn.setOnClickListener(this);
        monitorBtnDnd.setOnClickListener(this);

        loadingView = (ContactListItemLoadingView) view.findViewById(R.id.loading_view);
    }

    public void setDeviceBase(DeviceBase deviceBase) {
        // setDeviceBase has to come before reset, clicks or attachment to a window, because all of
        // them read deviceBase without a null check.
        Log.d(TAG, deviceBase.getName() + " setDeviceBase");

        // Moves the handler from the previous peer to the new one, so a reused row only hears
        // events from the device it shows.
        if (this.deviceBase != null) {
            this.deviceBase.getPeer().removeEventsHandler(this);
        }

        this.deviceBase = deviceBase;
        this.deviceBase.getPeer().addEventsHandler(this);

        profilePic.setImageUrl(deviceBase.getThumb());

        contactName.setText(deviceBase.getName());

        reset();
    }

    public void reset() {
        Log.d(TAG, deviceBase.getName() + " reset");

        // With no network the loading step is skipped and the row goes straight to the dimmed
        // offline look.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            handleConnectionLoss();
        }
        else {
            setAlpha(1f);

            contactStatus.setText("");
            contactStatus.setVisibility(View.GONE);

            audioCallBtn.setVisibility(View.GONE);
            videoCallBtn.setVisibility(View.GONE);
            monitorBtn.setVisibility(View.GONE);
            monitorBtnDnd.setVisibility(View.GONE);

            // Alpha 0 lets updateStatus fade the call buttons in later rather than show them at
            // once.
            audioCallBtn.setAlpha(0f);
            videoCallBtn.setAlpha(0f);

            statusIcon.setVisibility(View.GONE);

            loadingView.setVisibility(VISIBLE);

            if (deviceBase.getPeer() != null && deviceBase.getPeer().getIsConnected()) {
                updateStatus();
            }
            else {
                // With a null listener, the cancel that animateLoading performs on any earlier run
                // cannot reach onFinished and call updateStatus early; the row listens again only
                // for the new run.
                loadingView.setLoadListener(null);
                loadingView.animateLoading();
                loadingView.setLoadListener(this);
            }
        }
    }

    private void handleConnectionLoss() {
        animate().alpha(0.5f).setDuration(250);

        contactStatus.setText(getResources().getString(R.string.contact_status_offline));

        audioCallBtn.setVisibility(View.GONE);
        videoCallBtn.setVisibility(View.GONE);
        monitorBtn.setVisibility(View.GONE);
        monitorBtnDnd.setVisibility(View.GONE);

        statusIcon.setVisibility(View.GONE);
        contactStatus.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        invalidate();
        requestLayout();
    }

    public void updateStatus() {
        Log.d(TAG, deviceBase.getName() + " updateStatus");

        // The loading dots are hidden in every branch, whether the peer is online or not.
        loadingView.setVisibility(GONE);

        if (!deviceBase.getPeer().getIsConnected()) {
            setOfflineStatus();
        }
        else {
            setOnlineStatus();

            // Privacy is applied before do-not-disturb, so when both are on, the do-not-disturb
            // text and badge win and the call buttons still fade out.
            if (deviceBase.getPeer().getIsOnPrivacyMode()) {
                setPrivacyStatus();
            }

            if (deviceBase.getPeer().getIsOnDoNotDisturb()) {
                setDoNotDisturbStatus();
            }
            else {
                // Brings back the alpha that reset set to 0; visibility was already set by
                // setOnlineStatus.
                audioCallBtn.animate().alpha(1f).setDuration(250);
                videoCallBtn.animate().alpha(1f).setDuration(250);
            }

            // The monitor button shows only in monitor mode, and its do-not-disturb variant
            // replaces it when do-not-disturb is on; outside monitor mode both stay hidden.
            if (deviceBase.getPeer().getOnMonitorMode()) {
                if (deviceBase.getPeer().getIsOnDoNotDisturb()) {
                    monitorBtnDnd.setVisibility(VISIBLE);
                    monitorBtn.setVisibility(GONE);
                }
                else {
                    monitorBtn.setVisibility(VISIBLE);
                    monitorBtnDnd.setVisibility(GONE);
                }
            }
            else {
                monitorBtn.setVisibility(GONE);
                monitorBtnDnd.setVisibility(GONE);
            }
        }

        // Runs after every refresh, offline ones included, so MainActivity can check whether all
        // peers are now online.
        mainActivity.checkForAllPeersOnlineStatus();

        requestLayout();
        invalidate();
    }

    private void setOfflineStatus() {
        // Fades the whole row to half opacity over 250 ms, matching the connection-loss look.
        animate().alpha(0.5f).setDuration(250);

        contactStatus.setText(getResources().getString(R.string.contact_status_offline));
        contactStatus.setVisibility(VISIBLE);
        statusIcon.setVisibility(GONE);
        audioCallBtn.setVisibility(GONE);
        videoCallBtn.setVisibility(GONE);
        monitorBtn.setVisibility(GONE);
        monitorBtnDnd.setVisibility(GONE);
    }

    private void setOnlineStatus() {
        setAlpha(1f);

        contactStatus.setVisibility(VISIBLE);
        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.instant_badge));
        statusIcon.setVisibility(VISIBLE);
        contactStatus.setText(getResources().getString(R.string.contact_status_online));

        audioCallBtn.setVisibility(VISIBLE);
        videoCallBtn.setVisibility(VISIBLE);
    }

    private void setDoNotDisturbStatus() {
        // Replaces the online or privacy text and badge set just before.
        contactStatus.setText(getResources().getString(R.string.contact_status_do_no_disturb));
        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.dnd_badge));
        statusIcon.setVisibility(VISIBLE);

        // The buttons are hidden once the fade-out ends, see onAnimationEnd
        audioCallBtn.animate().alpha(0f).setDuration(250).setListener(this);
        videoCallBtn.animate().alpha(0f).setDuration(250).setListener(this);
    }

    private void setPrivacyStatus() {
        contactStatus.setText(getResources().getString(R.string.contact_status_privacy));
        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy));
        statusIcon.setVisibility(VISIBLE);

        audioCallBtn.setVisibility(VISIBLE);
        videoCallBtn.setVisibility(VISIBLE);
    }

    private void initiateCall(NucleusCall.CallType callType) {
        // A call starts only while the peer reports a connection; otherwise the row switches to
        // offline at once.
        if (deviceBase != null && deviceBase.getPeer().getIsConnected()) {
            try {
                deviceBase.getPeer().initiateCall(callType, DEFAULT_CALL_TIMEOUT);

                ((MainActivity) getContext()).showCallFragment(false);
            }
            catch (NucleusCommunicationException e) {
                Log.e(TAG, "error: " + e.getMessage());
                // Any failure to start the call leaves the row showing offline until the next
                // status update.
                setOfflineStatus();
            }
        }
        else {
            setOfflineStatus();
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, deviceBase.getName() + " onClick");
        switch (v.getId()) {
            case R.id.contact_list_item_video_call_btn:
                // Video turns the local preview on and both monitor buttons turn it off; audio
                // leaves the setting as the last call left it.
                NucleusCommunication.GetGlobal().setShouldShowLocalVideoPreview(true);

                initiateCall(NucleusCall.CallType.Video);
                break;
            case R.id.contact_list_item_audio_call_btn:
                initiateCall(NucleusCall.CallType.Audio);
                break;
            case R.id.contact_list_item_monitor_btn:
            case R.id.contact_list_item_monitor_btn_dnd:
                NucleusCommunication.GetGlobal().setShouldShowLocalVideoPreview(false);

                initiateCall(NucleusCall.CallType.Monitor);
                break;
        }
    }

    @Override
    public void onFinished() {
        Log.d(TAG, "load finished.. updateStatus() called");
        updateStatus();
    }

    @Override
    public void onPropertyChanged(final NucleusPeer.Property property) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A change to isConnected resets the row when the peer has no connection client
                // or ICE is not connected, and refreshes it when ICE is connected again. Any other
                // property change refreshes the status.
                if (property == NucleusPeer.Property.isConnected
                        && (deviceBase.getPeer().getPeerConnectionClient() == null
                        || !deviceBase.getPeer().getPeerConnectionClient().GetIsIceConnected())) {
                    // Called before reset, so MainActivity can re-check the offline state across
                    // all peers before this row starts loading again.
                    mainActivity.checkForAllPeersOfflineStatus();
                    reset();
                }
                else {
                    updateStatus();
                }
            }
        });
    }

    @Override
    public void onGotUserDataFromPeer(JSONObject jsonObject) {

    }

    @Override
    public void onMediaStateChanged(NucleusPeer peer, boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The same callbacks fire at the end of any animation on the call buttons, fade-ins
        // included, so the alpha check makes sure only a finished fade-out hides them;
        // audioCallBtn's alpha decides for both buttons.
        if (audioCallBtn.getAlpha() < 0.1f) {
            audioCallBtn.setVisibility(GONE);
            videoCallBtn.setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled fade-out that has already reached near-zero alpha is treated as finished.
        if (audioCallBtn.getAlpha() < 0.1f) {
            audioCallBtn.setVisibility(GONE);
            videoCallBtn.setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Pairs with the removal on detach, so rows that are off screen stop getting peer events.
        deviceBase.getPeer().addEventsHandler(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        deviceBase.getPeer().removeEventsHandler(this);
    }
}
