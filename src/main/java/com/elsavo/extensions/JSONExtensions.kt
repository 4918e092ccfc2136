/*
 * Converts between org.json arrays, Kotlin lists and JSON text; text that fails to parse becomes
 * an empty JSONArray instead of an exception.
 */
package com.elsavo.extensions

import org.json.JSONArray
import org.json.JSONException

fun JSONArray.toList() : List<Any> {
    if (length() == 0 ) { return arrayListOf() }
    return mutableListOf<Any>().apply {
        for (i in 0..length()-1) {
            add(get(i))
        }
    }
}

fun String.toJSONArray() : JSONArray {
    try {
        return JSONArray(this)
    } catch (ex: JSONException) {
        return JSONArray()
    } catch (ex: NullPointerException) {
        return JSONArray()
    }
}

fun List<Any>.toJSONArray() : JSONArray {
    val array = JSONArray()
    for (any in this) {
        array.put(any)
    }
    return array
}
