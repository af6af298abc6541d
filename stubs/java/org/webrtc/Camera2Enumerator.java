// Stand-in for the WebRTC engine's Camera2 enumerator (no media): lists cameras like Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }
}
