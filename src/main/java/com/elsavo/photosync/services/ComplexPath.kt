/*
 * Pairs a path with an identifier. toString writes them as a JSON object under the keys "p" and
 * "i", and fromJSON reads such a string back.
 */
package com.elsavo.photosync.services

import com.elsavo.util.JSONUtil
import org.json.JSONObject

class ComplexPath(p: String, i: String) {
    var path: String
    var identifier: String

    init {
        this.path = p
        this.identifier = i
    }

    override fun toString(): String {
        val json = JSONObject()
        json.put(PARAM_PATH, this.path)
        json.put(PARAM_IDENTIFIER, this.identifier)

        return JSONUtil.serializeObject(json)
    }

    companion object {
        val PARAM_PATH: String = "p"
        val PARAM_IDENTIFIER: String = "i"

        /**
         * A missing "p" falls back to the whole input string, and a missing "i" falls back to
         * empty. The !! throws NullPointerException if deserializeObject returns null.
         */
        fun fromJSON(jsonString: String): ComplexPath {
            val jsonObj = JSONUtil.deserializeObject(jsonString)!!
            val path = jsonObj.optString(PARAM_PATH, jsonString)
            val identifier = jsonObj.optString(PARAM_IDENTIFIER, "")
            return ComplexPath(path, identifier)
        }
    }
}
