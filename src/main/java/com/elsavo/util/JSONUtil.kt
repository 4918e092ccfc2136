package com.elsavo.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Some utilities for working with JSON objects
 */
object JSONUtil {

    /**
     * Returns true only when source parses as a JSON object, so the text of a JSON array gives
     * false.
     */
    fun isJSONString(source : String) : Boolean {
        try {
            JSONObject(source)
        } catch (ex: JSONException) {
            return false
        }

        return true
    }

    /**
     * Deserialize a JSON string to a JSONObject
     *
     * @param jsonString String JSON string
     * @return JSONObject built from jsonString
     */
    fun deserializeObject(jsonString : String?) : JSONObject {
        try {
            // Malformed input yields an empty object instead of an exception.
            return JSONObject(jsonString ?: "")
        } catch (e : JSONException) { }
        return JSONObject()
    }

    /**
     * Deserialize a JSON string to a JSONArray
     *
     * @param jsonString String JSON string
     * @return JSONArray built from jsonString
     */
    fun deserializeArray(jsonString : String?) : JSONArray {
        try {
            // Malformed input yields an empty array instead of an exception.
            return JSONArray(jsonString ?: "")
        } catch (e : JSONException) { }
        return JSONArray()
    }

    /**
     * Serialize a JSONObject to a String
     *
     * @param json JSONObject a JSON object structure
     * @return String with the serialized JSON object
     */
    fun serializeObject(json : JSONObject?) : String {
        // A null object becomes the empty string, not the text "null".
        return json?.toString() ?: ""
    }

    /**
     * Serialize a JSONArray to a String
     *
     * @param json JSONArray a JSON array structure
     * @return String with the serialized JSON structure
     */
    fun serializeArray(json : JSONArray?) : String {
        return json?.toString() ?: ""
    }

    /**
     * Add an object to an existing JSONObject
     *
     * @param obj         Object object to add to the other (JSON valid) object
     * @param key         String index for the added object
     * @param json perform the addition of an object to the given JSON object
     * @return JSONObject with added object
     */
    fun addObjectForKey(key : String?, obj : Any?, json : JSONObject) : JSONObject {
        // A null key or value leaves json unchanged. A rejected put, such as a NaN number, is
        // silently ignored.
        if (obj != null && key != null) {
            try {
                json.put(key, obj)
            } catch (e: JSONException) { }
        }
        // Returns the same instance it changed, so calls can be chained.
        return json
    }

    /**
     * Adds `obj` to the Array if `obj` is not null.
     *
     * @param obj    Object object to add to the JSON array
     * @param json JSON array structure
     * @return JSONArray with the object added
     */
    fun addObject(obj : Any?, json : JSONArray) : JSONArray {
        // A null is skipped rather than stored as a JSON null.
        obj?.let {
            json.put(obj)
        }
        return json
    }

    /**
     * Return an object for the given index (key) from the given JSONObject
     *
     * @param key      String Index for the object
     * @param json JSONObject with the values
     * @return Object found or null if no valid object can be found for the given index
     */
    fun objectForKey(key : String?, json : JSONObject?) : Any? {
        if (json != null && key != null) {
            try {
                // A missing key makes get throw, and that is reported here as null. A stored JSON
                // null comes back as JSONObject.NULL.
                return json.get(key)
            } catch (e : JSONException) {}
        }
        return null
    }

    /**
     * Return the String for the given index (key) from the given JSONObject
     *
     * @param key      String Index for the object
     * @param json JSONObject with the values
     * @return String found for the given index
     */
    fun stringForKey(key : String?, json : JSONObject?) : String? {
        if (json != null && key != null) {
            try {
                // A missing key gives null instead of an exception.
                return json.getString(key)
            } catch (e : JSONException) {}
        }
        return null
    }

    /**
     * Return the String for the given index (key) from the given JSONObject, defaulting to a given value
     *
     * @param key      String Index for the object
     * @param json JSONObject with the values
     * @return String found for the given index
     */
    fun stringForKey(key : String?, json : JSONObject?, defaultvalue : String) : String {
        // defaultvalue is kept when json or key is null or when the key is absent.
        var stringfound : String = defaultvalue
        if (json != null && key != null) {
            try {
                stringfound = json.getString(key)!!
            } catch (e : JSONException) {}
        }
        return stringfound
    }
}
