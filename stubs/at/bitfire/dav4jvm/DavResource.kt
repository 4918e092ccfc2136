// Stand-in for the dav4jvm WebDAV library (not served by the registries reached here), written from
// this app's callers: only the members they call, doing the real work over OkHttp.
package at.bitfire.dav4jvm

import at.bitfire.dav4jvm.exception.DavException
import at.bitfire.dav4jvm.exception.HttpException
import at.bitfire.dav4jvm.property.propertyFromElement
import java.io.IOException
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.StatusLine
import org.w3c.dom.Element

/**
 * A WebDAV resource at location. Every call blocks; a non-2xx answer throws HttpException.
 */
open class DavResource(val httpClient: OkHttpClient, location: HttpUrl, val log: Logger = Dav4jvm.log) {

    var location: HttpUrl = location
        protected set

    companion object {
        @JvmField val MIME_XML: MediaType = "application/xml; charset=utf-8".toMediaType()
    }

    private fun execute(request: Request, callback: (okhttp3.Response) -> Unit) {
        httpClient.newCall(request).execute().use { response ->
            checkStatus(response)
            callback(response)
        }
    }

    protected fun checkStatus(response: okhttp3.Response) {
        // Every non-2xx code throws a plain HttpException in this stub, while dav4jvm throws
        // status-specific subclasses of it, such as UnauthorizedException for 401 or
        // NotFoundException for 404, which callers can catch separately.
        if (response.code / 100 != 2) throw HttpException(response)
    }

    /**
     * GET with the given Accept type and extra headers (e.g. Range).
     */
    @Throws(IOException::class, HttpException::class)
    fun get(accept: String, headers: Map<String, String>? = null, callback: (okhttp3.Response) -> Unit) {
        val builder = Request.Builder().get().url(location).header("Accept", accept)
        headers?.forEach { (name, value) -> builder.header(name, value) }
        execute(builder.build(), callback)
    }

    @Throws(IOException::class, HttpException::class)
    fun put(body: RequestBody, ifETag: String?, ifScheduleTag: String?, ifNoneMatch: Boolean, callback: (okhttp3.Response) -> Unit) {
        val builder = Request.Builder().put(body).url(location)
        ifETag?.let { builder.header("If-Match", "\"$it\"") }
        ifScheduleTag?.let { builder.header("If-Schedule-Tag-Match", "\"$it\"") }
        if (ifNoneMatch) builder.header("If-None-Match", "*")
        execute(builder.build(), callback)
    }

    @Throws(IOException::class, HttpException::class)
    fun delete(ifETag: String?, ifScheduleTag: String?, callback: (okhttp3.Response) -> Unit) {
        val builder = Request.Builder().delete().url(location)
        ifETag?.let { builder.header("If-Match", "\"$it\"") }
        ifScheduleTag?.let { builder.header("If-Schedule-Tag-Match", "\"$it\"") }
        execute(builder.build(), callback)
    }

    @Throws(IOException::class, HttpException::class)
    fun mkCol(xmlBody: String?, callback: (okhttp3.Response) -> Unit) {
        val request = Request.Builder().method("MKCOL", xmlBody?.toRequestBody(MIME_XML)).url(location).build()
        execute(request, callback)
    }

    /**
     * PROPFIND for the given properties; the callback gets each response element with its relation
     * to this resource.
     */
    @Throws(IOException::class, HttpException::class, DavException::class)
    fun propfind(depth: Int, vararg reqProp: Property.Name, callback: (Response, Response.HrefRelation) -> Unit) {
        val body = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>")
        reqProp.forEachIndexed { i, name ->
            body.append("<p$i:${name.name} xmlns:p$i=\"${name.namespace}\"/>")
        }
        body.append("</d:prop></d:propfind>")
        val request = Request.Builder()
            .method("PROPFIND", body.toString().toRequestBody(MIME_XML))
            .url(location)
            .header("Depth", if (depth < 0) "infinity" else depth.toString())
            .build()
        httpClient.newCall(request).execute().use { response ->
            processMultiStatus(response, callback)
        }
    }

    /**
     * Reads a 207 Multi-Status body and hands every response element to the callback. Returns the
     * properties of the response about this resource itself.
     */
    @Throws(IOException::class, HttpException::class, DavException::class)
    protected fun processMultiStatus(response: okhttp3.Response, callback: (Response, Response.HrefRelation) -> Unit): List<Property> {
        checkStatus(response)
        if (response.code != 207) throw DavException("Expected 207 Multi-Status, got ${response.code}")
        val stream = response.body?.byteStream() ?: throw DavException("Multi-Status without body")
        val document = try {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(stream)
        } catch (e: Exception) {
            throw DavException("Invalid Multi-Status XML: ${e.message}", e)
        }
        val selfProperties = ArrayList<Property>()
        val responses = document.getElementsByTagNameNS("DAV:", "response")
        for (i in 0 until responses.length) {
            val element = responses.item(i) as Element
            val hrefText = children(element, "href").firstOrNull()?.textContent?.trim() ?: continue
            val href = location.resolve(hrefText) ?: continue
            val status = children(element, "status").firstOrNull()?.textContent?.trim()?.let { parseStatus(it) }
            val propstats = children(element, "propstat").mapNotNull { propstat ->
                val propStatus = children(propstat, "status").firstOrNull()?.textContent?.trim()?.let { parseStatus(it) }
                    ?: return@mapNotNull null
                val properties = children(propstat, "prop").flatMap { prop ->
                    childElements(prop).mapNotNull { propertyFromElement(it) }
                }
                PropStat(properties, propStatus)
            }
            val error = children(element, "error").firstOrNull()?.let { e -> childElements(e).map { it.localName ?: it.nodeName } }
            val davResponse = Response(location, href, status, propstats, error)
            val relation = relationOf(href)
            if (relation == Response.HrefRelation.SELF) selfProperties.addAll(davResponse.properties)
            callback(davResponse, relation)
        }
        return selfProperties
    }

    private fun relationOf(href: HttpUrl): Response.HrefRelation {
        if (href.host != location.host || href.port != location.port) return Response.HrefRelation.OTHER
        val own = location.pathSegments.filter { it.isNotEmpty() }
        val other = href.pathSegments.filter { it.isNotEmpty() }
        return when {
            other == own -> Response.HrefRelation.SELF
            other.size == own.size + 1 && other.subList(0, own.size) == own -> Response.HrefRelation.MEMBER
            else -> Response.HrefRelation.OTHER
        }
    }

    private fun parseStatus(text: String): StatusLine? = try {
        StatusLine.parse(text)
    } catch (e: IOException) {
        null
    }

    private fun childElements(parent: Element): List<Element> {
        val result = ArrayList<Element>()
        val nodes = parent.childNodes
        for (i in 0 until nodes.length) {
            (nodes.item(i) as? Element)?.let { result.add(it) }
        }
        return result
    }

    private fun children(parent: Element, name: String): List<Element> =
        childElements(parent).filter { it.namespaceURI == "DAV:" && it.localName == name }
}
