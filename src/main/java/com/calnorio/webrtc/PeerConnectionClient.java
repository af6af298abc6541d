/*
 * Sets up and runs WebRTC calls on Android. Static members build one shared PeerConnectionFactory
 * with a local camera and microphone stream. Each instance wraps a PeerConnection to one remote
 * peer and adds that shared stream to it. Negotiation goes from createOffer or createAnswer
 * through onCreateSuccess, which rewrites the SDP, then setLocalDescription and onSetSuccess.
 * onSetSuccess delivers the SDP over the "messaging" data channel or through the events callbacks,
 * and retries every second until delivery succeeds. Data channel messages are JSON strings framed
 * by a 4-byte length and split into chunks; onMessage reassembles them and dispatches them by
 * their "type" field. Per-instance work runs on an instance thread pool, and static capture
 * changes run on a single-thread executor, so createPeerConnectionFactory must run before any
 * instance is constructed.
 */
package com.calnorio.webrtc;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NucleusCapturerObserver;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Peer connection client implementation.
 */
public class PeerConnectionClient implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {

  private static final String TAG = "PeerConnectionClient";
  /**
   * Checked by isDataChannelAvailable; if it were false, every SDP, play-media and user-data
   * message would take the signaling path through the events callbacks instead of sendData.
   */
  private static final Boolean USE_DATA_CHANNEL = true;
  /**
   * Multiplier used by setVideoMaxBitrate to turn kbps into bps, so a 500 kbps limit becomes
   * 500000 bps in each encoding.
   */
  private static final int BPS_IN_KBPS = 1000;

  /**
   * Shared by every instance; isFactoryCreated tests it for null, and the constructor builds
   * nothing unless it is set.
   */
  private static PeerConnectionFactory factory = null;
  /**
   * Read only when createPeerConnectionFactory actually builds the factory, so options set
   * afterwards take effect only after disposeFactory and a new build.
   */
  private static PeerConnectionFactory.Options options = null;
  /**
   * Replaced on every createPeerConnectionFactory call, even when the factory already exists, and
   * read by each constructor to build its RTCConfiguration.
   */
  private static List<PeerConnection.IceServer> iceServers;
  private static MediaConstraints videoConstraints;
  /**
   * Built once together with the factory from the WebRTCParameters flags, and used only to create
   * the shared audio source.
   */
  private static MediaConstraints audioConstraints;

  /**
   * One stream holding the local video track (when a camera opened) and the audio track; each
   * constructor adds it to its connection and closeInternal removes it again.
   */
  private static MediaStream localMediaStream = null;

  // Video capturer.
  private static VideoCapturer videoCapturer = null;
  /**
   * Starts true and becomes false only when capture is started; stopVideoSource and
   * startVideoSource check it so a start or stop is never issued twice in a row.
   */
  private static boolean videoCapturerStopped = true;

  /**
   * Last requested capture size; setCaptureResolution compares against it to skip redundant format
   * changes, and startVideoSource restarts capture at this size.
   */
  private static int currCaptureWidth = 0;
  private static int currCaptureHeight = 0;

  /**
   * Single thread that serializes capture and local track changes; it is null before the factory
   * is built and after disposeFactory, and the static capture methods check it first.
   */
  private static ScheduledExecutorService localPeerExecutor = null;

  private static ParcelFileDescriptor aecDumpFileDescriptor = null;

  /**
   * Used as the label of the local stream and, with a "V" or "A" prefix, of its tracks, so it must
   * be set before createPeerConnectionFactory builds them.
   */
  private static String localPeerId;

  private static boolean preferIsac;
  private static int numberOfCameras;
  /**
   * Starts true and flips on every switchCamera call; it is tracked here rather than read back
   * from the capturer.
   */
  private static boolean cameraIsFacingFront = true;

  public static String GetLocalPeerId(){
    return localPeerId;
  }

  public static void SetLocalPeerId(String value){
    localPeerId = value;
  }

  /**
   * Identifies the remote peer in log lines and is handed back through onPeerConnectionClosed.
   */
  private String remotePeerId;

  public String GetRemotePeerId(){
    return  remotePeerId;
  }

  public void SetRemotePeerId(String value){
    remotePeerId = value;
  }

  /**
   * Compared with String.compareTo in the keep-alive task, which orders character by character, so
   * for example "10.0" sorts before "9.0".
   */
  private String remoteWebRTCEngineVersion = "";


  public String GetRemoteWebRTCEngineVersion(){
    return remoteWebRTCEngineVersion;
  }

  public void SetRemoteWebRTCEngineVersion(String value){
    remoteWebRTCEngineVersion = value;
  }

  /**
   * Address passed to onPeerConnectionSendMessage when the data channel cannot carry a message,
   * and the first part of every log prefix.
   */
  private String signalingServerRemotePeerId = "";

  public String GetSignalingServerRemotePeerId(){
    return signalingServerRemotePeerId;
  }

  public void SetSignalingServerRemotePeerId(String value){
    signalingServerRemotePeerId = value;
  }

  /**
   * Decides whether playMedia creates an offer or asks the remote side, which onSetSuccess branch
   * delivers the SDP, and who sends pings; negotiation and incoming descriptions rewrite it.
   */
  private boolean isInitiator;

  public boolean GetIsInitiator() {
    return isInitiator;
  }

  public void SetIsInitiator(boolean value){
    isInitiator = value;
  }

  public static final String VIDEO_TRACK_TYPE = "video";

  /**
   * Each level maps to the matching android.util.Log call in logPeer.
   */
  private enum PeerLogLevel { D, I, W, E }

  private String selectedIceConnectionDescription = "unknown connection";
  /**
   * Alias of this for use inside the anonymous Runnables; it is only assigned when the constructor
   * finds a factory.
   */
  private PeerConnectionClient me;
  private PeerConnection peerConnection;
  private SessionDescription localSdp;
  private SessionDescription remoteSdp;
  /**
   * Local "messaging" channel that sendData writes to; closeInternal unregisters, disposes and
   * clears it.
   */
  private DataChannel dataChannel;
  /**
   * Non-null only while a message is partly received; its capacity is the length announced in the
   * first 4 bytes.
   */
  private ByteBuffer dataChannelReceivedBuffer = null;
  /**
   * Cached channel state, updated by onDataChannel and onStateChange; isDataChannelAvailable reads
   * this cache, not the live channel.
   */
  private DataChannel.State dataChannelState = DataChannel.State.CLOSED;
  /**
   * Remote candidates that addIceCandidate rejected, retried by drainCandidates; the list object
   * is also the lock around every access.
   */
  private LinkedList<IceCandidate> queuedRemoteCandidates;
  private VideoTrack remoteVideoTrack = null;
  private MediaStream remoteMediaStream = null;
  /**
   * Sender carrying the local video track, found in the constructor; it stays null when no camera
   * was opened.
   */
  private RtpSender videoSender = null;
  private MediaConstraints pcConstraints;
  /**
   * One object reused for every offer and answer; it is rebuilt under its own monitor because
   * playMediaInternal and performNegotiation can run on different pool threads.
   */
  private MediaConstraints negotiationConstraints;
  /**
   * Last ICE state reported to onIceConnectionChange; GetIsIceConnected and canPerformNegotiation
   * read it.
   */
  private PeerConnection.IceConnectionState connectionState = PeerConnection.IceConnectionState.NEW;
  /**
   * System.nanoTime of the last signaling change, used by isAlreadyPerformingJoin to judge whether
   * an offer is still fresh.
   */
  private long lastsignalingStateChangedOn = 0;

  /**
   * Requested directions, copied into the offer constraints by an initiator or mirrored into a
   * peerConnectionPlayMedia message otherwise.
   */
  private NucleusData.MediaDirection videoDirection = NucleusData.MediaDirection.INACTIVE;
  private NucleusData.MediaDirection audioDirection = NucleusData.MediaDirection.INACTIVE;
  /**
   * Whether the last remote SDP says the remote side sends video; each change triggers
   * onRenderingLayoutNeedsToChange.
   */
  private boolean videoShouldPlay = false;
  /**
   * True until the first signaling change; it makes isAlreadyPerformingJoin report a join in
   * progress and keeps performNegotiation from asking for an ICE restart.
   */
  private boolean justCreated = true;
  /**
   * Set once by closeInternal; volatile because pool threads check it before touching the
   * connection.
   */
  private volatile boolean disposed = false;
  /**
   * Forces an IceRestart constraint on the next offer; performNegotiation clears it after each
   * offer or answer request.
   */
  private boolean afterNetworkDisconnect = false;
  /**
   * Cleared by playMedia with booleans and set again once an answer is set or delivered; each real
   * change is reported to appEvents.
   */
  private boolean isAvailableToMediaCommands = true;
  /**
   * Cleared when a ping is sent and set when a pong arrives; still false at the next tick means
   * the remote side stopped answering.
   */
  private boolean didReceivePong = true;
  private Timer statsTimer;
  private PeerConnectionClientEvents events;
  private PeerConnectionClientForAppEvents appEvents = null;
  private boolean audioShouldPlay = false;
  /**
   * Eight-thread executor owned by this instance; closeInternal shuts it down and nulls it, and
   * most posting sites test it for null first.
   */
  private ScheduledThreadPoolExecutor threadPool;
  /**
   * Latched by reportError; once set, candidates and bitrate changes are ignored.
   */
  private boolean isError;

  private static AudioSource localAudioSource = null;
  private static AudioTrack localAudioTrack = null;
  private static VideoSource localVideoSource;
  private static VideoTrack localVideoTrack = null;


  /**
   * The options are only read when createPeerConnectionFactory next builds a factory.
   */
  public static void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options inOptions) {
    options = inOptions;
  }

  /**
   * Audio device settings are applied on every call, but the factory, constraints, local stream,
   * tracks, AEC dump and executor are built only while no factory exists, so a repeated call keeps
   * the first build. With Camera2 selected and texture capture off it returns after creating the
   * factory and stream but before adding tracks or creating the executor.
   */
  public static void createPeerConnectionFactory(final Context context,
                                          final EglBase sharedEglBase,
                                          final List<PeerConnection.IceServer> inIceServers,
                                          final NucleusCapturerObserver.NucleusEncoderObserver encoderObserver) {

    iceServers = inIceServers;
    preferIsac = false;

    videoCapturerStopped = true;
    Log.d(TAG, "Starting WebRTC with Nucleus One Encoder Mode set as: " + WebRTCParameters.nucleusSingleEncoderMode);
    // A failure here is only logged; setup continues.
    if (!PeerConnectionFactory
        .initializeAndroidGlobals(context, true, true,
            WebRTCParameters.videoCodecHwAcceleration,
            WebRTCParameters.nucleusSingleEncoderMode)) {
      Log.e(TAG, "Failed to initializeAndroidGlobals.");
    }

    // 16000 Hz becomes the default sample rate for WebRTC audio devices.
    WebRtcAudioUtils.setDefaultSampleRateHz(16000);
    WebRtcAudioUtils.logDeviceInfo(TAG);

    // OpenSL ES is allowed only when the parameter asks for it and the device is not on
    // WebRtcAudioUtils' blacklist; in every other case the device is blacklisted.
    if (WebRTCParameters.useOpenSLES && !WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
      Log.d(TAG, "Allow OpenSL ES audio if device supports it");
      WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
    } else {
      Log.d(TAG, "Disable OpenSL ES audio even if device supports it");
      WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
    }

    Log.i(TAG, "Is OpenSL ES supported: " + WebRtcAudioUtils.runningOnGingerBreadOrHigher());

    // In this and the next two blocks the disable flag is passed straight through as the argument
    // of the matching setWebRtcBased call.
    if (WebRTCParameters.disableBuiltInEchoCancellation) {
      Log.d(TAG, "Enable built-in AEC if device supports it");
      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
    } else {
      Log.d(TAG, "Disable built-in AEC even if device supports it");
      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
    }
    if (WebRTCParameters.disableBuiltInAGC) {
      Log.d(TAG, "Disable built-in AGC even if device supports it");
      WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
    } else {
      Log.d(TAG, "Enable built-in AGC if device supports it");
      WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
    }
    if (WebRTCParameters.disableBuiltInNS) {
      Log.d(TAG, "Disable built-in NS even if device supports it");
      WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
    } else {
      Log.d(TAG, "Enable built-in NS if device supports it");
      WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
    }

    if (isFactoryCreated() == false) {

      // Field trials are concatenated "Name/Group/" pairs; with FlexFEC on the string becomes
      // "WebRTC-FlexFEC-03/Enabled/WebRTC-Audio-SendSideBwe/Enabled/". They are installed before
      // the factory is constructed below.
      String fieldTrials = "";
      if (WebRTCParameters.videoFlexfecEnabled) {
        fieldTrials += "WebRTC-FlexFEC-03/Enabled/";
        Log.d(TAG, "Enable FlexFEC field trial.");
      }
      fieldTrials += "WebRTC-Audio-SendSideBwe/Enabled/";

      PeerConnectionFactory.initializeFieldTrials(fieldTrials);

      if (options != null) {
        Log.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
      }

      // Recording errors are only logged here; no events callback hears about them.
      WebRtcAudioRecord.setErrorCallback(new WebRtcAudioRecord.WebRtcAudioRecordErrorCallback() {
        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
          Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
        }

        @Override
        public void onWebRtcAudioRecordStartError(String errorMessage) {
          Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorMessage);
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
          Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
        }
      });


      factory = new PeerConnectionFactory(options, encoderObserver);

      // The same shared EGL context is handed over for both video hardware acceleration arguments.
      factory.setVideoHwAccelerationOptions(sharedEglBase.getEglBaseContext(),
          sharedEglBase.getEglBaseContext());

      videoConstraints = new MediaConstraints();
      audioConstraints = new MediaConstraints();

      // Every audio constraint is mandatory and carries the string "true" or "false" taken from
      // the matching parameter.
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("echoCancellation",
                      WebRTCParameters.useEchoCancellation ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googEchoCancellation",
                      WebRTCParameters.useGoogleEchoCancellation ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googEchoCancellation2",
                      WebRTCParameters.useExtendedFilterEchoCancellation ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googDAEchoCancellation",
                      WebRTCParameters.useDelayAgnosticEchoCancellation ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googAutoGainControl",
                      WebRTCParameters.useAutoGainControl ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googAutoGainControl2",
                      WebRTCParameters.useExperimentalAutoGainControl ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googNoiseSuppression",
                      WebRTCParameters.useNoiseSuppression ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googNoiseSuppression2",
                      WebRTCParameters.useExperimentalNoiseSuppression ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("intelligibilityEnhancer",
                      WebRTCParameters.useIntelligibilityEnhancer ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("levelControl",
                      WebRTCParameters.useLevelControl ? "true" : "false"));
      // The peak level is added only with level control on, as Float.toString, so -3.5 becomes
      // "-3.5".
      if (WebRTCParameters.useLevelControl) {
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("levelControlInitialPeakLevelDBFS",
                                              Float.toString(WebRTCParameters.levelControlInitialPeakLevelDBFS)));
      }
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googHighpassFilter",
                      WebRTCParameters.useHighpassFilter ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googTypingNoiseDetection",
                      WebRTCParameters.useTypingNoiseDetection ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googAudioMirroring",
                      WebRTCParameters.useAudioMirroring ? "true" : "false"));
      audioConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("googNoiseReduction",
                      WebRTCParameters.useNoiseReduction ? "true" : "false"));


      localMediaStream = factory.createLocalMediaStream(localPeerId);

      // Camera2 requires capturing to texture.
      if (WebRTCParameters.useCamera2) {
        if (!WebRTCParameters.captureToTexture) {
          Logging.e(TAG, "Camera2 only supports capturing to texture. Either disable Camera2 or "
                  + "enable capturing to texture in the WebRTC Parameters.");
          // Returning here leaves factory non-null, so isFactoryCreated reports true while
          // localPeerExecutor stays null and no tracks exist.
          return;
        }
        Logging.d(TAG, "Creating capturer using camera2 API.");
        createCapturer(new Camera2Enumerator(context));
      } else {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        createCapturer(new Camera1Enumerator(WebRTCParameters.captureToTexture));
      }

      // A missing camera only skips the video track; the audio track is still created below.
      if (videoCapturer != null) {

        localVideoSource = factory.createVideoSource(videoCapturer);
        // start capturing, but only if not in single encoder mode
        if(!WebRTCParameters.nucleusSingleEncoderMode) {
          // In single encoder mode capture stays stopped here, and startVideoSource later starts
          // it at currCaptureWidth by currCaptureHeight.
          videoCapturer.startCapture(NucleusData.MAX_VIDEO_WIDTH, NucleusData.MAX_VIDEO_HEIGHT, NucleusData.MAX_VIDEO_FPS);
          videoCapturerStopped = false;
        }

        // Track id is "V" plus the local peer id, so peer "abc" gives "Vabc"; the audio track
        // below gets "Aabc".
        localVideoTrack = factory.createVideoTrack(String.format("V%s", localPeerId), localVideoSource);
        localVideoTrack.setEnabled(true);
        localMediaStream.addTrack(localVideoTrack);

      } else {
        Logging.e(TAG, "FAILED TO OPEN CAMERA.");
      }

      Logging.d(TAG, "Creating audio source - audioConstraints: " + audioConstraints.toString());
      localAudioSource = factory.createAudioSource(audioConstraints);

      localAudioTrack = factory.createAudioTrack(String.format("A%s", localPeerId), localAudioSource);
      localAudioTrack.setEnabled(true);
      localMediaStream.addTrack(localAudioTrack);


      // The dump goes to Download/audio.aecdump under external storage and is truncated each time;
      // failing to open it is only logged.
      if (WebRTCParameters.aecDump) {
        try {
          aecDumpFileDescriptor = ParcelFileDescriptor.open(
                  new File(Environment.getExternalStorageDirectory().getPath() + File.separator
                          + "Download/audio.aecdump"),
                  ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                          | ParcelFileDescriptor.MODE_TRUNCATE);
          factory.startAecDump(aecDumpFileDescriptor.getFd(), -1);
        } catch (IOException e) {
          Logging.e(TAG, "Can not open aecdump file", e);
        }
      }

      if (localPeerExecutor == null) {
        localPeerExecutor = Executors.newSingleThreadScheduledExecutor();
      }

      // The initial size depends on whether capture started: maximum when it runs, minimum when it
      // stayed stopped, as in single encoder mode.
      currCaptureWidth = videoCapturerStopped ? NucleusData.MIN_VIDEO_WIDTH : NucleusData.MAX_VIDEO_WIDTH;
      currCaptureHeight = videoCapturerStopped ? NucleusData.MIN_VIDEO_HEIGHT : NucleusData.MAX_VIDEO_HEIGHT;

    }
    Logging.d(TAG, "Peer connection factory created.");
  }

  /**
   * Each matching device overwrites videoCapturer, so with two front cameras the later one listed
   * is used. The non-front pass runs only if the front pass found nothing, which relies on
   * videoCapturer being null on entry, as it is at start and after disposeFactory.
   */
  private static void createCapturer(CameraEnumerator enumerator) {
    final String[] deviceNames = enumerator.getDeviceNames();

    // First, try to find front facing camera
    Logging.d(TAG, "Looking for front facing cameras.");
    for (String deviceName : deviceNames) {
      if (enumerator.isFrontFacing(deviceName)) {
        Logging.d(TAG, "Creating front facing camera capturer.");
        videoCapturer = enumerator.createCapturer(deviceName, null /* CameraEventsHandler */);
      }
    }

    if (videoCapturer == null) {
      // Front facing camera not found, try something else
      Logging.d(TAG, "Looking for other cameras.");
      for (String deviceName : deviceNames) {
        if (!enumerator.isFrontFacing(deviceName)) {
          Logging.d(TAG, "Creating other camera capturer.");
          videoCapturer = enumerator.createCapturer(deviceName, null /* CameraEventsHandler */);
        }
      }
    }
  }


  public static boolean isFactoryCreated() {
    return factory != null;
  }

  /**
   * Releases the static media objects, sources and capturer before the factory that made them,
   * then shuts the executor down, which still runs tasks already queued. Close peers first:
   * closeInternal removes the shared stream only while localMediaStream is non-null. An
   * interrupted stopCapture is rethrown as RuntimeException and ends the teardown at that point.
   */
  public static void disposeFactory() {
      localMediaStream = null;
      Log.d(TAG, "Closing audio source.");
      if (localAudioSource != null) {
        localAudioSource.dispose();
        localAudioSource = null;
      }

      Log.d(TAG, "Stopping capture.");
      if (videoCapturer != null) {
        try {
          videoCapturer.stopCapture();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }

        videoCapturer.dispose();
        videoCapturer = null;
      }

      Log.d(TAG, "Closing video source.");
      if (localVideoSource != null) {
        localVideoSource.dispose();
        localVideoSource = null;
      }

      localVideoTrack = null;
      localAudioTrack = null;

      if (factory != null) {
        if (WebRTCParameters.aecDump) {
          factory.stopAecDump();
        }

        factory.dispose();
        factory = null;
      }

      if (localPeerExecutor != null) {
        localPeerExecutor.shutdown();
      }

      localPeerExecutor = null;
  }

  /**
   * Runs on localPeerExecutor so it stays ordered with capture changes; the track is shared, so
   * every connection is muted or unmuted at once.
   */
  public static void enableAudioCapturing(final boolean enabled) {

    if (localPeerExecutor != null) {
      localPeerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          localAudioTrack.setEnabled(enabled);
        }
      });
    } else {
      Log.e(TAG, "enableAudioCapturing was Called When WebRTC didn't start yet.");
    }

  }

  // Applies the maximum bitrate to all encodings of the video sender; null removes the limit.
  private void setVideoMaxBitrate(final Integer maxBitrateKbps) {
    // Does nothing without a connection or video sender, or after an error has been latched.
    threadPool.execute(new Runnable() {
      @Override
      public void run() {
        if (peerConnection != null && videoSender != null && !isError) {
          logPeer(PeerLogLevel.D, "Requested max video bitrate: " + String.valueOf(maxBitrateKbps));
          if (videoSender == null) {
            logPeer(PeerLogLevel.W, "Sender is not ready.");
          } else {
            RtpParameters parameters = videoSender.getParameters();
            // With no encodings nothing is applied, and the limit is not kept for later.
            if (parameters.encodings.size() == 0) {
              logPeer(PeerLogLevel.W, "RtpParameters are not ready.");
            } else {
              for (RtpParameters.Encoding encoding : parameters.encodings) {
                // For example, 800 kbps is written as 800000 bps on every encoding.
                encoding.maxBitrateBps = maxBitrateKbps == null ? null
                        : Integer.valueOf(maxBitrateKbps.intValue() * BPS_IN_KBPS);
              }
              // A failed setParameters is logged, and the "Configured" line is still printed after
              // it.
              if (!videoSender.setParameters(parameters)) {
                logPeer(PeerLogLevel.E, "RtpSender.setParameters failed.");
              }
              logPeer(PeerLogLevel.D, "Configured max video bitrate to: " + String.valueOf(maxBitrateKbps));
            }
          }
        }
      }
    });
  }

  /**
   * First video track of the most recent remote stream; null before onAddStream or onTrackAdded
   * and after onRemoveStream.
   */
  public VideoTrack GetVideoTrack() {
    VideoTrack returnedTrack = null;
    if (remoteMediaStream != null && remoteMediaStream.videoTracks.size() > 0 ) {
       returnedTrack = remoteMediaStream.videoTracks.get(0);
    }
    return returnedTrack;
  }

  public static VideoTrack GetLocalVideoTrack() {
    return localVideoTrack;
  }


  /**
   * Peer connection events.
   */
  public interface PeerConnectionClientEvents {
    /**
     * Callback fired once local SDP is created and set.
     */
    Boolean onOfferIsReady(final SessionDescription sdp, final PeerConnectionClient peer);
    /**
     * As with onOfferIsReady, returning false makes onSetSuccess try again one second later;
     * returning true here also marks the peer available to media commands and drains queued
     * candidates.
     */
    Boolean onAnswerIsReady(final SessionDescription sdp, final PeerConnectionClient peer);

    /**
     * Callback fired once local Ice candidate is generated.
     */
    void onIceCandidate(final IceCandidate candidate, final PeerConnectionClient peer);

    /**
     * Callback fired once local ICE candidates are removed.
     */
    void onIceCandidatesRemoved(final IceCandidate[] candidates, final PeerConnectionClient peer);

    /**
     * Callback fired once connection is established (IceConnectionState is
     * CONNECTED).
     */
    void onIceConnected(final PeerConnectionClient peer);

    /**
     * Callback fired once connection is closed (IceConnectionState is
     * DISCONNECTED).
     */
    void onIceDisconnected(final PeerConnectionClient peer);

    /**
     * Callback fired once connection is closed (IceConnectionState is
     * FAILED).
     */
    void onIceFailed(final PeerConnectionClient peer);

    /**
     * Callback fired once connection hard reset is needed.
     */
    void onPeerConnectionNeedsHardReset(final PeerConnectionClient peer);

    /**
     * Callback fired once new message arrives on peer connection.
     */
    void onPeerConnectionMessage(final String message, final PeerConnectionClient peer);

    /**
     * Callback fired once peer connection error happened.
     */
    void onPeerConnectionError(final String description, final PeerConnectionClient peer);

    /**
     * Callback fired when peer connection is closed.
     */
    void onPeerConnectionClosed(final String remotePeerId, final Boolean currentlyRendering);

    /**
     * Callback is fired to send a message when the data channel is not available.
     */
    void onPeerConnectionSendMessage(final String peerAddress, final String messageType, final JSONObject message);

    /**
     * Callback is fired when the rendering layout of remote media should change.
     **/
    void onRenderingLayoutNeedsToChange();
  }

  /**
   * Optional listener attached with SetAppEvents; closeInternal calls onDispose on it and then
   * drops it.
   */
  public interface PeerConnectionClientForAppEvents {
    /**
     * Callback is fired when media rendering availability changes.
     **/
    void onMediaStateChanged(final boolean sendingVideo,
                             final boolean sendingAudio,
                             final boolean receivingVideo,
                             final boolean receivingAudio);

    /**
     * Called on changes between connected (CONNECTED or COMPLETED) and not connected, and once
     * when the listener is attached.
     */
    void onConnectedStateChanged(final Boolean isConnected);
    void OnIceCandidateSelected(final String selectedConnectionDescription);

    void onGotUserDataMessageFromPeer(final String userDataMessage);

    void onDispose();

    void onAvailabilityToMediaCommandsChanged(final boolean isAvailableToMediaCommands);
  }

  /**
   * Create a PeerConnectionClient with the specified parameters. MUST CALL ONLY AFTER CALLING
   * createPeerConnectionFactory();
   */
  public PeerConnectionClient(final PeerConnectionClientEvents events,
                              final String remotePeerId,
                              final String signalingServerRemotePeerId) {

    // Without a factory nothing else is set: peerConnection, threadPool and the candidate queue
    // stay null, and the later null checks on them turn most calls into no-ops.
    if (factory != null) {

      me = this;

      this.remotePeerId = remotePeerId;
      this.signalingServerRemotePeerId = signalingServerRemotePeerId;
      this.events = events;

      logPeer(PeerLogLevel.D, "Creating peer connection");

      localSdp = null;
      remoteSdp = null;
      remoteVideoTrack = null;
      statsTimer = new Timer();
      isError = false;
      justCreated = true;

      pcConstraints = new MediaConstraints();
      // Optional constraint asking for DTLS-SRTP key agreement.
      pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

      negotiationConstraints = new MediaConstraints();
      negotiationConstraints.mandatory.clear();
      negotiationConstraints.optional.clear();
      negotiationConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
      negotiationConstraints.mandatory.add(
          new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
      // The custom direction keys start INACTIVE; playMediaInternal replaces them with the
      // requested directions before an offer.
      negotiationConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("nucleusVideoDirection", NucleusData.MediaDirection.INACTIVE.name()));
      negotiationConstraints.mandatory.add(
              new MediaConstraints.KeyValuePair("nucleusAudioDirection", NucleusData.MediaDirection.INACTIVE.name()));

      logPeer(PeerLogLevel.D, "Peer Connection Constaints: " + pcConstraints.toString());

      queuedRemoteCandidates = new LinkedList<IceCandidate>();

      final PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

      // TCP candidates allowed, all media bundled on one transport, RTCP multiplexed, ECDSA
      // certificates, and gathering that keeps running after the first round, so onIceCandidate
      // can fire later on.
      rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
      rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
      rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
      rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
      rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

      logPeer(PeerLogLevel.D, "Peer Connection RTC config: " + rtcConfig.toString());

      logPeer(PeerLogLevel.D, "Calling factory to create peer connection.");
      peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints,  this);
      isInitiator = false;

      logPeer(PeerLogLevel.D, "Adding local stream");
      // Every connection sends the same shared local tracks.
      peerConnection.addStream(localMediaStream);


      // Only senders whose track kind is "video" qualify; without a camera videoSender stays null
      // and setVideoMaxBitrate does nothing.
      for (final RtpSender sender : peerConnection.getSenders()) {
        if (sender.track() != null && sender.track().kind().equals(VIDEO_TRACK_TYPE)) {
          logPeer(PeerLogLevel.D, "Found video sender.");
          videoSender = sender;
        }
      }


      logPeer(PeerLogLevel.D, "Creating Data Channel");
      final DataChannel.Init dataChannelInit = new DataChannel.Init();
      // Outgoing data always uses this channel; only channels announced through onDataChannel
      // register this object as their observer.
      dataChannel = peerConnection.createDataChannel("messaging", dataChannelInit);

      logPeer(PeerLogLevel.D, "Creating Thread Pool for peer connection");
      // Eight core threads, so Runnables posted one after another may run at the same time and in
      // either order.
      threadPool = new ScheduledThreadPoolExecutor(8);

      // Keep-alive task, first run after 30 seconds and then every 30 seconds.
      threadPool.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {

          boolean isCompatibleWithPingPong = (remoteWebRTCEngineVersion.compareTo(NucleusRTCClient.SUPPORT_PING_PONG_ENGINE_VERSION) >= 0);

          // Pings go out only while ICE is connected; with an older remote engine both sides ping,
          // otherwise only the non-initiator does.
          if (GetIsIceConnected() &&
                  (!isCompatibleWithPingPong || (isCompatibleWithPingPong && !isInitiator)) ) { // with ping/pong support, only the non-initiator sends pings

            logPeer(PeerLogLevel.D, "Sending Ping - did receive pong: " + didReceivePong);
            // A pong missing since the last tick asks for a hard reset and sends no new ping, so
            // each later tick asks again until a pong arrives. With older engines didReceivePong
            // is ignored.
            if (isCompatibleWithPingPong && !didReceivePong) {
              me.events.onPeerConnectionNeedsHardReset(me);
            } else {
              didReceivePong = false;
              try {
                final JSONObject message = new JSONObject();
                message.put("type", "ping");
                me.sendData(message);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }, 30, 30, TimeUnit.SECONDS );

      logPeer(PeerLogLevel.D, "Peer connection created.");

    } else {
      Log.e(TAG, "CANNOT CREATE PEER CONNECTION BEFORE CREATING FACTORY");
    }
  }

  public String GetSelectedIceConnectionDescription() {
    return selectedIceConnectionDescription;
  }

  /**
   * True only for CONNECTED or COMPLETED; false whenever there is no connection.
   */
  public boolean GetIsIceConnected() {
    Boolean isConnected = false;

    if (peerConnection != null ) {
      logPeer(PeerLogLevel.I, "Is Ice Connected - Ice Connection State: " + connectionState.name());
      isConnected = connectionState == PeerConnection.IceConnectionState.CONNECTED ||
                    connectionState == PeerConnection.IceConnectionState.COMPLETED;
    }

    return isConnected;
  }

  /**
   * True while justCreated, or while an offer is pending (HAVE_LOCAL_OFFER or HAVE_REMOTE_OFFER)
   * and the last signaling change was under 10 seconds ago. A local offer from 4 s ago counts as a
   * join in progress; one from 12 s ago does not.
   */
  public Boolean isAlreadyPerformingJoin() {
    Boolean answer = false;

    if (peerConnection != null) {
      PeerConnection.SignalingState state = peerConnection.signalingState();
      // nanoTime difference divided by 1000000 gives milliseconds; before any change the stored
      // time is 0, but justCreated is still true then.
      long timeDiffFromLastSignalingStateChange = (System.nanoTime() - this.lastsignalingStateChangedOn) / 1000000; // milli
      logPeer(PeerLogLevel.I, "Checking if Already Performing join - signaling state: " + state.name()
              + ", just created: " + justCreated
              + ", milliseconds from last signlaing state change: " + timeDiffFromLastSignalingStateChange);
      answer = (justCreated || ((state == PeerConnection.SignalingState.HAVE_REMOTE_OFFER || state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)
                && timeDiffFromLastSignalingStateChange  < 10000) );
    }

    return answer;
  }

  /**
   * True when a local offer is set and still held in localSdp, which onSetSuccess clears only
   * after delivery succeeds.
   */
  public Boolean canContinueJoin() {
    Boolean answer = false;

    if (peerConnection != null) {
      PeerConnection.SignalingState state = peerConnection.signalingState();
      logPeer(PeerLogLevel.I, "Checking if Can Continue join - signaling state: " + state.name());
      answer = state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER && localSdp != null;
    }

    return answer;
  }

  /**
   * Reruns the delivery step of onSetSuccess for the held local SDP.
   */
  public void continueJoin() {
    onSetSuccess();
  }

  /**
   * False during CHECKING or CONNECTED; COMPLETED, NEW, DISCONNECTED and FAILED all allow
   * negotiation.
   */
  public Boolean canPerformNegotiation() {
    Boolean answer = false;

    if (peerConnection != null) {
      logPeer(PeerLogLevel.I, "Checking if can perform Negotiation - ice state: " + connectionState);
      answer = connectionState != PeerConnection.IceConnectionState.CHECKING &&
               connectionState != PeerConnection.IceConnectionState.CONNECTED;
    }

    return answer;
  }

  public boolean IsAvailableToMediaCommands() {
    return isAvailableToMediaCommands;
  }

  public void SetAfterNetworkDisconnect(boolean inAfterNetworkDisconnect) {
    afterNetworkDisconnect = inAfterNetworkDisconnect;
  }

  /**
   * An ICE restart is needed after a reported network disconnect or whenever ICE is not connected.
   */
  public boolean RequireICERestart() {
    return afterNetworkDisconnect || !GetIsIceConnected();
  }

  public boolean IsRenderingVideo() {
    return videoShouldPlay;
  }

  /**
   * Reports the current connection state at once, so the listener starts in sync.
   */
  public void SetAppEvents(PeerConnectionClientForAppEvents appEvents) {
    this.appEvents = appEvents;
    if (this.appEvents != null) {
      this.appEvents.onConnectedStateChanged(GetIsIceConnected());
    }
  }

  public PeerConnectionClientForAppEvents GetAppEvents() {
    return this.appEvents;
  }

  public SessionDescription getRemoteDescription() {
    SessionDescription sdp = null;

    if (peerConnection != null) {
      sdp = peerConnection.getRemoteDescription();
    }
    return sdp;
  }

  /**
   * Handles a peerConnectionPlayMedia message from the remote peer. Unlike the boolean overload it
   * does not clear media-command availability, and an unknown direction name throws
   * IllegalArgumentException from valueOf, which is not caught here.
   */
  public void playMedia(final JSONObject playMediaObject) {

    logPeer(PeerLogLevel.I,"playMedia with JSON");

    try {
      videoDirection = NucleusData.MediaDirection.valueOf(playMediaObject.getString("videoDirection"));
      audioDirection = NucleusData.MediaDirection.valueOf(playMediaObject.getString("audioDirection"));
      playMedia();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Marks the peer unavailable to media commands until a negotiation completes and sets the
   * availability flag again.
   */
  public void playMedia(final boolean sendVideo,
                        final boolean receiveVideo,
                        final boolean sendAudio,
                        final boolean receiveAudio) {

    logPeer(PeerLogLevel.I,"playMedia - sendVideo: " + sendVideo + ", receiveVideo: " + receiveVideo + ", sendAudio: " + sendAudio + ", receiveAudio: " + receiveAudio);

    setIsAvailableToMediaCommand(false);

    videoDirection = NucleusData.mediaDirectionFromBoolean(sendVideo, receiveVideo);
    audioDirection = NucleusData.mediaDirectionFromBoolean(sendAudio, receiveAudio);

    playMedia();
  }

  /**
   * Posts the work to the pool; it is dropped silently once closed.
   */
  public void playMedia() {

    if(!disposed && threadPool != null) {
      threadPool.execute(new Runnable() {
        @Override
        public void run() {
          playMediaInternal();
        }
      });
    }
  }

  private void playMediaInternal() {
    logPeer(PeerLogLevel.I, "playMediaInternal - isInitiator: " + isInitiator);

    // The initiator renegotiates directly with the new directions; a non-initiator asks the remote
    // side to do it.
    if (isInitiator) {
      synchronized (negotiationConstraints) {
        negotiationConstraints.mandatory.clear();
        negotiationConstraints.optional.clear();
        negotiationConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        negotiationConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        negotiationConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("nucleusVideoDirection", videoDirection.name()));
        negotiationConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("nucleusAudioDirection", audioDirection.name()));
        if (WebRTCParameters.videoMaxBitrate > 0) {
          negotiationConstraints.optional.add(
                  new MediaConstraints.KeyValuePair("nucleusMaxVideoBandwidth", Integer.toString(WebRTCParameters.videoMaxBitrate)));
        }
      }
      // Goes through the two-argument overload, which may add IceRestart.
      performNegotiation(true);
    } else {
      try {
        final JSONObject message = new JSONObject();
        message.put("type", "peerConnectionPlayMedia");
        // Directions are mirrored with otherPeerMediaDirection so the remote side reads them from
        // its own point of view.
        message.put("videoDirection", NucleusData.otherPeerMediaDirection(videoDirection).name());
        message.put("audioDirection", NucleusData.otherPeerMediaDirection(audioDirection).name());
        if (isDataChannelAvailable()) {
          sendData(message);
        } else {
          events.onPeerConnectionSendMessage(signalingServerRemotePeerId, "peerConnectionPlayMedia", message);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Negotiates without forcing an ICE restart; the restart conditions in the overload still apply.
   */
  public void performNegotiation(final Boolean isInitiator) {
    performNegotiation(isInitiator, false);
  }


  /**
   * Wraps the text as {"type":"userData","userData":...}. The data channel path sends on a pool
   * thread, while the signaling fallback calls events on the caller's thread. A null message
   * throws NullPointerException before anything is sent.
   */
  public void sendUserDataMessage(final String userDataMessage) {

    logPeer(PeerLogLevel.I,"sendUserDataMessage - " + userDataMessage.toString());
    try {

      final JSONObject message = new JSONObject();
      message.put("type", "userData");
      message.put("userData", userDataMessage);
      if (isDataChannelAvailable()) {
        if(!disposed && threadPool != null) {
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              me.sendData(message);
            }
          });
        }
      } else {
        if(!disposed) {
          events.onPeerConnectionSendMessage(signalingServerRemotePeerId, "userData", message);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Delivers the text to the app listener on a pool thread, and only while the client is open and
   * a listener is attached.
   */
  public void receiveUserDataFromPeer(final String userDataMessage) {
    logPeer(PeerLogLevel.I,"receiveUserDataFromPeer - " + userDataMessage);
    if(!disposed && threadPool != null) {
      threadPool.execute(new Runnable() {
        @Override
        public void run() {
          if (!disposed && me != null && me.appEvents != null) {
            me.appEvents.onGotUserDataMessageFromPeer(userDataMessage);
          }
        }
      });
    }
  }

  /**
   * Needs localSdp to be non-null; onSetSuccess only calls it in that case.
   */
  private void sendLocalSdpToRemotePeer() {

    if(!disposed && threadPool != null) {
      try {
        final JSONObject jsonMessage = new JSONObject();
        String sdpType;
        if (localSdp.type == SessionDescription.Type.OFFER)  {
          sdpType = "offer";
        } else {
          sdpType = "answer";
        }
        // Produces {"type":"offer","offer":"<sdp>"} or the answer form; the JSON is built here,
        // before posting, because onSetSuccess clears localSdp right after this call returns.
        jsonMessage.put("type", sdpType);
        jsonMessage.put(sdpType, localSdp.description);
        if (!disposed && threadPool != null) {
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              sendData(jsonMessage);
            }
          });
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * All four conditions must hold: channel use enabled, ICE connected, a channel object, and a
   * cached state of OPEN.
   */
  private boolean isDataChannelAvailable() {
    logPeer(PeerLogLevel.I, "Checking if Data Channel Available - messaging Data Channel state: " + dataChannelState.name() + ", ice connected: " + GetIsIceConnected());
    return USE_DATA_CHANNEL && GetIsIceConnected() && dataChannel != null && dataChannelState == DataChannel.State.OPEN;
  }

  /**
   * The listener hears only real changes; setting the current value again is silent.
   */
  private void setIsAvailableToMediaCommand(boolean value) {

      logPeer(PeerLogLevel.I,"setIsAvailableToMediaCommand - old value: " + isAvailableToMediaCommands + ", new value: " + value + ", peer: " + remotePeerId);
      if (isAvailableToMediaCommands != value) {
        isAvailableToMediaCommands = value;
        if(appEvents != null) {
          appEvents.onAvailabilityToMediaCommandsChanged(isAvailableToMediaCommands);
        }
      }


  }

  /**
   * isInitiator is stored even when the client is closed. Offers keep the mandatory keys set by
   * playMediaInternal and rebuild only the optional ones; answers clear both sets.
   */
  public void performNegotiation(final Boolean isInitiator, final Boolean shouldRestartIce) {

    this.isInitiator = isInitiator;

    if(!disposed && peerConnection != null) {

      synchronized (negotiationConstraints) {

        if (isInitiator) {

          negotiationConstraints.optional.clear();

          // A restart is requested when forced, or when the connection is past its first signaling
          // change and either a network disconnect was reported or ICE is not connected. A
          // brand-new connection therefore never restarts unless forced.
          if (shouldRestartIce || (!justCreated && (afterNetworkDisconnect || !GetIsIceConnected())) ) {
            negotiationConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
          }

          logPeer(PeerLogLevel.D, "Creating OFFER - negotiationConstraints: " + negotiationConstraints.toString());
          if (peerConnection != null) {
            peerConnection.createOffer(this, negotiationConstraints);
          }
        } else {
          // The direction and OfferToReceive keys apply only to offers, so an answer carries at
          // most the bandwidth hint.
          negotiationConstraints.mandatory.clear();
          negotiationConstraints.optional.clear();
          if (WebRTCParameters.videoMaxBitrate > 0) {
            negotiationConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("nucleusMaxVideoBandwidth", Integer.toString(WebRTCParameters.videoMaxBitrate)));
          }

          logPeer(PeerLogLevel.D, "Creating ANSWER - negotiationConstraints: " + negotiationConstraints.toString());
          if (peerConnection != null) {
            peerConnection.createAnswer(this, negotiationConstraints);
          }
        }
      }

      // Cleared after every offer or answer request, so a reported disconnect forces at most one
      // restart.
      afterNetworkDisconnect = false;
    }

  }

  /**
   * Rejects a description that does not fit the current signaling state by asking for a hard
   * reset. Otherwise it rewrites the SDP for codecs and the conference flag, updates video
   * rendering, the initiator role and media availability, applies the SDP, and reports the media
   * state.
   */
  public void setRemoteSessionDescription(final SessionDescription sdp) {

    logPeer(PeerLogLevel.D, "setRemoteSessionDescription - : " + peerConnection + ", isError: " + isError);

    if (peerConnection != null) {

      // CLOSED stands in when the client is closed; an offer is then still accepted by the check
      // below.
      PeerConnection.SignalingState signalingState = PeerConnection.SignalingState.CLOSED;

      if (!disposed && peerConnection != null ) {
        signalingState = peerConnection.signalingState();
      }

      logPeer(PeerLogLevel.I, "setRemoteSessionDescription - my Current Signaling State is: " + signalingState.name());

      // An offer is taken only in STABLE or CLOSED, and an answer only in HAVE_LOCAL_OFFER; an
      // offer that arrives in HAVE_LOCAL_OFFER leads to a hard reset instead.
      if ((sdp.type == SessionDescription.Type.OFFER && signalingState != PeerConnection.SignalingState.STABLE && signalingState != PeerConnection.SignalingState.CLOSED)
              || (sdp.type == SessionDescription.Type.ANSWER && signalingState != PeerConnection.SignalingState.HAVE_LOCAL_OFFER)) {

          logPeer(PeerLogLevel.E, "Got " + sdp.type.name() + " but my signaling state is " + signalingState.name());
          // The role for the reset follows the rejected SDP: whoever received an offer becomes the
          // answerer.
          isInitiator = sdp.type == SessionDescription.Type.OFFER ? false : true;
          if (!disposed && threadPool != null) {
            threadPool.execute(new Runnable() {
              @Override
              public void run() {
                events.onPeerConnectionNeedsHardReset(me);
              }
            });
          }
      } else {

        String sdpDescription = sdp.description;

        sdpDescription = SessionDescriptionParser.preferCodec(sdpDescription, WebRTCParameters.audioCodec, true);
        sdpDescription = SessionDescriptionParser.preferCodec(sdpDescription, WebRTCParameters.videoCodec, false);
        sdpDescription = SessionDescriptionParser.addConferenceFlag(sdpDescription);


        // Read from the rewritten SDP; only a change from the previous value triggers the layout
        // callback.
        final boolean newVideoShouldPlay = SessionDescriptionParser.IsSendingVideo(sdpDescription);
        logPeer(PeerLogLevel.D, "setRemoteSessionDescription - videoShouldPlay - old value: " + videoShouldPlay + ", new value: " + newVideoShouldPlay);

        if (videoShouldPlay != newVideoShouldPlay) {
          videoShouldPlay = newVideoShouldPlay;
          logPeer(PeerLogLevel.D, "setRemoteSessionDescription - calling onRenderingLayoutNeedsToChange");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              events.onRenderingLayoutNeedsToChange();
            }
          });
        }

        // An accepted answer completes the local offer, so this side is the initiator and can
        // accept media commands again.
        if(sdp.type == SessionDescription.Type.ANSWER) {

          isInitiator = true;
          logPeer(PeerLogLevel.D, "setRemoteSessionDescription - calling setIsAvailableToMediaCommand");
          setIsAvailableToMediaCommand(true);

        } else {
          isInitiator = false;
        }

        logPeer(PeerLogLevel.D, "Set remote SDP \r\n" + sdpDescription);
        final SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
        remoteSdp = sdpRemote;
        // Completion arrives in onSetSuccess, which then drains candidates and, for a
        // non-initiator, creates the answer.
        peerConnection.setRemoteDescription(this, sdpRemote);

        if (appEvents != null) {
          // Uses the unmodified SDP and swaps sides: what the remote peer receives is what this
          // side sends, so IsReceivingVideo fills the sendingVideo argument.
          appEvents.onMediaStateChanged(SessionDescriptionParser.IsReceivingVideo(sdp.description),
                                        SessionDescriptionParser.IsReceivingAudio(sdp.description),
                                        SessionDescriptionParser.IsSendingVideo(sdp.description),
                                        SessionDescriptionParser.IsSendingAudio(sdp.description));
        }
      }


    } else {
      logPeer(PeerLogLevel.E, "CANNOT SET REMOTE SESSION DESCRIPTION FOR AN INVALID PEER CONNECTION.");
    }
  }

  /**
   * Candidates that addIceCandidate rejects, for example ones arriving before the remote
   * description is set, are queued for drainCandidates.
   */
  public void addRemoteIceCandidate(final IceCandidate candidate) {
    if(!disposed && peerConnection != null && !isError) {
      if (!peerConnection.addIceCandidate(candidate)) {
        synchronized (queuedRemoteCandidates) {
          queuedRemoteCandidates.add(candidate);
        }
      }
    }
  }

  /**
   * Queued candidates are added first, so the removal can also cover candidates that were waiting
   * in the queue.
   */
  public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
    if(!disposed && peerConnection != null && !isError) {
      drainCandidates();
      peerConnection.removeIceCandidates(candidates);
    }
  }

  public void close() {
    closeInternal();
  }

  /**
   * Runs once; the disposed flag makes later calls only log. It stops the pool, notifies and drops
   * the app listener, disposes the data channel, detaches the shared stream, disposes the
   * connection, and finally reports whether video was being rendered.
   */
  private void closeInternal() {

    logPeer(PeerLogLevel.D, "Closing peer connection - already disposed: " + disposed);
    if (!disposed) {
      disposed = true;
      logPeer(PeerLogLevel.D, "Closing peer connection.");
      synchronized (queuedRemoteCandidates) {
        queuedRemoteCandidates.clear();
      }
      // Captured before videoShouldPlay is reset so onPeerConnectionClosed gets the value it had
      // while open.
      final Boolean currentlyRendering = videoShouldPlay;
      statsTimer.cancel();
      videoShouldPlay = false;
      logPeer(PeerLogLevel.D, "disposePeerConnection - disposing thread pool");

      if (threadPool != null) {
        // shutdown lets tasks already queued run; they see disposed set and mostly return without
        // work.
        threadPool.shutdown();
        threadPool = null;
      }

      logPeer(PeerLogLevel.D, "disposePeerConnection - disposing PeerConnection app proxy");

      if (appEvents != null) {
        appEvents.onDispose();
        appEvents = null;
      }

      if (peerConnection != null) {

        logPeer(PeerLogLevel.D, "disposePeerConnection - disposing Data channel");
        dataChannel.unregisterObserver();
        dataChannel.dispose();
        dataChannel = null;
        logPeer(PeerLogLevel.D, "disposePeerConnection - removing media stream");
        if (localMediaStream != null) {
          peerConnection.removeStream(localMediaStream);
        }

        logPeer(PeerLogLevel.D, "disposePeerConnection - disposing native peer connection");
        peerConnection.dispose();
        logPeer(PeerLogLevel.D, "disposePeerConnection - after disposing native peer connection");
        peerConnection = null;

      }
      logPeer(PeerLogLevel.D, "Closing peer connection done.");
      events.onPeerConnectionClosed(remotePeerId, currentlyRendering);
    }
  }

  /**
   * Re-adds every queued candidate whatever the result, then empties the queue, so each candidate
   * is retried at most once here.
   */
  private void drainCandidates() {
    if(!disposed && queuedRemoteCandidates != null) {
      synchronized (queuedRemoteCandidates){
        logPeer(PeerLogLevel.D, "Add " + queuedRemoteCandidates.size() + " remote candidates");
        for (IceCandidate candidate : queuedRemoteCandidates) {
          peerConnection.addIceCandidate(candidate);
        }
        queuedRemoteCandidates.clear();
      }
    }
  }

  /**
   * Only the first error reaches events; later ones are just logged because isError stays set.
   */
  private void reportError(final String errorMessage) {
    logPeer(PeerLogLevel.E, "Peerconnection error: " + errorMessage);
    if (!isError) {
      events.onPeerConnectionError(errorMessage, me);
      isError = true;
    }
  }

  //============================================================================================================================================
  /* ----------- PeerConnection.Observer Implementation --------------- */
  //============================================================================================================================================
  @Override
  public void onSignalingChange(final PeerConnection.SignalingState newState) {
    // Any signaling change restarts the freshness window in isAlreadyPerformingJoin and ends the
    // justCreated phase.
    logPeer(PeerLogLevel.I,"SignalingState: " + newState.name());
    lastsignalingStateChangedOn = System.nanoTime();
    justCreated = false;
  }

  @Override
  public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {

    logPeer(PeerLogLevel.I,"IceConnectionState: " + newState);

    // Connected means CONNECTED or COMPLETED; the app listener only hears about real changes
    // between connected and not connected.
    Boolean prevIsConnected = (connectionState == PeerConnection.IceConnectionState.CONNECTED ||
                               connectionState == PeerConnection.IceConnectionState.COMPLETED) ? true : false;
    connectionState = newState;
    Boolean currIsConnected = (connectionState == PeerConnection.IceConnectionState.CONNECTED ||
                               connectionState == PeerConnection.IceConnectionState.COMPLETED) ? true : false;

    if (prevIsConnected != currIsConnected) {
      if (appEvents != null) {
        appEvents.onConnectedStateChanged(currIsConnected);
      }
    }

    logPeer(PeerLogLevel.I,"After ice connection state change - data channel available: " + isDataChannelAvailable());

    // DISCONNECTED also asks for a hard reset unless the data channel is still open; FAILED
    // latches an error before onIceFailed.
    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
      events.onIceConnected(this);
    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
      events.onIceDisconnected(this);
      if ((dataChannel == null) || (dataChannel != null && dataChannel.state() != DataChannel.State.OPEN ) ) {
        events.onPeerConnectionNeedsHardReset(this);
      }
    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
      reportError("ICE connection failed.");
      events.onIceFailed(this);
    }
  }

  @Override
  public void onIceConnectionReceivingChange(final boolean receiving) {
    logPeer(PeerLogLevel.D, "IceConnectionReceiving changed to " + receiving);
  }

  @Override
  public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
    logPeer(PeerLogLevel.D,"IceGatheringState: " + newState);
  }

  /**
   * Local candidates go to events, which relays them to the remote peer.
   */
  @Override
  public void onIceCandidate(final IceCandidate iceCandidate) {
    events.onIceCandidate(iceCandidate, this);
  }

  @Override
  public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    logPeer(PeerLogLevel.D, "onIceCandidatesRemoved");
    events.onIceCandidatesRemoved(candidates, this);
  }

  @Override
  public void onAddStream(final MediaStream mediaStream) {
    handleRemoteTrackReceived(mediaStream);
  }

  /**
   * Drops the remote references, so GetVideoTrack returns null afterwards.
   */
  @Override
  public void onRemoveStream(final MediaStream mediaStream) {
    logPeer(PeerLogLevel.I, "onRemoveStream - video tracks: " + mediaStream.videoTracks.size() + ", audio tracks: " + mediaStream.audioTracks.size());
    remoteVideoTrack = null;
    remoteMediaStream = null;
  }

  /**
   * Registers this object as observer of the channel opened by the remote side and caches its
   * current state.
   */
  @Override
  public void onDataChannel(final DataChannel dataChannel) {
    logPeer(PeerLogLevel.I,"onDataChannel: " + dataChannel.label() + ", state: " + dataChannel.state());
    dataChannel.registerObserver(this);
    dataChannelState = dataChannel.state();
  }

  @Override
  public void onRenegotiationNeeded() {
    logPeer(PeerLogLevel.I,"onRenegotiationNeeded");
  }

  @Override
  public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
    // already handled in onAddStream
  }

  /**
   * Stores the description for GetSelectedIceConnectionDescription and forwards it to the app
   * listener on a pool thread.
   */
  @Override
  public void OnIceCandidateSelected(final String selectedConnectionDescription) {

    logPeer(PeerLogLevel.I,"OnIceCandidateSelected: " + selectedConnectionDescription);

    selectedIceConnectionDescription = selectedConnectionDescription;

    if(!disposed && threadPool != null) {
      threadPool.execute(new Runnable() {
        @Override
        public void run() {
          if (!disposed && appEvents !=null) {
            appEvents.OnIceCandidateSelected(selectedConnectionDescription);
          }
        }
      });
    }
  }

  /**
   * Handled the same way as onAddStream.
   */
  @Override
  public void onTrackAdded(final MediaStream mediaStream) {
    handleRemoteTrackReceived(mediaStream);
  }

  //============================================================================================================================================
  /* ----------- PeerConnection.Observer Implementation END --------------- */
  //============================================================================================================================================

  private void handleRemoteTrackReceived(final MediaStream mediaStream) {

    // The stream is kept even without video; only a stream with video tracks triggers a layout
    // change, which runs on the pool.
    remoteMediaStream = mediaStream;
    logPeer(PeerLogLevel.I, "Got Stream with Tracks - video tracks: " + mediaStream.videoTracks.size() + ", audio tracks: " + mediaStream.audioTracks.size());

    if (mediaStream.videoTracks.size() > 0) {
      threadPool.execute(new Runnable() {
        @Override
        public void run() {
          events.onRenderingLayoutNeedsToChange();
        }
      });
    }
  }

  //============================================================================================================================================
  /* ----------- SDP Observer Implementation --------------- */
  //============================================================================================================================================
  @Override
  public void onCreateSuccess(final SessionDescription sessionDescription) {


    // Rewrites the created SDP before setting it: codec preference, start bitrates for VP8, VP9
    // and H264 when configured, and Opus parameters. setLocalDescription then leads to
    // onSetSuccess.
    logPeer(PeerLogLevel.I, "SDP Observer - onCreateSuccess");

    if(!disposed && peerConnection != null) {

      final PeerConnection.SignalingState signalingState = peerConnection.signalingState();
      String strDescription = sessionDescription.description;

      strDescription = SessionDescriptionParser.preferCodec(strDescription, WebRTCParameters.audioCodec, true);
      strDescription = SessionDescriptionParser.preferCodec(strDescription, WebRTCParameters.videoCodec, false);

      if (WebRTCParameters.videoStartBitrate > 0) {
        // A start bitrate of 0 or less leaves all three codecs untouched.
        strDescription = SessionDescriptionParser.setStartBitrate("VP8", true, strDescription, WebRTCParameters.videoStartBitrate);
        strDescription = SessionDescriptionParser.setStartBitrate("VP9", true, strDescription, WebRTCParameters.videoStartBitrate);
        strDescription = SessionDescriptionParser.setStartBitrate("H264", true, strDescription, WebRTCParameters.videoStartBitrate);
      }

      strDescription = SessionDescriptionParser.setOpusParams(strDescription, WebRTCParameters.opusAverageKbps,
              WebRTCParameters.opusMaxPlaybackRate, WebRTCParameters.opusStereo);

      final SessionDescription revisedSdp = new SessionDescription(sessionDescription.type, strDescription);

      logPeer(PeerLogLevel.D, "Creating Local SDP Succeed. type: " + revisedSdp.type.name() + ", signaling state: " + signalingState.name());

      setLocalSessionDescription(revisedSdp);
    }
  }

  /**
   * Handles both local and remote completions and tells them apart by localSdp, which stays
   * non-null until the local SDP has been delivered. Local SDP goes over the data channel when it
   * is open, otherwise to onOfferIsReady or onAnswerIsReady. Anything that was not delivered is
   * retried one second later, as long as the client is open.
   */
  @Override
  public void onSetSuccess() {

    logPeer(PeerLogLevel.D, "SDP Observer - onSetSuccess - have local sdp? :" + this.localSdp + ", disposed: " + disposed + ", threadPool: " + threadPool);

    if(!disposed) {

      boolean needRetry = true;

      if (this.localSdp != null) {

            logPeer(PeerLogLevel.D, "SDP Observer - onSetSuccess - isInitiator :" + isInitiator + ", localSdp.type: " + localSdp.type);

            // The open data channel takes either SDP type; sending an answer also ends the
            // media-command wait.
            if(isDataChannelAvailable()) {

              sendLocalSdpToRemotePeer();
              if (localSdp.type == SessionDescription.Type.ANSWER) {
                setIsAvailableToMediaCommand(true);
              }
              needRetry = false;


          } else if (isInitiator && localSdp.type == SessionDescription.Type.OFFER) {
            Boolean success = events.onOfferIsReady(localSdp, this);
            needRetry = !success;

          } else if (!isInitiator && localSdp.type == SessionDescription.Type.ANSWER) {

            Boolean success = events.onAnswerIsReady(localSdp, this);

            if (success) {

              setIsAvailableToMediaCommand(true);
              drainCandidates();
            }

            needRetry = !success;
          } else {

            logPeer(PeerLogLevel.E, "ERROR - Impossible state - is initiator: " + isInitiator + ", local sdp type: " + localSdp.type);
            needRetry = false;
          }


          // localSdp is kept until delivery succeeds, so a retry resends the same SDP.
          if (!needRetry) {
            this.localSdp = null;
          }

        } else {

          // Completion of a remote description: queued candidates can now be added, and a
          // non-initiator answers the offer it just applied.
          if(!disposed && threadPool != null) {

            logPeer(PeerLogLevel.D, "SDP Observer - onSetSuccess - of remote sdp.");

            needRetry = false;
            drainCandidates();

            if (!isInitiator) {

              if (!disposed && threadPool != null) {
                threadPool.execute(new Runnable() {
                  @Override
                  public void run() {
                    performNegotiation(false);
                  }
                });
              }
            }
          }

        }

        logPeer(PeerLogLevel.D, "SDP Observer - onSetSuccess - going to retry: " + needRetry + ", disposed: " + disposed);

        // The retry calls onSetSuccess again, which repeats these checks one second later.
        if (needRetry && !disposed && threadPool != null) {
          threadPool.schedule(new Runnable() {
            @Override
            public void run() {
              onSetSuccess();
            }
          }, 1, TimeUnit.SECONDS);
        }
    }
  }

  /**
   * Creating an offer or answer failed; the error is latched and reported once.
   */
  @Override
  public void onCreateFailure(final String error) {
    logPeer(PeerLogLevel.E, "SDP Observer - onCreateFailure: " + error);
    reportError("create SDP error: " + error);
  }

  /**
   * A failed set of either description asks for a hard reset on a pool thread.
   */
  @Override
  public void onSetFailure(final String error) {
    logPeer(PeerLogLevel.E, "SDP Observer - onSetFailure: " + error);
    if(!disposed && threadPool != null) {
      threadPool.execute(new Runnable() {
        @Override
        public void run() {
          events.onPeerConnectionNeedsHardReset(me);
        }
      });
    }
  }

  //============================================================================================================================================
  /* ----------- SDP Observer Implementation END --------------- */
  //============================================================================================================================================

  private void setLocalSessionDescription(final SessionDescription sdp) {

    // Stored before setLocalDescription so that onSetSuccess finds it when the set completes.
    localSdp = sdp;
    if(!disposed && peerConnection != null) {
      logPeer(PeerLogLevel.D,"Setting local SDP from \r\n" + sdp.description);
      peerConnection.setLocalDescription(this, sdp);
    }
  }

  //============================================================================================================================================
  /* ----------- Data Channel Observer Implementation --------------- */
  //============================================================================================================================================
  @Override
  public void onStateChange() {
    // Updates the cache only for a live channel that reports a state.
    logPeer(PeerLogLevel.I,"Data Channel State Changed");
    if (!disposed && dataChannel != null && dataChannel.state() != null) {
        dataChannelState = dataChannel.state();
        logPeer(PeerLogLevel.I,"Data Channel State Changed: " + dataChannelState.name());
    }
  }

  /**
   * A message starts with a 4-byte length and fills a buffer of that size over one or more chunks.
   * A complete buffer is decoded to a String and dispatched; a chunk that overflows the buffer
   * drops the partial message.
   */
  @Override
  public void onMessage(final DataChannel.Buffer buffer) {

    int dataLength = -1;

    // A new message starts with its total length as a 4-byte int.
    if (dataChannelReceivedBuffer == null) {
      // A new message needs at least the 4-byte length; shorter data is dropped.
      if (buffer.data.remaining() < 4) {
        Log.e(TAG,"onMessage - ERROR - message too short");
        return;
      }
      dataLength = buffer.data.getInt();
      logPeer(PeerLogLevel.I,"onMessage - new message - size: " + dataLength);
      if (dataLength < 0) {
        Log.e(TAG,"onMessage - ERROR - invalid message size");
        return;
      }
      // Lengths above 30000 bytes are refused and no buffer is allocated, so the next chunk is
      // again read as a new message.
      if (dataLength > 30000){
        Log.e(TAG,"onMessage - ERROR - message too large");
        return;
      }
      dataChannelReceivedBuffer = ByteBuffer.allocate(dataLength);
    }


    logPeer(PeerLogLevel.I,"onMessage - got data - data size : " + buffer.data.remaining() + ", remaining in receiving buffer: " + dataChannelReceivedBuffer.remaining() );

    // The partial message is thrown away, and the same chunk is parsed again from its current
    // position as the start of a new message.
    if (buffer.data.remaining() > dataChannelReceivedBuffer.remaining()) {

      Log.e(TAG,"onMessage - ERROR - Packet is lareger than remaining space in receiving buffer.");
      Log.e(TAG,"onMessage - Resetting Received Buffer");
      dataChannelReceivedBuffer = null;

      onMessage(buffer);

    } else {

      dataChannelReceivedBuffer.put(buffer.data);

      if (dataChannelReceivedBuffer.remaining() == 0) {

        // Decoded with the platform default charset, the same one sendData uses with getBytes.
        String message = new String(dataChannelReceivedBuffer.array());
        dataChannelReceivedBuffer = null;
        logPeer(PeerLogLevel.I,"MessagingObserver - onMessage - Messaging Data Channel message: " + message);
        processDataChannelMessage(message);
      }
    }
  }

  @Override
  public void onBufferedAmountChange(final long l) {
    logPeer(PeerLogLevel.I,"Data Channle Buffer Amount changed to: " + l);
  }

  //============================================================================================================================================
  /* ----------- Data Channel Observer Implementation END --------------- */
  //============================================================================================================================================

  private void processDataChannelMessage(final String message) {
    // Dispatches on the "type" field; unknown types are ignored and parse errors are only printed.
    // SDP, user data and ping replies run on pool threads, while "message" and "pong" are handled
    // on the calling thread.
    if(!disposed && threadPool != null) {
      try {
        final JSONObject json = new JSONObject(message);
        final String type = json.getString("type");

        switch (type) {
          case "offer":
          case "answer":
            final String sdpDesc = json.getString(type);
            // fromCanonicalForm turns "offer" or "answer" into the SDP type.
            final SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpDesc);
            PeerConnection.SignalingState signalingState = PeerConnection.SignalingState.CLOSED;

            if (!disposed && peerConnection != null) {
              signalingState = peerConnection.signalingState();
            }

            logPeer(PeerLogLevel.I, "Got Remote Description - my Current Signaling State is: " + signalingState.name());

            threadPool.execute(new Runnable() {
              @Override
              public void run() {
                setRemoteSessionDescription(remoteSdp);
              }
            });
            break;

          case "userData":
            threadPool.execute(new Runnable() {
              @Override
              public void run() {
                try {
                  receiveUserDataFromPeer(json.getString("userData"));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
            break;

          case "message":
            events.onPeerConnectionMessage(json.getString("message"), this);
            break;

          case "ping":
            threadPool.execute(new Runnable() {
              @Override
              public void run() {
                try {
                  final JSONObject message = new JSONObject();
                  message.put("type", "pong");
                  me.sendData(message);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
            break;

          case "pong":
            didReceivePong = true;
            break;

          case "peerConnectionPlayMedia":
          {
            // playMedia posts its work to the pool itself.
            playMedia(json);
            break;
          }
        } // end switch
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  // Sends the message in chunks of up to 10240 bytes; the first chunk starts with the total length.
  private void sendData(final JSONObject data) {

    logPeer(PeerLogLevel.I,"sendData - data:" + data);
    DataChannel.Buffer buffer = null;

    final String stringData = data.toString();
    final byte[] allBytes = stringData.getBytes();
    final int dataLength = allBytes.length;
    int dataPos = 0;

    // The 4-byte length header counts toward the first chunk, so a 20-byte JSON makes a 24-byte
    // message.
    int msgSize  = dataLength + 4;
    int chunkSize = msgSize > NucleusData.DATA_CHANNEL_CHUNK_SIZE ? NucleusData.DATA_CHANNEL_CHUNK_SIZE : msgSize;
    int chunkPos = 0;

    ByteBuffer chunk = ByteBuffer.allocate(chunkSize);


    chunk.putInt(dataLength);
    chunkPos +=4;

    int errorsCount = 0;
    boolean isNull = dataChannel == null;
    // Runs until every payload byte is sent; with no data channel at the start, nothing is sent at
    // all.
    while (dataPos < dataLength && !disposed && !isNull) {

      // A retried first chunk keeps its length header.
      chunk.position(chunkPos);
      // Fills the chunk from chunkPos to its end with the next payload bytes; chunkPos is 4 only
      // in the first chunk.
      chunk.put(allBytes, dataPos, chunkSize - chunkPos);
      // Rewind so the whole chunk, header included, is what gets sent.
      chunk.rewind();

      buffer = new DataChannel.Buffer(chunk, false);

      boolean result = false;

      if (!disposed && buffer != null && dataChannel != null) {
        result = dataChannel.send(buffer);
      } else {
        logPeer(PeerLogLevel.E,"sending data - Error - cannot allocate buffer.");
      }

      logPeer(PeerLogLevel.I,"sending data - result: " + result);
      // With chunk size C, a first chunk sent successfully advances dataPos by C-4; each later
      // chunk is the smaller of C and the bytes still unsent.
      if (result) {

        dataPos += (chunkSize - chunkPos);
        chunkPos = 0;
        chunkSize = dataLength - dataPos;
        if (chunkSize > NucleusData.DATA_CHANNEL_CHUNK_SIZE) {
          chunkSize = NucleusData.DATA_CHANNEL_CHUNK_SIZE;
        }
      } else {
        // errorsCount covers the whole message, not each chunk: the fourth failed send asks for a
        // hard reset and abandons the message.
        if (errorsCount >= 3){
          logPeer(PeerLogLevel.E,"sending data - MORE THAN 3 ERRORS - RESTARTING PEER CONNECTION");
          events.onPeerConnectionNeedsHardReset(this);
          break;
        }

        errorsCount++;

        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          logPeer(PeerLogLevel.E, e.toString());
        }
      }

      // The buffer is reused when the next chunk has the same size; only a shorter final chunk
      // gets a new allocation.
      chunk.rewind();
      if (chunk.remaining() != chunkSize) {
        chunk = ByteBuffer.allocate(chunkSize);
      }
    }
  }

  /**
   * Prefixes each line with "Peer <signaling id>/<remote id> - " so lines from several peers can
   * be told apart.
   */
  private void logPeer(final PeerLogLevel level, final String message) {
    String m = "Peer " + signalingServerRemotePeerId + "/" + remotePeerId + " - " + message;
    switch (level) {
      case D : Log.d(TAG, m); break;
      case I : Log.i(TAG, m); break;
      case W : Log.w(TAG, m); break;
      case E : Log.e(TAG, m); break;
    }
  }

  /**
   * Queued on localPeerExecutor and does nothing if capture is already stopped; an interrupted
   * stop is ignored and still marks capture as stopped.
   */
  public static void stopVideoSource() {
    if (localPeerExecutor != null) {
      localPeerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          if (videoCapturer != null && !videoCapturerStopped) {
            Log.d(TAG, "Stop video source.");
            try {
              videoCapturer.stopCapture();
            } catch (InterruptedException e) {
            }
            videoCapturerStopped = true;
          }
        }
      });
    }
  }


  /**
   * Restarts capture at the last requested size with WebRTCParameters.videoFps; it does nothing
   * before the factory exists or while capture already runs.
   */
  public static void startVideoSource() {

    Log.i(TAG,"startVideoSource - localPeerExecutor: " + localPeerExecutor + ", localVideoSource: " + localVideoSource + ", videoCapturerStopped: " + videoCapturerStopped);

    if (localPeerExecutor != null) {
      localPeerExecutor.execute(new Runnable() {
        @Override
        public void run() {
          if (videoCapturer != null && videoCapturerStopped) {
            Log.d(TAG, "Restart video source.");
            videoCapturer.startCapture(currCaptureWidth, currCaptureHeight, WebRTCParameters.videoFps);
            videoCapturerStopped = false;
          }

        }
      });
    }
  }

  /**
   * Runs on the caller's thread, not on the executor, and needs the capturer to exist and to be a
   * CameraVideoCapturer.
   */
  private static void switchCameraInternal() {

    final CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
    capturer.switchCamera(null);

    cameraIsFacingFront = !cameraIsFacingFront;

    Log.d(TAG, "Camera switched. Now facing " + ( cameraIsFacingFront ? "front" : "back") );

  }

  public static void switchCamera() {
    switchCameraInternal();
  }

  public static boolean isCameraFacingFront() {
    return cameraIsFacingFront;
  }

  /**
   * Needs localPeerExecutor, so it can only be used after the factory is built. Asking for the
   * current size twice, such as high then high, changes the format only the first time, and the
   * stored size is what startVideoSource uses later.
   */
  private static void setCaptureResolution(int width, int height) {
    localPeerExecutor.execute(new Runnable() {
      @Override
      public void run() {

        if ( width != currCaptureWidth || height != currCaptureHeight ) {
          Log.d(TAG, "Setting captured resolution: " + width + "x" + height);
          currCaptureWidth = width;
          currCaptureHeight = height;
          videoCapturer.changeCaptureFormat(width, height, WebRTCParameters.videoFps);
        }
      }
    });
  }
  /**
   * The high, medium and low presets all come from WebRTCParameters and go through
   * setCaptureResolution.
   */
  public static void setCaptureResolutionHigh() {
    setCaptureResolution(WebRTCParameters.videoWidthHigh, WebRTCParameters.videoHeightHigh);
  }

  public static void setCaptureResolutionMedium() {
    setCaptureResolution(WebRTCParameters.videoWidthMedium, WebRTCParameters.videoHeightMedium);
  }

  public static void setCaptureResolutionLow() {
    setCaptureResolution(WebRTCParameters.videoWidthLow, WebRTCParameters.videoHeightLow);
  }
}
