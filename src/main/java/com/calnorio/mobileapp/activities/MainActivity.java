/*
 * Runs the home screen: a contact list fed by PeerDataManager, and a call screen shown by placing
 * a WebRTCCallFragment in call_fragment_container. onCreate builds the views, and once camera and
 * microphone are granted it starts NucleusWebRTCManager and init() starts loading contacts, whose
 * results come back through the PeerDataManager.Listener callbacks. onStart registers receivers,
 * registers for GCM if needed and shows a saved incoming call under 29 seconds old. onResume and
 * onNewIntent pass call intents to handleIntent, which reuses or rebuilds the global NucleusCall.
 * getCurrentFragment returning null means no call screen is shown, and after a call is shown the
 * intent action and saved call are cleared so it shows only once.
 */
package com.calnorio.mobileapp.activities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.data.MyUser;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.adapter.ContactListAdapter;
import com.calnorio.mobileapp.application.NucleusMobileApplication;
import com.calnorio.mobileapp.controllers.Analytics;
import com.calnorio.mobileapp.fragments.NucleusFragment;
import com.calnorio.mobileapp.fragments.dialog.NucleusAlertDialog;
import com.calnorio.mobileapp.fragments.main.WebRTCCallFragment;
import com.calnorio.mobileapp.managers.PeerDataManager;
import com.calnorio.mobileapp.receivers.MissedCallReceiver;
import com.calnorio.mobileapp.tasks.NucleusGcmRegistrationTask;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.NetworkUtil;
import com.calnorio.mobileapp.utils.NotificationUtil;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusButton;
import com.calnorio.mobileapp.views.contacts.LoadStatusBarView;
import com.calnorio.mobileapp.webRTC.NucleusWebRTCManager;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends NucleusActivity implements View.OnClickListener, PeerDataManager.Listener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created anew on every onStart and unregistered in onStop; missedCallReceiverRegistered keeps
     * the two paired so onStop unregisters only what was registered.
     */
    private MissedCallReceiver missedCallReceiver;

    private boolean missedCallReceiverRegistered = false;
    private ScreenReceiver screenReceiver;
    private boolean screenReceiverRegistered = false;

    /**
     * Event id of the call shown from a push intent or from the saved-call prefs; empty or null
     * when the call came another way.
     */
    private String pushEventId;
    /**
     * Start, in milliseconds, of the 45 second window in which checkForAllPeersOnlineStatus may
     * show the all-online state; 0 closes the window until checkForAllPeersOfflineStatus reopens
     * it.
     */
    private long appOpenTimeStamp;

    private NucleusButton tryAgainBtn;
    private FrameLayout container;
    private ImageView settingsBtn;
    private RelativeLayout monitorToolTipContainer;
    private ListView contactListView;
    private ContactListAdapter contactAdapter;
    private LoadStatusBarView loadStatusBar;
    private RelativeLayout couldNotLoadContactsView;
    private PeerDataManager peerDataManager;

    /**
     * Set true by the push-call path of handleIntent; nothing in this class sets it back to false.
     */
    private boolean callReceivedFromBackground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initUiElements needs the layout, verifyPermissions may call init()
        // which uses the views, and showMonitorModalIfNeeded uses monitorToolTipContainer.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.main_activity);

        initUiElements();

        // Installed before anything else can fail, so a crash later in setup is still reported
        // through handleUncaughtException.
        handleUncaughtExceptions();

        // Opens the online-status window: peers that all connect within 45 seconds of this moment
        // switch the load status bar to all-online.
        appOpenTimeStamp = System.currentTimeMillis();

        NucleusMobileApplication.setCrashlyticsUserInfo();
        verifyPermissions();
        showMonitorModalIfNeeded();
    }

    /**
     * Called only after both permissions are granted. The manager is built first because the
     * adapter is created over its contact list, and the load is started after the adapter is set,
     * so the success callback has an adapter to update.
     */
    private void init() {
        peerDataManager = new PeerDataManager(this, this);
        setUpContactListView();
        peerDataManager.getFamilyData();
        loadStatusBar.setLoadingState();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate");
        trackScreen("home_screen");
    }

    private void initUiElements() {
        loadStatusBar = (LoadStatusBarView) findViewById(R.id.load_status_bar);
        couldNotLoadContactsView = (RelativeLayout) findViewById(R.id.could_not_load_contacts_view);
        container = (FrameLayout) findViewById(R.id.main_activity_container);
        settingsBtn = (ImageView) findViewById(R.id.settingsButton);
        settingsBtn.setOnClickListener(this);
        settingsBtn.setOnTouchListener(ViewUtil.navButtonTouchListener);
        tryAgainBtn = (NucleusButton) findViewById(R.id.try_again_button);
        tryAgainBtn.setOnClickListener(this);
        monitorToolTipContainer = (RelativeLayout) findViewById(R.id.monitor_tooltip_container);
    }

    private void setUpContactListView() {
        contactListView = (ListView) findViewById(R.id.contact_list_view);
        contactAdapter = new ContactListAdapter(this, peerDataManager.getContactsList());
        contactListView.setAdapter(contactAdapter);
    }

    /**
     * Returns as soon as one peer has a connection client whose ICE is connected. With no
     * ICE-connected peer, or an empty list, the window start moves to now.
     */
    public void checkForAllPeersOfflineStatus() {
        for (DeviceBase device : peerDataManager.getContactsList()) {
            if (device.getPeer().getPeerConnectionClient() != null
                    && device.getPeer().getPeerConnectionClient().GetIsIceConnected()) {
                return;
            }
        }
        // every peer is offline, restart the online check window
        appOpenTimeStamp = System.currentTimeMillis();
    }

    /**
     * Example: with appOpenTimeStamp at 10000 ms and the clock at 40000 ms the gap is 30000 ≤
     * 45000, so if every peer reports connected the bar shows all-online. Setting the stamp to 0
     * then makes the gap larger than 45000, so the state is shown once per window. With an empty
     * contact list the loop finds no disconnected peer, so the all-online state is shown.
     */
    public void checkForAllPeersOnlineStatus() {
        if (System.currentTimeMillis() - appOpenTimeStamp <= 45000 && peerDataManager != null) {
            for (DeviceBase device : peerDataManager.getContactsList()) {
                if (!device.getPeer().getIsConnected()) {
                    return;
                }
            }
            loadStatusBar.setAllOnlineState();
            appOpenTimeStamp = 0;
        }
    }

    /**
     * Adds the "Mobile_" prefix, so "home_screen" is reported as "Mobile_home_screen".
     */
    public static void trackScreen(String name) {
        Log.i(TAG, "trackScreen");
        Analytics.getInstance().trackScreen("Mobile_" + name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guarded by its flag, so repeated onStart calls register the screen receiver only once.
        registerScreenReceiver();
        registerMissedCallReceiver();
        registerToGcmIfNeeded();
        // Runs on each start, so a call saved while the activity was stopped is shown when it
        // returns, provided no call screen is already up.
        checkPrefsForIncomingCall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles the launching intent on every resume; each handled branch sets that intent's
        // action to null, so the next resume does not show the same call again.
        handleIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // commit() writes synchronously, so the all-online flags are gone before the activity is
        // paused.
        clearAllOnlineFlagFromSharedPrefs();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag stops a second unregisterReceiver call, which Android rejects for a receiver
        // that is not registered.
        if (missedCallReceiverRegistered) {
            Log.d(TAG, "gcm ...  missed call receiver deregistered!");
            unregisterReceiver(missedCallReceiver);
            missedCallReceiverRegistered = false;
        }
    }

    private void registerToGcmIfNeeded() {
        //check to see if app is registered to GCM
        SharedPreferences gcmPrefs = getSharedPreferences("nucleus.gcm.prefs", MODE_PRIVATE);
        // Reads the REGISTERED_TO_GCM flag, defaulting to false, so a fresh install starts the
        // registration task.
        boolean gcmRegistered = gcmPrefs.getBoolean("REGISTERED_TO_GCM", false);

        if (!gcmRegistered) {
            // gcm is not registered, start task to register
            Log.d(TAG, "starting intentservice to register gcm");
            new NucleusGcmRegistrationTask(this).execute();
        } else {
            Log.d(TAG, "gcm tokenId: " + gcmPrefs.getString("GCM_TOKEN_ID", ""));
        }
    }

    private void clearAllOnlineFlagFromSharedPrefs() {
        SharedPreferences allPeersOnline = getSharedPreferences("com.calnorio.mobileapp.sharedprefs.ALL_ONLINE_STATUS", MODE_PRIVATE);
        SharedPreferences.Editor allPeersOnlineEditor = allPeersOnline.edit();
        allPeersOnlineEditor.clear();
        allPeersOnlineEditor.commit();
    }

    private void registerMissedCallReceiver() {
        Log.d(TAG, "gcm ...  missed call receiver registered!");
        // The receiver gets this activity, and the filter admits only the NOTIFY_CANCEL_CALL
        // action.
        missedCallReceiver = new MissedCallReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calnorio.mobileapp.action.NOTIFY_CANCEL_CALL");
        registerReceiver(missedCallReceiver, filter);
        missedCallReceiverRegistered = true;
    }

    private void registerScreenReceiver() {
        // Registered once, on the first onStart; onDestroy unregisters it.
        if (screenReceiverRegistered) {
            return;
        }
        Log.d(TAG, "screen receiver registered!");
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        screenReceiverRegistered = true;
    }

    public String getPushEventId() {
        return pushEventId;
    }

    /**
     * Handles two actions. A push call needs a network; it reuses a call already received over
     * WebRTC or rebuilds one from the JSON extra. A plain incoming call is shown only when no call
     * screen is up. Any other action is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent.getAction() == null) {
            Log.d(TAG, "intent action null");
        } else {
            switch (intent.getAction()) {
                case "com.calnorio.mobileapp.action.INCOMING_PUSH_CALL":

                    if (!NetworkUtil.isNetworkAvailable(this)) {
                        Log.d(TAG, "network not available");
                        // Without a network the push is dropped: the action is cleared and the
                        // call's event id is broadcast so it is no longer held as the current
                        // event.
                        getIntent().setAction(null);
                        IntentUtil.broadcastClearCurrentEventIdIntent(getApplicationContext(), intent.getStringExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID"));
                    } else {
                        // As above, a later resume does not handle the same push again.
                        getIntent().setAction(null);
                        setCallReceivedFromBackground(true);
                        Log.d(TAG, "intent action opening from call notification");
                        NucleusCall gcmCall = NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall();
                        // A call already received over WebRTC is shown as is, unless a call screen
                        // already shows it (the saved call, shown by onStart). Otherwise the call
                        // is rebuilt from the JSON extra. If neither applies, nothing is shown,
                        // yet callReceivedFromBackground stays true.
                        if (gcmCall != null && gcmCall.getState().equals(NucleusCall.CallState.Received)) {
                            Log.d(TAG, "notification from webRTC call (already handled)");
                            if (getCurrentFragment() == null) {
                                showCallFragment(true);
                            }
                            NotificationUtil.clearSavedIncomingCall(getApplicationContext());
                        } else if (intent.getStringExtra("com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING") != null && !intent.getStringExtra("com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING").isEmpty()) {
                            Log.d(TAG, "notification from push call");
                            String callAsString = intent.getStringExtra("com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING");
                            // The empty-string prefix turns the extra into a string before
                            // parsing.
                            NucleusCall call = NucleusCall.createCallFromJSONMessage("" + callAsString);
                            // Stored for getPushEventId, so the call screen can tell which push
                            // event this call belongs to.
                            pushEventId = intent.getStringExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID");
                            NotificationUtil.clearSavedIncomingCall(getApplicationContext());
                            NucleusCommunication.GetGlobal().handleCall(call);
                            showCallFragment(true);
                        }
                    }
                    break;
                case "com.calnorio.mobileapp.action.INCOMING_CALL":
                    Log.d(TAG, "intent action showing incoming call");
                    // When a call screen is already shown, the action and saved call are left as
                    // they are, so a later resume tries again.
                    if (getCurrentFragment() == null) {
                        showCallFragment(true);
                        getIntent().setAction(null);
                        NotificationUtil.clearSavedIncomingCall(getApplicationContext());
                    }
                    break;
            }
        }
    }

    /**
     * The saved timestamp is in seconds, so the clock is divided by 1000 before comparing.
     * Example: saved at 1000 s, now 1020 s, gap 20 < 29, so the call is shown; at 1030 s the gap
     * is 30 and the call is not shown, but the saved call is still cleared.
     */
    private void checkPrefsForIncomingCall() {
        if (getCurrentFragment() == null) {
            SharedPreferences incomingCallPrefs = getSharedPreferences("com.calnorio.mobileapp.sharedprefs.INCOMING_CALL", MODE_PRIVATE);
            long timestamp = incomingCallPrefs.getLong("com.calnorio.mobilapp.sharedprefs.keys.TIMESTAMP", 0);

            Log.d(TAG, "call timestamp: " + timestamp);
            Log.d(TAG, "current time millis: " + (System.currentTimeMillis() / 1000));
            Log.d(TAG, "time diff = " + ((System.currentTimeMillis() / 1000) - timestamp));

            // only show a saved call that is less than 29 seconds old
            if (timestamp != 0 && (System.currentTimeMillis() / 1000) - timestamp < 29) {
                String callJson = incomingCallPrefs.getString("com.calnorio.mobileapp.sharedprefs.keys.CALL_STRING", "");
                // All notifications are cancelled before the call screen is shown, so a call
                // notification is not left up while the same call is on screen.
                if (!callJson.isEmpty()) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    Log.d(TAG, "call showing from shared prefs ... call: " + callJson);
                    // Keep the container hidden while the call fragment is set up
                    if (container == null) {
                        container = (FrameLayout) findViewById(R.id.call_fragment_container);
                    }
                    container.setVisibility(View.INVISIBLE);
                    NucleusCall call = NucleusCall.createCallFromJSONMessage("" + callJson);
                    pushEventId = incomingCallPrefs.getString("com.calnorio.mobileapp.sharedprefs.keys.EVENT_ID", "");
                    NucleusCommunication.GetGlobal().handleCall(call);
                    showCallFragment(true);
                    container.setVisibility(View.VISIBLE);
                }
                // Cleared whether or not a call was built, so a stale or empty saved entry is not
                // checked again.
                NotificationUtil.clearSavedIncomingCall(getApplicationContext());
            }
        }
    }

    /**
     * The reject runs on the UI thread and pops the call screen's back stack if one is shown. The
     * intent action and saved call are cleared on the calling thread right away, without waiting
     * for that runnable.
     */
    public void cancelIncomingCall() {
        Log.d(TAG, "gcm cancelIncomingCall()");
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall() != null) {
                    NucleusCommunication.GetGlobal().getCurrentlyPreEstablishedHandledCall().reject();
                    Log.d(TAG, "call cancelled but showing.. pop stack!");
                    if (getCurrentFragment() != null) {
                        getCurrentFragment().clearBackStack();
                    }
                }
            }
        });
        getIntent().setAction(null);
        NotificationUtil.clearSavedIncomingCall(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // Without a call screen, back sends the app to the background instead of finishing this
        // activity; while a call screen is shown, back does nothing here.
        if (getCurrentFragment() == null) {
            IntentUtil.backgroundApplication(this);
        }
    }

    /**
     * Full screen keeps the screen on and turns it on, for the call screen. Leaving full screen
     * also clears the pending intent action and the saved call, so a call closed this way is not
     * shown again on the next resume or start.
     */
    public void fullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getIntent().setAction(null);
            NotificationUtil.clearSavedIncomingCall(getApplicationContext());
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is broadcast so other components can adjust to it.
        IntentUtil.broadcastOrientationChanged(this, newConfig.orientation);
    }

    /**
     * Reports the exception to Analytics and Crashlytics, then sleeps 3000 ms so those reports get
     * time to go out before System.exit(1) ends the process. This replaces the default handler, so
     * the system crash dialog is not shown.
     */
    public void handleUncaughtException(Thread t, Throwable e) {
        Log.i(TAG, "handleUncaughtException");
        e.printStackTrace();

        Analytics analytics = Analytics.getInstance();
        analytics.trackException(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e), true);

        Crashlytics.logException(e);

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        Log.e(TAG, "handleUncaughtException: " + e.getMessage());
        Log.i(TAG, "waking up");
        System.exit(1);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy ");

        // Nulling the manager makes late onGetFamilyDataSuccess or onGetFamilyDataFailure calls
        // return without touching views.
        if (peerDataManager != null) {
            peerDataManager.dispose();
            peerDataManager = null;
        }

        // The screen receiver is unregistered only here, matching its once-only registration in
        // registerScreenReceiver.
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
        }
        super.onDestroy();
    }

    private void verifyPermissions() {
        // The code must match the case in onRequestPermissionsResult. Until both permissions
        // are granted, init() does not run, so peerDataManager and contactAdapter stay null.
        if (!hasPermissions(this, REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, ALL_PERMISSION_REQUEST_CODE);
        } else {
            NucleusWebRTCManager.start(MyUser.getGlobal(), Family.getGlobal(), this);
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case ALL_PERMISSION_REQUEST_CODE: {

                // Initialize the map with both permissions
                Map<String, Integer> perms = new HashMap<>();
                // Both entries start as granted, so a permission missing from the result arrays
                // counts as granted; only an explicit denial keeps init() from running.
                perms.put(CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                // An empty result, which Android gives when the request is interrupted, neither
                // starts WebRTC nor shows a dialog.
                if (grantResults.length > 0) {
                    // fill in the actual results
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Example: permissions [CAMERA, RECORD_AUDIO] with results
                    // [PERMISSION_GRANTED, PERMISSION_DENIED] gives a denied RECORD_AUDIO, so the
                    // rationale dialog is shown instead of init().
                    if (perms.get(CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        NucleusWebRTCManager.start(MyUser.getGlobal(), Family.getGlobal(), this);
                        init();
                    }  else {
                        Log.d(TAG, "camera & microphone services permission denied show rationale ");

                        // shouldShowRequestPermissionRationale returns false once the user has
                        // chosen never to be asked again, so that case gets the go-to-settings
                        // text.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {
                            // show alert dialog for explanation 'rationale'
                            showPermissionRationale(getResources().getString(R.string.required_permissions_rationale_text));
                        } else {
                            // Request has been denied with Never Ask Again
                            // Show dialog with information about requirements and link to settings
                            showPermissionRationale(getResources().getString(R.string.required_permissions_go_to_settings_text));
                        }
                    }
                }
                break;
            }
        }
    }

    private void showPermissionRationale(String message) {
        // Not cancelable, so the only way out is the OK button, which asks for the permissions
        // again.
        final NucleusAlertDialog permissionRationaleDialog = new NucleusAlertDialog("Required Permissions",message,"OK",false,this);
        permissionRationaleDialog.setCancelable(false);
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-running verifyPermissions either starts WebRTC and init() if the permissions
                // are now granted, or repeats the request, whose result comes back to
                // onRequestPermissionsResult.
                verifyPermissions();
                permissionRationaleDialog.dismiss();
            }
        };
        permissionRationaleDialog.setButtonClickListener(buttonClickListener);
        permissionRationaleDialog.show(getFragmentManager(), "permissions");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settingsButton:
                Log.i(TAG, "Clicking on setting button");
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.try_again_button:
                // Starts a new contact load; its result arrives in onGetFamilyDataSuccess or
                // onGetFamilyDataFailure.
                peerDataManager.getFamilyData();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }


    private void handleUncaughtExceptions() {
        // The default handler is process-wide, so uncaught exceptions on any thread end in
        // handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
    }

    private void setWindowFlags() {
        ViewUtil.tintStatusBar(this, getResources().getColor(R.color.nucleus_blue));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // When the screen turns off and no call is ongoing, the app is sent to the
                // background; during an ongoing call it stays in front.
                if (NucleusCommunication.GetGlobal().getOngoingCall() == null) {
                    IntentUtil.backgroundApplication(context);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Posts to the UI thread, so receivers, callbacks and other threads can call it. The container
     * is hidden while the fragment is replaced and shown again afterwards, and an incoming call
     * first turns on the local video preview.
     */
    public void showCallFragment(final boolean incoming) {
        final MainActivity mainActivity = this;

        this.runOnUiThread(new Runnable() {
            public void run() {
                if (incoming) {
                    NucleusCommunication.GetGlobal().setShouldShowLocalVideoPreview(true);
                }
                findViewById(R.id.call_fragment_container).setVisibility(View.INVISIBLE);
                WebRTCCallFragment callFragment = new WebRTCCallFragment();
                Bundle args = new Bundle();
                // 0 = incoming call view, 1 = outgoing call view
                int viewType = incoming ? 0 : 1;
                args.putInt("com.calnorio.mobileapp.fragment.argument.key.PRE_CALL_VIEW_TYPE", viewType);
                callFragment.setArguments(args);
                mainActivity.setFragment(callFragment);
                findViewById(R.id.call_fragment_container).setVisibility(View.VISIBLE);
            }
        });
    }

    public void dismissCallFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * Turns on full screen before the swap. The entry goes on the back stack under the fragment's
     * own flag, so dismissCallFragment and popBackStack can remove it. commitAllowingStateLoss
     * lets the swap happen even after the activity's state has been saved, for example when a call
     * arrives while it is in the background.
     */
    public void setFragment(NucleusFragment fragment) {
        fullScreen(true);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.call_fragment_container, fragment);
        ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
        ft.addToBackStack(fragment.getBackstackFlag());
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns the fragment in call_fragment_container, or null when none is shown; callers treat
     * null as no call screen. Any other fragment type there throws a RuntimeException.
     */
    public NucleusFragment getCurrentFragment() {
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.call_fragment_container);
        if (currentFragment != null) {
            if (currentFragment instanceof NucleusFragment) {
                currentFragment = (NucleusFragment) currentFragment;
            } else {
                throw new RuntimeException("Wrong Fragment Type!!");
            }
        } else {
            currentFragment = null;
        }
        return (NucleusFragment) currentFragment;
    }

    public boolean isCallReceivedFromBackground() {
        return callReceivedFromBackground;
    }

    public void setCallReceivedFromBackground(boolean callReceivedFromBackground) {
        this.callReceivedFromBackground = callReceivedFromBackground;
    }

    /**
     * While the tooltip is shown the status bar is tinted dark grey to match it; otherwise it uses
     * the normal blue.
     */
    public void showMonitorModalIfNeeded() {
        if (!UserUtil.hasSeenMonitorModal(this)) {
            ViewUtil.tintStatusBar(this, getResources().getColor(R.color.dark_grey_divider));
            monitorToolTipContainer.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.tintStatusBar(this, getResources().getColor(R.color.nucleus_blue));
        }
    }

    /**
     * Records that the tooltip was seen, so showMonitorModalIfNeeded keeps it hidden on later
     * creates.
     */
    public void hideMonitorModal() {
        monitorToolTipContainer.setVisibility(View.GONE);
        monitorToolTipContainer.setClickable(false);
        UserUtil.setSeenMonitorModal(this);
        ViewUtil.tintStatusBar(this, getResources().getColor(R.color.nucleus_blue));
    }

    /**
     * The could-not-load view shows while the contact list is empty and is hidden once it has rows.
     * A reply that comes after the screen closed changes nothing.
     */
    @Override
    public void onGetFamilyDataSuccess() {
        if (peerDataManager == null) return;
        // The adapter is given the manager's current list so the rows match the loaded contacts.
        contactAdapter.updateDeviceList(peerDataManager.getContactsList());
        couldNotLoadContactsView.setVisibility(peerDataManager.getContactsList().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGetFamilyDataFailure() {
        // A failed load shows the could-not-load view only when no contacts are listed, so
        // contacts from an earlier successful load stay visible after a failed retry.
        if (peerDataManager != null && peerDataManager.getContactsList().isEmpty()) couldNotLoadContactsView.setVisibility(View.VISIBLE);
    }

    public PeerDataManager getPeerDataManager() {
        return peerDataManager;
    }
}
