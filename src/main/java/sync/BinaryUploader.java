/*
 * Sends a byte array to an endpoint as Base64 text inside a JSON payload and hands the decoded
 * Base64 reply to a callback. Encoding happens on the caller's thread before the task starts. The
 * POST runs in the task's doInBackground hook, and the reply is decoded in onPostExecute.
 */
package sync;

import android.content.Context;
import android.util.Base64;

import http.HttpHelper;
import json.JsonMapper;
import app.route.BackgroundTask;

import java.net.HttpURLConnection;

public class BinaryUploader extends BaseRequest {


    public BinaryUploader(String url, Context context, String name, String password) {
        super(url, context, name, password);
    }

    public void upload(final byte[] data, final DownloadCallback callback) {
        // Encoded once here so the anonymous task can capture a final String. Base64.DEFAULT
        // inserts line breaks into long output.
        final String encoded = Base64.encodeToString(data, Base64.DEFAULT);
        BackgroundTask uploadTask = new BackgroundTask() {


            @Override
            public void onPostExecute(Object responseBase64) {
                handleResult((String) responseBase64);
            }

            @Override
            protected Object doInBackground(Object... params) {
                return uploadData();
            }

            // Any exception while decoding is caught and passed to the callback as null. As a
            // result, a non-null callback runs on both success and failure.
            public void handleResult(String responseBase64) {
                try {
                    byte[] decoded = Base64.decode(responseBase64, Base64.DEFAULT);
                    if (callback != null) {
                        callback.onDownloaded(decoded);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onDownloaded(null);
                    }
                }
            }

            // Posts without an auth header. Every failure, including one raised by checkResponse,
            // is logged here and comes back as a null result.
            protected String uploadData(Void... params) {
                String result = null;
                try {
                    EncodedPayload payload = new EncodedPayload();
                    payload.data = encoded;
                    HttpURLConnection connection = HttpHelper.createPostConnection(baseUrl, payload, null);
                    // Connect timeout is just under six seconds; no read timeout is set here.
                    connection.setConnectTimeout(5999);
                    HttpHelper.checkResponse(connection);
                    StringBuilder stringBuilder = HttpHelper.readResponse(connection);
                    EncodedPayload dto = new JsonMapper().fromJson(stringBuilder.toString
                            (), EncodedPayload.class);

                    result = dto.data;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        uploadTask.execute();
    }

    public interface DownloadCallback {
        void onDownloaded(byte[] data);
    }

    /**
     * Shape of both the request body and the reply body: one data field holding Base64 text, empty
     * by default.
     */
    public class EncodedPayload {
        public String data = "";
    }
}
