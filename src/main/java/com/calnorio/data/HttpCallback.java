package com.calnorio.data;

import android.util.Log;

import com.calnorio.data.interfaces.NucleusHttpCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http callback for the Nucleus server
 */
public class HttpCallback implements Callback {
    
    private static final String TAG = "HttpCallback";
    private NucleusHttpCallback callback;

    /**
     * Sets the NucleusHttpCallback callback
     * @param callback The callback to register
     */
    public HttpCallback (NucleusHttpCallback callback) {
        this.callback = callback;
    }

    /**
     * On error return
     * @param call The OkHTTP call
     * @param e The error
     */
    @Override public void onFailure(Call call, IOException e) {
        callback.onFailure(call, e);
    }

    /**
     * On response return; dispatches to success or error depending on the "ok" field
     * @param call The OkHTTP call
     * @param resp The server response
     * @throws IOException
     */
    @Override public void onResponse(Call call, Response resp) throws IOException {
        // The body can be read only once, so it is kept as a string and passed raw to onSuccess
        // beside the parsed object.
        String response = resp.body().string();
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            Log.i(TAG, "error on checkRemoteConnections = " + e.getMessage());
            // A body that is not JSON is reported through onFailure as an IOException, the same
            // path as a network error.
            callback.onFailure(call, new IOException(e.getMessage()));
            return;
        }

        // optBoolean gives false when "ok" is missing or not a boolean, so such replies go to
        // onError, even with a 2xx status.
        if (json.optBoolean("ok")) {
            callback.onSuccess(response, json);
        }
        else {
            callback.onError(resp.code(), json);
        }
    }
}
