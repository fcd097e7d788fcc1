/*
 * Fetches the logged-in user's friends from the Graph API on a background thread and hands a
 * reduced JSON array to a delegate on the UI thread. doInBackground builds the request from the
 * token passed to execute, parses the reply and keeps each friend's id, name and picture URL.
 * onPostExecute forwards that string. Any failure along the way yields an empty string instead of
 * an array.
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

public class ReqFLTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "Platform";

    private ProgressDialog progress = null;
    private Delegate delegate = null;

    private String url = "https://graph.facebook.com/v2.8/me/friends";

    public ReqFLTask(Activity activity, Delegate listener) {
        delegate = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * params[0] must be the access token; calling execute with no arguments throws here, before
     * the try block.
     */
    protected String doInBackground(String... params) {
        List<BasicNameValuePair> reqParams = new LinkedList<BasicNameValuePair>();

        reqParams.add(new BasicNameValuePair("limit", "2000"));
        reqParams.add(new BasicNameValuePair("access_token", params[0]));
        reqParams.add(new BasicNameValuePair("format", "json"));
        reqParams.add(new BasicNameValuePair("sdk", "android"));

        // Produces a query such as limit=2000&access_token=TOKEN&format=json&sdk=android, with
        // values percent-encoded as UTF-8.
        String paramStr = URLEncodedUtils.format(reqParams, HTTP.UTF_8);

        HttpGet getMethod = new HttpGet(url + "?" + paramStr);
        HttpClient httpClient = new DefaultHttpClient();

        String s = "";

        try {
            HttpResponse response = httpClient.execute(getMethod);
            // The status code is only logged. An error reply is still parsed, and with no data
            // array it ends in the catch block.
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
                // Each entry is cut down to {"id":…,"name":…,"picurl":…}. A missing id, name or
                // picture field throws and abandons the whole list.
                friend.put("picurl", picture.get("url"));
                friends.put(friend);
            }
            // This is assigned only after every entry converts, so an exception anywhere leaves s
            // as the empty string.
            s = friends.toString();
        } catch (Exception e) {
        } finally {
            // The client's connections are shut down on success and failure alike.
            httpClient.getConnectionManager().shutdown();
        }

        return s;
    }


    @Override
    protected void onPostExecute(String result) {
        Log.i(TAG, "result:" + result);

        // The delegate always receives a non-null string.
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
