/*
 * Sends call analytics to a metrics server as JSON POSTs and doesn't wait for the result. A
 * singleton holds the base URL and one shared OkHttp client. trackCall builds the payload from the
 * peer and call logs plus a timestamp, and track sends it in the background, only logging the
 * outcome.
 */
package com.calnorio.mobileapp.utils;

import android.util.Log;

import com.calnorio.data.NucleusData;
import com.calnorio.mobileapp.structures.PeerLog;
import com.calnorio.mobileapp.structures.WebRTCCallLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NucleusAnalytics {

    private static final String TAG = "NucleusAnalytics";
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String BASE_URL_PROD = "https://metrics-prod.example";
    private static final String BASE_URL_DEV = "http://metrics-dev.example:3000";


    private static final String CALL_ENDPOINT = "/track/calls";

    private static final String FIELD_CALL = "call";
    private static final String FIELD_PEER = "peer";
    private static final String FIELD_EVENT_TIME = "eventTime";


    private String baseApiUrl;
    private OkHttpClient httpClient;
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static NucleusAnalytics instance;

    private NucleusAnalytics() {
        NucleusData.Environment environment = NucleusData.getEnvironment();
        // If the nucleus.analytics.url system property is set, it overrides both built-in URLs.
        // Otherwise the PROD environment picks the production URL and any other environment picks
        // the dev one.
        baseApiUrl = System.getProperty("nucleus.analytics.url", environment == NucleusData.Environment.PROD ? BASE_URL_PROD : BASE_URL_DEV);
        // Write, connect and read each give up after 3 seconds, and OkHttp retries on connection
        // failure.
        httpClient = new OkHttpClient.Builder()
                .writeTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public static NucleusAnalytics getInstance() {
        if (instance == null) {
            instance = new NucleusAnalytics();
        }
        return instance;
    }

    public void trackCall(PeerLog peerLog, WebRTCCallLog callLog) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Seconds since the epoch, e.g. 1700000000500 ms / 1000 = 1700000000, which fits in an
            // int.
            int eventTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
            jsonObject.put(FIELD_EVENT_TIME, eventTime);
            jsonObject.put(FIELD_PEER, peerLog.toJson());
            jsonObject.put(FIELD_CALL, callLog.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Tracking call: " + jsonObject.toString());
        track(CALL_ENDPOINT, jsonObject);
    }

    private void track(String endpoint, JSONObject object) {
        // For example, the base URL plus /track/calls gives the POST target.
        String url = String.format("%s%s", baseApiUrl, endpoint);
        Log.d(TAG, "Sending to " + url);
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, object.toString());
        Request request = new Request.Builder()
                .url(url)
                .method("POST", requestBody)
                .build();
        // enqueue returns at once; the callbacks run on OkHttp's worker threads, and the caller
        // never hears the result.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Nucleus analytics call failed: " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "Nucleus analytics call response: " + response.code());
                // Closing the response releases its connection back to the client.
                response.close();
            }
        });
    }

}
