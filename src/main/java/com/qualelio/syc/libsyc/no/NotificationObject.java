/*
 * Wraps one org.json JSONObject as a flat key-value message, created empty or parsed from JSON
 * text. Typed setters store strings, ints and booleans under keys, and typed getters read them
 * back. The getters throw JSONException when a key is absent or holds the wrong type. encode turns
 * the whole object back into JSON text.
 */
package com.qualelio.syc.libsyc.no;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationObject {

    public NotificationObject(){
        jobject = new JSONObject();
    }

    public NotificationObject(String jsonString){
        try {
            // nextValue returns whatever top-level value the text holds, and the cast below
            // expects that value to be a JSON object.
            Object object = new JSONTokener(jsonString).nextValue();
            jobject = (JSONObject) object;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getString(String key) throws JSONException {
        return jobject.getString(key);
    }

    public void setString(String key, String val) throws JSONException{
        jobject.put(key, val);
    }

    public int getInt(String key) throws JSONException{
        return jobject.getInt(key);
    }

    public void setInt(String key, int val) throws JSONException{
        jobject.put(key, val);
    }

    public boolean getBool(String key) throws JSONException{
        return jobject.getBoolean(key);
    }

    public void setBool(String key, boolean val) throws JSONException{
        jobject.put(key, val);
    }

    public String encode(){
        return jobject.toString();
    }

    private JSONObject jobject;
}
