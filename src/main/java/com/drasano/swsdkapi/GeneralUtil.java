/*
 * Collects device and app identity values into parameter maps for login and tracking requests, and
 * manages a JSON save file in app-private storage. init stores the generated id and starts
 * GetAdid, an inner AsyncTask that fetches the advertising id off the main thread and then writes
 * adid and isFetchAdidCompleted on the main thread; until then getAdid returns "". Several getters
 * read through appContext, so init or setAppContext must run before them. The class also loads
 * assets, converts JSON to nested Maps and Lists and copies text to the clipboard.
 */
package com.drasano.swsdkapi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralUtil {


    /**
     * Empty until GetAdid's onPostExecute sets it, and set back to "" when the lookup failed or
     * returned null.
     */
    private String adid = "";
    /**
     * Set by init, and replaced by a fresh random UUID when loadSdkSaveFile creates a new save
     * file.
     */
    private String genID = "";
    /**
     * Both stay empty after init until setPlayerServerIDGameID supplies them; they are sent as
     * "ser" and "gameuid".
     */
    private String playerServerID = "";
    private String playerGameID = "";

    private Context appContext;

    /**
     * Reset to false by each GetAdid constructor and set true in its onPostExecute, whether or not
     * an id was found.
     */
    private boolean isFetchAdidCompleted = false;




    /**
     * Starts the advertising id fetch with no listener, so callers poll getAdidCompleted to learn
     * when getAdid holds its final value. The server and game ids are also cleared here.
     */
    public void init(String genId, Context context){
        this.genID = genId;
        this.playerGameID = "";
        this.playerServerID = "";

        new GetAdid(context, null).execute();
        this.appContext =  context;
    }



    public void setAppContext(Context context){
        appContext = context;
    }

    public boolean getAdidCompleted(){ return this.isFetchAdidCompleted; }


    public synchronized String getAdid(){ return this.adid; }

    /**
     * Builds a new map on each call; LinkedHashMap keeps insertion order, so CallRestAPI encodes
     * the fields in this order. "idfv" is always empty here. appver joins versionName and
     * versionCode, so "1.2.0" and 45 give "1.2.0(45)", and either part falls back to "unknown".
     */
    public Map<String, String> getGeneralLoginApiParam(){

        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("udid", getAndroidID());
        params.put("idfa", getAdid());
        params.put("idfv", "");
        params.put("genid", this.genID);
        params.put("pf", "android");
        params.put("dev", getDeviceManufacturer()+"_"+getDeviceName());
        params.put("osver", getOsVersion());
        params.put("appver", getAppVersion()+"("+getAppBuildNumber()+")");
        params.put("ser", this.playerServerID);
        params.put("gameuid", this.playerGameID);




        return params;

    }


    /**
     * Carries the same device facts as the login map under different keys, plus a fixed "v" of "1"
     * and a millisecond "ts" taken when the map is built, so a map reused later carries the old
     * timestamp.
     */
    public Map<String, String> getRestApiParam(String appId, String gudid){

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("v", "1");
        params.put("appid", appId);
        params.put("app_version",   getAppVersion()+"("+getAppBuildNumber()+")");
        params.put("dm", getDeviceManufacturer()+"_"+getDeviceName());
        params.put("os", getOsVersion());
        params.put("t","android");

        params.put("gudid", gudid);
        params.put("udid", getAndroidID());
        params.put("vid", getAdid());
        params.put("ts", String.valueOf(System.currentTimeMillis()));

        params.put("ser", playerServerID);
        params.put("gameuid", playerGameID);



        return params;

    }




    /**
     * Reads the id through appContext, so this needs init or setAppContext to have run first.
     */
    public String getAndroidID(){


        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);


        // an absent id or the id shared by many emulators counts as no id
        if (androidId == null || androidId.equals("9774d56d682e549c")) {
            return "";
        }

        return androidId;
    }

    public String getDeviceModel(){
        return Build.MODEL;
    }

    public String getGenID(){  return genID; }

    public String getDeviceName(){
        return Build.DEVICE;
    }

    public String getDeviceManufacturer(){
        return Build.MANUFACTURER;
    }
    /**
     * Returns the standard zone offset in seconds, without daylight saving: UTC+8 gives 28800 and
     * UTC-5 gives -18000.
     */
    public int getTimezoneOffset(){

        GregorianCalendar cal = new GregorianCalendar();
        return cal.getTimeZone().getRawOffset()/1000;
    }

    /**
     * Returns "unknown" when the package lookup throws; a null versionName is returned as null and
     * shows up as "null" once concatenated.
     */
    public String  getAppVersion(){
        PackageManager manager = appContext.getPackageManager();
        String version = "unknown";

        try {
            PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return version;
    }

    /**
     * versionCode is an int and is returned as decimal text, e.g. 45 becomes "45".
     */
    public String  getAppBuildNumber(){
         PackageManager manager = appContext.getPackageManager();
        String version = "unknown";
        try{
            PackageInfo mainInfo = manager.getPackageInfo(appContext.getPackageName(),0);

            int verCode = mainInfo.versionCode;

            version = Integer.toString(verCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return version;
    }

    public String getOsVersion(){
        return Build.VERSION.RELEASE;
    }



    /**
     * Reads the whole asset into a buffer sized by available() with a single read, then decodes it
     * as UTF-8. A missing asset throws IOException to the caller.
     */
    public static String loadJSONFromAsset(Context context, String jsonName) throws IOException {
        String json = null;

        InputStream is = context.getAssets().open(jsonName);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        json = new String(buffer, "UTF-8");

        SwsdkAPI.debugLog("sdkconfig:"+json);

        return json;

    }


    /**
     * Same as the overload above, with the fixed asset name "sdkConfig.json".
     */
    public static String loadJSONFromAsset(Context context) throws IOException {
        String json = null;

        InputStream is = context.getAssets().open("sdkConfig.json");

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        json = new String(buffer, "UTF-8");

        SwsdkAPI.debugLog("sdkconfig:"+json);

        return json;

    }

    /**
     * Parses the existing sdkSave.json when present, and a malformed file throws JSONException to
     * the caller. On first run it builds a record with an empty token, a new genId and five
     * level_* millisecond timestamps, writes it, then returns it.
     */
    public JSONObject loadSdkSaveFile(Context context) throws JSONException {

        JSONObject saveObj= new JSONObject();

        if(isFilePresent(context, "sdkSave.json")){

            String rawFile = readSdkSaveFile(context);
            SwsdkAPI.debugLog("save file:"+rawFile);
            saveObj =  new JSONObject(rawFile);

        }
        else{

            // This also replaces the in-memory genID, so later parameter maps carry the newly
            // stored id.
            genID = UUID.randomUUID().toString();


            saveObj = new JSONObject();

            saveObj.put( "token", "");
            saveObj.put( "genId", genID);
            // Each put reads the clock again, so the five level timestamps can differ by a few
            // milliseconds.
            SwsdkAPI.debugLog("device system time:"+System.currentTimeMillis());
            saveObj.put( "level_user", System.currentTimeMillis());
            saveObj.put( "level_map", System.currentTimeMillis());
            saveObj.put( "level_pvp", System.currentTimeMillis());
            saveObj.put( "level_guild", System.currentTimeMillis());
            saveObj.put("level_kingdom", System.currentTimeMillis());

            writeSdkSaveFile(context, saveObj);
        }

        return saveObj;
    }

    /**
     * Replaces the whole file with the compact JSON text; MODE_PRIVATE keeps it readable only by
     * this app. Write errors are logged and not passed on.
     */
    public void writeSdkSaveFile(Context context, JSONObject saveObj){


        try {
            SwsdkAPI.debugLog("save to file:"+saveObj.toString());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("sdkSave.json", Context.MODE_PRIVATE));
            outputStreamWriter.write(saveObj.toString());
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Lines are joined with no separator, which keeps the single-line JSON written by
     * writeSdkSaveFile intact. Returns null when the file cannot be opened or read.
     */
    private String readSdkSaveFile(Context context){
        String ret = "";

        try {
            FileInputStream inputStream = context.openFileInput("sdkSave.json");

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString = "";

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            bufferedReader.close();


            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return ret;

    }

    /**
     * Tests for the asset by opening it; any IOException, including not found, counts as absent.
     */
    public boolean isAssetExists(Context context, String pathInAssetDir) {


        boolean assetExists = false;
        AssetManager am = context.getResources().getAssets();
        try {

            InputStream is = am.open(pathInAssetDir);

            if (is != null) {
                assetExists = true;
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }

        } catch (IOException e) {
            assetExists = false;
        }

        return assetExists;
    }

    /**
     * Checks the app's internal files directory, not the assets.
     */
    public boolean isFilePresent(Context context, String fileName) {

        String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(path);

        return file.exists();
    }


    /**
     * "Restore Code" is the clip's label, and the code itself is the clip's plain-text content.
     */
    public void copyToClipBoard(Context context, String code){
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Restore Code",code);
            clipboard.setPrimaryClip(clip);


    }


    /**
     * These values are copied into every parameter map this instance builds afterwards.
     */
    public void setPlayerServerIDGameID(String playerServerID, String playerGameID){
        this.playerServerID = playerServerID;
        this.playerGameID = playerGameID;
    }

    // convert json obj to hashmap

    public Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        // A JSONObject.NULL argument yields an empty map instead of being converted.
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = jsonToMap(json);
        }
        return retMap;
    }

    /**
     * Recursively replaces nested JSONObjects with HashMaps and JSONArrays with ArrayLists; other
     * values stay as get returns them. Key order is lost because HashMap is used, so
     * {"a":[1,{"b":2}]} becomes {a=[1, {b=2}]}.
     */
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            if(value instanceof JSONArray) {
                value = jsonToList((JSONArray)value);
            }

            else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
            }
            retMap.put(key, value);
        }
        return retMap;
    }

    /**
     * Array counterpart of jsonToMap, which keeps element order.
     */
    private List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = jsonToList((JSONArray)value);
            }

            else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
            }
            list.add(value);
        }
        return list;
    }




    /**
     * A non-static inner class, so it can write the enclosing instance's adid and
     * isFetchAdidCompleted directly.
     */
    public class  GetAdid extends AsyncTask<String, String, String> {

        Context m_context = null;
        AdidHelper m_listener = null;


        public GetAdid(Context context, AdidHelper adidHelper){

            m_context = context;
            m_listener = adidHelper;

            // Runs on the caller's thread and marks the fetch as pending again before it starts.
            isFetchAdidCompleted = false;
        }


        @Override
        protected String doInBackground(String... strings) {

            String ret = null;

	        try {
		        AdvertisingIdClient.Info idInfo = null;


			    // getAdvertisingIdInfo blocks and must not be called on the main thread, which is
			    // why it runs in doInBackground.
			    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_context);

                if(idInfo != null){
                    ret = idInfo.getId();
                }

	        }

	        catch (IOException  | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
				// The three caught failures give "" rather than null, and other exceptions are not
				// caught here.
				SwsdkAPI.debugLog("fail to fetch android adid");

                ret = "";
	        }


            // Null means the info or its id was null.
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {

            // Both null and failure end up as "", so callers cannot tell them apart from adid
            // alone.
            if(result != null) {

	            SwsdkAPI.debugLog("device adid:"+result);
                adid = result;
            }
            else{
                adid = "";
            }


            // Drops the context so the finished task no longer holds it.
            m_context = null;
            isFetchAdidCompleted = true;

            // The listener receives the stored value, which is "" on failure.
            if(m_listener!=null)
                 m_listener.onGetAdid(adid);

        }
    }

}
