/*
 * Stores one auto transfer rule as an ObjectBox entity and works out from its fields which
 * networks and connections it needs. Free-form settings are kept in customPrefs as a JSON object
 * string. The typed getters parse that string on every call and return the default when it is
 * null, unparseable or lacks the key. setCustomPreference rewrites the whole string and persists
 * the entity. Wi-Fi network lists come from the ssid field for transfertype 1, and from a JSON
 * array custom preference for other types. connection is a bit mask of the CONNECTION_TYPE values.
 */
package com.elsavo.photosync.data

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.toJSONArray
import com.elsavo.extensions.toList
import com.elsavo.photosync.R
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Entity
data class Autotransfer(
    @Id var id: Long = 0,
    var sequence: Int = 0,
    var title: String = "",
    var transfertype: Int = 0,
    var waitForWifi: Boolean = false,
    var ssid: String = "",
    var startDate: Date = Date(0),
    var target: String = "",
    var targetConfiguration: String = "",
    var targetName: String = "",
    var targetSystem: String = "",
    var targetBaseUrl: String = "",
    var defaultAlbum: String = "",
    var customPrefs: String? = null,
    var connection: Int = CONNECTION_TYPE_WIFI,
    var usesVPN: Boolean = false
) {
    /**
     * put returns the stored id; for a new entity with id 0, ObjectBox assigns an id and writes it
     * back into id.
     */
    fun save(): Long {
        return ObjectBox.boxStore.boxFor(Autotransfer::class.java).put(this)
    }

    /**
     * Returns whether an entity with this id was found and removed.
     */
    fun delete(): Boolean {
        return ObjectBox.boxStore.boxFor(Autotransfer::class.java).remove(this)
    }

    /**
     * A null customPrefs skips the block and the elvis returns defaultValue, and invalid JSON
     * becomes an empty object, so a broken string reads as all defaults rather than throwing.
     */
    fun getCustomStringPreference(preference: String, defaultValue: String): String {
        return customPrefs?.let { prefs ->
            val jsonPrefs = try { JSONObject(prefs) } catch (e: JSONException) { JSONObject() } catch (e: NullPointerException) { JSONObject() }
            jsonPrefs.optString(preference, defaultValue)
        } ?: defaultValue
    }

    fun getCustomLongPreference(preference: String, defaultValue: Long): Long {
        return customPrefs?.let { prefs ->
            val jsonPrefs = try { JSONObject(prefs) } catch (e: JSONException) { JSONObject() } catch (e: NullPointerException) { JSONObject() }
            // optLong coerces numeric values, so a stored 5 or 5.0 reads as 5L.
            jsonPrefs.optLong(preference, defaultValue)
        } ?: defaultValue
    }

    fun getCustomIntPreference(preference: String, defaultValue: Int): Int {
        return customPrefs?.let { prefs ->
            val jsonPrefs = try { JSONObject(prefs) } catch (e: JSONException) { JSONObject() } catch (e: NullPointerException) { JSONObject() }
            jsonPrefs.optInt(preference, defaultValue)
        } ?: defaultValue
    }

    fun getCustomBooleanPreference(preference: String, defaultValue: Boolean): Boolean {
        return customPrefs?.let { prefs ->
            val jsonPrefs = try { JSONObject(prefs) } catch (e: JSONException) { JSONObject() } catch (e: NullPointerException) { JSONObject() }
            jsonPrefs.optBoolean(preference, defaultValue)
        } ?: defaultValue
    }

    /**
     * Invalid or null existing text is replaced by an empty object, so any unparseable prior
     * content is lost on the first write.
     */
    fun setCustomPreference(preference: String, value: Any) {
        val jsonPrefs = try { customPrefs?.let { JSONObject(it) } ?: JSONObject() } catch (e: JSONException) { JSONObject() } catch (e: NullPointerException) { JSONObject() }
        // put throws for a non-finite Double such as NaN; the key is then left as it was, but the
        // string is still reserialized and saved.
        try { jsonPrefs.put(preference, value) } catch (e: JSONException) { e.printStackTrace() }
        customPrefs = jsonPrefs.toString()
        // Saving here also persists any other field changes made to this object before the call.
        save()
    }

    fun getConnectionSummary(): String {
        // Type 1 is AUTOTRANFER_TYPE_WIFI; its summary ignores the connection mask and lists the
        // networks from ssid.
        if (transfertype == 1) {
            var connection = R.string.wifi.resourceTranslation()
            if (usesVPN) connection += " (+"+R.string.vpn.resourceTranslation()+")"
            val networks = getWifiNetworksForWifiAutotransfer()
            if (networks.size > 0) {
                // Inserts the SSIDs after the Wi-Fi label, e.g. "Wi-Fi (+VPN)" with [home, office]
                // becomes "Wi-Fi (home,office) (+VPN)".
                connection = connection.replace(R.string.wifi.resourceTranslation(), R.string.wifi.resourceTranslation() + " (" + networks.joinToString(",") + ")", false)
            }
            return connection
        } else {
            var connectionType = when (connection) {
                CONNECTION_TYPE_WIFI -> R.string.wifi.resourceTranslation()
                CONNECTION_TYPE_CELLULAR -> R.string.cellular.resourceTranslation()
                // The flags are distinct bits, so these sums equal bitwise ORs: 3 is Wi-Fi plus
                // cellular, 5 Wi-Fi plus ethernet, and 7 all three. Masks not listed, such as 0,
                // fall to the Wi-Fi label.
                CONNECTION_TYPE_WIFI+CONNECTION_TYPE_CELLULAR -> R.string.wifi.resourceTranslation()+"/"+R.string.cellular.resourceTranslation()
                CONNECTION_TYPE_ETHERNET -> R.string.ethernet.resourceTranslation()
                CONNECTION_TYPE_WIFI+CONNECTION_TYPE_ETHERNET -> R.string.wifi.resourceTranslation()+"/"+R.string.ethernet.resourceTranslation()
                CONNECTION_TYPE_WIFI+CONNECTION_TYPE_CELLULAR+CONNECTION_TYPE_ETHERNET -> R.string.wifi.resourceTranslation()+"/"+R.string.cellular.resourceTranslation()+"/"+R.string.ethernet.resourceTranslation()
                else -> R.string.wifi.resourceTranslation()
            }
            if (usesVPN) connectionType += " (+"+R.string.vpn.resourceTranslation()+")"
            val networks = getWaitForWifiNetworkSSIDs()
            if (networks.size > 0) {
                // Inserts the SSIDs after every Wi-Fi label, e.g. mask 5 with [home] gives "Wi-Fi
                // (home)/Ethernet".
                connectionType = connectionType.replace(R.string.wifi.resourceTranslation(), R.string.wifi.resourceTranslation() + " (" + networks.joinToString(",") + ")", false)
            }
            return connectionType
        }
    }

    /**
     * Picks the same source as the summary: ssid for type 1, the custom preference otherwise.
     */
    fun requiredWifiNetworks(): List<String> {
        var networks: MutableList<String> = ArrayList()
        if (transfertype == 1) {
            networks = getWifiNetworksForWifiAutotransfer().toMutableList()
        } else {
            networks = getWaitForWifiNetworkSSIDs().toMutableList()
        }
        // One "*" entry is dropped before the list is returned.
        if (networks.contains("*")) {
            networks.remove("*")
        }
        return networks
    }

    fun requiresVPNConnection(): Boolean {
        return usesVPN
    }

    fun requiresWifiConnection(): Boolean {
        // A type 1 transfer needs Wi-Fi whatever the mask holds.
        if (transfertype == 1) {
            return true
        }
        // Mask test, e.g. connection 3 has bit 1 set and gives true, connection 6 does not and
        // gives false.
        return (((connection and CONNECTION_TYPE_WIFI) == CONNECTION_TYPE_WIFI))
    }

    fun requiresEthernetConnection(): Boolean {
        return (((connection and CONNECTION_TYPE_ETHERNET) == CONNECTION_TYPE_ETHERNET))
    }

    fun requiresCellularConnection(): Boolean {
        return (((connection and CONNECTION_TYPE_CELLULAR) == CONNECTION_TYPE_CELLULAR))
    }

    fun getWifiNetworksForWifiAutotransfer(): ArrayList<String> {
        val networks: ArrayList<String> = ArrayList<String>()
        if (this.transfertype == 1) {
            // In the "#-#" format entries are trimmed and blanks dropped, so " a #-#b#-#" gives
            // [a, b].
            if (this.ssid.contains("#-#")) {    // ssids separated by #-#
                val legacySSIDs = this.ssid.split("#-#").toTypedArray()
                if (!legacySSIDs.isEmpty()) {
                    for (ssid in legacySSIDs) {
                        if (ssid.trim { it <= ' ' }.length > 0) {
                            networks.add(ssid.trim { it <= ' ' })
                        }
                    }
                }
            } else {    // json format
                // Otherwise ssid must be a JSON object with a "networks" array; empty text, a
                // plain SSID that is not JSON, or a missing array all give an empty list.
                val json = when {
                    (this.ssid.isNotEmpty()) -> {
                        try {
                            JSONObject(this.ssid)
                        } catch (e: JSONException) {
                            JSONObject()
                        }
                    }
                    else -> {
                        JSONObject()
                    }
                }
                val jsonNetworks = json.optJSONArray("networks")
                jsonNetworks?.let {
                    for (i in 0 until it.length()) {
                        // optString turns non-string elements into their string form, and blank
                        // entries are skipped after trimming.
                        jsonNetworks.optString(i).trim { it <= ' ' }.let { network ->
                            if (network.length > 0) {
                                networks.add(network)
                            }
                        }

                    }
                }
            }
        }
        return networks
    }

    fun getWaitForWifiNetworkSSIDs(): List<String> {
        // Reads the JSON array text stored under this key, with "" when the key is absent.
        val networks = getCustomStringPreference(CUSTOM_PREF_WAIT_FOR_WIFI_NETWORKS, "")
        val jsonNetworks = networks.toJSONArray()
        @Suppress("UNCHECKED_CAST")
        val networkList = (jsonNetworks.toList() as List<String>).toMutableList()
        if (networkList.contains("*")) {
            networkList.remove("*")
        }
        return networkList
    }

    fun setWaitForWifiNetworkSSIDs(list: List<String>) {
        val networksList = list.toMutableList()
        if (networksList.contains("*")) {
            networksList.remove("*")
        }
        // Stores the list as JSON array text; setCustomPreference saves the entity as part of the
        // write.
        setCustomPreference(CUSTOM_PREF_WAIT_FOR_WIFI_NETWORKS, networksList.toJSONArray().toString())
        save()
    }

    /**
     * Keeps other keys already in the ssid JSON and replaces only "networks"; "#-#" text fails to
     * parse, so it is rewritten in JSON form. Entries are trimmed but blanks are kept, and the
     * getter drops them on read. The entity is not saved here, so callers must call save().
     */
    fun setWifiNetworksForWifiAutotransfer(networks: ArrayList<String>) {
        val json = when {
            (this.ssid.isNotEmpty()) -> {
                try {
                    JSONObject(this.ssid)
                } catch (e: JSONException) {
                    JSONObject()
                }
            }
            else -> {
                JSONObject()
            }
        }

        val jsonNetworks = JSONArray()
        networks.forEach { network ->
            jsonNetworks.put(network.trim { it <= ' ' })
        }
        try {
            json.put("networks", jsonNetworks)
        } catch (e: JSONException) {
            // empty, never fails
        }
        this.ssid = json.toString()
    }

    fun convertWaitForWifi() {
        // The marker preference makes this run once per entity: waitForWifi true gives mask 1,
        // false gives 7. Setting the marker saves the entity, which persists the new connection
        // with it.
        if (getCustomBooleanPreference(CUSTOM_PREF_POST_WAIT_FOR_WIFI, false) == false) {
            connection = if (waitForWifi) {
                CONNECTION_TYPE_WIFI
            } else {
                CONNECTION_TYPE_WIFI + CONNECTION_TYPE_CELLULAR + CONNECTION_TYPE_ETHERNET
            }
            setCustomPreference(CUSTOM_PREF_POST_WAIT_FOR_WIFI, true)
        }
    }

    companion object {
        /**
         * Keys inside the customPrefs JSON object.
         */
        val CUSTOM_PREF_WAIT_FOR_WIFI_NETWORKS = "cp_wfw_nws"
        val CUSTOM_PREF_MAC_ADDRESS = "cp_mac"
        val CUSTOM_PREF_POST_WAIT_FOR_WIFI = "post_wfw"
        /**
         * Single bits, so every combination of the three types maps to a distinct mask from 0 to
         * 7.
         */
        val CONNECTION_TYPE_WIFI: Int = 1
        val CONNECTION_TYPE_CELLULAR: Int = 2
        val CONNECTION_TYPE_ETHERNET: Int = 4

        /** The transfertype values: what starts an auto transfer. */
        const val AUTOTRANFER_TYPE_NEW = 0
        const val AUTOTRANFER_TYPE_WIFI = 1
        const val AUTOTRANFER_TYPE_GEOFENCE = 2
        const val AUTOTRANFER_TYPE_CHARGING = 3
        const val AUTOTRANFER_TYPE_SCHEDULE = 4
    }

    // The same values in the property form that most callers use.
    val connectionSummary: String
        /**
         * The JvmName keeps this getter from clashing on the JVM with the getConnectionSummary()
         * method of the same signature.
         */
        @JvmName("connectionSummaryValue") get() = getConnectionSummary()
    val wifiNetworksForWifiAutotransfer: ArrayList<String>
        @JvmName("wifiNetworksForWifiAutotransferValue") get() = getWifiNetworksForWifiAutotransfer()
    val waitForWifiNetworkSSIDs: List<String>
        @JvmName("waitForWifiNetworkSSIDsValue") get() = getWaitForWifiNetworkSSIDs()
}
