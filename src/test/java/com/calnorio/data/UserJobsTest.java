/*
 * Runs the phone-side account flows of MyUser and Family against the same server. Each test starts
 * from a family made by newFamily and, where a member is needed, from signUp. Tests switch actors
 * by clearing local data and logging in again. Side effects are confirmed through the server's
 * recorded mails, pushes or feedback, or by downloading what it serves. Several tests check that a
 * wrong input yields a specific code or message, and that the correct call after it still works.
 */
package com.calnorio.data;

import static com.calnorio.data.Reply.call;
import static com.calnorio.data.Reply.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** The phone's jobs through MyUser and Family, against the back-end replacement. */
public class UserJobsTest extends BackendTest {

    @Test
    public void signUpJoinsTheFamilyByItsHomeCode() throws Exception {
        Home home = newFamily("Lovelace");
        // Family info is found by the home code in lower case and reports the family's name.
        assertEquals("Lovelace", ok(r -> Family.getGlobal().getFamilyInfo(home.code.toLowerCase(), r)).familyName);

        String email = signUp(home.code);

        MyUser user = MyUser.getGlobal();
        assertTrue(user.getIsVerified());
        assertEquals(email, user.getEmail());
        assertEquals("Member", user.getLastName());
        // After signUp, Family holds the joined family, with the admin's email rather than the
        // member's.
        assertEquals(home.familyId, Family.getGlobal().getId());
        assertEquals("Lovelace", Family.getGlobal().getName());
        assertEquals(home.email, Family.getGlobal().getEmail());
        assertEquals(home.code, Family.getGlobal().getFamilyCode());
    }

    @Test
    public void signUpRefusesAnEmailInUseOrNotConfirmed() throws Exception {
        Home home = newFamily("Taken");
        MyUser user = MyUser.getGlobal();
        // The existence check ignores case and gives 2000; asking to verify a taken address gives
        // 2002.
        assertEquals(2000, call(r -> user.checkUserExists(home.email.toUpperCase(), r)).code);
        assertEquals(2002, call(r -> user.sendMobileEmailVerification(home.email, r)).code);
        String fresh = unique("fresh");
        ok(r -> user.sendMobileEmailVerification(fresh, r));
        // An address whose verification link was never followed cannot become a user.
        assertFalse(call(r -> user.createUser(fresh, PASSWORD, false, "Al", "Early", r)).success);
    }

    @Test
    public void newVerifiedAdminGivesTheFamilyItsEmail() throws Exception {
        String email = unique("owner");
        MyUser user = MyUser.getGlobal();
        ok(r -> user.sendMobileEmailVerification(email, r));
        click(lastMail(email));

        // After the link was followed, this call makes an admin and gives the family the new
        // email.
        ok(r -> user.createUser(email, PASSWORD, true, "Olga", "Owner", true, r));

        assertTrue(user.getIsAdmin());
        assertEquals(email, Family.getGlobal().getEmail());
    }

    @Test
    public void logInApprovedNotYetApprovedAndWrongPassword() throws Exception {
        Home home = newFamily("Login");
        String member = signUp(home.code);
        NucleusData.clear();
        MyUser user = MyUser.getGlobal();

        // An unapproved member gets 2004 on login. A wrong password fails with 200, the HTTP
        // status that HttpCallback passes to onError when ok is false.
        assertEquals(2004, call(r -> user.login(member, PASSWORD, r)).code);
        Reply wrong = call(r -> user.login(home.email, "wrong1", r));
        assertFalse(wrong.success);
        assertEquals(200, wrong.code);

        // A successful admin login also sets MyDevice's id to the admin's id, and with no photo
        // uploaded the thumb is the string "null".
        ok(r -> user.login(home.email, PASSWORD, r));
        assertTrue(user.getIsAdmin());
        assertTrue(user.getIsNew());
        assertEquals(home.adminId, user.getId());
        assertEquals(home.adminId, MyDevice.getGlobal().getId());
        assertEquals("null", user.getThumb());
        assertEquals(home.familyId, Family.getGlobal().getId());
    }

    @Test
    public void familyDataLoadsHubsAndApprovedMembers() throws Exception {
        Home home = newFamily("Data");
        // The first member never asks for approval, while the second asks and the admin follows
        // the link, so getUsers lists only the second.
        signUp(home.code);
        String pending = MyUser.getGlobal().getId();
        NucleusData.clear();
        signUp(home.code);
        String member = MyUser.getGlobal().getId();
        ok(r -> MyUser.getGlobal().sendUserApprovalRequest(false, r));
        click(lastMail(home.email));
        NucleusData.clear();

        logIn(home.email);
        ok(r -> Family.getGlobal().getData("3.2.29", home.adminId, r));

        Family family = Family.getGlobal();
        assertEquals(List.of(home.hubId), ids(family.getDevices()));
        assertEquals("Living room", family.getDevices().get(0).getName());
        assertEquals(List.of(member), ids(family.getUsers()));
        assertFalse(ids(family.getUsers()).contains(pending));
        assertTrue(family.getRemoteDevices().isEmpty());
        assertEquals(home.code, family.getFamilyCode());
    }

    @Test
    public void approvalRequestThenCheck() throws Exception {
        Home home = newFamily("Approve");
        signUp(home.code);
        MyUser user = MyUser.getGlobal();
        // The check fails until the request is sent and the admin follows its link; then the
        // member can log in, unlike the 2004 case.
        assertFalse(call(r -> user.verifyUserApproved(r)).success);

        ok(r -> user.sendUserApprovalRequest(false, r));
        click(lastMail(home.email));

        ok(r -> user.verifyUserApproved(r));
        NucleusData.clear();
        logIn(user.getEmail());
    }

    @Test
    public void nameEmailAndPasswordChange() throws Exception {
        Home home = newFamily("Account");
        MyUser user = logIn(home.email);

        ok(r -> user.updateUserName("Grace", "Hopper", r));
        assertEquals("Grace", user.getFirstName());
        // Upper case in the address checks that user and family both store it lower-cased.
        String newEmail = unique("NEW");
        ok(r -> user.updateUserEmail(home.email, newEmail, PASSWORD, r));
        assertEquals(newEmail.toLowerCase(), user.getEmail());
        assertEquals(newEmail.toLowerCase(), Family.getGlobal().getEmail());
        // A wrong current password is reported by this message rather than by a code.
        assertEquals("The current password is wrong", call(r -> user.updateUserPassword("wrong1", "better2", r)).message);
        ok(r -> user.updateUserPassword(PASSWORD, "better2", r));

        NucleusData.clear();
        // Logging in after clear() with the new address and password proves both changes reached
        // the server.
        ok(r -> MyUser.getGlobal().login(newEmail, "better2", r));
        assertEquals("Hopper", MyUser.getGlobal().getLastName());
    }

    @Test
    public void passwordResetMailsATemporaryPassword() throws Exception {
        Home home = newFamily("Reset");
        MyUser user = MyUser.getGlobal();
        // Resetting for an unknown address fails.
        assertFalse(call(r -> user.resetPassword(unique("nobody"), r)).success);

        ok(r -> user.resetPassword(home.email, r));
        // The temporary password is what follows the last ": " in the mail, and the old password
        // stops working.
        String temporary = lastMail(home.email).replaceAll(".*: ", "");

        assertFalse(call(r -> user.login(home.email, PASSWORD, r)).success);
        ok(r -> user.login(home.email, temporary, r));
    }

    @Test
    public void photoUploadReportsProgressAndServesThePhoto() throws Exception {
        Home home = newFamily("Photo");
        MyUser user = logIn(home.email);
        File photo = photo();
        List<Float> progress = new ArrayList<>();

        // Each progress fraction is collected: there must be more than one, all in (0, 1], ending
        // exactly at 1.
        ok(r -> user.uploadPhoto(photo, r, progress::add));

        assertTrue(progress.size() > 1);
        for (float fraction : progress) {
            assertTrue(fraction > 0 && fraction <= 1);
        }
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // The served thumb must match the uploaded bytes and stay the same after a fresh login.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(user.getThumb()));
        String thumb = user.getThumb();
        NucleusData.clear();
        assertEquals(thumb, logIn(home.email).getThumb());
    }

    @Test
    public void pushTokenRegisterAndUnregister() throws Exception {
        Home home = newFamily("Push");
        MyUser user = logIn(home.email);

        ok(r -> user.registerPushNotificationToken("gcm-token", r));
        String tokenId = user.getPushNotificationToken();
        assertFalse(tokenId.isEmpty());

        // Unregistering with the stored token value works once and then fails.
        ok(r -> user.unregisterPushNotificationToken(tokenId, r));
        assertFalse(call(r -> user.unregisterPushNotificationToken(tokenId, r)).success);
    }

    @Test
    public void feedbackReachesCustomerService() throws Exception {
        Home home = newFamily("Feedback");
        logIn(home.email);
        String body = "The hub froze " + System.nanoTime();

        // The nanoTime in the body keeps it distinct from feedback left by earlier tests, and the
        // entry must name the admin as sender.
        ok(r -> MyDevice.getGlobal().submitQuestionToCustomerService("Question", body, "3.2.29", "35", r));

        assertTrue(BackendServer.get().feedback().stream()
                .anyMatch(f -> body.equals(f.get("body")) && home.adminId.equals(f.get("from"))));
    }
}
