package com.calnorio.communication.interfaces;

public interface NucleusCallStatsListener
{
    /**
     * Reports the local video encoder's stats for the last second: frame rates, dropped frames,
     * bitrates, encoded size and average QP.
     */
    void onCallStats(int potentialEncodeFps,
                     int capturedFps,
                     int framesDropped,
                     int kbps,
                     int availableKbps,
                     int width,
                     int height,
                     int qpAverage);
}
