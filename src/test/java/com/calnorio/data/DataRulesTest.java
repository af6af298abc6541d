/*
 * Pins DataValidator's checks by the error code each one throws, and pins how HttpCallback sorts a
 * response into onSuccess, onError or onFailure. The code helper turns a throwing check into a
 * number, so each case fits one assert line. The reply helper wraps a chosen status and body in an
 * OkHttp Response and feeds it to HttpCallback. The Outcome it passes in records which method was
 * called and with what arguments.
 */
package com.calnorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnorio.data.exceptions.NucleusInputInvalidException;
import com.calnorio.data.interfaces.NucleusHttpCallback;
import com.calnorio.data.validators.DataValidator;
import com.calnorio.testsupport.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The rules the data jobs rest on: DataValidator's checks and HttpCallback's three ways out. */
@RunWith(AppTestRunner.class)
public class DataRulesTest {

    /**
     * Like Runnable but allowed to throw the checked validation exception, so lambdas can wrap the
     * static asserts.
     */
    interface Check {
        void run() throws NucleusInputInvalidException;
    }

    /** The validation code a check throws, 0 when it passes. */
    static int code(Check check) {
        // Any exception other than NucleusInputInvalidException propagates and fails the test.
        try {
            check.run();
            return 0;
        } catch (NucleusInputInvalidException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void macAndHomeCodeChecks() {
        // Six colon-separated pairs pass in mixed case, while hyphens or five pairs give 3. Blank
        // input gives 4 rather than 3, so blankness is checked before the format.
        assertEquals(0, code(() -> DataValidator.assertMac("0A:1b:2C:3d:4E:5f")));
        assertEquals(3, code(() -> DataValidator.assertMac("0A-1b-2C-3d-4E-5f")));
        assertEquals(3, code(() -> DataValidator.assertMac("0A:1b:2C:3d:4E")));
        assertEquals(4, code(() -> DataValidator.assertMac(" ")));
        // The home code must be exactly six characters: five, or six plus a trailing space, both
        // give 1, and null gives 4.
        assertEquals(0, code(() -> DataValidator.assertHomeCode("AB12CD")));
        assertEquals(1, code(() -> DataValidator.assertHomeCode("AB12C")));
        assertEquals(1, code(() -> DataValidator.assertHomeCode("AB12CD ")));
        assertEquals(4, code(() -> DataValidator.assertHomeCode(null)));
    }

    @Test
    public void passwordNeedsSixCharactersALetterAndADigitOrSign() {
        // Six characters with letters plus a digit or sign pass. Letters only, digits only or
        // fewer than six give 2, while empty input gives 4.
        assertEquals(0, code(() -> DataValidator.assertPassword("abcde1")));
        assertEquals(0, code(() -> DataValidator.assertPassword("abcd#f")));
        assertEquals(2, code(() -> DataValidator.assertPassword("abcdef")));
        assertEquals(2, code(() -> DataValidator.assertPassword("123456")));
        assertEquals(2, code(() -> DataValidator.assertPassword("ab1")));
        assertEquals(4, code(() -> DataValidator.assertPassword("")));
    }

    @Test
    public void emailNotEmptyAndNotEqualsChecks() {
        assertEquals(0, code(() -> DataValidator.assertEmail("ada@example.org")));
        // Unlike the password check, assertEmail reports empty input with its format code 5.
        assertEquals(5, code(() -> DataValidator.assertEmail("ada@")));
        assertEquals(5, code(() -> DataValidator.assertEmail("")));
        // One blank argument among several is enough for 4, whitespace counts as empty, and no
        // arguments at all pass.
        assertEquals(4, code(() -> DataValidator.assertNotEmpty("a", "  ", null)));
        assertEquals(0, code(() -> DataValidator.assertNotEmpty()));
        // Equality ignores case and surrounding spaces, so these two give 7; a null first value
        // passes.
        assertEquals(7, code(() -> DataValidator.assertNotEquals(" Ada@Example.org", "ada@example.org ")));
        assertEquals(0, code(() -> DataValidator.assertNotEquals(null, "ada@example.org")));
    }

    /** Which NucleusHttpCallback method was called, with what. */
    static class Outcome implements NucleusHttpCallback {
        /**
         * way names the callback that ran, raw keeps onSuccess's message string, and status keeps
         * onError's code.
         */
        String way, raw;
        int status;
        JSONObject json;

        @Override public void onSuccess(String msg, JSONObject jsonObject) {
            way = "success";
            raw = msg;
            json = jsonObject;
        }

        /**
         * Only the path matters here; reply() passes a null Call.
         */
        @Override public void onFailure(Call call, IOException exception) {
            way = "failure";
        }

        @Override public void onError(int errorCode, JSONObject response) {
            way = "error";
            status = errorCode;
            json = response;
        }
    }

    /**
     * The URL only satisfies the request builder, and the body is always served as
     * application/json whatever its content.
     */
    static Outcome reply(int status, String body) throws IOException {
        Outcome outcome = new Outcome();
        new HttpCallback(outcome).onResponse(null, new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/ws/v4/Any.aspx").build())
                .protocol(Protocol.HTTP_1_1).code(status).message("status")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build());
        return outcome;
    }

    @Test
    public void httpCallbackGoesByTheOkFlagNotTheStatus() throws Exception {
        // Status 500 with "ok":true still reaches onSuccess with the raw body and its parsed JSON,
        // so the flag decides, not the status.
        Outcome success = reply(500, "{\"ok\":true,\"token\":\"t1\"}");
        assertEquals("success", success.way);
        assertEquals("{\"ok\":true,\"token\":\"t1\"}", success.raw);
        assertEquals("t1", success.json.getString("token"));

        // "ok":false reaches onError with the HTTP status 200 as errorCode and the parsed body; a
        // missing flag is treated like false.
        Outcome refused = reply(200, "{\"ok\":false,\"error\":\"Wrong password\"}");
        assertEquals("error", refused.way);
        assertEquals(200, refused.status);
        assertEquals("Wrong password", refused.json.getString("error"));
        assertEquals("error", reply(200, "{\"token\":\"t1\"}").way);
    }

    @Test
    public void httpCallbackReportsANonJsonBodyAsAFailure() throws Exception {
        // HTML, an empty body and a JSON array all end in onFailure, so the body must parse as a
        // JSON object.
        assertEquals("failure", reply(502, "<html>Bad gateway</html>").way);
        assertEquals("failure", reply(200, "").way);
        assertTrue(reply(200, "[]").way.equals("failure"));
    }
}
