/*
 * State and .aspx routes of the back-end replacement (see BackendServer): users with salted password
 * hashes, email verification tokens, families with unique 6-character home codes, membership and
 * approval, hub devices, remote connections between hubs, push tokens, stored photos and logs,
 * feedback, and the mails and pushes it would send (kept in outboxes). Callers hold the lock.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Every route returns a JSONObject built by ok or fail, so a rejected request is reported in the
 * reply instead of being thrown. All ids and stored file names come from one counter with a letter
 * prefix, so an id is never shared by a user, family, device, connection or token; approve and
 * familyOf rely on this when they try one map after another. Users and hubs belong to a family
 * only through their familyId. A user counts as a member only once approve sets approved, and
 * attachUserToFamily or removeMobile clears that flag again.
 */
class Backend {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * familyId stays null until the user is attached to a family. approved only counts while
     * familyId is set, and isNew is true only for admins made by createFamily.
     */
    static class User {
        String id, email, salt, hash, first = "", last = "", familyId, thumb;
        boolean admin, isNew, approved;
        final Map<String, String> tokens = new LinkedHashMap<>(); // mobileTokenId -> push token
    }

    /**
     * adminId must name an entry in users, because adminEmail and adminPasswordMatches look it up
     * without a null check.
     */
    static class Family {
        String id, name, code, adminId;
        boolean recordingAllowed;
    }

    /**
     * inviteCode is drawn from the same code space as family home codes. newCode keeps every
     * invite code distinct from all hub invite codes and family home codes.
     */
    static class Device {
        String id, familyId, name, roomType, mac, thumb = "", inviteCode;
        boolean approved;
    }

    /**
     * from is the hub that used the invite code and to is the hub that owns it. A connection
     * starts unapproved and only takes effect for pushes and remote listings once approve sets
     * approved.
     */
    static class Connection {
        String id, from, to, name;
        boolean approved;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Family> families = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Connection> connections = new LinkedHashMap<>();
    final Map<String, String> verificationTokens = new HashMap<>(); // email -> token
    final Set<String> verifiedEmails = new HashSet<>();
    /**
     * Keys are upper-cased MACs. A second family created from the same MAC overwrites the entry,
     * so only the latest family auto-approves hubs on that MAC.
     */
    final Map<String, String> familyCreatorMacs = new HashMap<>(); // MAC -> family it created
    /**
     * Keys are the file names made by store, which also form the last segment of the /photos/ URL
     * it returns.
     */
    final Map<String, byte[]> files = new HashMap<>();
    final List<Map<String, String>> mails = new ArrayList<>();
    final List<Map<String, String>> pushes = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    final List<String> trackedCalls = new ArrayList<>();
    private final Map<String, Function<BackendServer.Req, JSONObject>> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Shared by every id prefix. For example, after three ids have been issued, nextId("D") gives
     * "D4".
     */
    private int lastId;

    Backend() {
        route("CheckIfUserExists", this::checkIfUserExists);
        route("SendEmailVerification", this::sendEmailVerification);
        route("isEmailVerified", this::isEmailVerified);
        route("GetFamilyInfo", this::getFamilyInfo);
        route("CreateUser", this::createUser);
        route("AttachUserToFamily", this::attachUserToFamily);
        route("UploadPhoto", this::uploadPhoto);
        route("UpdateUser", this::updateUser);
        route("SendUserApprovalRequest", this::sendUserApprovalRequest);
        route("CheckIfUserApproved", this::checkIfUserApproved);
        route("LoginMobile", this::loginMobile);
        route("ChangePassword", this::changePassword);
        route("GetFamilyDevices", this::getFamilyDevices);
        route("RegisterPushNotificationToken", this::registerPushNotificationToken);
        route("UnregisterPushNotificationToken", this::unregisterPushNotificationToken);
        route("SubmitQuestionToCustomerService", this::submitQuestion);
        route("CreateFamily", this::createFamily);
        route("JoinFamily", this::joinFamily);
        route("LoginAdmin", this::loginAdmin);
        // RemoveDevice and ResetToFactoryDefaults use the same handler but read the admin password
        // from fields named Password and password respectively.
        route("RemoveDevice", q -> removeDevice(q, "Password"));
        route("RemoveMobile", this::removeMobile);
        route("UpdateFamilyName", this::updateFamilyName);
        route("ResetFamilyCode", this::resetFamilyCode);
        route("IsRemoteConnectionApproved", this::isRemoteConnectionApproved);
        route("SendFamilyCodeByEmail", this::sendFamilyCodeByEmail);
        route("UploadCrashLogs", this::uploadLogs);
        // Crash logs and ordinary logs go to the same handler and are stored the same way.
        route("UploadLogs", this::uploadLogs);
        route("CreateRemoteConnection", this::createRemoteConnection);
        route("ResetToFactoryDefaults", q -> removeDevice(q, "password"));
        route("RemoveRemoteDevice", this::removeRemoteDevice);
        route("SendCallNotification", this::sendCallNotification);
        route("SendCancelCallNotification", this::sendCancelCallNotification);
        route("UpdateRemoteConnectionName", this::updateRemoteConnectionName);
        route("SendDeviceRemoteConnectionCodeByEmail", this::sendRemoteConnectionCode);
        route("SendFamilyCodeToMobileByEmail", this::sendFamilyCodeToMobile);
        route("SendDeviceApprovalEmail", this::sendDeviceApprovalEmail);
        route("isDeviceApproved", this::isDeviceApproved);
        route("VerifyDeviceApproved", this::verifyDeviceApproved);
        route("CreateDevice", this::createDevice);
        route("UpdateDevice", this::updateDevice);
        route("CheckDeviceName", this::checkDeviceName);
    }

    private void route(String name, Function<BackendServer.Req, JSONObject> handler) {
        // Keys are lower-cased. Registering a name a second time replaces its earlier handler.
        routes.put(name.toLowerCase(Locale.ROOT), handler);
    }

    /** Runs the route of that (lower-case) name. */
    JSONObject call(String name, BackendServer.Req req) {
        Function<BackendServer.Req, JSONObject> handler = routes.get(name);
        // The name is looked up exactly as given, so a caller that passes "CreateFamily" instead
        // of "createfamily" gets an Unknown route failure.
        return handler == null ? fail("Unknown route " + name) : handler.apply(req);
    }

    // ---- users

    JSONObject checkIfUserExists(BackendServer.Req q) {
        // canUse is true only when no user has this address; userByEmail trims the address and
        // ignores case.
        return ok("canUse", userByEmail(q.p("Email")) == null);
    }

    JSONObject sendEmailVerification(BackendServer.Req q) {
        String email = q.p("Email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) {
            return fail("Email is required", "emptyEmailParameter", true);
        }
        if (userByEmail(email) != null) {
            return fail("An account with this email already exists", "emailAlreadyExists", true);
        }
        // A repeated request reuses the first token, so a link mailed earlier stays valid. A new
        // mail is still queued each time.
        String token = verificationTokens.computeIfAbsent(email, e -> randomToken());
        mail(email, "Confirm your email", q.base + "/dev/confirm-email?token=" + token);
        return ok("token", token);
    }

    JSONObject isEmailVerified(BackendServer.Req q) {
        String email = q.p("Email").trim().toLowerCase(Locale.ROOT);
        // Both checks must pass: the address was confirmed through the link, and the caller sends
        // the same token that was issued for it.
        boolean verified = verifiedEmails.contains(email) && q.p("Token").equals(verificationTokens.get(email));
        return verified ? ok() : fail("Email not verified yet");
    }

    /** The email link. */
    JSONObject confirmEmail(String token) {
        // Scans all issued tokens and marks the first matching address as verified. The token is
        // kept, because isEmailVerified still compares against it.
        for (Map.Entry<String, String> entry : verificationTokens.entrySet()) {
            if (entry.getValue().equals(token)) {
                verifiedEmails.add(entry.getKey());
                return ok("email", entry.getKey());
            }
        }
        return fail("Unknown token");
    }

    JSONObject getFamilyInfo(BackendServer.Req q) {
        Family family = familyByCode(q.p("FamilyCode"));
        return family == null ? fail("No family with this home code") : ok("familyName", family.name);
    }

    JSONObject createUser(BackendServer.Req q) {
        String email = q.p("Email").trim().toLowerCase(Locale.ROOT);
        // An existing account is checked before verification, so a taken address reports the clash
        // even if it was never verified.
        if (userByEmail(email) != null) {
            return fail("An account with this email already exists");
        }
        if (!verifiedEmails.contains(email)) {
            return fail("Email not verified");
        }
        // isNew is left false here, so isNewUser is false for users made by this route; only
        // createFamily sets it.
        User user = newUser(email, q.p("HashedPassword"), q.p("FirstName").trim(), q.p("LastName").trim());
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
        // gives false.
        user.admin = Boolean.parseBoolean(q.p("isAdmin"));
        return ok("familyName", "", "familyID", "", "userID", user.id, "email", user.email,
                "firstName", user.first, "lastName", user.last, "isNewUser", user.isNew,
                "isAdmin", user.admin, "isVerified", true);
    }

    JSONObject attachUserToFamily(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        Family family = familyByCode(q.p("FamilyCode"));
        if (user == null || family == null) {
            return fail(user == null ? "Unknown user" : "No family with this home code");
        }
        // Attaching, including moving from another family, clears approved, so the user needs a
        // fresh approval through sendUserApprovalRequest and approve.
        user.familyId = family.id;
        user.approved = false;
        return ok("familyID", family.id, "familyName", family.name, "familyAdminEmail", adminEmail(family));
    }

    JSONObject uploadPhoto(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        if (user == null || q.file == null) {
            return fail(user == null ? "Unknown user" : "No photo");
        }
        user.thumb = store(q, "photo");
        return ok("thumb", user.thumb);
    }

    /** Four forms, told apart by the fields sent: email, password, name, admin first-time completion. */
    JSONObject updateUser(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        if (user == null) {
            return fail("Unknown user");
        }
        if (q.has("NewEmail")) {
            String email = q.p("NewEmail").trim().toLowerCase(Locale.ROOT);
            // The current email is compared ignoring case, and the current password must match,
            // before the new address is considered.
            if (!user.email.equalsIgnoreCase(q.p("CurrentEmail")) || !passwordMatches(user, q.p("CurrentPassword"))) {
                return fail("The current email or password is wrong");
            }
            // The user's own current address counts as in use, so changing an email to itself
            // fails here.
            if (userByEmail(email) != null) {
                return fail("This email is already in use");
            }
            user.email = email;
            return ok("newEmail", email);
        }
        if (q.has("NewPassword")) {
            if (!passwordMatches(user, q.p("CurrentPassword"))) {
                return fail("The current password is wrong");
            }
            // The salt stays the same; only the hash is recomputed for the new password.
            user.hash = hash(user.salt, q.p("NewPassword"));
            return ok();
        }
        if (q.has("FirstName") || q.has("LastName")) {
            user.first = q.p("FirstName").trim();
            user.last = q.p("LastName").trim();
            return ok("firstName", user.first, "lastName", user.last);
        }
        // This clears the isNew flag that createFamily sets on a new admin.
        if (Boolean.parseBoolean(q.p("isComplete"))) {
            user.isNew = false;
            return ok();
        }
        return fail("Nothing to update");
    }

    JSONObject sendUserApprovalRequest(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        Family family = families.get(q.p("FamilyID"));
        // The user must already be attached to this exact family, which attachUserToFamily does.
        if (user == null || family == null || !family.id.equals(user.familyId)) {
            return fail("The user is not a member of this family");
        }
        // The mailed link carries the user id that approve later looks up.
        mail(adminEmail(family), "Approve " + user.first + " " + user.last, q.base + "/dev/approve?id=" + user.id);
        return ok();
    }

    JSONObject checkIfUserApproved(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        // A user with approved still set but no family does not count as approved.
        return user != null && user.familyId != null && user.approved ? ok() : fail("Not approved yet");
    }

    /** What the family admin does with the approval link: approves a member, a hub or a remote connection. */
    JSONObject approve(String id) {
        // Users are tried first, but only attached ones. An unattached user's id matches no device
        // or connection either, because of the prefixes, so it gets the failure below.
        if (users.containsKey(id) && users.get(id).familyId != null) {
            users.get(id).approved = true;
        } else if (devices.containsKey(id)) {
            devices.get(id).approved = true;
        } else if (connections.containsKey(id)) {
            connections.get(id).approved = true;
        } else {
            return fail("Nothing to approve under this id");
        }
        return ok("approved", id);
    }

    JSONObject loginMobile(BackendServer.Req q) {
        User user = userByEmail(q.p("Email"));
        if (user == null || !passwordMatches(user, q.p("Password"))) {
            return fail("Wrong email or password");
        }
        // A familyId that no longer names a family is treated as no family, which also turns
        // isApproved and attachedFamily false.
        Family family = user.familyId == null ? null : families.get(user.familyId);
        JSONObject familyInfo = json("familyName", family == null ? "" : family.name, "familyID", family == null ? "" : family.id);
        JSONObject userInfo = json("isAdmin", user.admin, "userID", user.id, "email", user.email,
                "firstName", user.first, "lastName", user.last,
                "userImageThumb", user.thumb == null ? JSONObject.NULL : user.thumb,
                "isNewUser", user.isNew, "isApproved", family != null && user.approved, "attachedFamily", family != null);
        return ok("familyInfo", familyInfo, "userInfo", userInfo);
    }

    /** Forgot password: mails a new temporary password to a known address. */
    JSONObject changePassword(BackendServer.Req q) {
        User user = userByEmail(q.p("Email"));
        if (user == null) {
            return fail("No account with this email");
        }
        // Uses the first 10 hex digits of a 24-digit random token (40 bits). The salt is kept and
        // the old password stops working at once.
        String temporary = randomToken().substring(0, 10);
        user.hash = hash(user.salt, temporary);
        mail(user.email, "Your password was reset", "Temporary password: " + temporary);
        return ok();
    }

    JSONObject getFamilyDevices(BackendServer.Req q) {
        Family family = families.get(q.p("FamilyID"));
        // familyOf accepts a hub id as well as a user id, so a hub of the family may also ask.
        if (family == null || !family.id.equals(familyOf(q.p("UserID")))) {
            return fail("Not a member of this family");
        }
        JSONArray hubs = new JSONArray();
        Set<String> hubIds = new HashSet<>();
        for (Device device : devices.values()) {
            // Only approved hubs are listed. Their ids then select which approved remote
            // connections appear under remotes.
            if (family.id.equals(device.familyId) && device.approved) {
                hubs.put(json("DeviceID", device.id, "Name", device.name, "MAC", device.mac, "Thumb", device.thumb));
                hubIds.add(device.id);
            }
        }
        JSONArray members = new JSONArray();
        for (User user : users.values()) {
            // The caller and unapproved members are left out. The admin, approved by createFamily,
            // appears in everyone else's list.
            if (family.id.equals(user.familyId) && user.approved && !user.id.equals(q.p("UserID"))) {
                members.put(json("UserID", user.id, "Name", (user.first + " " + user.last).trim(),
                        "Thumb", user.thumb == null ? "" : user.thumb, "Email", user.email, "isDeviceUser", false));
            }
        }
        return ok("familyCode", family.code, "familyName", family.name, "AdminEmail", adminEmail(family),
                "familyDeleted", false, "RecordingAllowed", family.recordingAllowed,
                "devices", hubs, "remotes", remotesOf(hubIds), "users", members);
    }

    JSONObject registerPushNotificationToken(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        if (user == null || q.p("Token").isEmpty()) {
            return fail("Unknown user or empty token");
        }
        // Registering the same push token again returns its existing id instead of adding a second
        // entry.
        for (Map.Entry<String, String> entry : user.tokens.entrySet()) {
            if (entry.getValue().equals(q.p("Token"))) {
                return ok("mobileTokenId", entry.getKey());
            }
        }
        String id = nextId("T");
        user.tokens.put(id, q.p("Token"));
        return ok("mobileTokenId", id);
    }

    JSONObject unregisterPushNotificationToken(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        // Tokens are removed by their id, not by their value; an id of another user's token fails.
        return user != null && user.tokens.remove(q.p("TokenID")) != null ? ok() : fail("Unknown token");
    }

    JSONObject submitQuestion(BackendServer.Req q) {
        // Stored without any check on DeviceID or the other fields.
        feedback.add(entry("from", q.p("DeviceID"), "subject", q.p("Subject"), "body", q.p("Body"),
                "os", q.p("OSVersion"), "sw", q.p("SWVersion")));
        return ok();
    }

    // ---- families (hub side)

    JSONObject createFamily(BackendServer.Req q) {
        String email = q.p("Email").trim().toLowerCase(Locale.ROOT);
        // An empty email is reported with the same message as a taken one.
        if (email.isEmpty() || userByEmail(email) != null) {
            return fail("An account with this email already exists");
        }
        // Unlike createUser, this hashes the Password field as sent and counts the address as
        // verified without any link.
        User admin = newUser(email, q.p("Password"), q.p("First").trim(), q.p("Last").trim());
        admin.admin = admin.isNew = admin.approved = true;
        verifiedEmails.add(email);
        Family family = new Family();
        family.id = nextId("F");
        family.name = q.p("FamilyName").trim();
        family.code = newCode();
        family.adminId = admin.id;
        families.put(family.id, family);
        admin.familyId = family.id;
        // Recording the creating hub's MAC is what lets createDevice approve that hub without a
        // link.
        familyCreatorMacs.put(q.p("MAC").toUpperCase(Locale.ROOT), family.id);
        return ok("email", email, "familyID", family.id, "familyName", family.name, "familyCode", family.code,
                "userID", admin.id, "firstName", admin.first, "lastName", admin.last);
    }

    JSONObject joinFamily(BackendServer.Req q) {
        // Nothing is created here. The reply hands back the admin's user id, and the joining hub's
        // later CreateDevice stays unapproved, as Launcher shows by calling /dev/approve for its
        // second hub.
        Family family = familyByCode(q.p("FamilyCode"));
        if (family == null) {
            return fail("No family with this home code");
        }
        return ok("email", adminEmail(family), "familyID", family.id, "familyName", family.name,
                "familyCode", family.code, "userID", family.adminId);
    }

    JSONObject loginAdmin(BackendServer.Req q) {
        User user = userByEmail(q.p("Email"));
        // Only admin users can log in here, and only with their own password.
        return user != null && user.admin && passwordMatches(user, q.p("Password")) ? ok() : fail("Wrong email or password");
    }

    /** RemoveDevice (the admin removes a hub) and ResetToFactoryDefaults (the hub removes itself). */
    JSONObject removeDevice(BackendServer.Req q, String passwordField) {
        Device device = devices.get(q.p("DeviceID"));
        // The password checked is the admin's of the device's family, for both routes.
        if (device == null || !adminPasswordMatches(device.familyId, q.p(passwordField))) {
            return fail("Unknown device or wrong password");
        }
        devices.remove(device.id);
        // Connections are removed in both directions; for example, removing D4 drops R6 whether D4
        // is its from or its to. Stored files stay.
        connections.values().removeIf(c -> c.from.equals(device.id) || c.to.equals(device.id));
        return ok();
    }

    JSONObject removeMobile(BackendServer.Req q) {
        User user = users.get(q.p("UserID"));
        // The admin cannot be removed. A detached user also fails, since adminPasswordMatches
        // returns false for a null family.
        if (user == null || user.admin || !adminPasswordMatches(user.familyId, q.p("Password"))) {
            return fail("Unknown member or wrong password");
        }
        // Push tokens are kept, but push rejects a recipient without a family.
        user.familyId = null;
        user.approved = false;
        return ok();
    }

    JSONObject updateFamilyName(BackendServer.Req q) {
        Family family = families.get(q.p("FamilyID"));
        if (family == null || q.p("FamilyName").trim().isEmpty()) {
            return fail("Unknown family or empty name");
        }
        family.name = q.p("FamilyName").trim();
        return ok("familyName", family.name);
    }

    JSONObject resetFamilyCode(BackendServer.Req q) {
        Family family = families.get(q.p("FamilyID"));
        // The old code is compared ignoring case. Once replaced, it is free for newCode to hand
        // out again.
        if (family == null || !family.code.equalsIgnoreCase(q.p("OldFamilyCode"))
                || !adminPasswordMatches(family.id, q.p("Password"))) {
            return fail("Wrong home code or password");
        }
        family.code = newCode();
        return ok("newFamilyCode", family.code);
    }

    JSONObject isRemoteConnectionApproved(BackendServer.Req q) {
        // Lists the approved connections of this one hub, each under its other end.
        return devices.containsKey(q.p("DeviceID")) ? ok("remotes", remotesOf(Set.of(q.p("DeviceID")))) : fail("Unknown device");
    }

    /** The client reads isAdmin first: an unknown address comes back as an admin lookup that found no email. */
    JSONObject sendFamilyCodeByEmail(BackendServer.Req q) {
        User user = userByEmail(q.p("Email"));
        Family family = families.get(q.p("FamilyID"));
        if (user == null || family == null) {
            // For example, an unknown address gives ok false, isAdmin true and emailExists false,
            // while a known non-admin address gives isAdmin false and emailExists true.
            return fail("No account with this email", "isAdmin", true, "emailExists", false);
        }
        if (!user.id.equals(family.adminId)) {
            return fail("This email is not the family admin's", "isAdmin", false, "emailExists", true);
        }
        mail(user.email, "Your home code", "Home code of " + family.name + ": " + family.code);
        return ok();
    }

    // ---- devices (hub side)

    JSONObject uploadLogs(BackendServer.Req q) {
        if (q.file == null) {
            return fail("No file");
        }
        // store adds the counter and .jpg, so DeviceID D3 with the counter at 11 gives
        // log-D312.jpg, served under /photos/.
        store(q, "log-" + q.p("DeviceID"));
        return ok();
    }

    JSONObject createRemoteConnection(BackendServer.Req q) {
        Device me = devices.get(q.p("DeviceID"));
        Device target = null;
        // The loop does not stop at a match, but newCode keeps invite codes distinct, so at most
        // one hub matches.
        for (Device device : devices.values()) {
            if (device.inviteCode.equalsIgnoreCase(q.p("InviteCode").trim())) {
                target = device;
            }
        }
        // An unknown calling hub is also reported as an invalid invite code.
        if (me == null || target == null) {
            return fail("Invalid invite code", "invalidInviteCode", true);
        }
        if (me == target) {
            return fail("You cannot invite yourself", "cannotInviteYourSelf", true);
        }
        if (me.familyId.equals(target.familyId)) {
            return fail("The device is in your family", "deviceOnSameFamily", true);
        }
        // connectionBetween checks both directions, so B cannot invite A once A has invited B,
        // whether or not that invitation was approved.
        if (connectionBetween(me.id, target.id) != null) {
            return fail("Already invited", "alreadyInvited", true);
        }
        Connection connection = new Connection();
        connection.id = nextId("R");
        connection.from = me.id;
        connection.to = target.id;
        // The new connection is unapproved and has no name, so remotesOf shows the device name
        // until updateRemoteConnectionName sets one.
        connections.put(connection.id, connection);
        return ok("remoteConnectionID", connection.id, "remoteName", target.name,
                "remoteFamilyName", families.get(target.familyId).name);
    }

    JSONObject removeRemoteDevice(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        // The pair may be given in either direction. The password is the admin's of the calling
        // hub's family.
        Connection connection = connectionBetween(q.p("DeviceID"), q.p("RemoteDeviceID"));
        if (device == null || connection == null || !adminPasswordMatches(device.familyId, q.p("Password"))) {
            return fail("Unknown remote or wrong password");
        }
        connections.remove(connection.id);
        return ok();
    }

    JSONObject sendCallNotification(BackendServer.Req q) {
        return push(q, "webrtc_call_received", "data", q.p("Data"), "audio_call", q.p("AudioCall"));
    }

    JSONObject sendCancelCallNotification(BackendServer.Req q) {
        return push(q, "webrtc_call_canceled");
    }

    /** Queues one push per token of ToUserID, when the caller shares its family or a remote connection. */
    private JSONObject push(BackendServer.Req q, String event, String... extra) {
        User to = users.get(q.p("ToUserID"));
        // UserID may be a user or a hub id, since familyOf resolves both.
        String from = familyOf(q.p("UserID"));
        if (to == null || from == null || to.familyId == null || !linked(from, to.familyId)) {
            return fail("The recipient is not reachable from this caller");
        }
        // One message is queued per registered token. A recipient with no tokens still gets ok
        // with sent 0.
        for (Map.Entry<String, String> token : to.tokens.entrySet()) {
            Map<String, String> message = entry("to", to.id, "token", token.getValue(), "event", event,
                    "event_id", q.p("EventID"), "room_name", q.p("RoomName"), "from", q.p("UserID"));
            // Extras are added after the base fields, so an extra key equal to a base key replaces
            // its value. sendCallNotification adds data and audio_call this way.
            message.putAll(entry((Object[]) extra));
            pushes.add(message);
        }
        return ok("sent", to.tokens.size());
    }

    JSONObject updateRemoteConnectionName(BackendServer.Req q) {
        Connection connection = connections.get(q.p("RemoteConnectionID"));
        // Either end of the connection may rename it. The one name then shows in both hubs' remote
        // lists.
        if (connection == null || !(connection.from.equals(q.p("DeviceID")) || connection.to.equals(q.p("DeviceID")))) {
            return fail("Unknown remote connection");
        }
        connection.name = q.p("Name").trim();
        return ok();
    }

    JSONObject sendRemoteConnectionCode(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        User user = userByEmail(q.p("Email"));
        if (device == null) {
            return fail("Unknown device");
        }
        // Only members of the hub's own family are refused. Unknown addresses and members of other
        // families are mailed the invite code.
        if (user != null && device.familyId.equals(user.familyId)) {
            return fail("This email belongs to your family", "cannotInviteFamilyEmail", true);
        }
        mail(q.p("Email").trim().toLowerCase(Locale.ROOT), "Connect to " + device.name, "Invite code: " + device.inviteCode);
        return ok();
    }

    JSONObject sendFamilyCodeToMobile(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        User user = userByEmail(q.p("Email"));
        if (device == null) {
            return fail("Unknown device");
        }
        if (user != null && device.familyId.equals(user.familyId)) {
            // The extra flag is named familyAdmin or familyMember, depending on the user found.
            return fail("Already in your family", user.admin ? "familyAdmin" : "familyMember", true);
        }
        Family family = families.get(device.familyId);
        mail(q.p("Email").trim().toLowerCase(Locale.ROOT), "Join " + family.name, "Home code: " + family.code);
        return ok();
    }

    JSONObject sendDeviceApprovalEmail(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        if (device == null) {
            return fail("Unknown device");
        }
        // Mails the family admin a link carrying the device id, which approve takes.
        mail(adminEmail(families.get(device.familyId)), "Approve " + device.name, q.base + "/dev/approve?id=" + device.id);
        return ok();
    }

    JSONObject isDeviceApproved(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        return device != null && device.approved ? ok() : fail("Not approved yet");
    }

    JSONObject verifyDeviceApproved(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        // Unlike isDeviceApproved, this also requires the hub to belong to the family named in
        // FamilyID.
        return device != null && device.approved && device.familyId.equals(q.p("FamilyID")) ? ok() : fail("Not approved yet");
    }

    /** A hub on the MAC that created the family is approved at once; one that joined by home code waits. */
    JSONObject createDevice(BackendServer.Req q) {
        Family family = families.get(q.p("FamilyID"));
        if (family == null || q.p("RoomName").trim().isEmpty()) {
            return fail("Unknown family or empty name");
        }
        Device device = new Device();
        device.id = nextId("D");
        device.familyId = family.id;
        device.name = q.p("RoomName").trim();
        device.roomType = q.p("RoomType");
        device.mac = q.p("MAC");
        // For example, CreateFamily recorded MAC 02:00:00:00:00:01 for the family, so a hub sent
        // with that MAC is approved at once, while 02:00:00:00:00:02 stays unapproved until the
        // approval link. The MAC is stored as sent; only the lookup is upper-cased.
        device.approved = family.id.equals(familyCreatorMacs.get(device.mac.toUpperCase(Locale.ROOT)));
        device.inviteCode = newCode();
        if (q.file != null) {
            device.thumb = store(q, "photo");
        }
        devices.put(device.id, device);
        return ok("thumb", device.thumb, "roomName", device.name, "deviceID", device.id);
    }

    JSONObject updateDevice(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        if (device == null || q.p("DeviceName").trim().isEmpty()) {
            return fail("Unknown device or empty name");
        }
        device.name = q.p("DeviceName").trim();
        device.roomType = q.p("RoomType");
        // Without a file the previous thumbnail URL is kept.
        if (q.file != null) {
            device.thumb = store(q, "photo");
        }
        return ok("thumb", device.thumb, "deviceName", device.name);
    }

    JSONObject checkDeviceName(BackendServer.Req q) {
        Device device = devices.get(q.p("DeviceID"));
        return device == null ? fail("Unknown device") : ok("deviceName", device.name);
    }

    // ---- helpers

    static JSONObject ok(Object... keyValues) {
        Map<String, Object> fields = fields(keyValues);
        // Put after the caller's pairs, so any ok key in keyValues is overridden; fail likewise
        // forces ok false and error.
        fields.put("ok", true);
        return new JSONObject(fields);
    }

    static JSONObject fail(String error, Object... keyValues) {
        Map<String, Object> fields = fields(keyValues);
        fields.put("ok", false);
        fields.put("error", error);
        return new JSONObject(fields);
    }

    private static JSONObject json(Object... keyValues) {
        return new JSONObject(fields(keyValues));
    }

    private static Map<String, Object> fields(Object... keyValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Pairs are read as key and value. An odd count throws ArrayIndexOutOfBoundsException, and
        // a non-String key throws ClassCastException. A repeated key keeps its first position but
        // takes the last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        return fields;
    }

    private static Map<String, String> entry(Object... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // String.valueOf turns a null key or value into the text "null".
            map.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
        }
        return map;
    }

    /** Copies of the outbox entries addressed to "to" (all of them when to is null or empty). */
    synchronized List<Map<String, String>> select(List<Map<String, String>> outbox, String to) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> item : outbox) {
            // Matching ignores case. Push entries hold a user id under "to" and mail entries an
            // email address.
            if (to == null || to.isEmpty() || to.equalsIgnoreCase(item.get("to"))) {
                found.add(new LinkedHashMap<>(item));
            }
        }
        return found;
    }

    private void mail(String to, String subject, String body) {
        // Only recorded in the outbox; nothing is delivered.
        mails.add(entry("to", to, "subject", subject, "body", body));
    }

    /**
     * Each user gets a fresh salt, and the stored hash is the SHA-256 hex of salt followed by
     * password. Callers check for duplicate emails before calling this.
     */
    private User newUser(String email, String password, String first, String last) {
        User user = new User();
        user.id = nextId("U");
        user.email = email;
        user.salt = randomToken();
        user.hash = hash(user.salt, password);
        user.first = first;
        user.last = last;
        users.put(user.id, user);
        return user;
    }

    private User userByEmail(String email) {
        for (User user : users.values()) {
            // Stored emails are already trimmed and lower-cased by the routes that set them; the
            // query is trimmed and compared ignoring case.
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private Family familyByCode(String code) {
        for (Family family : families.values()) {
            // The code is compared ignoring case but not trimmed, so a code with spaces around it
            // finds no family.
            if (family.code.equalsIgnoreCase(code)) {
                return family;
            }
        }
        return null;
    }

    /** The family of a user id or a device id, or null. */
    private String familyOf(String id) {
        // Users are tried before devices. The id prefixes keep the two maps from sharing an id.
        return users.containsKey(id) ? users.get(id).familyId : devices.containsKey(id) ? devices.get(id).familyId : null;
    }

    private String adminEmail(Family family) {
        return users.get(family.adminId).email;
    }

    private boolean passwordMatches(User user, String password) {
        return user.hash.equals(hash(user.salt, password));
    }

    private boolean adminPasswordMatches(String familyId, String password) {
        Family family = familyId == null ? null : families.get(familyId);
        // False for a null or unknown family, so a detached user or a dangling familyId never
        // passes.
        return family != null && passwordMatches(users.get(family.adminId), password);
    }

    /** Same family, or an approved remote connection between hubs of the two families. */
    private boolean linked(String familyA, String familyB) {
        if (familyA.equals(familyB)) {
            return true;
        }
        for (Connection connection : connections.values()) {
            // A connection whose end was removed has no family there, so it stops linking the two
            // families.
            String from = familyOf(connection.from), to = familyOf(connection.to);
            // Only approved connections count. For example, if hub D4 of F1 invited hub D9 of F2
            // and approve accepted R10, then linked(F2, F1) is true in either argument order.
            if (connection.approved && (familyA.equals(from) && familyB.equals(to) || familyA.equals(to) && familyB.equals(from))) {
                return true;
            }
        }
        return false;
    }

    private Connection connectionBetween(String a, String b) {
        for (Connection connection : connections.values()) {
            // Matches either direction and ignores approval, so pending invitations also count.
            if (connection.from.equals(a) && connection.to.equals(b) || connection.from.equals(b) && connection.to.equals(a)) {
                return connection;
            }
        }
        return null;
    }

    /** Approved connections with one end among the given hubs, each listed by its other end. */
    private JSONArray remotesOf(Set<String> hubIds) {
        JSONArray remotes = new JSONArray();
        for (Connection connection : connections.values()) {
            String other = hubIds.contains(connection.from) ? connection.to : hubIds.contains(connection.to) ? connection.from : null;
            Device device = other == null ? null : devices.get(other);
            if (connection.approved && device != null) {
                // A name set through updateRemoteConnectionName takes the place of the device's
                // own name.
                remotes.put(json("DeviceID", device.id, "Name", connection.name != null ? connection.name : device.name,
                        "MAC", device.mac, "Thumb", device.thumb, "remoteConnectionID", connection.id));
            }
        }
        return remotes;
    }

    /** Stores the uploaded file and returns the absolute URL it is served at. */
    private String store(BackendServer.Req q, String kind) {
        // Every upload gets a .jpg name, including logs, whatever the file holds.
        String name = nextId(kind) + ".jpg";
        files.put(name, q.file);
        return q.base + "/photos/" + name;
    }

    private String nextId(String prefix) {
        return prefix + (++lastId);
    }

    private String randomToken() {
        // 12 random bytes give a 24-character hex token, used for salts, email tokens and
        // temporary passwords.
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    /** A random 6-character code that no family (home code) or hub (invite code) has yet. */
    private String newCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            String candidate = code.toString();
            // A candidate is retried until it matches, ignoring case, neither a family home code
            // nor any hub's invite code.
            if (familyByCode(candidate) == null && devices.values().stream().noneMatch(d -> d.inviteCode.equalsIgnoreCase(candidate))) {
                return candidate;
            }
        }
    }

    private static String hash(String salt, String password) {
        try {
            // The salt is prepended to the password. SHA-256 is available on every Java platform,
            // so the catch only wraps an unexpected failure.
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints each byte as two lower-case digits, treating it as unsigned: 10 gives 0a
            // and -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
