/*
 * Shows one WebRTC video track inside a ViewGroup whose single child is a SurfaceViewRenderer,
 * keeping the frame's aspect ratio and centring it with margins. The constructor sets up the
 * renderer with the shared EGL context, registers this view for its events and attaches the track
 * through setTrack. The surface is added as a child only after the first frame is rendered, and
 * that addView is run on the UI thread through the Activity. onMeasure works out the surface size
 * from the frame size and stores it in two fields, which onLayout then reads to centre the
 * surface. dispose detaches the track, then releases the renderer.
 */
package com.calnorio.webrtc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class RendererVideo extends ViewGroup implements RendererCommon.RendererEvents {

    private static final String TAG = "RendererVideo";

    /**
     * Written by onMeasure and read by onLayout, so each layout uses the size from the most recent
     * measure pass.
     */
    private int neededSurfaceWidth = 0;
    private int neededSurfaceHeight = 0;

    private VideoTrack videoTrack;

    private Activity activityContext;
    private SurfaceViewRenderer surfaceViewRenderer;
    private VideoRenderer videoRenderer;

    private RendererRect rect;
    private boolean shouldPlay;

    public RendererVideo(Context context, EglBase.Context eglContext,
                         VideoTrack videoTrack, String connectionId) {
        super(context);

        // The context must be an Activity, or this cast throws ClassCastException; it is kept for
        // runOnUiThread.
        activityContext = (Activity) context;

        Log.i (TAG, "Creating SurfaceViewRenderer");
        this.surfaceViewRenderer = new SurfaceViewRenderer(context, connectionId);
        // Passing this as the event listener routes the first-frame and resolution callbacks to
        // the overrides below.
        surfaceViewRenderer.init(eglContext, this);
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        surfaceViewRenderer.setEnableHardwareScaler(false /* enabled */);
        Log.i (TAG, "Created SurfaceViewRenderer");

        shouldPlay= false;

        // setTrack enables the track, so frames flow at once even though shouldPlay starts false.
        setTrack(videoTrack);
        Log.i(TAG, "Track set.");
    }

    public void setTrack(VideoTrack trackToRender) {
        Log.i(TAG, "setTrack - curr Track: " + this.videoTrack + ", new track: " + trackToRender);

        // Returns early if the track is unchanged or null, so passing null never detaches the
        // current track.
        if (this.videoTrack == trackToRender || trackToRender == null) {
            return;
        }

        // The old renderer is removed from its track before it is disposed, so that track no
        // longer sends frames to it.
        if (this.videoTrack != null && this.videoRenderer != null) {
            this.videoTrack.removeRenderer(this.videoRenderer);
            this.videoRenderer.dispose();
            this.videoRenderer = null;
            this.videoTrack = null;
        }

        this.videoTrack = trackToRender;
        // Each track gets a new VideoRenderer, but all of them wrap the same surface, so the view
        // itself is reused.
        this.videoRenderer = new VideoRenderer(this.surfaceViewRenderer);
        this.videoTrack.addRenderer(this.videoRenderer);
        // The new track is enabled whatever the current play or pause state is.
        this.videoTrack.setEnabled(true);
    }

    public void clearFrame() {
        surfaceViewRenderer.clearImage();
        surfaceViewRenderer.clearImage();
    }

    public void onTop(boolean onTop) {
        // True places the surface above other non-overlay surfaces in the window.
        surfaceViewRenderer.setZOrderMediaOverlay(onTop);
    }

    public void play() {
        shouldPlay = true;
        // Enabling or disabling acts on the track itself, not only on this view.
        if (this.videoTrack != null) this.videoTrack.setEnabled(true);
    }

    public void pause() {
        shouldPlay = false;
        if (this.videoTrack != null) this.videoTrack.setEnabled(false);
    }

    @Override
    public void bringToFront() {
        // Does not call super, so this view keeps its place among its siblings; only the surface's
        // overlay z-order is raised.
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.setZOrderMediaOverlay(true);
        }
    }

    public void dispose() {
        // Same order as setTrack: remove from the track first, then dispose the renderer, then
        // release the surface.
        if (this.videoTrack != null && this.videoRenderer != null)
        {
            this.videoTrack.removeRenderer(this.videoRenderer);
        }
        if (this.videoRenderer != null) this.videoRenderer.dispose();
        this.videoRenderer = null;
        this.videoTrack = null;
        if (this.surfaceViewRenderer != null) this.surfaceViewRenderer.release();
        this.surfaceViewRenderer = null;
        activityContext = null;
    }


    // -------------------------------------------------------------------
    // Layout and render code.

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final int measuredWidth = View.MeasureSpec.getSize(widthSpec);
        final int measuredHeight = View.MeasureSpec.getSize(heightSpec);
        // The frame size stays zero until the renderer has seen a frame, which sends measurement
        // into the fallback branch below.
        final Size videoSize = surfaceViewRenderer.getFrameSize();

        if (measuredWidth != 0 && measuredHeight != 0 && videoSize.width != 0 && videoSize.height != 0) {
            final float viewAspectRatio = ((float) measuredWidth) / measuredHeight;
            final float frameAspectRatio = (float) videoSize.width / videoSize.height;

            // View 1080x1920 (0.5625) with frame 1280x720 (1.778): the frame is wider, so the
            // surface is 1080 wide and 1080 / 1.778 = 607 high.
            if (frameAspectRatio >= viewAspectRatio) {
                // Video is wider than what is available, so expand the width to be same (keeps aspect)
                neededSurfaceWidth = measuredWidth;
                neededSurfaceHeight = (int) (measuredWidth / frameAspectRatio);
            }
            else {
                // Video is taller (or narrower) so height needs to expand.
                neededSurfaceHeight = measuredHeight;
                // View 1920x1080 (1.778) with frame 480x640 (0.75): the surface is 1080 high and
                // 1080 * 0.75 = 810 wide.
                neededSurfaceWidth = (int) (measuredHeight * frameAspectRatio);
            }

            surfaceViewRenderer.measure(
                    View.MeasureSpec.makeMeasureSpec(neededSurfaceWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(neededSurfaceHeight, View.MeasureSpec.EXACTLY)
            );
        }
        else {
            // When the view or frame has no size yet, the parent's specs pass straight through to
            // the surface.
            neededSurfaceWidth = measuredWidth;
            neededSurfaceHeight = measuredHeight;
            surfaceViewRenderer.measure(widthSpec, heightSpec);
        }
        Log.i(TAG, "onMeasure - setting surface: " + neededSurfaceWidth + " x " + neededSurfaceHeight);
        setMeasuredDimension(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int wMargins = 0, hMargins = 0;
        if (r - l > neededSurfaceWidth) {
            // Centres the surface: a 1920-wide view with an 810-wide surface gives (1920 - 810) /
            // 2 = 555; the child's coordinates are relative to this view.
            wMargins = ((r- l - neededSurfaceWidth) / 2);
        }
        if (b - t > neededSurfaceHeight) {
            hMargins = ((b - t - neededSurfaceHeight) / 2);
        }
        Log.i(TAG, "onLayout - setting layout: " + wMargins + ", " + hMargins + " - " + neededSurfaceWidth + " x " + neededSurfaceHeight);
        // When the view is smaller than the needed size, the margin stays 0 and the surface keeps
        // its full size, starting at the top-left.
        surfaceViewRenderer.layout(wMargins, hMargins, wMargins + neededSurfaceWidth, hMargins + neededSurfaceHeight);
    }

    @Override
    public void onFirstFrameRendered() {
        // Changes to the view hierarchy must happen on the UI thread, so addView is posted there.
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a dispose that runs before this posted task does.
                if (surfaceViewRenderer != null) addView(surfaceViewRenderer);
            }
        });
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

    }
}
