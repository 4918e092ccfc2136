// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm.property

import at.bitfire.dav4jvm.Property
import java.text.SimpleDateFormat
import java.util.Locale
import org.w3c.dom.Element

internal const val NS_WEBDAV = "DAV:"

/** RFC 4918 creationdate, as sent (ISO 8601 text). */
class CreationDate(val creationDate: String) : Property {
    companion object {
        @JvmField val NAME = Property.Name(NS_WEBDAV, "creationdate")
    }
}

/** RFC 4918 getlastmodified, in milliseconds since 1970. */
class GetLastModified(val lastModified: Long) : Property {
    companion object {
        @JvmField val NAME = Property.Name(NS_WEBDAV, "getlastmodified")
    }
}

class GetContentType(val type: String?) : Property {
    companion object {
        @JvmField val NAME = Property.Name(NS_WEBDAV, "getcontenttype")
    }
}

class GetContentLength(val contentLength: Long) : Property {
    companion object {
        @JvmField val NAME = Property.Name(NS_WEBDAV, "getcontentlength")
    }
}

/** The element names inside resourcetype, e.g. COLLECTION for folders. */
class ResourceType(val types: Set<Property.Name>) : Property {
    companion object {
        @JvmField val NAME = Property.Name(NS_WEBDAV, "resourcetype")
        @JvmField val COLLECTION = Property.Name(NS_WEBDAV, "collection")
        @JvmField val PRINCIPAL = Property.Name(NS_WEBDAV, "principal")
    }
}

// Requested along with the others; their values are not read.
class AddMember : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "add-member") } }
class CurrentUserPrincipal : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "current-user-principal") } }
class CurrentUserPrivilegeSet : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "current-user-privilege-set") } }
class DisplayName : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "displayname") } }
class GetETag : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "getetag") } }
class GroupMembership : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "group-membership") } }
class Owner : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "owner") } }
class QuotaAvailableBytes : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "quota-available-bytes") } }
class QuotaUsedBytes : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "quota-used-bytes") } }
class SupportedReportSet : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "supported-report-set") } }
class SyncToken : Property { companion object { @JvmField val NAME = Property.Name(NS_WEBDAV, "sync-token") } }

/**
 * Builds the property that a prop child element holds; null for properties whose value is not read.
 */
internal fun propertyFromElement(element: Element): Property? {
    if (element.namespaceURI != NS_WEBDAV) return null
    val text = element.textContent?.trim() ?: ""
    return when (element.localName) {
        "creationdate" -> CreationDate(text)
        "getlastmodified" -> parseHttpDate(text)?.let { GetLastModified(it) }
        "getcontenttype" -> GetContentType(text.ifEmpty { null })
        "getcontentlength" -> text.toLongOrNull()?.let { GetContentLength(it) }
        "resourcetype" -> {
            val types = HashSet<Property.Name>()
            val children = element.childNodes
            for (i in 0 until children.length) {
                val child = children.item(i)
                if (child is Element) types.add(Property.Name(child.namespaceURI ?: "", child.localName ?: child.nodeName))
            }
            ResourceType(types)
        }
        else -> null
    }
}

/** RFC 1123 date; a plain number is taken as seconds since 1970. */
private fun parseHttpDate(text: String): Long? {
    text.toLongOrNull()?.let { return it * 1000 }
    return try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text)?.time
    } catch (e: java.text.ParseException) {
        null
    }
}
