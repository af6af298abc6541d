/*
 * Arranges WebRTC video renderers inside one Android view group: a single local preview plus any
 * number of remote videos keyed by peer id. Methods that create or drop renderer views post their
 * work through the owning Activity to the UI thread, where views are built, attached, detached and
 * disposed. The list-based removal and clear run on the caller's thread and queue those removals.
 * The remote map and the local slot each have their own lock, and measure and layout read a
 * snapshot of the map. Positions come from RendererRect: with n remote videos they take slots 1 to
 * n and the preview takes the preview rect for that n.
 */
package com.calnorio.webrtc;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

/**
 * Must be constructed with an Activity context, because the constructor casts it and every view
 * change is posted through it.
 */
public class RendererLayoutView extends ViewGroup {
    private static final String TAG = "RendererLayoutView";

    /**
     * Its EGL context is handed to every renderer created here, and it is released in dispose.
     */
    private EglBase rootEglBase;
    /**
     * Maps peer id to its renderer; the map object also serves as the lock for all access to it.
     */
    private HashMap<String, RendererVideo> remoteVideos;
    private RendererVideo localVideo;
    /**
     * Guards localVideo between the UI-thread add and remove tasks and the measure and layout
     * passes.
     */
    private Object localVideoMutex = new Object();
    private Activity activityContext;
    /**
     * Sizes taken from the last onMeasure; they start at 1280 x 720 until the first measure pass
     * runs.
     */
    private int useWidth;
    private int useHeight;
    private int localVideoViewIndex;
    private LayoutTransition transitionAnimation;

    public RendererLayoutView(Context context, EglBase eglBase) {
        super(context);

        localVideo = null;

        rootEglBase = eglBase;

        // Throws ClassCastException if the context is not an Activity.
        activityContext = (Activity)context;

        remoteVideos = new HashMap<String, RendererVideo>();

        useWidth = 1280;
        useHeight = 720;

        // Alpha 255 makes the background fully opaque.
        setBackgroundColor(Color.argb(255, 14, 17, 44));

        Log.i(TAG, "Created");
    }

    /**
     * Only the first call creates the preview renderer, labeled "Preview". Later calls, while a
     * preview exists, just apply the new rect and leave the existing track in place.
     */
    public void addLocalVideo(final VideoTrack videoTrack, final RendererRect rect) {
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (localVideoMutex) {
                    if (localVideo == null) {
                        Log.i(TAG, "addLocalVideo - " + " localVideo: "
                                + String.valueOf(localVideo) + ", videoTrack: " +
                                String.valueOf(videoTrack));
                        localVideo = new RendererVideo(
                                activityContext, rootEglBase.getEglBaseContext(), videoTrack, "Preview");
                        Log.i(TAG, "onLayout updating local rect: " + rect.toString());
                        localVideo.setLayoutParams(rect.getLayoutParams());
                        // The preview is marked on top, while remote videos are marked not on top,
                        // as done in addRemoteVideo.
                        localVideo.onTop(true);
                        addView(localVideo);
                    }else {
                        localVideo.setLayoutParams(rect.getLayoutParams());
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no preview exists. Otherwise it detaches the view before disposing it,
     * then clears the slot so a later addLocalVideo builds a fresh renderer.
     */
    public void removeLocalVideo() {
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (localVideoMutex) {
                    Log.i(TAG, "removeLocalVideo - " + " localVideo: "
                            + String.valueOf(localVideo) );
                    if (localVideo != null) {
                        removeView(localVideo);
                        localVideo.dispose();
                        localVideo = null;
                        localVideoViewIndex = 0;
                    }
                }
            }
        });
    }

    /**
     * Keeps one renderer per peer id. A repeated call for a known peer swaps in the new track and
     * rect instead of adding a second view.
     */
    public void addRemoteVideo(final String peerId, final VideoTrack videoTrack, final RendererRect rect) {
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (remoteVideos) {
                    Log.i(TAG, "addRemoteVideo - peerId: " + peerId + ", videoTrack: " + String.valueOf(videoTrack));
                    if (!remoteVideos.containsKey(peerId)) {
                        Log.i(TAG, "addRemoteVideo - "+ " creating new");
                        RendererVideo remoteVideo = new RendererVideo(activityContext, rootEglBase.getEglBaseContext(), videoTrack, peerId);
                        remoteVideos.put(peerId, remoteVideo);

                        remoteVideo.setLayoutParams(rect.getLayoutParams());
                        remoteVideo.onTop(false);

                        addView(remoteVideo);
                    } else {
                        Log.i(TAG, "addRemoteVideo - " + " exists");
                        RendererVideo remoteVideo = remoteVideos.get(peerId);
                        remoteVideo.setTrack(videoTrack);
                        remoteVideo.setLayoutParams(rect.getLayoutParams());
                    }
                }
            }
        });
    }

    /**
     * An unknown peer id is ignored. The map entry, the view and the renderer are all dropped
     * inside one lock, so measure and layout never see a half-removed peer.
     */
    public void removeRemoteVideo(final String peerId) {
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "removeRemoteVideo - " + peerId);
                RendererVideo remoteVideo = null;
                synchronized (remoteVideos) {
                    if (remoteVideos.containsKey(peerId)) {
                        remoteVideo = remoteVideos.get(peerId);
                        remoteVideos.remove(peerId);
                        // Also covers a peer id mapped to a null value.
                        if (remoteVideo != null) {
                            removeView(remoteVideo);
                            remoteVideo.dispose();
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the current ids under the lock, then queues a removal for each id missing from
     * peerIds. With current peers a, b, c and peerIds [b], removals for a and c are posted.
     * Removal happens when the posted task runs, not before this returns. peerIds must not be
     * null.
     */
    public void removeRemoteVideosNotInList(List<String> peerIds) {
        ArrayList<String> currPeerIds = new ArrayList<>();
        synchronized (remoteVideos) {
            for (String peerId : remoteVideos.keySet()) {
                currPeerIds.add(peerId);
            }
        }

        Log.i(TAG, "removeRemoteVideosNotInList - " + "currPeerIds: " + currPeerIds + ", needed peers: " + peerIds.toString());
        for (String peerId : currPeerIds) {
            Log.i(TAG, "removeRemoteVideosNotInList - " + "checking: " + peerId);
            if (!peerIds.contains(peerId)) {
                Log.i(TAG, "removeRemoteVideosNotInList - " + "removing: " + peerId);
                removeRemoteVideo(peerId);
            }
        }
    }

    /**
     * Queues removal of every remote video and then of the preview. runOnUiThread either runs the
     * task at once on the UI thread or posts it in call order, so the preview goes last either
     * way.
     */
    public void clear() {
        Log.i(TAG, "clear");

        ArrayList<String> peerIds = new ArrayList<>();

        synchronized (remoteVideos) {
            for (String peerId : remoteVideos.keySet()) {
                peerIds.add(peerId);
            }
        }

        for (String peerId : peerIds) {
            removeRemoteVideo(peerId);
        }

        removeLocalVideo();
    }

    /**
     * Only requests a new pass; the actual sizes and positions are set later in onMeasure and
     * onLayout.
     */
    public void updateUI() {
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "updateUI - calling requestLayout.");
                requestLayout();
            }
        });
    }

    public EglBase getEglBase() {
        return rootEglBase;
    }

    /**
     * Call only when no further add, remove or updateUI calls will follow, since those post
     * through the activity reference cleared here.
     */
    public void dispose() {
        rootEglBase.release();
        activityContext = null;
    }

    private ArrayList<RendererVideo> getRemoteVideosCopy() {
        // Local use copy of all remote videos - don't hold on to monitor any longer than needed.
        ArrayList<RendererVideo> remoteVideosCopy = new ArrayList<>();
        synchronized (remoteVideos) {
            for (RendererVideo rv : remoteVideos.values()) {
                remoteVideosCopy.add(rv);
            }
        }
        return remoteVideosCopy;
    }

    /**
     * Returning false lets press feedback on children show at once, without the tap delay used by
     * scrolling containers.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A measure spec keeps its mode in the top two bits; masking with 0xffffff keeps only the
        // low 24 bits, which hold the pixel size.
        useWidth = (widthMeasureSpec & 0xffffff);
        useHeight = (heightMeasureSpec & 0xffffff);

        Log.i(TAG, "onMeasure - spec: " + useWidth + " x " + useHeight + ", actual: " + getWidth() + " x " + getHeight());

        // Stores the size in RendererRect's static state before any rect is requested during this
        // pass.
        RendererRect.setScreenSize(useWidth, useHeight);

        ArrayList<RendererVideo> remoteVideosCopy = getRemoteVideosCopy();
        int numOfVideos = remoteVideosCopy.size();

        // With no remote videos nothing is measured, not even an existing preview.
        if (numOfVideos > 0) {
            // Slots are numbered from 1. They follow the HashMap's iteration order, not the order
            // peers were added, so a peer's slot can move as others come and go.
            int rectIndex = 1;
            for (RendererVideo rv : remoteVideosCopy) {
                RendererRect rect = RendererRect.getRect(numOfVideos, rectIndex);
                Log.i(TAG, "onMeasure updating rect: " + rect.toString());
                rv.measure(rect.measuredWidth(), rect.measuredHeight());
                rectIndex++;
            }

            // The preview rect depends only on the remote count; for 3 remote videos it is
            // getPreviewRect(3), alongside getRect(3,1) to getRect(3,3).
            RendererRect localRect = RendererRect.getPreviewRect(numOfVideos);
            Log.i(TAG, "onLayout updating local rect: " + localRect.toString());
            synchronized (localVideoMutex) {
                if (localVideo != null) {
                    localVideo.measure(localRect.measuredWidth(), localRect.measuredHeight());
                }
            }
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.i(TAG, "onLayout of Video Layout View - size: " + getWidth() + ", " + getHeight() + " - changed: " + changed);

        ArrayList<RendererVideo> remoteVideosCopy = getRemoteVideosCopy();
        int numOfVideos = remoteVideosCopy.size();
        Log.i(TAG, "onLayout number of Videos: " + numOfVideos);

        // Uses the same numbering as onMeasure, but from a fresh snapshot, so slots match between
        // the two passes only if the map did not change in between. The l, t, r, b bounds are
        // ignored; all positions come from RendererRect. With zero remote videos the preview is
        // not repositioned.
        if (numOfVideos > 0) {
            int rectIndex = 1;
            for (RendererVideo rv : remoteVideosCopy) {
                RendererRect rect = RendererRect.getRect(numOfVideos, rectIndex);
                Log.i(TAG, "onLayout updating rect: " + rect.toString());
                rv.layout(rect.x(), rect.y(), rect.right(), rect.bottom());
                rectIndex++;
            }

            RendererRect localRect = RendererRect.getPreviewRect(numOfVideos);
            Log.i(TAG, "onLayout updating local rect: " + localRect.toString());
            synchronized (localVideoMutex) {
                if (localVideo != null) {
                    localVideo.layout(localRect.x(), localRect.y(), localRect.right(), localRect.bottom());
                }
            }
        }
    }
}
