/*
 * Drives MainActivity through its main-screen jobs against the test servers: the permission
 * request and its rationale, the contact row following the hub's reported flags, one answered ping
 * on the hub's peer connection, the connection status bar and the one-time monitoring tooltip,
 * refetching contacts after a failed load, a destroy that races the contacts reply, and push-token
 * registration. Each test builds the activity with Robolectric, acts on it, then polls with
 * waitFor until the UI or the data layer reaches the expected state. The helpers status and shown
 * read the row returned by row(), so each assertion is made against that row's current text and
 * visibility.
 */
package com.calnorio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnorio.communication.NucleusCommunication;
import com.calnorio.communication.NucleusPeer;
import com.calnorio.data.Family;
import com.calnorio.mobileapp.activities.MainActivity;
import com.calnorio.mobileapp.activities.SettingsActivity;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.webrtc.PeerConnectionClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Main-screen jobs from MainActivity against the replacements. */
public class MainScreenJobsTest extends CallTestBase {

    /**
     * Reads the row's status label as a plain string so the waits below can compare it with the
     * localized status strings.
     */
    private String status() {
        return ((TextView) row().findViewById(R.id.contact_list_status_text_view)).getText().toString();
    }

    /**
     * True only for View.VISIBLE; both INVISIBLE and GONE count as hidden here.
     */
    private boolean shown(int id) {
        return row().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void refusedPermissionsShowTheRationaleWhoseOkAsksAgainAndThenLoads() {
        // setup() runs create through resume with camera and microphone not granted, so the
        // activity has to ask for them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The activity asks with request code 1, and the contact list stays empty while the
        // permissions are unsettled.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(0, ((ListView) main.findViewById(R.id.contact_list_view)).getCount());

        // Both requested permissions are answered as denied, one result per permission, as if the
        // user refused the system prompt.
        main.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // The rationale is a DialogFragment added under the tag permissions, and its message must
        // be the go-to-settings text.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("permissions");
        assertNotNull("no rationale dialog", dialog);
        assertEquals(app.getString(R.string.required_permissions_go_to_settings_text),
                ((TextView) dialog.getView().findViewById(R.id.dialog_message)).getText().toString());

        // Granting before OK is tapped lets the request made from the dialog succeed, after which
        // the contacts load into a one-row list.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click(dialog.getView(), R.id.dialog_okay_button);
        waitFor("contacts after the grant", () -> ((ListView) main.findViewById(R.id.contact_list_view)).getCount() == 1);
    }

    @Test
    public void contactRowFollowsTheHubsStatus() {
        openMainWithHubOnline();
        assertEquals("Kitchen", ((TextView) row().findViewById(R.id.contact_list_name_text_view)).getText().toString());
        waitFor("online", () -> status().equals(app.getString(R.string.contact_status_online)));
        assertFalse(shown(R.id.contact_list_item_monitor_btn));

        // With only the first flag set, the row shows the privacy status while the audio call
        // button stays visible.
        hub.setProperties(true, false, false);
        waitFor("privacy", () -> status().equals(app.getString(R.string.contact_status_privacy)));
        assertTrue(shown(R.id.contact_list_item_audio_call_btn));

        // The third flag alone brings up the monitor button.
        hub.setProperties(false, false, true);
        waitFor("monitor button", () -> shown(R.id.contact_list_item_monitor_btn));

        // Second and third flags together give do not disturb: the call buttons hide and the
        // monitor button is swapped for its dnd variant.
        hub.setProperties(false, true, true);
        waitFor("do not disturb", () -> status().equals(app.getString(R.string.contact_status_do_no_disturb)));
        waitFor("call buttons hidden", () -> !shown(R.id.contact_list_item_audio_call_btn));
        assertTrue(shown(R.id.contact_list_item_monitor_btn_dnd));
        assertFalse(shown(R.id.contact_list_item_monitor_btn));
    }

    /**
     * Reads a private field of PeerConnectionClient by reflection and wraps any lookup or access
     * failure in IllegalStateException, so it can be called inside waitFor lambdas that cannot
     * throw checked exceptions.
     */
    private static Object field(PeerConnectionClient client, String name) {
        try {
            Field field = PeerConnectionClient.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void hubPeerKeepsItsPingAnsweredAndGoesOfflineWhenTheHubStops() {
        openMainWithHubOnline();
        NucleusPeer peer = NucleusCommunication.GetGlobal().getPeer(hubId);
        PeerConnectionClient client = peer.getPeerConnectionClient();
        // The app's peer is not the initiator, and the test relies on that side being the one that
        // runs the ping timer.
        assertFalse("the app's side pings", client.GetIsInitiator());
        // One tick of the client's 30-second ping timer, run now: a ping over the data channel, whose pong clears the flag.
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) field(client, "threadPool");
        // Removing the periodic task from the pool before running it keeps the pool from also
        // firing it on its own; findFirst().get() throws if no periodic task is queued.
        Runnable tick = pool.getQueue().stream().filter(task -> ((RunnableScheduledFuture<?>) task).isPeriodic()).findFirst().get();
        pool.remove(tick);
        tick.run();
        // didReceivePong is read afresh by reflection on each poll until the hub's pong sets it.
        waitFor("pong", () -> (Boolean) field(client, "didReceivePong"));
        // The same client object afterwards shows that no reset replaced the connection after the
        // ping.
        assertSame("no hard reset", client, peer.getPeerConnectionClient());
        assertTrue(client.GetIsIceConnected());

        // Stopping the hub must eventually turn the row's status to offline.
        hub.stop();
        waitFor("offline", () -> status().equals(app.getString(R.string.contact_status_offline)));
    }

    @Test
    public void firstOpenShowsConnectingThenAllOnlineAndTheMonitoringTooltipOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Only create() runs here, so the connecting message can be checked before start and
        // resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        main = controller.get();
        assertTrue(texts(main.findViewById(R.id.load_status_bar)).contains(app.getString(R.string.connection_status_connecting_message)));
        // Completing the lifecycle to visible shows the monitoring tooltip on this first open.
        controller.start().postCreate(null).resume().visible();
        View tooltip = main.findViewById(R.id.monitor_tooltip_container);
        assertEquals(View.VISIBLE, tooltip.getVisibility());

        waitFor("all online", () -> texts(main.findViewById(R.id.load_status_bar)).contains(app.getString(R.string.connection_status_success_message)));

        // OK hides the tooltip and records that the monitor modal was seen, which is what keeps it
        // from showing again.
        click(tooltip, R.id.monitor_modal_info_ok_button);
        assertEquals(View.GONE, tooltip.getVisibility());
        assertTrue(UserUtil.hasSeenMonitorModal(app));

        // The settings button starts SettingsActivity; the pause-stop-start-resume round trip then
        // stands for coming back from it.
        click(main.getWindow().getDecorView(), R.id.settingsButton);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().start().resume();

        // Back on the main screen starts the home launcher rather than finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The screen goes off with no call: home again, started from the activity's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // A second started activity here would mean the screen-off receiver was registered twice
        // over the round trip through settings.
        assertNull("one receiver after coming back from settings", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void contactsThatCouldNotLoadAreFetchedAgainOnTryAgain() {
        // Pointing the family at an unknown id makes the contacts request fail, so the
        // could-not-load view appears.
        String realId = Family.getGlobal().getId();
        Family.getGlobal().setId("no-such-family");
        openMain();
        View couldNotLoad = main.findViewById(R.id.could_not_load_contacts_view);
        waitFor("could not load", () -> couldNotLoad.getVisibility() == View.VISIBLE);

        // The real id is put back before Try again so the second fetch finds the family.
        Family.getGlobal().setId(realId);
        click(couldNotLoad, R.id.try_again_button);
        waitFor("contacts", () -> ((ListView) main.findViewById(R.id.contact_list_view)).getCount() == 1);
        assertEquals(View.GONE, couldNotLoad.getVisibility());
        // Signaling joined the wrong room, so the hub is never reached.
        waitFor("offline", () -> status().equals(app.getString(R.string.contact_status_offline)));
    }

    @Test
    public void mainClosedBeforeItsContactsArriveTakesTheReplyQuietly() {
        // An empty name is the marker the wait below watches for.
        Family.getGlobal().setName("");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The activity is destroyed straight after create, before the contacts reply can reach it.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        // The family's name comes back with the contacts, just before their reply is posted.
        waitFor("the contacts' reply", () -> "Lovelace".equals(Family.getGlobal().getName()));
        // Running the looper afterwards delivers the posted reply to the destroyed activity; the
        // test passes only if that throws nothing.
        idle();
    }

    @Test
    public void pushTokenIsRegisteredWithTheBackEnd() throws Exception {
        openMain();
        // Registration is flagged in the nucleus.gcm.prefs preferences, and the token stored
        // beside it must not be empty.
        waitFor("registered", () -> app.getSharedPreferences("nucleus.gcm.prefs", 0).getBoolean("REGISTERED_TO_GCM", false));
        assertFalse(app.getSharedPreferences("nucleus.gcm.prefs", 0).getString("GCM_TOKEN_ID", "").isEmpty());
        // The back end now reaches the phone: a hub's call push goes to one token.
        assertEquals(1, post("SendCallNotification", "UserID", hubId, "ToUserID", userId, "EventID", "e1", "Data", "{}").getInt("sent"));
    }
}
