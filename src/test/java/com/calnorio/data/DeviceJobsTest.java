/*
 * Runs the hub-side flows of Family and MyDevice against the back-end server that BackendTest
 * starts. Each test makes its own family with newFamily and then acts as a hub through the global
 * singletons. Steps that need a person, such as approving a device or a remote link, are done by
 * taking the link from the server's recorded mail and downloading it. NucleusData.clear() between
 * actors wipes local state, so later calls run on the ids the test sets explicitly.
 */
package com.calnorio.data;

import static com.calnorio.data.Reply.call;
import static com.calnorio.data.Reply.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

/** The hub's jobs through Family and MyDevice, against the back-end replacement. */
public class DeviceJobsTest extends BackendTest {

    @Test
    public void createFamilyMakesItsAdmin() throws Exception {
        String email = unique("curie");
        Family family = Family.getGlobal();

        ok(r -> family.create("Curie", email, PASSWORD, "Marie", "Curie", newMac(), r));

        // Creating a family yields a six-character home code and also fills MyUser with the
        // admin's email and name.
        assertEquals(6, family.getFamilyCode().length());
        assertEquals("Curie", family.getName());
        assertEquals(email, family.getEmail());
        assertEquals(email, MyUser.getGlobal().getEmail());
        assertEquals("Marie", MyUser.getGlobal().getFirstName());
        ok(r -> family.adminLogin(email, PASSWORD, r));
        // A wrong password comes back through onError with 1003, and reusing the email for a
        // second family fails.
        assertEquals(1003, call(r -> family.adminLogin(email, "wrong1", r)).code);
        assertFalse(call(r -> family.create("Again", email, PASSWORD, "M", "C", newMac(), r)).success);
    }

    @Test
    public void joinFamilyByHomeCode() throws Exception {
        Home home = newFamily("Join");

        // The code is accepted in lower case; afterwards the hub holds the family and its admin
        // user locally.
        ok(r -> Family.getGlobal().join(home.code.toLowerCase(), newMac(), r));

        assertEquals(home.familyId, Family.getGlobal().getId());
        assertEquals(home.code, Family.getGlobal().getFamilyCode());
        assertEquals(home.adminId, MyUser.getGlobal().getId());
        assertEquals(home.email, MyUser.getGlobal().getEmail());
        // "000000" is no family's code and gives 2007.
        assertEquals(2007, call(r -> Family.getGlobal().join("000000", newMac(), r)).code);
    }

    @Test
    public void createDeviceWaitsForTheAdminsApproval() throws Exception {
        Home home = newFamily("Device");
        String mac = newMac();
        ok(r -> Family.getGlobal().join(home.code, mac, r));
        MyDevice device = MyDevice.getGlobal();
        device.setMac(mac);

        // The name is stored trimmed, and the photo is served under the base domain's /photos/
        // path.
        ok(r -> device.create(photo(), " Nursery ", "bedroom", r));

        assertEquals("Nursery", device.getName());
        assertTrue(device.getThumb().startsWith(NucleusData.getBaseDomain() + "/photos/"));
        // The approval check fails until the approval mail is sent and its link in the admin's
        // mailbox is followed.
        assertFalse(call(r -> device.verifyIfDeviceApproved(r)).success);
        ok(r -> device.sendDeviceApproval(r));
        click(lastMail(home.email));
        ok(r -> device.verifyIfDeviceApproved(r));
        assertTrue(device.getApproved());
    }

    @Test
    public void remoteConnectionBetweenHubsOfTwoFamilies() throws Exception {
        Home near = newFamily("Near");
        Home far = newFamily("Far");
        String friend = unique("friend");
        // Sending from the far hub's id and then, after clear(), submitting from the near hub's id
        // makes the link run between two families.
        MyDevice.getGlobal().setId(far.hubId);
        ok(r -> MyDevice.getGlobal().sendRemoteConnectionCode(friend, r));
        // Strips each line up to its last ": ", leaving only the code that ends the mail.
        String invite = lastMail(friend).replaceAll(".*: ", "");
        NucleusData.clear();
        MyDevice device = MyDevice.getGlobal();
        device.setId(near.hubId);

        Remote remote = ok(r -> device.submitInvitation(invite, r)).remote;

        assertEquals("Living room", remote.getName());
        assertEquals("Far", remote.getRemoteFamilyName());
        // Submitting the same code a second time gives 3000.
        assertEquals(3000, call(r -> device.submitInvitation(invite, r)).code);
        // getRemoteConnections must deliver its callback on the main looper, which Reply records
        // in onMainLoop.
        assertTrue(ok(r -> Family.getGlobal().getRemoteConnections(r)).onMainLoop);
        // The connection lists no remote device until the approve endpoint is called with its id;
        // after that the far hub appears.
        assertTrue(Family.getGlobal().getRemoteDevices().isEmpty());
        download(NucleusData.getBaseDomain() + "/dev/approve?id=" + remote.getRemoteConnectionID());
        ok(r -> Family.getGlobal().getRemoteConnections(r));
        assertEquals(List.of(far.hubId), ids(Family.getGlobal().getRemoteDevices()));
    }

    @Test
    public void invitesFromARemovedHubReportTheError() throws Exception {
        Home home = newFamily("Removed");
        // Once the hub is removed from its family, both kinds of invitation sent in its name fail.
        ok(r -> Family.getGlobal().removeHomeDevice(home.hubId, PASSWORD, r));
        MyDevice.getGlobal().setId(home.hubId);

        assertFalse(call(r -> MyDevice.getGlobal().sendRemoteConnectionCode(unique("friend"), r)).success);
        assertFalse(call(r -> MyDevice.getGlobal().sendMobileInvitationCode(unique("friend"), r)).success);
    }

    @Test
    public void callNotificationReachesThePushOutbox() throws Exception {
        Home home = newFamily("Calls");
        signUp(home.code);
        String member = MyUser.getGlobal().getId();
        // The member's token is registered while MyUser still holds the member; the hub then
        // rejoins with its own MAC so the notifications are sent as the hub.
        ok(r -> MyUser.getGlobal().registerPushNotificationToken("gcm-member", r));
        NucleusData.clear();
        ok(r -> Family.getGlobal().join(home.code, home.mac, r));
        String callJson = "{\"id\":\"call-1\",\"hostId\":\"" + home.hubId + "\",\"state\":\"Received\"}";

        // The received-call push carries the call JSON untouched plus the member's token, and the
        // cancel push follows with the call id as event_id.
        ok(r -> MyDevice.getGlobal().sendCallNotification(false, callJson, member, "call-1", home.familyId, r));
        ok(r -> MyDevice.getGlobal().sendCancelCallNotification(member, "call-1", home.familyId, r));

        List<Map<String, String>> pushes = BackendServer.get().pushes(member);
        assertEquals(2, pushes.size());
        assertEquals("webrtc_call_received", pushes.get(0).get("event"));
        assertEquals(callJson, pushes.get(0).get("data"));
        assertEquals("gcm-member", pushes.get(0).get("token"));
        assertEquals("webrtc_call_canceled", pushes.get(1).get("event"));
        assertEquals("call-1", pushes.get(1).get("event_id"));

        Home strangers = newFamily("Strangers");
        // newFamily leaves local data cleared, so only the user id is set to the other family's
        // admin, and sending to this member from there fails.
        MyUser.getGlobal().setId(strangers.adminId);
        assertFalse(call(r -> MyDevice.getGlobal().sendCallNotification(true, callJson, member, "call-2", "room", r)).success);
    }
}
