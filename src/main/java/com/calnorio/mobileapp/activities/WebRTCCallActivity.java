/*
 * Shows a call screen whose fragments go in R.id.webrtc_fragment_container, with window flags that
 * let it appear over the lock screen and turn the display on. A receiver registered in onResume
 * and removed in onPause turns call-status broadcasts into calls to onCallStatusChanged. That
 * method shows the bottom modal view when an ongoing call exists and the pre-established handled
 * call is in the Interrupting state. A PeerDataManager created in init reports back through this
 * activity's Listener callbacks and is exposed by getPeerDataManager.
 */
package com.calnorio.mobileapp.activities;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.fragments.webRTC.AbstractWebRTCCallFragment;
import com.calnorio.mobileapp.managers.PeerDataManager;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.call.NucleusCallBottomModalView;

@SuppressWarnings("ConstantConditions")
public class WebRTCCallActivity extends NucleusActivity implements PeerDataManager.Listener {

	//region MEMBER VARIABLES
	private WebRTCBroadcastReceiver webRTCBroadcastReceiver;
	/**
	 * Guards onPause so that unregisterReceiver is only called after a registration in onResume.
	 */
	private boolean webRTCBroadcastReceiverRegistered;
	private PeerDataManager peerDataManager;
	private boolean previousSpeakerStatus = false;
	private NucleusCallBottomModalView bottomModalView;
	//endregion

	//region ACTIVITY LIFECYCLE
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window flags are added before the layout is set.
		setWindowFlags();

		setContentView(R.layout.activity_webrtc_call);

		// Must run after setContentView, since it looks up the bottom modal view in the inflated
		// layout.
		init();

		handleIntent();
	}

	private void registerWebRTCBroadcastReceiver() {
		webRTCBroadcastReceiverRegistered = true;
		webRTCBroadcastReceiver = new WebRTCBroadcastReceiver();
		IntentFilter webRTCBroadcastIntentFilter = new IntentFilter("com.calnorio.intents.actions.webrtc_call.status_changed");
		registerReceiver(webRTCBroadcastReceiver, webRTCBroadcastIntentFilter);
	}

	private void init() {
		// The activity is passed twice: as the context and as the PeerDataManager.Listener it
		// implements.
		peerDataManager = new PeerDataManager(this, this);
		bottomModalView = (NucleusCallBottomModalView) findViewById(R.id.call_bottom_modal_view);
	}

	private void setWindowFlags() {
		ViewUtil.tintStatusBar(this, getResources().getColor(R.color.nucleus_blue));
		// Together these flags hide the status bar and let the call screen show over the keyguard,
		// wake the screen and dismiss a non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is created on every resume; onPause removes it.
		registerWebRTCBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (webRTCBroadcastReceiverRegistered) {
			unregisterReceiver(webRTCBroadcastReceiver);
		}
	}
	//endregion

	//region FRAGMENT HANDLING
	public void setFragment(AbstractWebRTCCallFragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.webrtc_fragment_container, fragment);
		transaction.addToBackStack(fragment.getBackstackFlag());
		transaction.commit();
	}

	private void handleIntent() {
	}
	//endregion

	//region CALL HANDLING
	private void onCallStatusChanged() {
		// The ongoing call must exist before the state of the pre-established handled call is
		// checked.
		if (NucleusCommunication.GetGlobal().getOngoingCall() != null
				&& NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getState() == NucleusCall.CallState.Interrupting) {
			onInterruptingCallReceived();
		}
	}

	private void onInterruptingCallReceived() {
		Family.getGlobal().getDeviceBaseById(NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().getHostId());
		bottomModalView.show();
	}
	//endregion

	//region BUTTON LISTENERS
	private View.OnClickListener bottomModalInterruptClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			}
		}
	};
	//endregion

	//region GETTERS & SETTERS
	public PeerDataManager getPeerDataManager() {
		return peerDataManager;
	}
	//endregion

	//region PEER DATA MANAGER
	@Override
	public void onGetFamilyDataSuccess() {

	}

	@Override
	public void onGetFamilyDataFailure() {

	}
	//endregion

	//region WEBRTC BROADCAST RECEIVER
	private class WebRTCBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.calnorio.intents.actions.webrtc_call.status_changed")) {
				onCallStatusChanged();
			}

			if (action.equals("com.calnorio.mobileapp.broadcast.INTENT_ACTION_AUDIO_UI_RESET_SPEAKER_SETTINGS")) {
				// Resets the remembered speaker state when the reset-speaker action arrives.
				previousSpeakerStatus = false;
			}

			if (action.equals("com.calnorio.intents.actions.headphone_event")) {
			}
		}
	}
	//endregion
}
