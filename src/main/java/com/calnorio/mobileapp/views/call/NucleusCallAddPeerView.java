/*
 * A bottom sheet that lists contacts to add to an ongoing call, starts below its own height, and
 * can be dragged down to close. setPeerData fills the adapter, attaches the scroll and touch
 * listeners to the list and sizes it; those listeners share swipeToDismissEnabled, which decides
 * whether a drag on the list moves the sheet or is left to the list. showInvitingView swaps the
 * list for the invited peer's avatar and name, and call events arriving through onCall are moved
 * to the main thread and turn that panel into a declined or no-answer message. reset hides the
 * sheet and returns it to the list state.
 */
package com.calnorio.mobileapp.views.call;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calnorio.asset.controls.NucleusCircleImageView;
import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.interfaces.NucleusCallEventsListener;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.adapter.AddPeersToCallAdapter;
import com.calnorio.mobileapp.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class NucleusCallAddPeerView extends RelativeLayout implements View.OnTouchListener, NucleusCallEventsListener {

    private static final String TAG = NucleusCallAddPeerView.class.getSimpleName();

    /**
     * Starts empty; setPeerData replaces its contents and resizeListView sizes the list from its
     * count.
     */
    private AddPeersToCallAdapter peerAdapter;

    private AddPeerListView peerListview;
    private LinearLayout topViewContainer;
    private RelativeLayout cancelBtn;

    //inviting views
    private LinearLayout invitingView;
    private NucleusCircleImageView invitedPeerAvatar;
    private NucleusTextView invitedPeerName;
    private NucleusTextView invitingLabelView;

    private List<DeviceBase> contactsList;

    /**
     * Cleared by reset so the next onMeasure pushes the sheet below its own height again.
     */
    private boolean isMeasured = false;
    /**
     * Loaded once from a dimension in onMeasure; used as the resting offset when a drag springs
     * back, and added to the hidden offset in reset.
     */
    private int offScreenBoxHeight = 0;

    /**
     * Raw screen Y of the last ACTION_DOWN seen while swiping was enabled; moves and releases are
     * measured from it.
     */
    private int downY;

    /**
     * Written by onScroll and reset and read by onTouch; false until one of them sets it.
     */
    private boolean swipeToDismissEnabled = false;

    /**
     * Kept from showInvitingView so the declined and timed-out texts can still show the name after
     * the call state changes.
     */
    private DeviceBase invitedPeer;

    public NucleusCallAddPeerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nucleus_call_add_peers_to_call_view, this);

        initViews(view);

        // Animates child additions, removals and visibility changes, such as the list and inviting
        // panel swapping.
        setLayoutTransition(new LayoutTransition());
    }

    public NucleusCallAddPeerView(Context context) {
        this(context, null);
    }

    public NucleusCallAddPeerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initViews(View view) {

        peerListview = (AddPeerListView) view.findViewById(R.id.nucleus_call_add_peers_to_call_list_view);
        peerAdapter = new AddPeersToCallAdapter(getContext(), new ArrayList<DeviceBase>());
        peerListview.setAdapter(peerAdapter);

        cancelBtn = (RelativeLayout) view.findViewById(R.id.nucleus_call_add_peers_to_call_negative_btn);

        view.requestLayout();

        topViewContainer = (LinearLayout) view.findViewById(R.id.nucleus_call_add_peers_to_call_top_view);

        topViewContainer.setLayoutTransition(new LayoutTransition());

        invitingView = (LinearLayout) view.findViewById(R.id.nucleus_call_add_peers_to_call_inviting_view);
        invitedPeerAvatar = (NucleusCircleImageView) view.findViewById(R.id.nucleus_call_add_peers_to_call_inviting_view_avatar);
        invitedPeerName = (NucleusTextView) view.findViewById(R.id.nucleus_call_add_peers_to_call_inviting_view_peer_name_textview);
        invitingLabelView = (NucleusTextView) view.findViewById(R.id.nucleus_call_add_peers_to_call_inviting_label_textview);
    }

    public void setPeerData(List<DeviceBase> peerList) {

        Log.d(TAG, "setPeerData() in AddPeerView");

        contactsList = peerList;
        peerAdapter.updateDeviceList(contactsList);



        // The listeners are attached only here, so no swipe behaviour exists before setPeerData.
        peerListview.setOnScrollListener(scrollListener);
        peerListview.setOnTouchListener(this);

        resizeListView();
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Four or fewer rows always allow the swipe; with more, only while the list sits at
            // its top, so a downward drag first scrolls the list back up before it can pull the
            // sheet.
            if (peerListview != null && peerListview.getAdapter() != null) {

                if (peerListview.getAdapter().getCount() <= 4) {
                    swipeToDismissEnabled = true;
                } else {

                    if (peerListview.computeVerticalScrollOffset() == 0)
                        swipeToDismissEnabled = true;
                    else
                        swipeToDismissEnabled = false;

                }
            }
        }
    };

    public void resizeListView() {

        if (peerListview.getAdapter() != null) {

            // Calculating list height based off max number of list items
            int listViewHeight = 0;

            int count = peerListview.getAdapter().getCount();

            // More than four rows give a height of four and a half rows, e.g. 60 px rows give 270
            // px; four or fewer give an exact fit, e.g. 3 rows give 180 px and 0 rows give 0.
            if (count > 4) {
                listViewHeight = (int) (getResources().getDimensionPixelSize(R.dimen.contact_list_item_view_height) * 4.5f);
            } else
                listViewHeight = getResources().getDimensionPixelSize(R.dimen.contact_list_item_view_height) * count;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight);
            peerListview.setLayoutParams(lp);
        }
    }

    public void showInvitingView() {

        NucleusCall call = NucleusCommunication.GetGlobal().getOngoingCall();
        DeviceBase p = null;
        // An empty invited id leaves invitedPeer as it was and the panel text unchanged.
        if (!call.getInvitedId().isEmpty()) {
            p = Family.getGlobal().getDeviceBaseById(call.getInvitedId());
            invitedPeer = p;
        }

        if(p != null) {
            invitedPeerAvatar.setImageUrl(p.getThumb());
            invitedPeerName.setText(p.getName());
            invitingLabelView.setText(getResources().getString(R.string.lbl_calling_view_Calling));
        }

        // The list is hidden and the inviting panel shown even when no peer was found.
        peerListview.setVisibility(GONE);
        invitingView.setVisibility(VISIBLE);
        invitedPeerAvatar.setVisibility(VISIBLE);
    }

    /**
     * The name format and label come from string resources with the peer name inserted; the avatar
     * is hidden whether or not a peer is known.
     */
    private void showInvitedCallDeclined() {
        if(invitedPeer != null) {
            String nameLabel = getResources().getString(R.string.nucleus_call_bottom_modal_label_with_x);
            invitedPeerName.setText(String.format(nameLabel, invitedPeer.getName()));
            String labelText = getResources().getString(R.string.nucleus_call_bottom_modal_label_call_declined);
            invitingLabelView.setText(labelText);
        }
        invitedPeerAvatar.setVisibility(GONE);
    }

    private void showInvitedCallTimedOut() {
        if(invitedPeer != null){
            String nameLabel = getResources().getString(R.string.nucleus_call_bottom_modal_label_from_x);
            invitedPeerName.setText(String.format(nameLabel, invitedPeer.getName()));
            String labelText = getResources().getString(R.string.nucleus_call_bottom_modal_label_no_answer);
            invitingLabelView.setText(labelText);
        }
        invitedPeerAvatar.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The first measure after construction or reset moves the sheet down by its whole height,
        // so it starts out of sight.
        if (!isMeasured) {
            setTranslationY(getMeasuredHeight());
            isMeasured = true;
        }

        if (offScreenBoxHeight == 0) {
            offScreenBoxHeight = getResources().getDimensionPixelSize(R.dimen.call_view_bottom_modal_off_screen_footer_height);
        }
    }

    public void reset() {

        setVisibility(INVISIBLE);

        resizeListView();

        // Hides the sheet below its height plus the footer; on the next measure, with isMeasured
        // cleared, onMeasure sets the offset to the measured height alone.
        setTranslationY(getMeasuredHeight() + offScreenBoxHeight);

        invitingView.setVisibility(GONE);
        peerListview.setVisibility(VISIBLE);

        isMeasured = false;

        requestLayout();

        if(peerListview.getAdapter()!= null) {

            // This only enables: with more than four rows the earlier flag value stays until the
            // next scroll event.
            if (peerListview.getAdapter().getCount() <= 4) {
                swipeToDismissEnabled = true;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        cancelBtn.setOnClickListener(listener);
        cancelBtn.setOnTouchListener(ViewUtil.listItemTouchListener);
    }

    /**
     * on touch listener for swipe to dismiss
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int yRaw = 0;
        boolean handled = false;

        // When swiping is disabled every event returns false, so the list handles touches itself.
        if (swipeToDismissEnabled) {

            yRaw = (int) event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = yRaw;
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:

                    // A release farther down than a third of the sheet's height closes it, e.g. a
                    // 600 px sheet has a 200 px threshold, so a 250 px drag slides it out while a
                    // 150 px drag springs back to offScreenBoxHeight.
                    if (yRaw - downY > this.getMeasuredHeight() / 3) {
                        this.animate()
                                .translationY(this.getMeasuredHeight())
                                .setDuration(150)
                                .setInterpolator(new LinearInterpolator())
                                .start();
                    } else {
                        //if not dismissed, return to original position -- animated
                        this.animate()
                                .translationY(offScreenBoxHeight)
                                .setDuration(250)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    //yRaw - downY to get your movement
                    if (yRaw - downY > 0) {
                        //if moving down, translate the modal with the finger, so it looks like the modal is
                        //dragged down, not the whole screen
                        this.setTranslationY((yRaw - downY) + offScreenBoxHeight);
                        handled = true;
                    } else {
                        // Upward moves are not consumed, so the list can scroll.
                        handled = false;
                    }
                    break;
                // Other actions, such as cancel, are consumed with no movement, so the sheet stays
                // wherever the last move left it.
                default:
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    @Override
    public void onCall(final NucleusCall nucleusCall) {

        // Posting to the main looper makes the view updates below run on the UI thread, as Android
        // requires, whatever thread delivers the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCallStatusChanged(nucleusCall);
            }
        });
    }

    private void onCallStatusChanged(NucleusCall call) {

        // Only Rejected and TimedOut change the panel; other invitation states leave it as it is.
        if (call.getInvitationState().equals(NucleusCall.CallState.Rejected)) {
            showInvitedCallDeclined();
        } else if (call.getInvitationState().equals(NucleusCall.CallState.TimedOut)) {
            showInvitedCallTimedOut();
        }
    }

    /**
     * Offline-peer events need no change to this sheet, so both callbacks do nothing.
     */
    @Override
    public void callStartedWithOfflinePeer(NucleusCall nucleusCall) {

    }

    @Override
    public void invitedOfflinePeerToCall(NucleusCall nucleusCall, String peerId) {

    }
}
