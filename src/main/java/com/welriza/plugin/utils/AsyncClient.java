/*
 * Sends one HTTP GET for each call and passes the response body back as a String through
 * OnResponse, tagged with the caller's id so that one callback can serve several requests.
 */
package com.welriza.plugin.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class AsyncClient {

    private static final String TAG = "TBPlayer/AsyncClient";

    public interface OnResponse {
        void onResponse(String id, String response);
    }

    /**
     * Returns at once and creates a new AsyncHttpClient for each request; the result arrives later
     * through the callback.
     */
    public static void makeRequest(String url, final String id, final OnResponse response) {
        final AsyncHttpClient client = new AsyncHttpClient();
        Log.i(TAG, String.format("--> Request (%s) %s", id, url));
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i(TAG, String.format("<-- Success (%s) %d %d", id, statusCode,
                        responseBody.length));
                // Decodes the bytes with the platform default charset.
                String data = new String(responseBody);
                response.onResponse(id, data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                Log.i(TAG, String.format("<-- Failure (%s) %d", id, statusCode));
                // A failed request still calls back under the same id, with an empty string in
                // place of the body.
                response.onResponse(id, "");
            }
        });
    }
}
