/*
 * Each public method turns its inputs into a RequestBody and passes it to send, which posts it
 * through the one shared client and returns at once. post builds a form body, and both file
 * methods share multipart. postWithFileProgress also wraps the multipart body so that each chunk
 * written to the network reports a fraction through the MainLoopHandler. In both builders a null
 * parameter value goes out as an empty field. params itself must not be null, since its entries
 * are iterated.
 */
package com.calnorio.data;

import com.calnorio.data.interfaces.NucleusProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Asynchronous POSTs to the Nucleus server: form-encoded parameters, or multipart with one file
 * part named "file". Replies go to the given callback on an OkHttp thread.
 */
public class NetworkTools {

    public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    /**
     * Shared by every call, so requests reuse its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        send(url, form.build(), callback);
    }

    public static void postWithFile(String url, Map<String, String> params, File file, MediaType mediaType, Callback callback) {
        send(url, multipart(params, file, mediaType), callback);
    }

    /**
     * Like postWithFile; the share of the body written so far (0..1) goes to progress on the main
     * loop.
     */
    public static void postWithFileProgress(String url, Map<String, String> params, File file, MediaType mediaType,
                                            Callback callback, final NucleusProgressCallback progress, final MainLoopHandler handler) {
        final RequestBody body = multipart(params, file, mediaType);
        RequestBody counted = new RequestBody() {
            @Override public MediaType contentType() {
                return body.contentType();
            }

            @Override public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                // The total is taken once, before writing. With 1,000,000 bytes in all, 250,000
                // written gives 0.25, and a total of 0 or less reports 1 on every write.
                final long total = contentLength();
                BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                    long written = 0;

                    // Bytes are counted only after the chunk is passed on, so the fraction covers
                    // just the bytes already handed to the real sink.
                    @Override public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        handler.runProgress(progress, total > 0 ? (float) written / total : 1f);
                    }
                });
                body.writeTo(countingSink);
                // Pushes out whatever the buffered wrapper still holds; without this the tail of
                // the body and the last progress report could be lost.
                countingSink.flush();
            }
        };
        send(url, counted, callback);
    }

    private static RequestBody multipart(Map<String, String> params, File file, MediaType mediaType) {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            multipart.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        multipart.addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file));
        return multipart.build();
    }

    private static void send(String url, RequestBody body, Callback callback) {
        // enqueue returns at once, and the callback later gets onResponse or onFailure.
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }
}
