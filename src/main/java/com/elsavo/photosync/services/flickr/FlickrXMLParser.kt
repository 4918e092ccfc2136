/*
 * Extracts the photo id from an XML upload response with an Android pull parser. initWithXML
 * encodes the string as UTF-8, turns off namespace processing and moves to the root tag.
 * parseUploadResponse requires that root to be rsp and walks its direct children, reading photoid
 * text and skipping every other element whole. It returns an empty string when no photoid appears.
 */
package com.elsavo.photosync.services.flickr

import android.util.Xml

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.Charset

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object FlickrXMLParser {
    // We don't use namespaces
    private val ns: String? = null

    @Throws(IOException::class, XmlPullParserException::class)
    private fun initWithXML(xmlSource: String): XmlPullParser {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        val charset = Charset.forName("UTF8")
        parser.setInput(ByteArrayInputStream(xmlSource.toByteArray(charset)), null)
        // Moves to the root start tag, throwing if the first significant event is not a tag.
        parser.nextTag()
        return parser
    }

    @Throws(IOException::class)
    fun parseUploadResponse(xmlSource: String): String {
        val parser = initWithXML(xmlSource)
        var photoId: String? = null
        parser.require(XmlPullParser.START_TAG, ns, "rsp")
        // The loop stops at rsp's end tag because each child is consumed up to its own end tag; if
        // photoid appears more than once, the last value wins.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "photoid") {
                val name = parser.name
                photoId = readTextTag(parser, name)
            } else {
                skip(parser)
            }
        }
        return photoId ?: ""
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTextTag(parser: XmlPullParser, tagName: String?): String {
        parser.require(XmlPullParser.START_TAG, ns, tagName)
        val result = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, tagName)
        return result
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // An empty element yields "" and leaves the parser on its end tag; after text, nextTag
        // moves to that end tag, so the END_TAG require in readTextTag holds.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // For <a><b/></a> starting on a, depth goes 1, 2 at b, 1 at b's end and 0 at a's end,
        // leaving the parser on a's end tag.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
