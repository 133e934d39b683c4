/*
 * Builds the JSON text for one event by reflection: each public instance field that is not null
 * becomes a key under its own name, nested objects become objects, collections become arrays and a
 * Currency becomes its ISO 4217 code.
 */
package com.kakao.ad.common.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What is sent to the event service for one event: the event and where it comes from. */
public class Tracker {
    public String track_id;
    public String event_code;
    public String ad_id;
    public Site site;
    public Sdk sdk;
    public Device device;
    public Page page;
    /**
     * Serialized by its runtime class, so a Purchase here adds its tag, products, currency and
     * totals, e.g. {"currency":"KRW","products":[{"name":"gem","quantity":2,"price":1.5}]}.
     */
    public Event params;

    /** The tracker as a JSON object text; fields left null are left out. */
    public String toJson() throws JSONException {
        return ((JSONObject) toJson(this)).toString();
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Currency) return ((Currency) value).getCurrencyCode();
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object each : (Collection<?>) value) array.put(toJson(each));
            return array;
        }
        JSONObject json = new JSONObject();
        // getFields includes public fields inherited from superclasses, so Purchase's fields still
        // appear for an InAppPurchase.
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object fieldValue = field.get(value);
                if (fieldValue != null) json.put(field.getName(), toJson(fieldValue));
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return json;
    }
}
