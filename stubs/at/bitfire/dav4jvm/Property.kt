// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm

/**
 * A WebDAV property, named by XML namespace and local name.
 */
interface Property {
    data class Name(val namespace: String, val name: String) {
        override fun toString() = "$namespace$name"
    }
}
