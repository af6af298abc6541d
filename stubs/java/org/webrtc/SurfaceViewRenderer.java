// Stand-in for the WebRTC engine's video view (no rendering): a plain View that never gets a frame.
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoRenderer.Callbacks {

    public SurfaceViewRenderer(Context context, String name) {
        super(context);
        setContentDescription(name);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void clearImage() {
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public Size getFrameSize() {
        return new Size(0, 0);
    }

    public void release() {
    }
}
