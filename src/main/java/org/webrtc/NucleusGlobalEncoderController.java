/*
 * Holds one shared set of encoder targets: bitrate, frame rate, a pending key-frame request and a
 * count of send streams. Static setters write into the instance that GetGlobal creates on first
 * use, and readers fetch that same instance. The key-frame and update flags clear when read, so
 * each raised flag is reported once.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global NucleusGlobalEncoderController singleton
 * to control load of different encoder instances
 */
class NucleusGlobalEncoderController {

  private static final String TAG = "NucleusGlobalEncoderController";

  private static NucleusGlobalEncoderController instance = null;

  private AtomicInteger numOfSendStreams = new AtomicInteger(0);
  private AtomicBoolean keyFrameNeeded = new AtomicBoolean(false);
  /**
   * Defaults of 300 and 30 apply until setRates is called.
   */
  private AtomicInteger neededBitrate = new AtomicInteger(300);
  private AtomicInteger neededFrameRate = new AtomicInteger(30);
  private AtomicBoolean needUpdate = new AtomicBoolean(false);

  public static NucleusGlobalEncoderController GetGlobal() {
    if(instance == null) {
      instance = new NucleusGlobalEncoderController();
    } return instance;
  }

  public boolean isKeyFrameNeeded() {
    return keyFrameNeeded.getAndSet(false);
  }

  public int bitrate() {
    return neededBitrate.get();
  }

  public int frameRate() {
    return neededFrameRate.get();
  }

  public boolean needUpdate() {
    return needUpdate.getAndSet(false);
  }

  public int getSendStreamsNumber() {
      return numOfSendStreams.get();
  }

  public static void requestKeyFrame(){
    Logging.d(TAG, "KEY FRAME REQUESTED");
    GetGlobal().keyFrameNeeded.set(true);
  }

  public static void setRates(int bitrate, int frameRate) {
    // With rates at 300 and 30, setRates(500, 30) raises the update flag because the bitrate
    // changed; calling setRates(500, 30) again raises nothing.
    int prevBitrate = GetGlobal().neededBitrate.getAndSet(bitrate);
    int prevFrameRate = GetGlobal().neededFrameRate.getAndSet(frameRate);
    if ((prevBitrate != bitrate) || (prevFrameRate != frameRate)) {
      GetGlobal().needUpdate.set(true);
    }
  }

  public static void incrementSendStreamsNumber() {
      int currNum = GetGlobal().numOfSendStreams.incrementAndGet();
      Logging.d(TAG, "Incrementing number of Send Streams to " + currNum);
  }

  public static void decrementSendStreamNumber() {
      // Decrements only when the count read is above zero, so a call at zero leaves it at zero and
      // logs 0.
      int currNum = GetGlobal().numOfSendStreams.get();
      if(currNum > 0) {
          currNum = GetGlobal().numOfSendStreams.decrementAndGet();
      }
      Logging.d(TAG, "Decrementing number of Send Streams to " + currNum);
  }

}
