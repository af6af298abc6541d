package com.calnorio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.calnorio.communication.NucleusCall;
import com.calnorio.communication.NucleusCommunication;

import org.junit.Test;


/** Outgoing calls to the hub (gaps/jobs.md §D 32-33, 45, 47; §I 75) from a contact row. */
public class OutgoingCallJobsTest extends CallTestBase {

    private NucleusCall call() {
        return NucleusCommunication.GetGlobal().getActiveCall();
    }

    private View callScreen() {
        return main.findViewById(R.id.call_fragment_container);
    }

    @Test
    public void monitorCallShowsTheMonitorViewAndAnInCallNotificationWhenLeft() {
        hub.setProperties(false, false, true);
        openMainWithHubOnline();
        waitFor("monitor button", () -> row().findViewById(R.id.contact_list_item_monitor_btn).getVisibility() == View.VISIBLE);
        click(row(), R.id.contact_list_item_monitor_btn);
        waitFor("call established", () -> callScreen().findViewById(R.id.call_controls_view).getVisibility() == View.VISIBLE);
        assertTrue(sounds.contains(sound(R.raw.outgoing_video)));
        assertEquals(NucleusCall.CallType.Monitor, call().getType());
        assertTrue(texts(callScreen()).contains(app.getString(R.string.close_call_string)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.pause();
        waitFor("in-call notification", () -> shadowOf(notifications).getNotification("com.calnorio.mobileapp.notification.tag.IN_CALL", 900) != null);
        controller.resume();
        idle();
        assertEquals(null, shadowOf(notifications).getNotification("com.calnorio.mobileapp.notification.tag.IN_CALL", 900));
    }
}
