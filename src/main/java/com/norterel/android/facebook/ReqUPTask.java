/*
 * Fetches the logged-in user's own profile from the Graph API in the background and passes a
 * compact JSON object to a delegate on the UI thread. The token given to execute goes into the
 * query, along with a fields list. The reply is reduced to id, name, gender and picture URL. Any
 * failure, including a missing field, gives an empty string.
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
import org.json.JSONObject;

public class ReqUPTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "Platform";

    private ProgressDialog progress = null;
    private Delegate delegate = null;

    private String url = "https://graph.facebook.com/v2.3/me";

    public ReqUPTask(Activity activity, Delegate listener) {
        delegate = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * params[0] is the access token; execute must be called with it.
     */
    protected String doInBackground(String... params) {
        List<BasicNameValuePair> reqParams = new LinkedList<BasicNameValuePair>();

        reqParams.add(new BasicNameValuePair("limit", "2000"));
        reqParams.add(new BasicNameValuePair("access_token", params[0]));
        reqParams.add(new BasicNameValuePair("format", "json"));
        reqParams.add(new BasicNameValuePair("sdk", "android"));
        // Asks the API to include picture and gender, which the parsing below requires.
        reqParams.add(new BasicNameValuePair("fields", "id,name,picture,gender"));

        String paramStr = URLEncodedUtils.format(reqParams, HTTP.UTF_8);

        HttpGet getMethod = new HttpGet(url + "?" + paramStr);
        HttpClient httpClient = new DefaultHttpClient();

        String s = "";

        try {
            HttpResponse response = httpClient.execute(getMethod);
            // The status code is only logged; an error body fails to parse and falls to the catch
            // block.
            Log.i(TAG, "resCode = " + response.getStatusLine().getStatusCode());

            String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

            JSONObject userprofile = new JSONObject(body);
            JSONObject ret = new JSONObject();
            ret.put("id", userprofile.getString("id"));
            ret.put("name", userprofile.getString("name"));
            // If gender or the nested picture.data.url is absent, this throws and s stays empty,
            // so the whole profile is dropped.
            ret.put("gender", userprofile.getString("gender"));
            ret.put("picurl", userprofile.getJSONObject("picture").getJSONObject("data").getString("url"));
            // The output has exactly four keys, for example
            // {"id":"1","name":"A","gender":"male","picurl":"…"}.
            s = ret.toString();
        } catch (Exception e) {
        } finally {
            // Shuts down the client's connections on every path.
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
