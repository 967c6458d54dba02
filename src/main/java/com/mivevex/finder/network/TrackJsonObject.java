/*
 * Null-tolerant readers for org.json objects and arrays. Each getter returns a default when the
 * container is null or when the key or index is missing or holds the wrong type, because the
 * JSONException is caught and dropped. The default is null for objects, strings and arrays, and
 * the caller's value for numbers. Response code such as FetchLostLocationCommand uses them, so an
 * absent or partial answer reads as defaults instead of throwing.
 */
package com.mivevex.finder.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackJsonObject {

    public static JSONObject getJSONObject(JSONObject jsonObj, String str){
        JSONObject obj = null;
        if(jsonObj == null){
            return obj;
        } else {
            try{
                obj = jsonObj.getJSONObject(str);
            } catch(JSONException e){
            }
            return obj;
        }
    }

    public static String getString(JSONObject jsonObj, String str){
        String obj = null;
        if(jsonObj == null){
            return obj;
        } else {
            try{
                obj = jsonObj.getString(str);
            } catch(JSONException e){
            }
            return obj;
        }
    }

    public static int getInt(JSONObject jsonObj, String str, int nDefaultValue){
        int nRet = nDefaultValue;
        if(jsonObj == null){
            return nRet;
        } else {
            try{
                // org.json coerces numbers, so a stored 2.9 reads as 2; only missing or
                // non-numeric values keep the default.
                nRet = jsonObj.getInt(str);
            } catch(JSONException e){
            }
            return nRet;
        }
    }

    public static double getDouble(JSONObject jsonObj, String strName, double dbDefaultValue){
        double dbRet = dbDefaultValue;
        if(jsonObj == null){
            return dbRet;
        } else {
            try{
                // A numeric string such as "22.5" also reads as 22.5; text that is not a number
                // keeps the default.
                dbRet = jsonObj.getDouble(strName);
            } catch(JSONException e){
            }
            return dbRet;
        }
    }

    public static JSONArray getJSONArray(JSONObject jsonObj, String str){
        JSONArray obj = null;
        if(jsonObj == null){
            return obj;
        } else {
            try{
                obj = jsonObj.getJSONArray(str);
            } catch(JSONException e){
            }
            return obj;
        }
    }

    public static JSONObject getJSONObject(JSONArray jsonObj, int nIdx){
        JSONObject re = null;
        if(jsonObj == null){
            return re;
        } else {
            try{
                // An index outside 0..length-1 also ends here as null rather than an exception.
                re = jsonObj.getJSONObject(nIdx);
            } catch(JSONException e){
            }
            return re;
        }
    }
}
