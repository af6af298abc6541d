/*
 * Watches wired headset plug events and, where Bluetooth SCO is available off-call, Bluetooth
 * headset connection and audio changes, and turns each into an app broadcast with a boolean extra.
 * start registers the receivers and stop removes them; isStarted makes repeated calls to either a
 * no-op. The Bluetooth receiver is registered only once the headset profile proxy connects, and
 * stopBluetooth uses the stored proxy to tell whether it must be unregistered. Plugging in a wired
 * headset reports Bluetooth off, and unplugging reports it on again if the adapter was enabled at
 * plug-in.
 */
package com.calnorio.mobileapp.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;

public class AuxiliaryAudioDeviceManager {

    private static final String TAG = AuxiliaryAudioDeviceManager.class.getSimpleName();

    /**
     * Values of the plug intent's "state" extra; a missing extra reads as -1 and matches neither.
     */
    private static final int HEADPHONE_PLUGGED_IN = 1;
    private static final int HEADPHONE_PLUGGED_OUT = 0;

    /**
     * Non-null only between onServiceConnected and stopBluetooth; while it is set,
     * bluetoothDeviceReceiver is registered.
     */
    private BluetoothHeadset bluetoothHeadset;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;
    /**
     * Set when a wired headset is plugged in while the adapter is enabled, so that unplugging
     * knows to report Bluetooth as connected again.
     */
    private boolean bluetoothWasEnabled = false;
    private boolean isStarted;

    public AuxiliaryAudioDeviceManager(Context context) {
        this.context = context;
        // Null on a device without Bluetooth; startBluetooth and the plug-in branch check for
        // this.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The wired-headset receiver is registered whether or not the Bluetooth headset proxy was
     * requested, so the manager counts as started (and stop() unregisters it) either way.
     */
    public boolean start() {
        if (!isStarted) {
            startBluetooth();
            registerWiredHeadsetReceiver();
            isStarted = true;
        }
        return isStarted;
    }

    public void stop() {
        if (isStarted) {
            stopBluetooth();
            deregisterWiredHeadsetReceiver();
            isStarted = false;
        }
    }

    private boolean startBluetooth() {
        Log.d(TAG, "startBluetooth");
        boolean bluetoothAvailable;

        // With no adapter or no off-call SCO, no proxy is requested, so the Bluetooth receiver is
        // never registered and only wired events are reported.
        if (bluetoothAdapter == null || !audioManager.isBluetoothScoAvailableOffCall()) {
            bluetoothAvailable = false;
        } else {
            // The proxy arrives asynchronously in headsetProfileListener; true here only means the
            // request was accepted.
            bluetoothAvailable = bluetoothAdapter.getProfileProxy(context, headsetProfileListener, BluetoothProfile.HEADSET);
        }

        return bluetoothAvailable;
    }

    protected void stopBluetooth() {
        Log.d(TAG, "stopBluetooth");
        // Skipped when the proxy never connected, which also means the receiver was never
        // registered. Clearing the field keeps a second call, e.g. from onServiceDisconnected and
        // then stop(), from unregistering twice.
        if (bluetoothHeadset != null) {
            context.unregisterReceiver(bluetoothDeviceReceiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
        }
    }

    private void registerWiredHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);

        context.registerReceiver(wiredHeadsetReceiver, filter);
    }

    private void deregisterWiredHeadsetReceiver() {
        // Relies on start() having registered it; stop() calls this only while isStarted is true.
        context.unregisterReceiver(wiredHeadsetReceiver);
    }

    private BluetoothProfile.ServiceListener headsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            stopBluetooth();
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            bluetoothHeadset = (BluetoothHeadset) proxy;

            // A headset already connected when the proxy arrives produces no state-change
            // broadcast, so it is reported here directly.
            List<BluetoothDevice> deviceList = bluetoothHeadset.getConnectedDevices();

            if (deviceList.size() > 0) {
                onBluetoothConnectionEvent(true);
            }

            IntentFilter filterBT = new IntentFilter();

            filterBT.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            filterBT.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            // Registered only after the proxy is stored, matching the unregister in stopBluetooth.
            context.registerReceiver(bluetoothDeviceReceiver, filterBT);
        }
    };

    private BroadcastReceiver bluetoothDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // Intermediate states such as connecting or disconnecting match neither branch
                    // and send nothing.
                    int btHeadsetConnectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);

                    if (btHeadsetConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "Headset connected");
                        onBluetoothConnectionEvent(true);

                    } else if (btHeadsetConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "Headset disconnected");
                        onBluetoothConnectionEvent(false);
                    }
                    break;

                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    // Audio and connection changes feed the same broadcast, so audio dropping on a
                    // still-connected headset reports false.
                    int btHeadsetAudioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    if (btHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        Log.d(TAG, "Headset audio connected");
                        onBluetoothConnectionEvent(true);

                    } else if (btHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        onBluetoothConnectionEvent(false);
                        Log.d(TAG, "Headset audio disconnected");
                    }

                    break;
            }
        }
    };

    private BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The plug action is sticky, so registering replays the last state at once. Skipping
            // that replay means only changes after start() are reported.
            if (isInitialStickyBroadcast()) {
                return;
            }

            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {

                int state = intent.getIntExtra("state", -1);

                Log.d(TAG, "Wired Headset event: " + state);

                if (state == HEADPHONE_PLUGGED_IN) {

                    // Whenever the adapter is on, Bluetooth is reported off before the wired-on
                    // broadcast, and the flag records this for the unplug.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothWasEnabled = true;
                        onBluetoothConnectionEvent(false);
                    }

                    onWiredHeadsetEvent(true);

                } else if (state == HEADPHONE_PLUGGED_OUT){

                    // bluetoothWasEnabled is only set when the adapter is non-null, so the adapter
                    // is present here. If Bluetooth was switched off meanwhile, the flag stays set
                    // and nothing is restored.
                    if (bluetoothWasEnabled && bluetoothAdapter.isEnabled()) {
                        bluetoothWasEnabled = false;
                        onBluetoothConnectionEvent(true);
                    }
                    onWiredHeadsetEvent(false);
                }
            }
        }
    };

    private void onBluetoothConnectionEvent(boolean isOn) {
        // Sent to the app's own receivers; the extra is true for connected and false for
        // disconnected.
        Intent intent = new Intent("com.calnorio.mobileapp.action.AUDIO_MODE_BLUETOOTH");
        intent.putExtra("com.calnorio.mobileapp.extra.AUDIO_BLUETOOTH_CONNECTED", isOn);
        context.sendBroadcast(intent);
    }

    private void onWiredHeadsetEvent(boolean isOn) {
        Intent intent = new Intent("com.calnorio.mobileapp.action.AUDIO_MODE_WIRED_HEADSET");
        intent.putExtra("com.calnorio.mobileapp.extra.AUDIO_MODE_WIRED_HEADSET_CONNECTED", isOn);

        context.sendBroadcast(intent);
    }
}
