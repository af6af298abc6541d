/*
 * Runs an onboarding screen that asks for camera, microphone and storage runtime permissions, with
 * one tappable button per group. onCreate binds views and listeners. Then onCreate and every
 * onResume call checkForPreGivenPermissions, which reads the live grant state, restyles each group
 * through setAllowed and enables Done only when hasPermissions reports all four permissions held.
 * Tapping a group starts a system request; onRequestPermissionsResult then refreshes the UI on a
 * grant or shows a rationale dialog, whose retry path clicks the same button again. The user
 * leaves only through Done or the Skip dialog, and both end in finishPermissions, which returns
 * RESULT_OK.
 */
package com.calnorio.mobileapp.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnorio.asset.controls.NucleusTextView;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.controllers.Analytics;
import com.calnorio.mobileapp.fragments.dialog.NucleusChoiceAlertDialog;
import com.calnorio.mobileapp.utils.IntentUtil;
import com.calnorio.mobileapp.utils.ViewUtil;
import com.calnorio.mobileapp.views.NucleusActionButton;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click and touch listener for its own buttons and is also handed to both dialog
 * constructors, so onClick routes every event purely by view id.
 */
public class PermissionsActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{

    private static final String TAG = PermissionsActivity.class.getSimpleName();

    /**
     * Sent to Analytics on every resume, not only on first creation.
     */
    private static final String ANALYTICS_SCREEN_NAME = "onboarding_permissions";

    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private static final String MICROPHONE_PERMISSION = Manifest.permission.RECORD_AUDIO;
    /**
     * The storage group counts as granted only when both entries are held.
     * onRequestPermissionsResult reads [0] and [1] directly, so the order and length of this array
     * matter there.
     */
    private static final String [] STORAGE_PERMISSIONS =
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Built from the other constants so the Done check stays in step with the three groups; used
     * only to decide whether Done is enabled.
     */
    private static final String [] ALL_PERMISSIONS =
    {
        CAMERA_PERMISSION, MICROPHONE_PERMISSION, STORAGE_PERMISSIONS[0], STORAGE_PERMISSIONS[1]
    };
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 100;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 101;
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 102;

    // Views
    private FrameLayout backBtn;
    /**
     * Each group has three views: the layout is the tap target, the text view shows the Allow
     * label and the image shows the granted check, and setAllowed swaps the last two.
     */
    private RelativeLayout cameraAllowBtn;
    private RelativeLayout storageAllowBtn;
    private RelativeLayout microphoneAllowBtn;

    private NucleusTextView cameraAllowTextView;
    private NucleusTextView storageAllowTextView;
    private NucleusTextView microphoneAllowTextView;

    private ImageView cameraAllowedCheck;
    private ImageView storageAllowedCheck;
    private ImageView microphoneAllowedCheck;

    private NucleusTextView skipBtn;
    private NucleusActionButton doneBtn;

    /**
     * Assigned only in displaySkipDialog; onClick dismisses it for the dialog button ids, so those
     * cases rely on the dialog having been shown first.
     */
    private NucleusChoiceAlertDialog skipDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);

        // initViews must run before registerListeners because listeners are attached to the fields
        // it assigns, and both must run before checkForPreGivenPermissions, which restyles those
        // views.
        initViews();
        registerListeners();

        checkForPreGivenPermissions();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Analytics.getInstance().trackScreen(ANALYTICS_SCREEN_NAME);

        // Re-reading the grant state here picks up changes made while the activity was paused,
        // such as in the app settings screen opened from the rationale dialog.
        checkForPreGivenPermissions();
    }
    /**
     * Initializes view UI
     */
    private void initViews()
    {
        // Back Button
        backBtn = (FrameLayout) findViewById(R.id.permissions_activity_back_btn_container);
        // Hidden, and onBackPressed is empty, so the screen can only be left through Done or Skip.
        backBtn.setVisibility(View.GONE);

        // Done btn
        doneBtn = (NucleusActionButton) findViewById(R.id.permissions_done_btn);
        doneBtn.populate(getString(R.string.settings_your_account_done));
        doneBtn.setAlphaBackground(R.drawable.button_enabled_blue);
        // Starts disabled; the checkForPreGivenPermissions call at the end of onCreate enables it
        // straight away when every permission is already held.
        doneBtn.setEnabled(false);

        // skip btn
        skipBtn = (NucleusTextView) findViewById(R.id.permissions_skip_btn);

        initPermissionBtns();
    }

    /**
     * Initializes permission buttons
     */
    private void initPermissionBtns()
    {
        // Camera Btn
        cameraAllowBtn = (RelativeLayout) findViewById(R.id.camera_permission_btn);
        cameraAllowTextView = (NucleusTextView) findViewById(R.id.camera_allow);
        cameraAllowedCheck = (ImageView) findViewById(R.id.camera_check);

        // Microphone
        microphoneAllowBtn = (RelativeLayout) findViewById(R.id.microphone_permission_btn);
        microphoneAllowTextView = (NucleusTextView) findViewById(R.id.microphone_allow);
        microphoneAllowedCheck = (ImageView) findViewById(R.id.microphone_check);

        // Storage
        storageAllowBtn = (RelativeLayout) findViewById(R.id.storage_permission_btn);
        storageAllowTextView = (NucleusTextView) findViewById(R.id.storage_allow);
        storageAllowedCheck = (ImageView) findViewById(R.id.storage_check);
    }

    /**
     * Registers event listeners to UI elements
     */
    private void registerListeners()
    {
        // Back Button
        backBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        backBtn.setOnClickListener(this);

        // Done btn
        doneBtn.setOnClickListener(this);

        // skip btn
        skipBtn.setOnTouchListener(ViewUtil.defaultTouchListener);
        skipBtn.setOnClickListener(this);

        // Camera Btn
        cameraAllowBtn.setOnTouchListener(this);
        // The three permission buttons use this activity's onTouch for pressed feedback, while
        // back and skip use the shared default touch listener.
        cameraAllowBtn.setOnClickListener(this);

        // Microphone
        microphoneAllowBtn.setOnTouchListener(this);
        microphoneAllowBtn.setOnClickListener(this);

        // Storage
        storageAllowBtn.setOnTouchListener(this);
        storageAllowBtn.setOnClickListener(this);
    }

    /**
     * Checks if the user has given permissions even though we didn't ask
     */
    private void checkForPreGivenPermissions()
    {
        // Camera and microphone check one permission each, storage checks both storage entries
        // together.
        setAllowed(hasPermissions(this, CAMERA_PERMISSION), cameraAllowBtn, cameraAllowTextView, cameraAllowedCheck);

        setAllowed(hasPermissions(this, STORAGE_PERMISSIONS), storageAllowBtn, storageAllowTextView, storageAllowedCheck);

        setAllowed(hasPermissions(this, MICROPHONE_PERMISSION), microphoneAllowBtn, microphoneAllowTextView, microphoneAllowedCheck);

        // Below Android M hasPermissions always returns true, so there Done is enabled and every
        // group shows as allowed from the start.
        doneBtn.setEnabled(hasPermissions(this, ALL_PERMISSIONS));
    }

    /**
     * Displays a dialog asking if the user wants to skip without giving permissions
     */
    private void displaySkipDialog()
    {
        String title = getString(R.string.permissions_skip_dialog_title);
        String msg = getString(R.string.permissions_skip_dialog_msg);
        String allowBtnText = getString(R.string.permissions_skip_allow_btn);
        String skipBtnText = getString(R.string.permissions_skip_skip_btn);

        // This activity is the listener, so the dialog's buttons arrive in onClick:
        // dialog_positive_button dismisses and finishes the screen, dialog_negative_button only
        // dismisses.
        skipDialog = new NucleusChoiceAlertDialog(this, title, msg, skipBtnText, allowBtnText, false, this);
        skipDialog.setDiscourageSecondChoice(true);
        skipDialog.show(getFragmentManager(), "Skip");
    }

    /**
     * Checks to see if a permission has been granted
     * @param context Context to check from
     * @param permissions Permission string
     * @return False if the permission is not allowed
     */
    private static boolean hasPermissions(Context context, String... permissions)
    {
       // Runtime checks run only on M and above, where permissions can be denied after install. A
       // null context or array, an empty array, or an older platform all fall through to true.
       // Example: for STORAGE_PERMISSIONS with read granted and write denied, the loop reaches
       // write and returns false.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * isDoNotShow picks the string pair and the button behaviour. With false, view is the
     * permission button to click again; with true, view may be null because only the false path
     * touches it.
     */
    private void showPermissionRationale(final View view, String title, String message, final boolean isDoNotShow)
    {
        String posBtnText;
        if(isDoNotShow)
        {
            posBtnText = getString(R.string.permissions_go_to_settings_positive_btn);
        }
        else
        {
            posBtnText = getString(R.string.permissions_generic_rationale_positive_btn);
        }
        String negBtnText = isDoNotShow ? getString(R.string.permissions_go_to_settings_negative_btn) : getString(R.string.permissions_generic_rationale_negative_btn);

        // This activity is passed in here, but the listener set below is what handles this
        // dialog's two button ids.
        final NucleusChoiceAlertDialog permissionRationaleDialog = new NucleusChoiceAlertDialog(this, title, message, posBtnText, negBtnText, false, this);

        View.OnClickListener buttonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(v.getId())
                {
                    case R.id.dialog_negative_button :
                        // In the "do not ask again" case the system will no longer show a request,
                        // so the app settings screen is opened instead, and the dialog is left
                        // showing.
                        if(isDoNotShow)
                        {
                            IntentUtil.goToAppSettings(PermissionsActivity.this);
                        }
                        else
                        {
                            // Dismissing first and then clicking the permission button re-enters
                            // onClick, which issues a fresh system request for that group.
                            permissionRationaleDialog.dismiss();
                            view.callOnClick();
                        }
                        break;
                    case R.id.dialog_positive_button :
                        permissionRationaleDialog.dismiss();
                        break;
                }
            }
        };

        // Must be set before show so the dialog's buttons are routed to this listener.
        permissionRationaleDialog.setButtonClickListener(buttonClickListener);
        permissionRationaleDialog.show(getFragmentManager(), "permissions");
    }

    /**
     * Updates a permission button's state
     * @param allowed If permission is allowed
     * @param btn Permission button
     * @param allowText 'Allow' text
     * @param check Permissions granted check
     */
    private void setAllowed(boolean allowed, RelativeLayout btn, NucleusTextView allowText, ImageView check)
    {
        if(allowed)
        {
            // A granted group is disabled so it cannot issue another request. The other branch
            // changes only visuals and leaves the enabled state as it was.
            btn.setBackground(getResources().getDrawable(R.drawable.permissions_button_allowed));

            btn.setEnabled(false);

            allowText.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
        }
        else
        {
            btn.setBackground(getResources().getDrawable(R.drawable.permissions_button_unallowed));

            allowText.setVisibility(View.VISIBLE);
            check.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves PermissionsActivity
     */
    private void finishPermissions()
    {
        Intent result = new Intent();
        // The caller can read this boolean extra to learn that onboarding permissions were
        // completed or skipped.
        result.putExtra("com.calnorio.mobileapp.intent.extra.PERMISSIONS_FINISHED", true);

        // getParent is non-null only when this activity is embedded in a parent activity; the
        // result then has to be set on the parent to reach the caller.
        if(getParent() == null)
        {
            setResult(RESULT_OK, result);
        }
        else
        {
            getParent().setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Left empty so the system back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    { }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every request is made with REQUEST_CAMERA_PERMISSION_CODE; the cases fall through
        // so each permission's block handles its own result
        switch(requestCode)
        {
            case REQUEST_CAMERA_PERMISSION_CODE :
                Map<String, Integer> perms = new HashMap<>();
                // The map is seeded with GRANTED so get never returns null when the result lacks
                // this permission. Example: after a storage request, permissions is [READ, WRITE],
                // camera stays GRANTED, and this block only refreshes the UI.
                perms.put(CAMERA_PERMISSION, PackageManager.PERMISSION_GRANTED);

                // The result arrays are empty when the system request is interrupted; then nothing
                // is shown and the next block runs.
                if(grantResults.length > 0)
                {
                    for(int i = 0; i < permissions.length; i++)
                    {
                        // Pairs each requested name with its result by index, overwriting the
                        // seeded default.
                        perms.put(permissions[i], grantResults[i]);
                    }

                    if(perms.get(CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED)
                    {
                        checkForPreGivenPermissions();
                    }
                    else if(ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA_PERMISSION))
                    {
                        showPermissionRationale(cameraAllowBtn,                                             // The view to set the click listener for
                                                getString(R.string.permissions_generic_rationale_title),    // Title
                                                getString(R.string.permissions_generic_rationale_message),  // Message
                                                false);                                                     // Is "Do not Show Again" being checked?
                    }
                    else // User selects "Do not show again"
                    {
                        showPermissionRationale(null,                                                           // View clicked is not important, will go to settings
                                            getString(R.string.permissions_go_to_settings_camera),           // Title
                                            getString(R.string.permissions_go_to_settings_message),         // Message
                                            true);                                                          // Is "Do not Show Again" being checked?
                    }
                }
            case REQUEST_STORAGE_PERMISSION_CODE :
                perms = new HashMap<>();
                // Both storage entries are seeded so either lookup below has a value even for a
                // non-storage result.
                perms.put(STORAGE_PERMISSIONS[0], PackageManager.PERMISSION_GRANTED);
                perms.put(STORAGE_PERMISSIONS[1], PackageManager.PERMISSION_GRANTED);

                if(grantResults.length > 0)
                {
                    for(int i = 0; i < permissions.length; i++)
                    {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    // Only the read entry decides the grant, but a rationale is offered when
                    // either storage entry still allows one.
                    if(perms.get(STORAGE_PERMISSIONS[0])  == PackageManager.PERMISSION_GRANTED)
                    {
                        checkForPreGivenPermissions();
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, STORAGE_PERMISSIONS[1])
                             || ActivityCompat.shouldShowRequestPermissionRationale(this, STORAGE_PERMISSIONS[0]))
                    {
                        showPermissionRationale(storageAllowBtn,                                            // The view to set the click listener for
                                                getString(R.string.permissions_generic_rationale_title),    // Title
                                                getString(R.string.permissions_generic_rationale_message),  // Message
                                                false);                                                     // Is "Do not Show Again" being checked?
                    }
                    else    // User checks "Do not show again"
                    {
                        showPermissionRationale(null,                                                   // Not important to presume action taker if isDoNotShow==true
                                            getString(R.string.permissions_go_to_settings_storage),     // Title
                                            getString(R.string.permissions_go_to_settings_message),     // Message
                                            true);                                                      // Is "Do not Show Again" being checked?
                    }
                }
            case REQUEST_MICROPHONE_PERMISSION_CODE :
                perms = new HashMap<>();
                // Same pattern as the camera block, seeded so a camera or storage result refreshes
                // the UI instead of reporting a microphone denial.
                perms.put(MICROPHONE_PERMISSION, PackageManager.PERMISSION_GRANTED);

                if(grantResults.length > 0)
                {
                    for(int i = 0; i < permissions.length; i++)
                    {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    if(perms.get(MICROPHONE_PERMISSION)  == PackageManager.PERMISSION_GRANTED)
                    {
                        checkForPreGivenPermissions();
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, MICROPHONE_PERMISSION))
                    {
                        showPermissionRationale(microphoneAllowBtn,                                         // The view to set the click listener for
                                                getString(R.string.permissions_generic_rationale_title),    // Title
                                                getString(R.string.permissions_generic_rationale_message),  // Message
                                                false);                                                     // Is "Do not Show Again" being checked?
                    }
                    else    // User checks "Do not show again"
                    {
                        showPermissionRationale(null,                                                       // Not important to presume action taker if isDoNotShow==true
                                            getString(R.string.permissions_go_to_settings_microphone),      // Title
                                            getString(R.string.permissions_go_to_settings_message),         // Message
                                            true);                                                          // Is "Do not Show Again" being checked?

                    }

                }
                // Only this break ends the switch, so any matching case runs the remaining blocks
                // as well.
                break;
        }
    }

    @Override
    @TargetApi(23)
    public void onClick(View v)
    {
        switch(v.getId())
        {
            /**
             * Skip and done button actions
             */
            case R.id.permissions_skip_btn :
                displaySkipDialog();
                break;
            case R.id.permissions_done_btn :
                finishPermissions();
                break;

            /**
             * Permissions Buttons Actions
             */
            case R.id.camera_permission_btn :
                // A single-element array asks the system for the camera permission alone.
                String[] cameraPermission = {CAMERA_PERMISSION};

                ActivityCompat.requestPermissions(this, cameraPermission, REQUEST_CAMERA_PERMISSION_CODE);
                break;
            case R.id.storage_permission_btn :
                // Both storage permissions are requested together, so the system may show two
                // prompts and return two results.
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, REQUEST_CAMERA_PERMISSION_CODE);
                break;
            case R.id.microphone_permission_btn :
                String[] microphonePermission = {MICROPHONE_PERMISSION};

                ActivityCompat.requestPermissions(this, microphonePermission, REQUEST_CAMERA_PERMISSION_CODE);
                break;

            /**
             * Dialog buttons
             */
            case R.id.dialog_negative_button :
                // These dialog ids are also used by the rationale dialog, but that dialog's own
                // listener handles its buttons, so here they act on skipDialog.
                skipDialog.dismiss();
                break;
            case R.id.dialog_positive_button :
                skipDialog.dismiss();
                // Dismissed before finishPermissions so the dialog is not left attached while the
                // activity finishes.
                finishPermissions();
                break;
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The pressed drawable is applied on touch down and the plain one on up, cancel or button
        // release. checkForPreGivenPermissions later restores each group's allowed or unallowed
        // background on resume.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN :
                v.setBackground(getResources().getDrawable(R.drawable.clear_button_white_pressed));
                break;
            case MotionEvent.ACTION_UP :
            case MotionEvent.ACTION_CANCEL :
            case MotionEvent.ACTION_BUTTON_RELEASE :
                v.setBackground(getResources().getDrawable(R.drawable.clear_button_white));
                break;
        }
        // Returning false leaves the event unconsumed, so the normal click handling still runs and
        // onClick fires.
        return false;
    }
}
