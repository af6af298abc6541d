/*
 * Represents one remote peer. It holds an attachable PeerConnectionClient, keeps copies of the
 * remote side's reported state (privacy, do-not-disturb, monitor mode, activity, connection) and
 * passes events on to registered handlers. Outgoing calls and JSON messages go through the
 * attached client, mostly on the global thread pool and while holding peerConnectionClientMutex.
 * Incoming traffic arrives through the PeerConnectionClientForAppEvents callbacks, where
 * onGotUserDataMessageFromPeer parses the JSON and routes it by key to call handling, property
 * updates, global notifications or the handlers. The client reference is guarded by
 * peerConnectionClientMutex, and the handler list is guarded by locking the list itself.
 */
package com.calnorio.communication;

import android.util.Log;

import com.calnorio.webrtc.PeerConnectionClient;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NucleusPeer implements PeerConnectionClient.PeerConnectionClientForAppEvents
{
	private static final String TAG = "NucleusPeer";
	/**
	 * Shared by every instance. startCall(Boolean) sends audio only while this is false.
	 */
	private static boolean localPeerIsMuted = false;
	private PeerConnectionClient peerConnectionClient = null;
	/**
	 * Lock for reading, replacing or using peerConnectionClient. Most methods that touch the
	 * client synchronize on it, including the pool tasks.
	 */
	private Object peerConnectionClientMutex = new Object();
	/**
	 * Holds "UNKNOWN" until OnIceCandidateSelected reports a description.
	 */
	private String selectedConnectionDescription = "UNKNOWN";
	/**
	 * The list is also its own lock, for registration, removal and every notification loop.
	 */
	private ArrayList<NucleusPeerEventsHandler> eventsDelegates = new ArrayList<>(3);
	private Boolean isOnCall = false;
	private Boolean isOnDoNotDisturb = false;
	/**
	 * Starts true, so the remote peer counts as being in privacy mode until a properties message
	 * says otherwise.
	 */
	private Boolean isOnPrivacyMode = true;
	/**
	 * Included in the isOnCall calculation, so a muted call still counts as ongoing. endCall,
	 * endCallPeerClosed and broadcastAudio reset it.
	 */
	private boolean isMuted = false;
	private Boolean isOnMonitorMode=false;
	/**
	 * These three record the last flags reported to onMediaStateChanged.
	 */
	private Boolean prevSendVideoValue = false;
	private Boolean prevReceiveVideoValue = false;
	private Boolean prevReceiveAudioValue = false;
	private Boolean activityDetected = false;
	private Boolean isConnected = false;
	private boolean hasPushNotificationEnabled = false; //if so, send remote notifications when call message present

	/**
	 * Replaced with the client's remote id whenever attachPeerConnectionClient takes a new client.
	 */
	private String peerId = null;
	public NucleusPeer(String peerId)
	{
		super();
		this.peerId = peerId;
	}
	/**
	 * Callbacks run on the notifying thread while the eventsDelegates lock is held, and the list
	 * is iterated directly. Handlers should therefore not add or remove handlers from inside a
	 * callback.
	 */
	public interface NucleusPeerEventsHandler
	{
		public void onPropertyChanged(Property propertyName);
		public void onMediaStateChanged(NucleusPeer fromPeer, boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio);
		public void onGotUserDataFromPeer(JSONObject userData);
	}

	/**
	 * Duplicates are detected with contains(), which uses equals. A duplicate is logged as an
	 * error rather than thrown, so registering twice still leaves a single entry.
	 */
	public void addEventsHandler(NucleusPeerEventsHandler eventsHandler)
	{
		synchronized(eventsDelegates)
		{
			if(!eventsDelegates.contains(eventsHandler))
			{
				eventsDelegates.add(eventsHandler);
			}
			else
			{
				logPeer(PeerLogLevel.E, "This Events Handler already added.");
			}
		}
	}

	/**
	 * Removing a handler that is not registered only logs an error.
	 */
	public void removeEventsHandler(NucleusPeerEventsHandler eventsHandler)
	{
		synchronized(eventsDelegates)
		{
			if(eventsDelegates.contains(eventsHandler))
			{
				eventsDelegates.remove(eventsHandler);
			}
			else
			{
				logPeer(PeerLogLevel.E, "Cannot remove Events Handler that was never added.");
			}
		}
	}

	public void clearEventsHandlers()
	{
		synchronized(eventsDelegates)
		{
			eventsDelegates.clear();
		}
	}

	public PeerConnectionClient getPeerConnectionClient()
	{
		return peerConnectionClient;
	}

	public String getPeerId()
	{
		return peerId;
	}

	/**
	 * Returns false when no client is attached, and otherwise defers to the client's own
	 * availability check.
	 */
	public boolean getMediaCommandsAvailable()
	{
		boolean returnValue = false;
		synchronized(peerConnectionClientMutex)
		{
			if(peerConnectionClient != null)
			{
				returnValue = peerConnectionClient.IsAvailableToMediaCommands();
			}
		}

		return returnValue;
	}

	/**
	 * Reflects the last onConnectedStateChanged value. It is not updated by attaching or detaching
	 * a client.
	 */
	public boolean getIsConnected()
	{
		return isConnected;
	}

	public String getSelectedConnectionDescription()
	{
		return selectedConnectionDescription;
	}

	public Boolean getIsActivityDetected()
	{
		return  activityDetected;
	}
	public Boolean getIsOnPrivacyMode()
	{
		return isOnPrivacyMode;
	}
    public Boolean getOnMonitorMode(){
        return isOnMonitorMode;
    }
	public Boolean getIsOnDoNotDisturb()
	{
		return isOnDoNotDisturb;
	}
	public Boolean getIsOnCall()
	{
		return isOnCall;
	}

	public boolean getPushNotificationsEnabled()
	{
		return hasPushNotificationEnabled;
	}

	public void setPushNotificationsEnabled(boolean status)
	{
		hasPushNotificationEnabled = status;
	}

	/**
	 * Checks that communication has started, takes a snapshot of the client, enables audio capture
	 * and creates the call. If ICE is connected, the call is sent asynchronously. Otherwise it
	 * goes through the push path, or NOT_CONNECTED is thrown when push notifications are disabled.
	 * Only then is the call handed to the global handleCall.
	 */
	public NucleusCall initiateCall(NucleusCall.CallType callType, int timeoutInSeconds) throws NucleusCommunicationException
	{
		logPeer(PeerLogLevel.I, "initiating call of type " + callType.name() + " with timeout " + timeoutInSeconds);

		if(!NucleusCommunication.GetGlobal().getDidStart())
		{
			final String message = "Communication is not yet started.";
			logPeer(PeerLogLevel.E, message);
			throw new NucleusCommunicationException(NucleusCommunicationException.Reason.COMMUNICATION_STOPPED, message);
		}

		PeerConnectionClient peer;

		synchronized(peerConnectionClientMutex)
		{
			// The reference is copied so the checks below run without holding the lock. The client
			// may therefore be detached after this point.
			peer = peerConnectionClient;
		}

		PeerConnectionClient.enableAudioCapturing(true);

		NucleusCall call = NucleusCall.createInitiatedCall(PeerConnectionClient.GetLocalPeerId(), this.getPeerId(), callType, timeoutInSeconds);

		// Example: a client is attached but ICE is not yet connected and push notifications are
		// on, so callStartedWithOfflinePeer is used. With push off, the exception is thrown and
		// handleCall is never reached.
		if(peer != null && peer.GetIsIceConnected())
		{
			sendCallToPeerAsync(call);
		}
		else
		{
			if(this.getPushNotificationsEnabled())
			{
				//peer is offline - use push notifications
				NucleusCommunication.GetGlobal().callStartedWithOfflinePeer(call);
			}
			else
			{
				final String message = "Cannot call a Peer that is not connected.";
				logPeer(PeerLogLevel.E, message);
				throw new NucleusCommunicationException(NucleusCommunicationException.Reason.NOT_CONNECTED, message);
			}
		}

		NucleusCommunication.GetGlobal().handleCall(call);

		return call;
	}

	public void inviteToOngoingCall(int timeoutInSeconds) throws NucleusCommunicationException {
		Log.i(TAG,"inviteToOngoingCall");
		NucleusCommunication.GetGlobal().invitePeerToOngoingCall(this,timeoutInSeconds);
	}

	/**
	 * The send happens synchronously on the caller's thread under the mutex. With no client
	 * attached, the data is dropped with an error log.
	 */
	public void sendUserDataToRemotePeer(String userData)
	{
		synchronized(peerConnectionClientMutex)
		{
			if(peerConnectionClient != null)
			{
				logPeer(PeerLogLevel.I, "sendUserDataToRemotePeer - data " + userData);

				peerConnectionClient.sendUserDataMessage(userData);
			}
			else
			{
				Log.e(TAG, "sendUserDataToRemotePeer Called for a peer that is invalid.");
			}
		}
	}

	/**
	 * Clears the client's app events before dropping the reference, so the client stops calling
	 * back into this object. Unlike deattachPeerConnectionClient, it warns when nothing is
	 * attached.
	 */
	public void dispose()
	{
		synchronized(peerConnectionClientMutex)
		{
			if(peerConnectionClient != null)
			{
				peerConnectionClient.SetAppEvents(null);
				peerConnectionClient = null;
			}
			else
			{
				Log.w(TAG, "dispose Called for a peer that is invalid.");
			}
		}
	}

	public void attachPeerConnectionClient(PeerConnectionClient peer)
	{
		synchronized(peerConnectionClientMutex)
		{
			// A null client, or the client that is already attached, is ignored. This avoids
			// registering app events twice.
			if(peer != null)
			{
				if(peerConnectionClient != peer)
				{
					Log.i(TAG, "Attaching new peer connection to peer proxy.");
					peerConnectionClient = peer;
					peerId = peerConnectionClient.GetRemotePeerId();
					peer.SetAppEvents(this);
				}
			}
		}
	}

	public void deattachPeerConnectionClient()
	{
		synchronized(peerConnectionClientMutex)
		{
			Log.i(TAG, "Detaching peer connection from peer proxy.");

			if(peerConnectionClient != null)
			{
				peerConnectionClient.SetAppEvents(null);
			}
			peerConnectionClient = null;
		}
	}

	/**
	 * After the delay, this detaches whatever client is attached at that moment, which may not be
	 * the one attached when the task was scheduled.
	 */
	public void deattachPeerConnectionClientIn(int milliseconds)
	{
		NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable()
		{
			public void run()
			{
				deattachPeerConnectionClient();
			}
		}, milliseconds, TimeUnit.MILLISECONDS);
	}

	/**
	 * The handler count is read under one lock and the loop runs under a second acquisition, so
	 * the list may change in between. With zero handlers, an error is logged that names the remote
	 * id, or an empty id when no client is attached.
	 */
	public void notifyPropertyChanged(Property propertyName)
	{
		int delegatesCount = 0;

		synchronized(eventsDelegates)
		{
			delegatesCount = eventsDelegates.size();
		}

		Log.i(TAG, "notifyPropertyChanged delegates size = "+delegatesCount);


		if(delegatesCount > 0)
		{
			synchronized(eventsDelegates)
			{
				for(NucleusPeerEventsHandler handler : eventsDelegates)
				{
					handler.onPropertyChanged(propertyName);
				}
			}
		}
		else
		{
			synchronized(peerConnectionClientMutex)
			{
				Log.e(TAG, "No Events Handler found for NucleusPeer " + (peerConnectionClient != null ? peerConnectionClient.GetRemotePeerId() : ""));
			}
		}
	}

	/**
	 * Unlike notifyPropertyChanged, this does nothing and logs nothing when no handler is
	 * registered.
	 */
	public void notifyMediaStateChanged(boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio)
	{
		synchronized(eventsDelegates)
		{
			for(NucleusPeerEventsHandler handler : eventsDelegates)
			{
				handler.onMediaStateChanged(this, sendingVideo, sendingAudio, receivingVideo, receivingAudio);
			}
		}
	}

	public void notifyConnectionStateChanged()
	{
		logPeer(PeerLogLevel.I, "Notify Connection State Changed");
		this.notifyPropertyChanged(Property.isConnected);
	}

	/**
	 * A state change is propagated by sending the whole call as JSON, the same way as the initial
	 * call.
	 */
	public void notifyCallStateChange(NucleusCall call)
	{
		sendCallToPeerAsync(call);
	}

	/**
	 * Audio is always received, and sent unless the shared localPeerIsMuted flag is set. withVideo
	 * is unboxed, so it must not be null.
	 */
	public void startCall(Boolean withVideo)
	{
		startCall(withVideo, !localPeerIsMuted , true);
	}

	public void startCall(boolean withVideo, boolean sendAudio, boolean receiveAudio)
	{
		synchronized(peerConnectionClientMutex)
		{
			if(peerConnectionClient != null)
			{
				// The single video flag is passed for both video arguments.
				peerConnectionClient.playMedia(withVideo, withVideo, sendAudio, receiveAudio);
			}
			else
			{
				Log.e(TAG, "Call Started for an invalid peer.");
			}
		}
	}

	/**
	 * Clears isMuted so that the next all-false onMediaStateChanged report computes isOnCall as
	 * false.
	 */
	public void endCall()
	{
		synchronized(peerConnectionClientMutex)
		{
			isMuted = false;
			if(peerConnectionClient != null)
			{
				peerConnectionClient.playMedia(false, false, false, false);
			}
			else
			{
				Log.e(TAG, "Call Ended for an invalid peer.");
			}
		}

	}

	public void startMonitorCall(){
		synchronized(peerConnectionClientMutex)
		{
			if(peerConnectionClient != null)
			{
				// Only the first and third media flags are true.
				peerConnectionClient.playMedia(true, false, true, false);
			}
			else
			{
				Log.e(TAG, "Call Ended for an invalid peer.");
			}
		}
	}

	/**
	 * Only resets the local flags. It neither touches the client nor notifies handlers.
	 */
	public void endCallPeerClosed()
	{
		isOnCall = false;
		isMuted = false;
	}

	/**
	 * Only the third media flag is set. The call JSON is sent afterwards, once the lock is
	 * released, via the thread pool.
	 */
	public void broadcastAudio(NucleusCall call)
	{
		synchronized(peerConnectionClientMutex)
		{
			isMuted = false;
			if(peerConnectionClient != null)
			{
				peerConnectionClient.playMedia(false, false, true, false);
			}
			else
			{
				Log.e(TAG, "Call Broadcasted for an invalid peer.");
			}
		}

		sendCallToPeerAsync(call);
	}

	/**
	 * The values sent come from the global local state, not from this peer's fields. ICE
	 * connectivity is checked only when the task runs, and if it is not connected nothing is sent
	 * and the send is not retried. If a put fails, the message is still sent with whatever keys
	 * were added.
	 */
	public void reportPropertiesToRemotePeer(int timeoutInMilliseconds)
	{
		NucleusCommunication.GetGlobal().GetThreadPool().schedule(new Runnable(){
			public void run()
			{
				synchronized(peerConnectionClientMutex)
				{
					if(peerConnectionClient != null && peerConnectionClient.GetIsIceConnected())
					{
						JSONObject message = NucleusCommunicationMessaging.createMessageForProperties();
                        try
                        {
							message.put(Property.isOnPrivacyMode.name(), NucleusCommunication.GetGlobal().getIsOnPrivacyMode());
							message.put(Property.isOnDoNotDisturb.name(), NucleusCommunication.GetGlobal().getIsOnDoNotDisturbMode());
							message.put(Property.activityDetected.name(), NucleusCommunication.GetGlobal().getActivityDetected());
                            message.put(Property.isOnMonitorMode.name(), NucleusCommunication.GetGlobal().getIsOnMonitorMode());
                        }
						catch (JSONException e)
						{
							e.printStackTrace();
						}
                        peerConnectionClient.sendUserDataMessage(message.toString());
					}
				}
			}
		}, timeoutInMilliseconds, TimeUnit.MILLISECONDS);
	}

	/**
	 * The task takes the mutex on a pool thread. With no client attached the call is silently
	 * dropped, and a failure of toJSON is logged.
	 */
	public void sendCallToPeerAsync(final NucleusCall call)
	{
		NucleusCommunication.GetGlobal().GetThreadPool().execute(new Runnable()
		{
			public void run()
			{
				synchronized(peerConnectionClientMutex)
				{
					try
					{
						if(peerConnectionClient != null)
						{
							peerConnectionClient.sendUserDataMessage(call.toJSON().toString());
						}
					}
					catch (NucleusCommunicationException e)
					{
						Log.e(TAG, "Failed to send call to peer async");
						Log.e(TAG, "Exception: " + e.reason().name() + ": " + e.getMessage());
					}
				}
			}
		});

	}

	/**
	 * The JSON is built on the caller's thread. The "deviceDataChanged" key matches the receiving
	 * branch in onGotUserDataMessageFromPeer.
	 */
	public void sendDeviceDataChangedEvent(){
		Log.i(TAG,"sendDeviceDataChangedEvent");
		final JSONObject updateRequestMessage = new JSONObject();
		try {
			updateRequestMessage.put("deviceDataChanged",true);
			NucleusCommunication.GetGlobal().GetThreadPool().execute(new Runnable()
			{
				public void run()
				{
					synchronized(peerConnectionClientMutex)
					{
						peerConnectionClient.sendUserDataMessage(updateRequestMessage.toString());
					}
				}
			});
		}catch (Exception e){
			Log.e(TAG,"error creating sendUpdateRequest");
		}
	}

	/**
	 * Both keys match what onGotUserDataMessageFromPeer reads on the receiving side, where the
	 * family id is forwarded to familyDataChanged.
	 */
	public void sendFamilyDataChangedEvent(String familyId)
	{
		Log.i(TAG,"sendFamilyDataChangedEvent");
		final JSONObject updateRequestMessage = new JSONObject();
		try {
			updateRequestMessage.put("nucleus.message.type.FAMILY_DATA_CHANGED",true);
			updateRequestMessage.put("nucleus.message.extra.FAMILY_ID", familyId);
			NucleusCommunication.GetGlobal().GetThreadPool().execute(new Runnable()
			{
				public void run()
				{
					synchronized(peerConnectionClientMutex)
					{
						peerConnectionClient.sendUserDataMessage(updateRequestMessage.toString());
					}
				}
			});
		}catch (Exception e){
			Log.e(TAG,"error creating sendUpdateRequest");
		}
	}

	/**
	 * Includes getPeerId() under "peerId". The receiving side passes that value to peerLeftFamily.
	 */
	public void sendDeviceLeftFamily(){
		Log.i(TAG,"sendDeviceLeftFamily");
		final JSONObject updateRequestMessage = new JSONObject();
		try {
			updateRequestMessage.put("deviceLeftFamily",true);
			updateRequestMessage.put("peerId",getPeerId());
			NucleusCommunication.GetGlobal().GetThreadPool().execute(new Runnable()
			{
				public void run()
				{
					synchronized(peerConnectionClientMutex)
					{
						peerConnectionClient.sendUserDataMessage(updateRequestMessage.toString());
					}
				}
			});
		}catch (Exception e){
			Log.e(TAG,"error creating sendUpdateRequest");
		}
	}


	/**
	 * The raw string is parsed again into a call. An Initiated state becomes Received, because a
	 * call that arrives here is incoming, and every other state is kept as sent.
	 */
	private void handleCallMessage(String message)
	{
		Log.d(TAG, "handleCallMessage message = "+message);
			try
			{
				NucleusCall call = NucleusCall.createCallFromJSONMessage(message);
				NucleusCall.CallState state = call.getState();
				if(state == NucleusCall.CallState.Initiated)
				{
					state = NucleusCall.CallState.Received;
				}
				call.setState(state);
				NucleusCommunication.GetGlobal().handleCall(call, false);
			}
		catch (NucleusCommunicationException e)
		{
			Log.e(TAG, "Handle call failed. Exception " + e.reason().name() + ": " + e.getMessage());
		}
	}

	private void handleDeviceDataChanged(){
		Log.i(TAG,"handleDeviceDataChanged");
		NucleusCommunication.GetGlobal().peerUpdated();
	}
	private void handleFamilyDataChanged(String familyId){
		Log.i(TAG,"handleDeviceDataChanged");
		NucleusCommunication.GetGlobal().familyDataChanged(familyId);
	}

	private void handleDeviceLeftFamily(String peerId){
		Log.i(TAG,"handleDeviceLeftFamily peerId = "+peerId);
		NucleusCommunication.GetGlobal().peerLeftFamily(peerId);
	}

	/**
	 * Each known key is applied independently and notified in a fixed order: privacy,
	 * do-not-disturb, monitor, activity. For example,
	 * {"isOnPrivacyMode":false,"activityDetected":true} updates two fields and fires two
	 * notifications. A non-boolean value makes getBoolean throw, but updates already applied from
	 * the same message remain.
	 */
	private void handlePropertiesMessage(JSONObject properties)
	{
		try
		{
			final boolean isPrivacyMessage = properties.has(Property.isOnPrivacyMode.name());
			final boolean isDoNotDisturbMessage = properties.has(Property.isOnDoNotDisturb.name());
			final boolean hasActivityDetected = properties.has(Property.activityDetected.name());
			final boolean isMonitorMessage = properties.has(Property.isOnMonitorMode.name());

			if(isPrivacyMessage)
			{
				isOnPrivacyMode = properties.getBoolean(Property.isOnPrivacyMode.name());
				notifyPropertyChanged(Property.isOnPrivacyMode);
			}

			if(isDoNotDisturbMessage)
			{
				isOnDoNotDisturb = properties.getBoolean(Property.isOnDoNotDisturb.name());
				notifyPropertyChanged(Property.isOnDoNotDisturb);
			}

			if(isMonitorMessage)
			{
				isOnMonitorMode = properties.getBoolean(Property.isOnMonitorMode.name());
				notifyPropertyChanged(Property.isOnMonitorMode);
			}

			if(hasActivityDetected)
			{
				activityDetected = properties.getBoolean(Property.activityDetected.name());
				notifyPropertyChanged(Property.activityDetected);
			}

			if(!isDoNotDisturbMessage && !isPrivacyMessage && !hasActivityDetected && !isMonitorMessage)
			{
				logPeer(PeerLogLevel.E, "Got Peer Properties Message with no known properties.");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			logPeer(PeerLogLevel.E, "Error Parsing Peer Properties.");
		}
	}

	private enum PeerLogLevel
	{
		D,
		I,
		W,
		E
	}

	/**
	 * Every line is prefixed with this peer's id so that logs from several peers can be told
	 * apart.
	 */
	private void logPeer(PeerLogLevel level, String message)
	{
		final String m = "Peer " + peerId + " - " + message;

		switch(level)
		{
			case D:
				Log.d(TAG, m);
				break;
			case E:
				Log.e(TAG, m);
				break;
			case W:
				Log.w(TAG, m);
				break;
			case I:
				Log.i(TAG, m);
				break;
		}
	}

	/**
	 * Routing order is: "nucleusCommunicationType" first, then "deviceDataChanged",
	 * "deviceLeftFamily" and the family-data key. Any other valid JSON goes to the handlers. For
	 * example, {"deviceDataChanged":true} triggers peerUpdated. Text that is not JSON is only
	 * logged.
	 */
	@Override
	public void onGotUserDataMessageFromPeer(String userDataMessage)
	{
		logPeer(PeerLogLevel.I, "Got User Data From Remote Peer: " + userDataMessage);

		try
		{
			JSONObject json = new JSONObject(userDataMessage);

			if(json.has("nucleusCommunicationType"))
			{
				final String type = json.getString("nucleusCommunicationType");

				if(type.equals("call"))
				{
					handleCallMessage(userDataMessage);
				}
				else if(type.equals("properties"))
				{
					handlePropertiesMessage(json);
				}
				else
				{
					logPeer(PeerLogLevel.E, "Unknown Nucleus Communication Message Type");
				}
			}
			else if(json.has("deviceDataChanged")){
				handleDeviceDataChanged();
			}
			else if(json.has("deviceLeftFamily")){
				// optString yields an empty string when the key is absent, so the handler still
				// runs.
				final String peerId = json.optString("peerId");
				handleDeviceLeftFamily(peerId);
			} else if(json.has("nucleus.message.type.FAMILY_DATA_CHANGED")){
				final String familyId = json.optString("nucleus.message.extra.FAMILY_ID");
				handleFamilyDataChanged(familyId);
			}
			else
			{
				Log.i(TAG, "userData custom message");
				synchronized(eventsDelegates)
				{
					for(NucleusPeerEventsHandler handler : eventsDelegates)
					{
						handler.onGotUserDataFromPeer(json);
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			logPeer(PeerLogLevel.E, "Error Converting User Message to Json: " + userDataMessage);
		}
	}

	@Override
	public void onMediaStateChanged(boolean sendingVideo, boolean sendingAudio, boolean receivingVideo, boolean receivingAudio)
	{
		logPeer(PeerLogLevel.I, "onMediaStateChanged - sendingVideo: " + sendingVideo
		        + ",sendingAudio: " + sendingAudio
		        + ",receivingVideo: " + receivingVideo
		        + ",receivingAudio: " + receivingAudio);

		// Example: all four flags false while isMuted is true still gives isOnCall true.
		isOnCall = sendingVideo || sendingAudio || receivingVideo || receivingAudio || isMuted;

		prevSendVideoValue = sendingVideo;
		prevReceiveVideoValue = receivingVideo;
		prevReceiveAudioValue = receivingAudio;
		notifyMediaStateChanged(sendingVideo, sendingAudio, receivingVideo, receivingAudio);

		// Handlers are notified before the global state is updated.
		NucleusCommunication.GetGlobal().handleMediaStateChanged(peerId,isOnCall);

	}

	@Override
	public void OnIceCandidateSelected(String selectedConnectionDescription)
	{
		logPeer(PeerLogLevel.I, "onIceCandidateSelected: " + selectedConnectionDescription);
		this.selectedConnectionDescription = selectedConnectionDescription;
		notifyPropertyChanged(Property.selectedConnectionDescription);
	}

	/**
	 * Only logs. The current availability is read through getMediaCommandsAvailable.
	 */
	@Override
	public void onAvailabilityToMediaCommandsChanged(boolean availableToMediaCommands)
	{
		logPeer(PeerLogLevel.I, "onAvailabilityToMediaCommandsChanged: " + availableToMediaCommands);
	}

	@Override
	public void onDispose()
	{
		logPeer(PeerLogLevel.I, "onDispose");
		deattachPeerConnectionClient();
	}

	/**
	 * Only stores the value. Handlers hear about it only when notifyConnectionStateChanged is
	 * called separately.
	 */
	@Override
	public void onConnectedStateChanged(Boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Names are used through name() as JSON keys in properties messages, so renaming a constant
	 * changes what remote peers read and send.
	 */
	public enum Property
	{
	    isConnected,
		isOnPrivacyMode,
		selectedConnectionDescription,
		isOnDoNotDisturb,
		activityDetected,
		isOnMonitorMode
	}
}
