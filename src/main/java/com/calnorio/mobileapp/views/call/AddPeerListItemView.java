/*
 * Shows one contact row in an add-to-call list: avatar, name, status text, a status badge and an
 * add button. setDeviceBase ties the row to a device, subscribes it to that device's peer events
 * and calls reset. reset either shows the offline state at once, shows the peer's status, or plays
 * a loading animation whose onFinished callback leads to updateStatus. Peer property changes are
 * passed to the UI thread and end in reset or updateStatus. The add button is faded in and out,
 * and an animator listener hides it after a fade-out.
 */
package com.calnorio.mobileapp.views.call;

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
import com.calnorio.communication.NucleusCommunicationException;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.data.DeviceBase;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.contacts.ContactListItemLoadingView;

import org.json.JSONObject;

/**
 * Ui element to list a peer to either show visual feedback for adding a peer to the conversation
 * or show the peer a dynamic UI based on peer state like isOnline, isOnDND etc
 */

public class AddPeerListItemView extends FrameLayout implements View.OnClickListener, ContactListItemLoadingView.LoadListener, Animator.AnimatorListener, NucleusPeer.NucleusPeerEventsHandler {
    private static final String TAG = AddPeerListItemView.class.getSimpleName();

    private NucleusCircleImageView profilePic;
    private ImageView statusIcon;
    private NucleusTextView contactName;
    private NucleusTextView contactStatus;
    private ImageView addPeerBtn;
    private LinearLayout nameAndStatusContainer;
    /**
     * reset, updateStatus and the property callback all read this field without a null check, so
     * it must be set through setDeviceBase before any of them runs.
     */
    private DeviceBase deviceBase;
    private ContactListItemLoadingView loadingView;
    private static final int DEFAULT_CALL_TIMEOUT = 20;

    public AddPeerListItemView(Context context) {
        this(context, null);
    }

    public AddPeerListItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddPeerListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent attaches the inflated layout as children of this FrameLayout,
        // so the lookups below search this view.
        View root = inflater.inflate(R.layout.add_peer_list_item_view, this);
        //reference linear layout to show animations on layout change
        nameAndStatusContainer = (LinearLayout) root.findViewById(R.id.contact_list_name_status_linear_layout);
        nameAndStatusContainer.setLayoutTransition(new LayoutTransition());
        //references
        profilePic = (NucleusCircleImageView) root.findViewById(R.id.contact_profile_image);
        statusIcon = (ImageView) root.findViewById(R.id.contact_status_icon);
        contactName = (NucleusTextView) root.findViewById(R.id.contact_list_name_text_view);
        contactStatus = (NucleusTextView) root.findViewById(R.id.contact_list_status_text_view);
        //add to chat button
        addPeerBtn = (ImageView) root.findViewById(R.id.add_peer_list_item_add_peer_to_call_btn);
        addPeerBtn.setOnClickListener(this);
        addPeerBtn.setOnTouchListener(ViewUtil.alphaTouchListener);
        //loading view for the dreaded loading time;
        loadingView = (ContactListItemLoadingView) root.findViewById(R.id.loading_view);
        loadingView.setLoadListener(this);
    }

    public void setDeviceBase(DeviceBase deviceBase) {
        Log.d(TAG, deviceBase.getName() + " setDeviceBase");
        // The old peer is unsubscribed before the switch, so a reused row stops reacting to events
        // from the contact it showed before.
        if (this.deviceBase != null) {
            this.deviceBase.getPeer().removeEventsHandler(this);
        }
        this.deviceBase = deviceBase;
        this.deviceBase.getPeer().addEventsHandler(this);
        profilePic.setImageUrl(deviceBase.getThumb());
        contactName.setText(deviceBase.getName());
        // reset runs last because it reads the deviceBase that was just assigned.
        reset();
    }

    /**
     * resets the view for reuse
     */
    public void reset() {
        Log.d(TAG, deviceBase.getName() + " reset");
        // With no network the row is dimmed and shows offline, and neither the peer nor the
        // loading view is checked.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            handleConnectionLoss();
            return;
        }
        // Full opacity is restored at once, in case an earlier offline state left the row at half
        // alpha.
        setAlpha(1);
        //reset status messages, icons
        contactStatus.setText("");
        contactStatus.setVisibility(GONE);
        //update buttons and loading view based on peer state
        addPeerBtn.setVisibility(View.GONE);
        // The button starts fully transparent so that updateStatus can fade it up to 1 when the
        // peer is free.
        addPeerBtn.setAlpha(0);
        statusIcon.setVisibility(GONE);
        loadingView.setVisibility(View.VISIBLE);

        // A connected peer gets its status right away; otherwise the loading animation plays and
        // its onFinished callback calls updateStatus.
        if (deviceBase.getPeer() != null && deviceBase.getPeer().getIsConnected()) {
            updateStatus();
        } else {
            loadingView.setLoadListener(null);
            loadingView.animateLoading();
            loadingView.setLoadListener(this);
        }
    }

    private void handleConnectionLoss() {
        // Dims the whole row to half opacity over 250 ms, hides every control and shows offline.
        animate().alpha(0.5f).setDuration(250);
        contactStatus.setText(getResources().getString(R.string.contact_status_offline));

        addPeerBtn.setVisibility(GONE);
        statusIcon.setVisibility(GONE);
        contactStatus.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);

        invalidate();
        requestLayout();
    }

    /**
     * shows online/offline/dnd status based on peer property
     */
    public void updateStatus() {
        Log.d(TAG, deviceBase.getName() + " updateStatus");
        // The loading view is hidden on every path, so a status always replaces the spinner.
        loadingView.setVisibility(GONE);
        if (!deviceBase.getPeer().getIsConnected()) {
            setOfflineStatus();
        } else {
            setOnlineStatus();
            // Privacy and do-not-disturb are checked on their own: if both are on, the
            // do-not-disturb text and badge are set second and overwrite the privacy ones, and the
            // button fades out.
            if (deviceBase.getPeer().getIsOnPrivacyMode())
                setPrivacyStatus();
            if (deviceBase.getPeer().getIsOnDoNotDisturb()) {
                setDoNotDisturbStatus();
            } else {
                // This fades the button in from the alpha 0 that reset gave it.
                addPeerBtn.animate().alpha(1).setDuration(250);
            }
        }
        requestLayout();
        invalidate();
    }

    private void setOfflineStatus() {
        // Half opacity over 250 ms marks the whole row as unavailable, and the add button is
        // removed.
        animate().alpha(0.5f).setDuration(250);
        contactStatus.setText(getResources().getString(R.string.contact_status_offline));
        contactStatus.setVisibility(VISIBLE);
        statusIcon.setVisibility(GONE);

        addPeerBtn.setVisibility(View.GONE);
    }

    private void setOnlineStatus() {
        // Setting alpha straight to 1 undoes any dimming from an earlier offline state.
        setAlpha(1);
        contactStatus.setVisibility(VISIBLE);
        statusIcon.setVisibility(GONE);
        contactStatus.setText(getResources().getString(R.string.contact_status_online));
        addPeerBtn.setVisibility(View.VISIBLE);
    }

    private void setDoNotDisturbStatus() {
        contactStatus.setText(getResources().getString(R.string.contact_status_do_no_disturb));
        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.dnd_badge));
        statusIcon.setVisibility(VISIBLE);
        // The listener makes the button GONE once this fade-out ends, so a transparent button
        // cannot still take taps.
        addPeerBtn.animate().alpha(0).setDuration(250).setListener(this);
    }

    private void setPrivacyStatus() {
        contactStatus.setText(getResources().getString(R.string.contact_status_privacy));
        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy));
        statusIcon.setVisibility(VISIBLE);
        // In privacy mode the button stays visible; only do-not-disturb fades it out.
        addPeerBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_peer_list_item_add_peer_to_call_btn:
                // An invite goes out only while the peer is connected; a failed invite is logged
                // and nothing changes on screen.
                if (deviceBase != null && deviceBase.getPeer().getIsConnected()) {
                    try {
                        deviceBase.getPeer().inviteToOngoingCall(DEFAULT_CALL_TIMEOUT);
                    } catch (NucleusCommunicationException e) {
                        Log.e(TAG, "error: " + e.getMessage());
                    }
                }
                break;
        }
    }

    @Override
    public void onFinished() {
        Log.d(TAG, "load finished.. updateStatus() called");
        updateStatus();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The listener stays on the button's animator after the do-not-disturb fade, so it also
        // fires when later fade-ins end; the alpha check hides the button only after a fade-out.
        if (addPeerBtn.getAlpha() < 0.1f) {
            addPeerBtn.setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (addPeerBtn.getAlpha() < 0.1f) {
            addPeerBtn.setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onMediaStateChanged(NucleusPeer peer, boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio) {

    }

    @Override
    public void onPropertyChanged(NucleusPeer.Property property) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any property other than isConnected refreshes the status. A change to
                // isConnected resets the row when the peer has dropped, and refreshes it when the
                // peer has connected again.
                if (property == NucleusPeer.Property.isConnected && !deviceBase.getPeer().getIsConnected()) {
                    reset();
                } else {
                    updateStatus();
                }
            }
        });
    }

    @Override
    public void onGotUserDataFromPeer(JSONObject jsonObject) {

    }
}
