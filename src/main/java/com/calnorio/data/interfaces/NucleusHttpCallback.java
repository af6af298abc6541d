/*
 * Receives an OkHttp request's outcome: success with a message and JSON, an IOException failure,
 * or an error code with a JSON response.
 */
package com.calnorio.data.interfaces;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONObject;

public interface NucleusHttpCallback {

    void onSuccess( String msg, JSONObject jsonObject );

    void onFailure( Call call, final IOException exception );

    void onError(int errorCode, JSONObject response );

}
