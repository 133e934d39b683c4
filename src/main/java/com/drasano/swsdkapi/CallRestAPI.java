/*
 * Sends one analytics event to a REST endpoint as a URL-encoded form POST and reports the outcome
 * on the main thread. The static callRestAPI adds the event name to the caller's map, builds a
 * task and runs it on the shared thread-pool executor. doInBackground encodes the map, posts it
 * and reads the body, keeping any exception in ex. onPostExecute then uses ex to choose the
 * success or failure callback and drops its references, so each instance serves exactly one call.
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

public class CallRestAPI extends AsyncTask<String, String, String> {

    /**
     * Both methods run on the main thread from onPostExecute, and exactly one of them runs per
     * call, chosen by whether the background step threw.
     */
    public  interface restAPICallBack {
        public void onRestAPICompleted(String apiName, String jsonStr);
        public void onRestAPIFail(String apiName, String code, String message);
    }

    /**
     * Default target, which the constructor uses only when the system property
     * swsdk.restApiEndpoint is unset.
     */
    public static final String REST_API_ENDPOINT = "https://api.tracking-service.example/trk/rest.php";

    /**
     * These values are sent as the "event" form field and passed back to the callback as apiName.
     */
    public static final String LOG_HEARTBEAT_API = "heartbeat";
    public static final String LOG_TUTORIALCOMPLETE_API = "tutorial";
    public static final String LOG_LEVEL_API = "lvl";
    public static final String LOG_IAPPURCHASE_API = "purchase";
    public static final String LOG_ACCESS_API = "access";
    public static final String LOG_VIPURCHASE_API = "vi";
    public static final String LOG_FTUE_API = "ftue";



    private String m_url = "";
    private String m_api = "";

    private Map<String, String> params;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute on the main thread;
     * onPostExecute resets it after use.
     */
    protected Exception ex = null;
    private restAPICallBack listener = null;



    /**
     * Private, so instances come only from callRestAPI, which also adds the event field.
     */
    private CallRestAPI(restAPICallBack listener, String apiName, Map<String, String> paras){

        m_api = apiName;
        m_url = System.getProperty("swsdk.restApiEndpoint", REST_API_ENDPOINT);
        this.listener = listener;
        this.params = paras;

    }

   /**
    * Mutates paras in place by putting "event" = apiName, so the map must be non-null and
    * writable, and any existing "event" key is overwritten. THREAD_POOL_EXECUTOR lets several
    * calls run in parallel instead of queuing behind other AsyncTasks on the serial default
    * executor.
    */
   static public void callRestAPI(String apiName, restAPICallBack listener, Map<String, String> paras){

       SwsdkAPI.debugLog("RestAPI CALL(POST):"+apiName);
       paras.put("event", apiName);
       CallRestAPI apiThread = new CallRestAPI(listener, apiName, paras);

       apiThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

   }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * The varargs are unused because the input comes from the params field. Returns the body with
     * each line followed by '\r', or an empty or partially read string if anything threw.
     */
    @Override
    protected String doInBackground(String... params) {


        HttpURLConnection conn = null;
        StringBuilder result = new StringBuilder();

        try {


            //add the params to post data
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : this.params.entrySet()) {
                // A separator goes before every pair except the first, so {a=1, event=lvl} becomes
                // "a=1&event=lvl".
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                // String.valueOf turns a null value into the text "null" rather than throwing.
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }

            SwsdkAPI.debugLog("RestAPI postData:"+postData.toString());

            // This JSON copy serves only the pretty-printed log with a 4-space indent; the request
            // body is postData.
            JSONObject jsonObject = new JSONObject(this.params);

            SwsdkAPI.debugLog("RestAPI params:\n" + jsonObject.toString(4));


            SwsdkAPI.debugLog("RestAPI test link:"+m_url+"?"+postData.toString());

            // Do the post to the server
            URL url = new URL(m_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // URLEncoder output is pure ASCII, so this byte count equals the number of bytes the
            // UTF-8 writer below sends.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.toString().getBytes().length));
            conn.setRequestProperty("Accept", "*/*");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Sets 10-second limits on connecting and on each read; a timeout throws and takes the
            // failure path.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

             //Send request
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            // Closing the writer flushes and closes the request stream, which completes the body
            // before the response is requested.
            writer.close();

            os.close();

            //Get Response
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                result.append(line);
                // Lines are rejoined with '\r', so callers get CR separators, not the server's
                // original line endings.
                result.append('\r');
            }

            reader.close();

        } catch (Exception e) {


            e.printStackTrace();
            // The failure is stored rather than rethrown, and result may still hold text read
            // before the error.
            ex = e;
        } finally {
            // Runs on both paths, so the connection is released after a failure too.
            if (conn != null) {
                conn.disconnect();
            }
        }

        SwsdkAPI.debugLog("RestAPI response:"+result.toString());

        return result.toString();
    }


    @Override
    protected void onPostExecute(String result) {

        // On failure the code argument is always "other error", and the message is the exception's
        // message, which can be null.
        if(ex == null) {

            this.listener.onRestAPICompleted(m_api, result);
        }
        else{
            this.listener.onRestAPIFail(m_api, "other error", ex.getMessage());
        }

        // Clears the references so the finished task holds neither the map nor the listener.
        ex = null;
        params = null;
        this.listener = null;
    }



}
