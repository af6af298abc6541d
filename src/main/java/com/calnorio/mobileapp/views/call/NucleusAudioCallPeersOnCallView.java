/*
 * Arranges up to four call peer views inside a frame, centred as a group in its own bounds.
 * addPeer appends one view, setPeerList rebuilds every view from a list, and clearViews removes
 * them; the first two keep peerViews and peerList in step and finish through configureView, which
 * attaches views not yet attached and asks for a new layout. Positions are not left to the frame:
 * after the frame's own layout pass, layoutPeerViews places each child by hand from the measured
 * sizes of the views, in fixed patterns for one to four peers.
 */
package com.calnorio.mobileapp.views.call;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnorio.data.DeviceBase;
import com.calnorio.mobileapp.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class NucleusAudioCallPeersOnCallView extends FrameLayout {

    private static final String TAG = "PeersOnCallView";

    /**
     * Index-matched to peerList by addPeer and setPeerList; layoutPeerViews reads only this list.
     */
    private List<NucleusAudioCallPeerView> peerViews;
    private List<DeviceBase> peerList;

    public NucleusAudioCallPeersOnCallView(Context context) {
        this(context, null);
    }

    public NucleusAudioCallPeersOnCallView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NucleusAudioCallPeersOnCallView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Both lists exist from construction, so addPeer and clearViews work before any
        // setPeerList call.
        peerViews = new ArrayList<>();
        peerList = new ArrayList<>();

        LayoutParams params = new
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    public void addPeer(DeviceBase peer) {
        NucleusAudioCallPeerView peerView = new NucleusAudioCallPeerView(getContext());
        peerView.populate(peer);
        peerList.add(peer);
        peerViews.add(peerView);
        // As in setPeerList, only the first view gets the flag, true only while it is the one peer.
        peerViews.get(0).setSinglePeer(peerViews.size() == 1);
        configureView();
    }

    public void setPeerList(List<DeviceBase> peerList) {
        // Old child views are detached first, so configureView below attaches only the new views.
        clearViews();
        // The caller's list is kept by reference, not copied, so later changes by the caller show
        // in peerList.
        this.peerList = peerList;
        peerViews = new ArrayList<>();
        for (DeviceBase peer : peerList) {
            NucleusAudioCallPeerView peerView = new NucleusAudioCallPeerView(getContext());
            peerView.populate(peer);
            ViewUtil.wrapContentFL(peerView);
            peerViews.add(peerView);
        }

        // The guard keeps an empty list from reaching get(0); with peers present only the first
        // view learns whether it is alone.
        if (peerViews.size() > 0)
            peerViews.get(0).setSinglePeer(peerViews.size() == 1);
        configureView();
    }

    public void clearViews() {
        removeAllViews();
        peerViews.clear();
        // A new list, so a list handed to setPeerList is left as the caller has it.
        peerList = new ArrayList<>();
    }

    private void configureView() {
        for (NucleusAudioCallPeerView peerView : peerViews) {
            // views added by an earlier call are already attached
            if (peerView.getParent() == null) {
                addView(peerView);
            }
        }
        // requestLayout leads to another onLayout, where the new children get their positions.
        invalidate();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The frame places children first; layoutPeerViews then overrides those positions for
        // counts one to four.
        super.onLayout(changed, left, top, right, bottom);
        layoutPeerViews();
    }

    private void layoutPeerViews() {

        int hSpacing, vSpacing, combinedWidth, combinedHeight, marginLeft, marginTop;

        // With zero or more than four views the default branch positions nothing beyond the
        // frame's own layout.
        switch (peerViews.size()) {
            case 1:
                Log.d(TAG, "size 1");
                // Centres the single view, e.g. a 400x300 frame and a 100x100 view give left 150
                // and top 100.
                marginLeft = (this.getWidth() - peerViews.get(0).getMeasuredWidth()) / 2;
                marginTop = (this.getHeight() - peerViews.get(0).getMeasuredHeight()) / 2;

                ViewUtil.defaultLayout(peerViews.get(0), marginLeft, marginTop);
                break;
            case 2:
                Log.d(TAG, "size 2");
                // The gap is half the first view's width, e.g. two 100-wide views in a 400-wide
                // frame: gap 50, group 250, first left 75, second left 75+50+100=225; both share
                // one top.
                hSpacing = peerViews.get(0).getMeasuredWidth() / 2;
                combinedWidth = peerViews.get(0).getMeasuredWidth() + peerViews.get(1).getMeasuredWidth()
                        + hSpacing;

                marginLeft = (this.getWidth() - combinedWidth) / 2;
                marginTop = (this.getHeight() - peerViews.get(0).getMeasuredHeight()) / 2;

                ViewUtil.defaultLayout(peerViews.get(0), marginLeft, marginTop);

                marginLeft += hSpacing + peerViews.get(0).getMeasuredWidth();

                ViewUtil.defaultLayout(peerViews.get(1), marginLeft, marginTop);
                break;
            case 3:
                Log.d(TAG, "size 3");
                // Two rows sized from the first view only: with 100x100 views in a 400x500 frame,
                // gap 50 and vSpacing 20 give a 250x220 group, so the top row starts at left 75
                // and top 140.
                hSpacing = peerViews.get(0).getMeasuredWidth() / 2;
                combinedWidth = peerViews.get(0).getMeasuredWidth() * 2 + hSpacing;

                vSpacing = peerViews.get(0).getMeasuredHeight() / 5;
                combinedHeight = peerViews.get(0).getMeasuredHeight() * 2 + vSpacing;

                marginLeft = (this.getWidth() - combinedWidth) / 2;
                marginTop = (this.getHeight() - combinedHeight) / 2;

                ViewUtil.defaultLayout(peerViews.get(0), marginLeft, marginTop);
                marginLeft += hSpacing + peerViews.get(0).getMeasuredWidth();
                ViewUtil.defaultLayout(peerViews.get(1), marginLeft, marginTop);

                // The third view goes to a second row at top 140+20+100=260, centred alone, e.g.
                // left (400-100)/2=150.
                marginTop += vSpacing + peerViews.get(0).getMeasuredHeight();
                marginLeft = (this.getWidth() - peerViews.get(2).getMeasuredWidth()) / 2;
                ViewUtil.defaultLayout(peerViews.get(2), marginLeft, marginTop);
                break;
            case 4:
                Log.d(TAG, "size 4");
                // Same 2x2 grid as for three views, except the fourth view fills the second row's
                // right cell instead of the third being centred.
                hSpacing = peerViews.get(0).getMeasuredWidth() / 2;
                combinedWidth = peerViews.get(0).getMeasuredWidth() * 2 + hSpacing;

                vSpacing = peerViews.get(0).getMeasuredHeight() / 5;
                combinedHeight = peerViews.get(0).getMeasuredHeight() * 2 + vSpacing;

                marginLeft = (this.getWidth() - combinedWidth) / 2;
                marginTop = (this.getHeight() - combinedHeight) / 2;

                ViewUtil.defaultLayout(peerViews.get(0), marginLeft, marginTop);
                marginLeft += hSpacing + peerViews.get(0).getMeasuredWidth();
                ViewUtil.defaultLayout(peerViews.get(1), marginLeft, marginTop);

                // The second row starts again from the grid's left edge so its two cells line up
                // under the first row's.
                marginLeft = (this.getWidth() - combinedWidth) / 2;
                marginTop += vSpacing + peerViews.get(1).getMeasuredHeight();
                ViewUtil.defaultLayout(peerViews.get(2), marginLeft, marginTop);

                marginLeft += hSpacing + peerViews.get(2).getMeasuredWidth();
                ViewUtil.defaultLayout(peerViews.get(3), marginLeft, marginTop);
                break;
            default:
                break;
        }
    }
}
