/*
 * Sits between an Android camera capturer and the WebRTC native source. It takes each captured
 * frame, as a byte buffer or a texture, encodes it through MediaCodecVideoEncoder and hands the
 * encoded bytes back to the superclass. A single-thread executor runs the encoder calls, and a 10
 * ms scheduler posts tasks to it that drain encoder output and pull bitrate, key-frame and
 * send-stream updates from NucleusGlobalEncoderController. A one-second stats task uses capture
 * and encode rates, dropped frames and average QP to choose how often to skip frames, which
 * capture size to use and the bitrate multiplier. Size changes go through resetEncoder, which
 * re-initialises encoder and capture format. onCaptureFormatsAvailable builds the resolution list
 * and creates the encoder, so it must run before frames are encoded.
 */
package org.webrtc;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NucleusCapturerObserver extends VideoCapturer.AndroidVideoTrackSourceObserver {
  private static final String     TAG = "NucleusCapturerObserver";
  // manage resolutions
  public class Resolution{
    public Size size;
    public int minKbps;
    public int maxKbps;


    public Resolution(Size size){
      this.size = size;
      // Example: 640x360 is 230400 pixels, above 320*180 = 57600 but within 640*480 = 307200, so
      // it gets 100–1700 kbps; 1280x720 is exactly 921600 and gets 1000–2500 because each test is
      // <=.
      int pixels = size.width * size.height;
      if (pixels <= 320 * 180) {
        this.minKbps = 0;
        this.maxKbps = 600;
      } else if (pixels <= 640 * 480) {
        this.minKbps = 100;
        this.maxKbps = 1700;
      } else if (pixels <= 720 * 720) {
        this.minKbps = 300;
        this.maxKbps = 2000;
      } else if (pixels <= 768 * 768) {
        this.minKbps = 500;
        this.maxKbps = 2000;
      } else if (pixels <= 1280 * 720) {
        this.minKbps = 1000;
        this.maxKbps = 2500;
      } else if (pixels <= 1920 * 1080) {
        this.minKbps = 3000;
        this.maxKbps = 4000;
      } else {
        this.minKbps = 5000;
        this.maxKbps = 6000;
      }
    }
  }
  /**
   * Only capture formats whose width/height equals one of these exactly as doubles are kept;
   * 1280x720 and 720x1280 match, 1280x960 does not.
   */
  private static final double     NEEDED_ASPECT_RATIO_1 = 16d/9;
  private static final double     NEEDED_ASPECT_RATIO_2 = 9d/16;
  /**
   * Held while resolutions is read or replaced; the index fields themselves are also read outside
   * it.
   */
  private Object resolutionsMutex = new Object();
  /**
   * Used until onCaptureFormatsAvailable replaces it; toArray later reuses whatever array is here
   * when the new list fits.
   */
  private Resolution[] resolutions = new Resolution[]{new Resolution(new Size(1280,720)),
                                                      new Resolution(new Size(640, 360))};
  private static final int        MIN_TOLARABLE_FPS = 12;

  /**
   * Receives the figures gathered by the one-second stats task, all as integers.
   */
  public interface NucleusEncoderObserver {
    void onEncoderStats(int enc_fps, int cap_fps, int frame_drop, int kbps, int available_kbps,
                        int width, int height, int avg_qp);
  }
  /**
   * Created and used on executor; null until createEncoder runs and again after dispose.
   */
  private MediaCodecVideoEncoder encoder = null;
  private NucleusEncoderObserver encoderObserver_;
  private EglBase.Context eglContext_ = null;
  private MediaCodecVideoEncoder.VideoCodecType codecType_ = MediaCodecVideoEncoder.VideoCodecType.VIDEO_CODEC_H264;
  private boolean capturing_to_texture_ = true;
  private VideoCapturer capturer_;
  /**
   * Per-second counters filled by the capture and output paths and read, then cleared, by the
   * stats task. The two average fields and last_captured_timestamp survive clear(), so capture
   * deltas continue across seconds and an average keeps last second's value when no frame arrived.
   */
  private class Stats {
    public int captured_frames = 0;
    public long last_captured_timestamp = 0;
    public long captured_time_ms = 0;
    public long avrage_captured_delta_ms = 0;
    public int encoded_frames = 0;
    public long encode_time_ms = 0;
    public long avrage_encode_time_ms = 0;
    public int frames_dropped = 0;
    public int afterClear = 0;
    public int accumulate_qp = 0;
    public int qp_samples = 0;

    /**
     * The first call only sets the baseline, so N calls count N-1 deltas; timestamps are
     * elapsedRealtime milliseconds from processCapturedFrame.
     */
    public void frameCaptured(long timestamp) {
      if(last_captured_timestamp != 0) {
        ++captured_frames;
        long delta = timestamp - last_captured_timestamp;
        captured_time_ms += delta;
      }
      last_captured_timestamp = timestamp;
    }

    public void frameEncoded(long took) {
      ++encoded_frames;
      encode_time_ms += took;
    }

    public void frameDropped() {
      ++frames_dropped;
    }

    public void addQpSample(int qp) {
      accumulate_qp += qp;
      ++qp_samples;
    }

    /**
     * Integer mean, 0 with no samples; samples 30 and 33 give 31.
     */
    public int qpAverage() {
      return qp_samples > 0 ? (accumulate_qp/qp_samples) : 0;
    }

    public void clear() {
      captured_frames = 0;
      captured_time_ms = 0;
      encoded_frames = 0;
      encode_time_ms = 0;
      frames_dropped = 0;
      afterClear = 0;
      accumulate_qp = 0;
      qp_samples = 0;
    }
  }

  static final private int        kFrameDiffThresholdMs = 30 * 1000;
  static final private int        kMinKeyFrameInterval = 30;

  private Stats stats_ = new Stats();

  /**
   * kbps_ is the base rate; the rate actually set on the encoder is kbps_ times kbps_multiplier_.
   * requested_kbps_ holds a pending target from the global controller, 0 when none is pending.
   */
  private int kbps_ = 300;
  private int fps_ = 30;
  private int requested_kbps_ = 0;
  private int requested_frame_rate_ = 30;
  private int available_kbps_ = 0;
  /**
   * Moved in steps by the stats task from average QP; 1000 kbps with a multiplier of 1.2 is set as
   * 1200.
   */
  private float kbps_multiplier_ = 1;
  private static final float BITRATE_MULTIPLIER_STEPS = 0.2f;
  private float kbps_multiplier_steps_ = BITRATE_MULTIPLIER_STEPS;
  /**
   * Per-codec override for kbps_multiplier_steps_, looked up by codec name in createEncoder.
   */
  private static final HashMap<String,Float> SPECIFIC_MULTIPLIERS_STEPS = new HashMap<String,Float>(1);
  private int rotation_;
  private int frames_received_since_last_key_ = 0;
  /**
   * -1 means no key-frame time has been recorded.
   */
  private long last_key_frame_sent_ms_ = -1;
  private int key_frame_requests_ = 0;
  private boolean send_key_frame_ = false;
  /**
   * Encoder presentation timestamp in microseconds; advanced by each frame's capture delta,
   * dropped frames included, and zeroed by resetEncoder.
   */
  private long current_timestamp_us_ = 0;
  /**
   * Holds the previous frame's SystemClock.elapsedRealtime() value in milliseconds; 0 until the
   * first frame passes the size check.
   */
  private long prev_captured_timestamp_us_ = 0;
  private boolean is_first_frame_ = true;
  /**
   * executor runs the encoder calls; encoderOutputScheduler ticks every 10 ms, statsScheduler
   * every second, and miscScheduler runs delayed work such as clearing resetting_encoder_.
   */
  private ScheduledExecutorService encoderOutputScheduler;
  private ScheduledExecutorService statsScheduler;
  private ExecutorService executor;
  private ScheduledExecutorService miscScheduler;

  /**
   * A frame is dropped when more than this many frames await output, that is at 3 queued FrameInfo
   * entries.
   */
  private static final int MAX_ENCODER_Q_SIZE = 2;
  /**
   * FIFO of metadata for frames given to the encoder; deliverPendingOutputs pairs each output with
   * the head entry, taking outputs to come back in input order.
   */
  private ConcurrentLinkedQueue<FrameInfo> framesInfos;
  private int consecutive_full_queue_frame_drops_ = 0;
  /**
   * At 30 fps, 60 drops in a row is about two seconds of a full queue before a reset.
   */
  private static final int ENCODER_STALL_FRAMEDROP_THRESHOLD = 60;
  private int scaled_fps_ = 30;
  /**
   * Index into resolutions of the current capture and encode size; -1 means none chosen and
   * currResolution returns 1280x720. The stats task steps it up to shrink and down to grow.
   */
  private int scaled_resolution_index_ = -1;
  private int default_resolution_index_ = -1;
  private Size encoded_and_captured_resolution = new Size(0,0);

  /**
   * When drop_frame_every_ is N > 0, one frame is skipped and then N frames pass, so one in N+1 is
   * skipped; left_to_drop_frame_ counts those N down. N = 20 skips 1 of every 21 frames.
   */
  private int drop_frame_every_ = 0;
  private int left_to_drop_frame_ = 0;

  private static final int MAX_QP = 35;
  private static final int MIN_QP = 10;
  private static final int OPTIMAL_QP = 25;
  private static final int MAX_DROPPED_FOR_SPATIAL_SCALE = 16;
  private static final int TOLARABLE_FPS_FOR_SPATIAL_SCALE = 20;
  private static final int MIN_KBITRATE_FOR_TEMPORAL_SCALE = 120;
  private static final int SPATIAL_SCALE_SENSITIVITY_IN_SECONDS = 5;
  private static final int NO_NEED_FOR_TEMPORAL_SCALE_SENSITIVITY_IN_SECONDS = 5;
  private static final int KEY_FRAMES_REQUESTS_PER_SECOND_TO_SPATIAL_SCALE = 2;

  /**
   * Counts of consecutive stats ticks asking for a size change or for no frame skipping; a change
   * happens only once a count passes its 5-tick threshold.
   */
  private int consecutive_spacial_scale_increase_need = 0;
  private int consecutive_spacial_scale_decrease_need = 0;
  private int consecutive_no_need_for_temporal_scale = 0;
  /**
   * Set in resetEncoder and cleared 30 ms later on miscScheduler; while set, processCapturedFrame
   * drops incoming frames.
   */
  private AtomicBoolean resetting_encoder_ = new AtomicBoolean(false);
  /**
   * True while the global controller reports at least one send stream; updated every 10 ms on
   * executor. Frames arriving while it is false are returned unencoded.
   */
  private boolean encoder_active_ = false;

  /**
   * Starts the threads at once; the encoder itself is created from onCaptureFormatsAvailable
   * unless an index was already chosen.
   */
  public NucleusCapturerObserver(long nativeSource, VideoCapturer capturer, NucleusEncoderObserver encoderObserver, EglBase.Context eglBaseContext) {
    super(nativeSource);
    Logging.d(TAG, "constructor = got egl context: " + eglBaseContext);
    capturer_ = capturer;
    encoderObserver_ = encoderObserver;
    eglContext_ = eglBaseContext;

    executor = Executors.newSingleThreadExecutor();
    miscScheduler = Executors.newSingleThreadScheduledExecutor();
    encoderOutputScheduler = Executors.newSingleThreadScheduledExecutor();
    encoderOutputScheduler.scheduleAtFixedRate(new Runnable(){
      @Override
      public void run() {
        // Posted to executor so this work runs in order with the encode calls.
        executor.execute(new Runnable() {
          @Override
          public void run() {
            if(encoder != null) {
              if(encoder_active_) {
                deliverPendingOutputs();

                // Controller bitrate is in bps and rounded to kbps: (1,499,600+500)/1000 = 1500. A
                // new value is kept only when nothing is pending or it is lower, so within one
                // stats second the lowest request wins.
                if (NucleusGlobalEncoderController.GetGlobal().needUpdate()) {
                  int bitrate = NucleusGlobalEncoderController.GetGlobal().bitrate();
                  int frameRate = NucleusGlobalEncoderController.GetGlobal().frameRate();
                  if (bitrate > 0) {
                    int newkbps = (bitrate+500)/1000;
                    if(requested_kbps_ == 0 || requested_kbps_ > newkbps) {
                      available_kbps_ = newkbps;
                      requested_kbps_ = newkbps;
                      requested_frame_rate_ = frameRate;
                    }
                  }
                }

                // Requests are only counted here; the stats task feeds the count to spatial
                // scaling and turns it into send_key_frame_.
                if (NucleusGlobalEncoderController.GetGlobal().isKeyFrameNeeded()) {
                  ++key_frame_requests_;
                }
              }
              int numOfSendStreams = NucleusGlobalEncoderController.GetGlobal().getSendStreamsNumber();
              // When the last send stream goes away, size returns to the default, the rate to 0
              // and the encoder is reset, so the next session starts from defaults.
              if(encoder_active_ && numOfSendStreams == 0) {
                scaled_resolution_index_ = default_resolution_index_;
                kbps_ = 0;
                requested_kbps_ = 0;
                resetEncoder();
              }
              encoder_active_ = numOfSendStreams > 0;
            }
          }
        });
      }
    }, 10,10, TimeUnit.MILLISECONDS);

    statsScheduler = Executors.newSingleThreadScheduledExecutor();
    statsScheduler.scheduleAtFixedRate(new Runnable(){
      @Override
      public void run() {
        // Figures are computed only while sending; the counters are cleared every tick either way.
        if(encoder_active_) {
          if (stats_.captured_frames > 0) {
            stats_.avrage_captured_delta_ms = stats_.captured_time_ms / stats_.captured_frames;
          }
          if (stats_.encoded_frames > 0) {
            stats_.avrage_encode_time_ms = stats_.encode_time_ms / stats_.encoded_frames;
          }
          ++stats_.afterClear;
          // Integer rates from averages: 40 ms average encode time gives enc_fps 25, a 33 ms
          // capture delta gives cap_fps 30. Encode time here is capture-to-output time measured in
          // deliverPendingOutputs.
          int enc_fps = stats_.avrage_encode_time_ms > 0 ? 1000 / (int) stats_.avrage_encode_time_ms : 0;
          int cap_fps = stats_.avrage_captured_delta_ms > 0 ? 1000 / (int) stats_.avrage_captured_delta_ms : 0;

          // Skip more frames when a frame takes longer to encode than the gap between captures, or
          // when the base rate is under 120 kbps.
          boolean needToDropMoreFrames = stats_.avrage_encode_time_ms > stats_.avrage_captured_delta_ms || kbps_ < MIN_KBITRATE_FOR_TEMPORAL_SCALE;
          if (needToDropMoreFrames) {
            // A smaller N skips more. From 0, N becomes enc_fps, which the expression reduces to:
            // cap 30 and enc 20 give N = 20, skipping 1 in 21; each further bad second lowers N by
            // one down to 1, which skips every other frame.
            if (drop_frame_every_ > 1) {
              drop_frame_every_--;
            } else if (drop_frame_every_ == 0) {
              drop_frame_every_ = cap_fps - (cap_fps - enc_fps);
            }
            consecutive_no_need_for_temporal_scale = 0;
          } else if(enc_fps - cap_fps > NO_NEED_FOR_TEMPORAL_SCALE_SENSITIVITY_IN_SECONDS) {
            ++consecutive_no_need_for_temporal_scale;
            if(consecutive_no_need_for_temporal_scale > NO_NEED_FOR_TEMPORAL_SCALE_SENSITIVITY_IN_SECONDS) {
              drop_frame_every_ = 0;
              consecutive_no_need_for_temporal_scale = 0;
            }
          } else  {
            if (drop_frame_every_ > 0) {
              ++drop_frame_every_;
            }
            consecutive_no_need_for_temporal_scale = 0;
          }

          // Spatial scaling is skipped while the base rate is 0, as after all send streams
          // stopped.
          if (kbps_ > 0) {
            spatailScaleByStats(key_frame_requests_);
          }

          // Any request this second makes the next encoded frame a key frame; the count restarts
          // each tick.
          if (key_frame_requests_ > 0) {
            send_key_frame_ = true;
          }
          key_frame_requests_ = 0;

          int qp_avg = stats_.qpAverage();
          // Rates are recomputed when a target is pending or average QP is outside 10–35; once
          // inside, QP from 10 to 24 still lowers the multiplier by half a step.
          if(requested_kbps_ != 0 || (qp_avg != 0 && (qp_avg > MAX_QP || qp_avg < MIN_QP))) {
            if(encoder != null) {
              int kbps_adjusted_to_res = kbps_;

              if(requested_kbps_ > 0) {
                kbps_adjusted_to_res = bestKbpsForCurrResolution(requested_kbps_);
                requested_kbps_ = 0;
              }

              // QP above 35 adds a step (0.2 unless overridden); QP below 10 takes off a step and
              // 10–24 half a step, both only while the multiplier exceeds one step, so it stays
              // above 0.
              float multiplier = kbps_multiplier_;
              if(qp_avg != 0) {
                if (qp_avg > MAX_QP) {
                  multiplier = kbps_multiplier_ + kbps_multiplier_steps_;
                } else if (qp_avg < MIN_QP && kbps_multiplier_ > kbps_multiplier_steps_) {
                  multiplier = kbps_multiplier_ - kbps_multiplier_steps_;
                } else if (qp_avg < OPTIMAL_QP && kbps_multiplier_ > kbps_multiplier_steps_) {
                  multiplier = kbps_multiplier_ - (kbps_multiplier_steps_/2);
                }
              }

              // set rates
              if (kbps_ != kbps_adjusted_to_res || kbps_multiplier_ != multiplier) {
                kbps_ = kbps_adjusted_to_res;
                kbps_multiplier_ = multiplier;
                // Posted to executor so setRates runs in order with encode calls; it reads kbps_
                // and kbps_multiplier_ when it runs.
                executor.execute(new Runnable() {
                  @Override
                  public void run() {
                    int rate = (int) (kbps_ * kbps_multiplier_);
                    encoder.setRates(rate, fps_);
                  }
                });
              }
            }
          }


          Size res = currResolution();

          int qp_al = stats_.qpAverage();

          Logging.d(TAG, "NUCLEUS ENCODER - enc fps: " + enc_fps + ", cap fps: " + cap_fps + ", drop: " + stats_.frames_dropped +
                  ", kbps: " + kbps_ + ", available: " + available_kbps_ + ", res: " + res.width + "x" + res.height + ", QP: " + qp_al + ", adj: " + kbps_multiplier_);

          if (encoderObserver_ != null) {
            encoderObserver_.onEncoderStats(enc_fps, cap_fps, stats_.frames_dropped, kbps_, available_kbps_, res.width, res.height, qp_al);
          }
        }
        stats_.clear();
      }
    }, 1,1, TimeUnit.SECONDS);

    framesInfos = new ConcurrentLinkedQueue<>();

    // scaled_resolution_index_ starts at -1, so this only posts createEncoder if an index was
    // already chosen.
    if(scaled_resolution_index_ != -1) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          createEncoder();
        }
      });
    }
  }

  /**
   * Release is queued on executor behind any pending encode work; the executors are shut down
   * after a 100-microsecond delay on miscScheduler, which then shuts itself down.
   */
  public void dispose() {
    Logging.d(TAG, "dispose");
    capturer_ = null;
    encoderObserver_ = null;
    eglContext_ = null;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (encoder != null) {
          encoder.release();
        }
        encoder = null;
      }
    });
    miscScheduler.schedule(new Runnable() {
      @Override
      public void run() {
        executor.shutdown();
        encoderOutputScheduler.shutdown();
        statsScheduler.shutdown();
        executor = null;
        encoderOutputScheduler = null;
        framesInfos.clear();
        miscScheduler.shutdown();
        miscScheduler = null;
      }
    }, 100, TimeUnit.MICROSECONDS);
  }

  @Override
  public void onCapturerStarted(boolean success) {
    Logging.d(TAG, "onCapturerStarted - success: " + success);
    super.onCapturerStarted(success);
  }

  @Override
  public void onCapturerStopped() {
    Logging.d(TAG, "onCapturerStopped");
    super.onCapturerStopped();
  }

  /**
   * Runs on executor. Keeps only 16:9 and 9:16 formats in the order given and makes the last
   * 640-wide one the default, or the last kept entry when there is none. The new size is applied
   * only while not sending; then a missing encoder is created, or an active one is reset if its
   * size changed.
   */
  @Override
  public void onCaptureFormatsAvailable(final List<CameraEnumerationAndroid.CaptureFormat> supportedFormats) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        Logging.d(TAG, "onCaptureFormatsAvailable - got " + supportedFormats.size() + " formats. need aspectRatios: " + NEEDED_ASPECT_RATIO_1 + " and " + NEEDED_ASPECT_RATIO_2);
        ArrayList<Resolution> newResolutions = new ArrayList<>();
        int default_index = -1;
        for (CameraEnumerationAndroid.CaptureFormat format : supportedFormats) {
          Logging.d(TAG, "    checking format: " + format.toString());
          double aspectRatio = (double)format.width/(double)format.height;
          if(aspectRatio == NEEDED_ASPECT_RATIO_1 || aspectRatio == NEEDED_ASPECT_RATIO_2) {
            Logging.d(TAG, "       adding.");
            newResolutions.add(new Resolution(new Size(format.width, format.height)));
            if(format.width == 640) {
              default_index = newResolutions.size()-1;
            }
          }
        }

        synchronized (resolutionsMutex) {
          default_resolution_index_ = default_index!= -1 ? default_index : (newResolutions.size()-1);
          if(!encoder_active_) {
            // Uses the local index, so with no 640-wide format the index becomes -1 and
            // currResolution returns 1280x720.
            scaled_resolution_index_ = default_index;
          }
          // toArray copies into the current array when the list fits and nulls the slot after the
          // last entry, so resolutions.length can exceed the number of formats kept; the lookups
          // check for that null.
          resolutions = newResolutions.toArray(resolutions);
        }

        if(encoder == null) {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              createEncoder();
            }
          });
        } else if(encoder_active_) {
          if(!encoded_and_captured_resolution.equals(currResolution())) {
            executor.execute(new Runnable() {
              @Override
              public void run() {
                resetEncoder();
              }
            });
          }
        }
      }
    });
  }

  @Override
  public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp){
    // Byte-buffer frames make later encoder set-ups use buffer input; texture frames switch them
    // back to a texture with the EGL context.
    capturing_to_texture_ = false;
    processCapturedFrame(width, height, rotation, timeStamp, data, 0, null, null);
  }

  @Override
  public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp, SurfaceTextureHelper surfaceTextureHelper){
    capturing_to_texture_ = true;
    processCapturedFrame(width, height, rotation, timestamp, null, oesTextureId, transformMatrix, surfaceTextureHelper);
  }

  @Override
  public void onCapturerDisposed() {
    Logging.d(TAG, "onCapturerDisposed");
    dispose();
  }

  /**
   * Returns the array length, which can include the null slot left by toArray.
   */
  private int numOfResolutions() {
    int returnNum = 1;
    synchronized (resolutionsMutex) {
      returnNum = resolutions.length;
    }
    return returnNum;
  }

  /**
   * With no index chosen, returns 1280x720. An out-of-range or null slot moves the index to the
   * default and queues a reset; the size is then read at that index.
   */
  private Size currResolution(){
    Size returnSize = new Size(1280, 720);
    if(scaled_resolution_index_ != -1) {
      synchronized (resolutionsMutex) {
        if(scaled_resolution_index_ >= resolutions.length || resolutions[scaled_resolution_index_] == null) {
          scaled_resolution_index_ = default_resolution_index_;
          executor.execute(new Runnable() {
            @Override
            public void run() {
              resetEncoder();
            }
          });
        }
        returnSize = resolutions[scaled_resolution_index_].size;
      }
    }
    return returnSize;
  }

  /**
   * Example: a pending 800 kbps while the entry at index-1 is 1280x720 gives 1000, that entry's
   * minimum; 2000 kbps at index 0 has no such entry and gives min(2000, 2500) = 2000.
   */
  private int bestKbpsForCurrResolution(int kbps){
    int minForNextLower = minKbpsForNextResolution();
    int resKbps = maxKbpsForCurrResolution(kbps);
    return (minForNextLower > 0 && kbps < minForNextLower) ? minForNextLower : resKbps;
  }

  /**
   * Caps the rate at the current entry's maxKbps; with no valid entry the request passes
   * unchanged.
   */
  private int maxKbpsForCurrResolution(int kbps) {
    int returnValue = kbps;
    if(scaled_resolution_index_ != -1) {
      synchronized (resolutionsMutex) {
        if(resolutions.length > scaled_resolution_index_ && resolutions[scaled_resolution_index_] != null) {
          returnValue = Math.min(kbps, resolutions[scaled_resolution_index_].maxKbps);
        }
      }
    }
    return returnValue;
  }

  /**
   * 100 kbps when no valid entry is selected.
   */
  private int minKbpsForCurrResolution() {
    int returnValue = 100;
    if(scaled_resolution_index_ != -1) {
      synchronized (resolutionsMutex) {
        if(resolutions.length > scaled_resolution_index_ && resolutions[scaled_resolution_index_] != null) {
          returnValue = resolutions[scaled_resolution_index_].minKbps;
        }
      }
    }
    return returnValue;
  }

  /**
   * Minimum of the entry at index-1, the one a scale-up moves to; 0 at index 0 or -1, which lets
   * checks against available_kbps_ pass.
   */
  private int minKbpsForNextResolution() {
    int returnValue = 0;
    if(scaled_resolution_index_ > 0) {
      int resolutionIndex = scaled_resolution_index_-1;
      synchronized (resolutionsMutex) {
        if(resolutions.length > resolutionIndex && resolutions[resolutionIndex] != null) {
          returnValue = resolutions[resolutionIndex].minKbps;
        }
      }
    }
    return returnValue;
  }

  /**
   * Kept per frame given to the encoder, so the matching output goes out with its capture
   * timestamps, size and rotation.
   */
  private class FrameInfo {
    public long rtp_timestamp_ms;
    public long render_timestamp_ms;
    public long captured_timesamp_ms;
    public int width;
    public int height;
    public int rotation;

    public FrameInfo(long rtp_timestamp_ms,long render_timestamp_ms, long captured_timesamp_ms, int width, int height, int rotation) {
      this.rtp_timestamp_ms = rtp_timestamp_ms;
      this.render_timestamp_ms = render_timestamp_ms;
      this.captured_timesamp_ms = captured_timesamp_ms;
      this.width = width;
      this.height = height;
      this.rotation = rotation;
    }
  }

  /**
   * Filters frames, translates timestamps through the superclass, then posts an output drain and
   * the encode to executor. Every early return hands a texture frame back to its
   * SurfaceTextureHelper so it can be reused.
   */
  private void processCapturedFrame(final int width, final int height, final int rotation, long timeStamp,
                                    final byte[] data, final int oesTextureId, final float[] texture_transform_matrix, final SurfaceTextureHelper surfaceTextureHelper){
    if(!encoder_active_) {
      if(surfaceTextureHelper != null) {
        surfaceTextureHelper.returnTextureFrame();
      }
      return;
    }
    Size res = currResolution();
    if(resetting_encoder_.get() || width != res.width || height != res.height) {
      Logging.w(TAG, "DROPPING FRAME BECAUSE RESSETING ENCODER OR RESOLUTION DOESN'T MATCH - resetting Encoder: " + resetting_encoder_.get() + ", frame: " + width + " x " + height + ", curr: " + res.width + " x " + res.height);
      if(surfaceTextureHelper != null) {
        surfaceTextureHelper.returnTextureFrame();
      }
      return;
    }
    long capturedTimeStamp = SystemClock.elapsedRealtime();
    long captured_delta = 0;
    // captured_delta is in microseconds: a 33 ms gap gives 33000; the first frame assumes
    // 1,000,000/fps_, 33333 at 30 fps.
    if(prev_captured_timestamp_us_ != 0) {
      captured_delta = TimeUnit.MILLISECONDS.toMicros(capturedTimeStamp - prev_captured_timestamp_us_);
    } else {
      captured_delta = TimeUnit.SECONDS.toMicros( 1 ) / fps_;
    }
    prev_captured_timestamp_us_ = capturedTimeStamp;
    stats_.frameCaptured(capturedTimeStamp);
    // A null byte array means texture input. The I420 array for 640x360 is 640*360*3/2 = 345600
    // bytes.
    boolean encoding_from_texture = data == null;
    final byte[] i420Data = encoding_from_texture ? null : new byte[width * height * 3/2];
    // Filled by the superclass with the two timestamps stored in FrameInfo; both left at 0 is
    // treated as a drop below.
    final long[] returnedTimestamps = new long[]{0,0};
    if(encoding_from_texture) {
      super.onTextureFrameCapturedAndNeedsTimestampTranslation(width, height, oesTextureId, texture_transform_matrix, rotation, timeStamp, returnedTimestamps);
    } else {
      super.onByteBufferFrameCapturedAndNeedsConversionToI420(data, width, height, rotation, timeStamp, i420Data, returnedTimestamps);
    }
    if(left_to_drop_frame_ <= 0 && drop_frame_every_ > 0) {
      left_to_drop_frame_ = drop_frame_every_;
      stats_.frameDropped();
      if(surfaceTextureHelper != null) {
        surfaceTextureHelper.returnTextureFrame();
      }
      return;
    }
    if(left_to_drop_frame_ > 0) {
      --left_to_drop_frame_;
    }
    if(returnedTimestamps[0] == 0 && returnedTimestamps[1] == 0) {
      // The timestamp still advances on drops so encoded timestamps keep the real gap.
      current_timestamp_us_ += captured_delta;
      stats_.frameDropped();
      if(surfaceTextureHelper != null) {
        surfaceTextureHelper.returnTextureFrame();
      }
      return;
    }
    if(framesInfos.size() > MAX_ENCODER_Q_SIZE) {
      current_timestamp_us_ += captured_delta;
      ++consecutive_full_queue_frame_drops_;
      stats_.frameDropped();
      Logging.w(TAG, "QUEUE FOR ENCODER TOO LARGE - DROPPING FRAME - dropped: " + consecutive_full_queue_frame_drops_);
      if(consecutive_full_queue_frame_drops_ >= ENCODER_STALL_FRAMEDROP_THRESHOLD) {
        Logging.w(TAG, "ENCODER STUCK - RESETTING...");
        consecutive_full_queue_frame_drops_ = 0;
        executor.execute(new Runnable() {
          @Override
          public void run() {
            resetEncoder();
          }
        });
      }
      if(surfaceTextureHelper != null) {
        surfaceTextureHelper.returnTextureFrame();
      }
      return;
    }
    consecutive_full_queue_frame_drops_ = 0;
    rotation_ = rotation;

    // Draining output before the encode frees codec buffers and shortens framesInfos; executor
    // runs the two tasks in this order.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        deliverPendingOutputs();
      }
    });

    final long delta = captured_delta;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        current_timestamp_us_ += delta;
        boolean encode_status = true;
        int index = -1;
        // Buffer input needs a free codec input slot: -1 skips the frame without a FrameInfo
        // entry, -2 resets the encoder.
        if(!encoding_from_texture) {
          // Dequeue an input buffer first.
          index = encoder.dequeueInputBuffer();
          if (index < 0) {
            encode_status = false;
            if (index == -1) {
              Logging.w(TAG, "NO INPUT BUFFER AVAILABLE FROM ENCODER");
            } else if (index == -2) {
              Logging.e(TAG, "ERROR REQUESTING INPUT BUFFER FROM ENCODER");
              resetEncoder();
            }
          }
        }
        if(encode_status) {
          long now = SystemClock.elapsedRealtime();
          FrameInfo info = new FrameInfo(returnedTimestamps[0], returnedTimestamps[1], capturedTimeStamp, width, height, rotation);
          framesInfos.add(info);
          // A key frame is forced for the first frame and after any request; the flag clears only
          // on a successful encode, so a failed attempt retries as a key frame.
          send_key_frame_ = is_first_frame_ || send_key_frame_;
          ++frames_received_since_last_key_;
          // Periodic key frame: needs a recorded last key time, over 30 s since it, and more than
          // 30 frames since this counter was last reset.
          if(!send_key_frame_ && last_key_frame_sent_ms_ != -1 && now - last_key_frame_sent_ms_ > kFrameDiffThresholdMs) {
            if(frames_received_since_last_key_ > kMinKeyFrameInterval) {
              send_key_frame_ = true;
              frames_received_since_last_key_ = 0;
            }
            last_key_frame_sent_ms_ = now;
          }
          if(send_key_frame_) {
            Logging.d(TAG, "ENCODING KEY FRAME");
          }
          if(encoding_from_texture) {
            encode_status = encoder.encodeTexture(send_key_frame_, oesTextureId, texture_transform_matrix, current_timestamp_us_);
          } else {
            final ByteBuffer buffer = encoder.getInputBuffer(index);
            // Copying into a full-capacity array fills the buffer from the start with zeros past
            // the frame; the length given to the encoder is still the I420 size.
            byte[] cropedData = new byte[buffer.capacity()];
            System.arraycopy(i420Data, 0, cropedData, 0, Math.min(buffer.capacity(), i420Data.length));
            ((Buffer) buffer).rewind();
            buffer.put(cropedData);
            encode_status = encoder.encodeBuffer(send_key_frame_, index, width * height * 3/2, current_timestamp_us_);
          }
          if(encode_status) {
            is_first_frame_ = false;
            send_key_frame_ = false;
          } else {
            Logging.e(TAG, "ERROR ENCODING FRAME");
            resetEncoder();
          }
        }
      }
    });
  }

  /**
   * Runs on executor. Each output is paired with the oldest FrameInfo; with none left, the current
   * size, last rotation and zero timestamps are used. qp[0] after the superclass call and the
   * capture-to-output time feed the stats.
   */
  private void deliverPendingOutputs() {
    boolean needEncoderReset = false;
    while(true) {
      final MediaCodecVideoEncoder.OutputBufferInfo info = encoder.dequeueOutputBuffer();
      if(info == null) {
        break;
      }
      // Index -1 is taken as an encoder failure; the reset is queued so it runs after this drain
      // ends.
      if(info.index == -1) {
        needEncoderReset = true;
        break;
      }

      long rtp_timestamp = 0L;
      long render_timestamp = 0L;
      long captured_time = 0L;
      FrameInfo frameInfo = framesInfos.poll();
      Size res = currResolution();
      int width = res.width;
      int height = res.height;
      int rotation = rotation_;
      if(frameInfo != null) {
        rtp_timestamp = frameInfo.rtp_timestamp_ms;
        render_timestamp = frameInfo.render_timestamp_ms;
        captured_time = frameInfo.captured_timesamp_ms;
        width = frameInfo.width;
        height = frameInfo.height;
        rotation = frameInfo.rotation;
      }
      byte[] payload = new byte[info.buffer.capacity()];
      ((Buffer) info.buffer).rewind();
      info.buffer.get(payload);
      int[] qp = new int[]{0};
      super.onByteBufferFrameCapturedAndEncoded(payload, width, height, rotation, rtp_timestamp, render_timestamp, info.isKeyFrame, qp);
      boolean encoder_ok = encoder.releaseOutputBuffer(info.index);

      long encode_time = SystemClock.elapsedRealtime() - captured_time ;

      stats_.frameEncoded(encode_time);
      stats_.addQpSample(qp[0]);

      if(!encoder_ok) {
        needEncoderReset = true;
        break;
      }
    }

    if(needEncoderReset) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          resetEncoder();
        }
      });
    }
  }

  /**
   * Runs on executor. Asks the capturer for the chosen size at fps_ and initialises at 30 fps,
   * passing the EGL context only for texture capture. encoded_and_captured_resolution changes only
   * on success, so onCaptureFormatsAvailable compares against the last working size.
   */
  private void createEncoder() {
    encoder = new MediaCodecVideoEncoder();
    Size res = currResolution();
    capturer_.changeCaptureFormat(res.width, res.height, fps_);
    Logging.d(TAG, "CREATING ENCODER - context " + eglContext_ + ", should capture to texture: " + capturing_to_texture_);
    EglBase14.Context eglContext = capturing_to_texture_ ? (EglBase14.Context) eglContext_ : null;
    boolean status = encoder.initEncode(codecType_, res.width, res.height, kbps_, 30, eglContext);
    if(!status) {
      Logging.e(TAG, "ERROR INITIALIZING ENCODER.");
    } else {
      String coderName = encoder.getCodecName();
      Logging.d(TAG, "CREATED ENCODER: " + coderName);
      if(SPECIFIC_MULTIPLIERS_STEPS.containsKey(coderName)) {
        kbps_multiplier_steps_ = SPECIFIC_MULTIPLIERS_STEPS.get(coderName);
      }
      encoder.setRates(kbps_, fps_);
      encoded_and_captured_resolution = res;
    }
  }

  /**
   * Runs on executor and reuses the same encoder object: release, then initEncode at the current
   * size and scaled_fps_. Clearing framesInfos drops metadata for outputs that will not come, and
   * stats are cleared so the next tick judges only the new setting.
   */
  private void resetEncoder() {
    resetting_encoder_.set(true);
    Logging.d(TAG, "RESET ENCODER");
    current_timestamp_us_ = 0;
    framesInfos.clear();
    encoder.release();
    Size res = currResolution();
    capturer_.changeCaptureFormat(res.width, res.height, scaled_fps_);
    EglBase14.Context eglContext = capturing_to_texture_ ? (EglBase14.Context) eglContext_ : null;
    encoder.initEncode(codecType_, res.width, res.height, kbps_, scaled_fps_, eglContext);
    encoder.setRates(kbps_, fps_);
    encoded_and_captured_resolution = res;
    Logging.d(TAG, "ENCODER RESET DONE");
    stats_.clear();
    miscScheduler.schedule(new Runnable() {
      @Override
      public void run() {
        resetting_encoder_.set(false);
      }
    }, 30, TimeUnit.MILLISECONDS);
  }


  /**
   * Called each second. More than 2 key-frame requests raise the index at once; too many drops,
   * capture under 12 fps or a current minimum above available_kbps_ raise it after 6 straight
   * ticks; encoding at 20 fps or more with the index-1 minimum affordable lowers it after 6
   * straight ticks.
   */
  private void spatailScaleByStats(int keyFrameRequests) {
    boolean updateRes = false;
    int cap_fps = fps_;
    if(stats_.avrage_captured_delta_ms > 0) {
      cap_fps = 1000/(int)stats_.avrage_captured_delta_ms;
    }

    int enc_fps = fps_;
    if(stats_.avrage_encode_time_ms > 0) {
      enc_fps = 1000/(int)stats_.avrage_encode_time_ms;
    }

    if(keyFrameRequests > KEY_FRAMES_REQUESTS_PER_SECOND_TO_SPATIAL_SCALE) {
      // scale down as fast as possible
      if (scaled_resolution_index_ < (numOfResolutions() - 1)) {
        ++scaled_resolution_index_;
        updateRes = true;
      }
    } else if(stats_.frames_dropped >= MAX_DROPPED_FOR_SPATIAL_SCALE || cap_fps < MIN_TOLARABLE_FPS || minKbpsForCurrResolution() > available_kbps_) {
      ++consecutive_spacial_scale_decrease_need;
      consecutive_spacial_scale_increase_need = 0;
      // to avoid from aggresive scale down when there is no need
      if(consecutive_spacial_scale_decrease_need > SPATIAL_SCALE_SENSITIVITY_IN_SECONDS) {
        if (scaled_resolution_index_ < (numOfResolutions() - 1)) {
          ++scaled_resolution_index_;
          updateRes = true;
        } else {
          Logging.e(TAG, "NUCLEUS SPACIAL SCALE - REACHED THE LIMIT OF VIDEO SCALING!!!!!");
        }
        consecutive_spacial_scale_decrease_need = 0;
      }
    } else {
      // possibly, scale up if capture/encode were good enough for a while
      if(enc_fps >= TOLARABLE_FPS_FOR_SPATIAL_SCALE && minKbpsForNextResolution() <= available_kbps_) {
        ++consecutive_spacial_scale_increase_need;
        consecutive_spacial_scale_decrease_need = 0;
        if (consecutive_spacial_scale_increase_need > SPATIAL_SCALE_SENSITIVITY_IN_SECONDS) {
          if (scaled_resolution_index_ > 0) {
            --scaled_resolution_index_;
            updateRes = true;
          }
          consecutive_spacial_scale_increase_need = 0;
        }
      } else {
        consecutive_spacial_scale_decrease_need = 0;
        consecutive_spacial_scale_increase_need = 0;
      }
    }
    // The new size takes effect through resetEncoder, queued on executor.
    if(updateRes) {
      stats_.clear();
      executor.execute(new Runnable() {
        @Override
        public void run() {
          resetEncoder();
        }
      });
    }
  }
}
