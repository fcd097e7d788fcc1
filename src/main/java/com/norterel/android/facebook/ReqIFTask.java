/*
 * Requests the user's invitable friends from the Graph API off the UI thread and passes a trimmed
 * JSON array to a delegate. The token given to execute goes into the query, and each reply entry
 * is reduced to id, name and picture URL. The result reaches the delegate in onPostExecute on the
 * UI thread. Network, HTTP or parsing failures all produce an empty string.
 */
package com.norterel.android.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReqIFTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "Platform";

    private ProgressDialog progress = null;
    private Delegate delegate = null;

    private String url = "https://graph.facebook.com/v2.8/me/invitable_friends";

    public ReqIFTask(Activity activity, Delegate listener) {
        delegate = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Reads the token from params[0]; an empty argument list fails here, before any request is
     * made.
     */
    protected String doInBackground(String... params) {
        List<BasicNameValuePair> reqParams = new LinkedList<BasicNameValuePair>();

        reqParams.add(new BasicNameValuePair("limit", "2000"));
        reqParams.add(new BasicNameValuePair("access_token", params[0]));
        reqParams.add(new BasicNameValuePair("format", "json"));
        reqParams.add(new BasicNameValuePair("sdk", "android"));

        // Joins the four pairs into one UTF-8 percent-encoded query string appended after "?", for
        // example limit=2000&access_token=TOKEN&format=json&sdk=android.
        String paramStr = URLEncodedUtils.format(reqParams, HTTP.UTF_8);

        HttpGet getMethod = new HttpGet(url + "?" + paramStr);
        HttpClient httpClient = new DefaultHttpClient();

        String s = "";

        try {
            HttpResponse response = httpClient.execute(getMethod);
            // Only logged: a non-200 reply still goes to the parser, which throws if the body
            // lacks a data array.
            Log.i(TAG, "resCode = " + response.getStatusLine().getStatusCode());

            String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

            JSONObject json = new JSONObject(body);
            JSONArray friends = new JSONArray();
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject friend = new JSONObject();
                JSONObject entry = data.getJSONObject(i);
                friend.put("id",   entry.getString("id"));
                friend.put("name", entry.getString("name"));
                JSONObject picture = entry.getJSONObject("picture").getJSONObject("data");
                // The picture URL is read from picture.data.url. Any entry missing it, or missing
                // id or name, aborts the loop into the catch block.
                friend.put("picurl", picture.get("url"));
                friends.put(friend);
            }
            // Because the array string is stored only here, a partly converted list is never
            // returned.
            s = friends.toString();
        } catch (Exception e) {
        } finally {
            // Runs whether or not the request or parsing failed, releasing the client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }

        return s;
    }


    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, "result:" + result);

        // Either branch hands the delegate a non-null string.
        if (null != result) {
            this.delegate.execute(result);
        } else {
            this.delegate.execute("");
        }
    }


    public interface Delegate {
        void execute(String result);
    }
}
