/*
 * Sends one form-encoded POST to a login account endpoint per call and reports the outcome to a
 * callback. callLoginAPI builds a task whose URL is the endpoint plus channel and api name, then
 * runs it on the shared thread pool. doInBackground encodes the params, posts them and collects
 * the response body, recording any exception in ex. onPostExecute then picks the success or
 * failure callback from ex and drops the task's references.
 */
package com.drasano.swsdkapi;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CallLoginAPI extends AsyncTask<String, String, String> {
    /**
     * apiName is the api_name given to callLoginAPI, so one listener can tell concurrent calls
     * apart; failures from this class always carry the code "other error".
     */
    public interface loginAPICallBack {
        public abstract void onLoginAPICompleted(String apiName, String jsonStr);
        public abstract void onLoginAPIFail(String apiName, String code, String message);
    }

    public static final String LOGIN_API_ENDPOINT="https://account-api.example/v1";
    public static final String INIT_API="init";
    public static final String NEW_USER_API="newuser";
    public static final String GET_USER_API="getuser";
    public static final String RESTORE_USER_API="restoreuser";

    private String m_api;
    private String m_url;
    private Map<String,String> params;
    private loginAPICallBack listener=null;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute on the main thread;
     * non-null means the request failed.
     */
    private Exception ex = null;

    private CallLoginAPI(loginAPICallBack cb, String channel_name, String api_name, Map<String,String> p){
        m_api = api_name;
        // For example channel "ch" and api "init" give LOGIN_API_ENDPOINT + "/ch/init"; the
        // system property swsdk.loginApiEndpoint points it elsewhere.
        m_url = System.getProperty("swsdk.loginApiEndpoint", LOGIN_API_ENDPOINT) + "/" + channel_name + "/" +api_name;
        listener = cb;
        params = p;
    }

    /**
     * cb must be non-null because onPostExecute calls it without a check; THREAD_POOL_EXECUTOR
     * lets several calls run at once instead of queueing on the default serial executor.
     */
    public static void callLoginAPI(String api_name, loginAPICallBack cb, String channel_name,  Map<String,String> p) {
        SwsdkAPI.debugLog("LoginAPI CALL(POST):"+api_name);
        new CallLoginAPI(cb, channel_name, api_name, p).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        StringBuilder postData = new StringBuilder();
        StringBuilder sbResponse = new StringBuilder();
        HttpURLConnection conn = null;

        try {
            // Pairs are joined as key=value with & in the map's iteration order, each side
            // URL-encoded, so {id=7, name=a b} gives id=7&name=a+b. A null value becomes the text
            // null through String.valueOf, and a null map throws here and is reported as a
            // failure.
            for (Map.Entry<String,String> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }

            SwsdkAPI.debugLog("LoginAPI postData:"+postData.toString());
            SwsdkAPI.debugLog("LoginAPI params:\n"+ new JSONObject(params).toString(4));

            SwsdkAPI.debugLog("LoginAPI test link:"+m_url+"?"+postData.toString());

            URL url = new URL(m_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", "" + postData.toString().getBytes().length);
            conn.setRequestProperty("Accept", "*/*");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both timeouts are 10 s; hitting either throws and ends in onLoginAPIFail.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            os.close();

            // For a status of 400 or above getInputStream throws IOException, so the failure
            // reaches the listener only as that exception's message.
            InputStream in = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = rd.readLine()) != null) {
                sbResponse.append(line);
                // Each line gets a trailing carriage return, so a one-line body {} arrives at the
                // callback as {} followed by \r.
                sbResponse.append('\r');
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        SwsdkAPI.debugLog("LoginAPI response:"+sbResponse.toString());

        // On failure this holds whatever was read before the exception, often nothing;
        // onPostExecute ignores it when ex is set.
        return sbResponse.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if(ex==null){
            listener.onLoginAPICompleted(m_api, result);
        }else{
            listener.onLoginAPIFail(m_api, "other error", ex.getMessage());
        }

        // Clears state after the callback so the finished task no longer holds the params or the
        // listener.
        ex=null;
        params=null;
        listener = null;
    }
}
