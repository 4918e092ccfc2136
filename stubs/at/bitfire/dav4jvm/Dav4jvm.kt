// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm

import java.util.logging.Logger

object Dav4jvm {
    var log: Logger = Logger.getLogger("dav4jvm")
}
