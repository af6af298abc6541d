/*
 * Stateless static helpers that build intents to open this app's screens, external web pages and
 * system screens, or to send broadcasts limited to this app's package about incoming and cancelled
 * calls, event-ID clearing and orientation changes. Activities launched from a plain Context get
 * FLAG_ACTIVITY_NEW_TASK. Those that expect a result cast the context to Activity, so callers must
 * pass an Activity there. The call broadcasts share the CALL_EVENT_ID extra key so receivers can
 * tie them to one call event.
 */
package com.calnorio.mobileapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.calnorio.communication.NucleusCall;
import com.calnorio.data.DeviceBase;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.R;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.activities.PermissionsActivity;
import com.calnorio.mobileapp.activities.PhotoActivity;
import com.calnorio.mobileapp.activities.SettingsActivity;
import com.calnorio.mobileapp.activities.WebRTCCallActivity;

import java.io.ByteArrayOutputStream;

public class IntentUtil {

    public static void startBuyNucleusWebView(Context context){
        Intent buyNucleusIntent = new Intent(Intent.ACTION_VIEW);
        // The URL comes from a string resource, and ACTION_VIEW lets whichever app handles that
        // URI open it.
        buyNucleusIntent.setData(Uri.parse(context.getResources().getString(R.string.buy_nucleus_url)));
        context.startActivity(buyNucleusIntent);
    }

    public static void startAboutNucleusWebView(Context context){
        Intent aboutNucleusIntent = new Intent(Intent.ACTION_VIEW);
        aboutNucleusIntent.setData(Uri.parse(context.getResources().getString(R.string.about_nucleus_url)));
        context.startActivity(aboutNucleusIntent);
    }

    public static void startPhotoActivity(Context context, boolean forResult){
        Intent photoIntent = new Intent(context, PhotoActivity.class);

        // The result path casts context to Activity, so a non-Activity context throws
        // ClassCastException; the result returns to that activity under
        // PHOTO_ACTIVITY_REQUEST_CODE, with the onboarding action set.
        if ( forResult ) {
            photoIntent.setAction("com.calnorio.mobileapp.action.ONBOARDING_PHOTO");
            ((Activity) context).startActivityForResult(photoIntent, SharedConstants.PHOTO_ACTIVITY_REQUEST_CODE);
        }
        else {
            // NEW_TASK lets this branch start from a non-Activity context.
            photoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(photoIntent);
        }

    }

    public static void startWebRTCCallActivity(Context context){
        Intent webrtcIntent = new Intent(context, WebRTCCallActivity.class);
        webrtcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webrtcIntent);
    }

    public static void startMainActivity(Context context, boolean isPush) {
        // Login and family-approval handling from UserUtil runs before MainActivity is started.
        UserUtil.onLoginSuccess(context);
        UserUtil.onFamilyApproved(context);

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top of its task, which then receives the
        // intent through onNewIntent instead of being recreated.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mainActivityIntent);
    }

    public static void startMainActivityForCall(Context context){
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Unlike startMainActivity, this skips the UserUtil hooks and marks the intent with the
        // INCOMING_CALL action.
        mainActivityIntent.setAction("com.calnorio.mobileapp.action.INCOMING_CALL");
        context.startActivity(mainActivityIntent);
    }

    /**
     * As in the result path of startPhotoActivity, this needs an Activity context; the result
     * comes back under PERMISSIONS_REQUEST_CODE.
     */
    public static void startPermissionsActivity(Context context){
        Intent permissionsIntent = new Intent(context, PermissionsActivity.class);
        ((Activity) context).startActivityForResult(permissionsIntent, SharedConstants.PERMISSIONS_REQUEST_CODE);
    }

    public static void startSettingsActivity(Context context){
        Intent settingsIntent = new Intent(context, SettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settingsIntent);
    }

    public static void goToAppSettings(Context context) {
        // A null context does nothing rather than throwing.
        if ( context != null ) {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: URI selects this app's details page in system settings.
            settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
            // and the recents list once the user leaves it.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(settingsIntent);
        }
    }

    public static void backgroundApplication( Context context ) {
        Intent homeIntent = new Intent();
        // MAIN with the HOME category starts the launcher, which moves this app to the background
        // without finishing it.
        homeIntent.setAction( "android.intent.action.MAIN" );
        homeIntent.addCategory( "android.intent.category.HOME" );
        context.startActivity(homeIntent);
    }

    public static void broadcastOnCallNotificationIntent( Context context, String incomingCallJson, Bitmap profilePicLargeBitmap, String callEventId ){
        Intent notifyIncomingCallIntent = new Intent();
        notifyIncomingCallIntent.setAction( "com.calnorio.mobileapp.action.NOTIFY_INCOMING_CALL" );
        // setPackage restricts delivery to receivers inside this app.
        notifyIncomingCallIntent.setPackage(context.getPackageName());
        notifyIncomingCallIntent.putExtra("com.calnorio.mobileapp.extra.NUCLEUS_CALL_STRING", incomingCallJson);
        notifyIncomingCallIntent.putExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID", callEventId);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap must be non-null. It travels in the extra as PNG-encoded bytes, and PNG
        // ignores the quality value.
        profilePicLargeBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        notifyIncomingCallIntent.putExtra("com.calnorio.mobileapp.extra.INTENT_EXTRA_PROFILE_BITMAP_EXTRA", byteArray);
        context.sendBroadcast(notifyIncomingCallIntent);
    }

    public static void broadcastOnWebRtcCallCancelledIntent( Context context, String callEventId, Bitmap profilePicLargeBitmap, String peerName, boolean isAudioCall ){
        Intent notifyCancelCallIntent = new Intent("com.calnorio.mobileapp.action.NOTIFY_CANCEL_CALL");
        notifyCancelCallIntent.setPackage(context.getPackageName());
        notifyCancelCallIntent.putExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID", callEventId );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        profilePicLargeBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        notifyCancelCallIntent.putExtra("com.calnorio.mobileapp.extra.INTENT_EXTRA_PROFILE_BITMAP_EXTRA", byteArray);
        notifyCancelCallIntent.putExtra("com.calnorio.mobileapp.extra.INTENT_PEER_NAME_EXTRA", peerName );
        notifyCancelCallIntent.putExtra("com.calnorio.mobileapp.extra.INTENT_IS_AUDIO_CALL_EXTRA", isAudioCall );
        context.sendBroadcast(notifyCancelCallIntent);
    }

    public static void broadcastCallCancelledIntent( Context context, NucleusCall nucleusCall ){
        // The host ID must match a known device in the global Family, otherwise peer is null and
        // the next line throws NullPointerException.
        DeviceBase peer = Family.getGlobal().getDeviceBaseById(nucleusCall.getHostId());
        Bitmap profBitmap = BitmapUtils.generateNotificationAvatarBitmap(peer.getThumb());
        String peerName = peer.getName();
        // Any call type other than Audio is sent with isAudioCall set to false.
        boolean isAudioCall = nucleusCall.getType() == NucleusCall.CallType.Audio;
        broadcastOnWebRtcCallCancelledIntent( context, nucleusCall.getId(), profBitmap, peerName, isAudioCall );
    }

    public static void broadcastClearCurrentEventIdIntent(Context context, String pushEventId){
        // This intent carries only the event ID and is again restricted to this package.
        Intent intent = new Intent("com.calnorio.mobileapp.broadcast.CLEAR_PREFS_INCOMING_CALL");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.calnorio.mobileapp.extra.CALL_EVENT_ID", pushEventId);
        context.sendBroadcast(intent);
    }

    public static void broadcastOrientationChanged(Context context, int newOrientation){

        Intent intent = new Intent("com.calnorio.mobileapp.action.INTENT_ACTION_ORIENTATION_CHANGED");
        intent.setPackage(context.getPackageName());
        // newOrientation is passed through unchanged in the CURRENT_ORIENTATION extra.
        intent.putExtra("com.calnorio.mobileapp.extra.CURRENT_ORIENTATION", newOrientation);
        context.sendBroadcast(intent);

    }
}
