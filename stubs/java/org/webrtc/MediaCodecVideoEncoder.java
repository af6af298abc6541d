// Stand-in for the WebRTC engine's hardware video encoder (no media): it asks the platform whether
// a hardware H.264 encoder exists, but never encodes; initEncode fails.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.nio.ByteBuffer;

public class MediaCodecVideoEncoder {
    public enum VideoCodecType { VIDEO_CODEC_H264 }

    static class OutputBufferInfo {
        final int index = -1;
        final ByteBuffer buffer = null;
        final boolean isKeyFrame = false;
    }

    /**
     * The engine matches encoder names against a list of known hardware codec prefixes, but this
     * accepts any encoder the platform flags as hardware accelerated that lists video/avc.
     */
    public static boolean isH264HwSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() && info.isHardwareAccelerated()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase("video/avc")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean initEncode(VideoCodecType type, int width, int height, int kbps, int fps, EglBase14.Context sharedContext) {
        return false;
    }

    String getCodecName() {
        return null;
    }

    int dequeueInputBuffer() {
        return -2;
    }

    ByteBuffer getInputBuffer(int index) {
        return null;
    }

    boolean encodeBuffer(boolean isKeyframe, int inputBuffer, int size, long presentationTimestampUs) {
        return false;
    }

    boolean encodeTexture(boolean isKeyframe, int oesTextureId, float[] transformationMatrix, long presentationTimestampUs) {
        return false;
    }

    OutputBufferInfo dequeueOutputBuffer() {
        return null;
    }

    boolean releaseOutputBuffer(int index) {
        return false;
    }

    boolean setRates(int kbps, int frameRate) {
        return false;
    }

    void release() {
    }
}
