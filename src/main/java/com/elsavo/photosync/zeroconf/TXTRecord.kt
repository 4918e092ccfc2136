package com.elsavo.photosync.zeroconf

/**
 * The key/value pairs of a DNS-SD TXT record. Keys are compared case-insensitively, as DNS-SD
 * defines them; setting a key again replaces its value.
 */
class TXTRecord {
    private val values = LinkedHashMap<String, String?>()

    fun set(key: String, value: String?) {
        values[key.lowercase()] = value
    }

    fun getValueAsString(key: String): String? {
        return values[key.lowercase()]
    }
}
