package com.calnorio.communication.interfaces;

public interface NucleusCallStatsListener
{
    /**
     * Reports byte and packet counters, both running totals and per-second values, for sent and
     * received traffic.
     */
    void onCallStats(int totalBytesSent,
                     int totalBytesRecieved,
                     int totalBytesRecievedSecond,
                     int totalBytesSentSecond,
                     int totalPacketsSent,
                     int totalPacketsReceived,
                     int totalPacketsSentSecond,
                     int totalPacketsReceivedSecond);
}
