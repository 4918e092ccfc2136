/*
 * Turns S3 XML response strings into response objects with a pull parser. Each public parse method
 * gets a fresh parser from initWithXML, which stops on the root start tag. The method then checks
 * the root's name and walks its children, sending known names to a reader and passing unknown ones
 * to skip. Every reader consumes its element from start tag through the matching end tag, so the
 * calling loop picks up at the next sibling. The only state shared between calls is the constant
 * ns.
 */
package com.elsavo.photosync.services.s3

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.Charset
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses the XML response of the S3 api in an object
 */
object S3XMLParser {

    /**
     * Passing a null namespace to require means the namespace is not compared; only the event type
     * and the element name are checked.
     */
    private val ns: String? = null

    @Throws(XmlPullParserException::class, IOException::class)
    private fun initWithXML(xmlSource: String): XmlPullParser {
        val parser = Xml.newPullParser()
        // With namespace processing off, element names are matched exactly as written, and an
        // xmlns declaration on the root is treated as an ordinary attribute.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)

        // The string is encoded to UTF-8 bytes, and setInput gets a null encoding, so the parser
        // works out the encoding itself from the byte stream.
        val utf8Charset = Charset.forName("UTF8")
        val sourceBytes = xmlSource.toByteArray(utf8Charset)
        val byteArrayInputStream = ByteArrayInputStream(sourceBytes)
        parser.setInput(byteArrayInputStream, null)
        // nextTag moves from the document start to the root start tag and throws if anything other
        // than whitespace comes first; every caller then checks the root's name with require.
        parser.nextTag()

        return parser
    }

    /**
     * Parse the error xml and return an Error object for it.
     * @param xmlSource xml as String.
     * @return Error
     */
    @Throws(IOException::class)
    fun parseError(xmlSource: String): Error {
        // If the root element is not Error, require throws an XmlPullParserException before any
        // field is read.
        val parser = initWithXML(xmlSource)

        var code: String? = null
        var message: String? = null
        var bucketName: String? = null
        var requestId: String? = null
        var hostId: String? = null

        parser.require(XmlPullParser.START_TAG, ns, "Error")
        // The loop stops at the first END_TAG it meets at this level. Each child start tag is
        // fully consumed by readTextTag or skip, so that end tag is always the root's closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace and any other non-tag events between child elements are ignored.
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // The current name is passed as the expected tag, so the require calls in readTextTag
            // always match the element being read.
            when (parser.name) {
                "Code" -> code = readTextTag(parser, parser.name)
                "Message" -> message = readTextTag(parser, parser.name)
                "BucketName" -> bucketName = readTextTag(parser, parser.name)
                "RequestId" -> requestId = readTextTag(parser, parser.name)
                "HostId" -> hostId = readTextTag(parser, parser.name)
                else -> skip(parser)
            }
        }

        // An element that never appears leaves its value null in the returned Error.
        return Error(code, message, bucketName, requestId, hostId)
    }

    /**
     * Parse the ListObjectsV2Result xml and return an ListObjectsV2Output object for it.
     * @param xmlSource xml as String.
     * @return ListObjectsV2Output
     */
    @Throws(IOException::class)
    fun parseListObjectsV2Result(xmlSource: String): ListObjectsV2Output {
        // Contents and CommonPrefixes may each appear many times, so they are collected in
        // document order and attached to the response after the loop.
        val response = ListObjectsV2Output()
        val commonPrefixes = ArrayList<CommonPrefixes>()
        val contents = ArrayList<Contents>()

        val parser = initWithXML(xmlSource)

        // The root checked here is ListBucketResult, not ListObjectsV2Result.
        parser.require(XmlPullParser.START_TAG, ns, "ListBucketResult")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // KeyCount and MaxKeys go through toInt, so an empty or non-numeric value throws
            // NumberFormatException. IsTruncated uses toBoolean, which gives true only for "true"
            // in any letter case; for example, "1" becomes false.
            when (parser.name) {
                "Name" -> response.name = readTextTag(parser, parser.name)
                "Prefix" -> response.prefix = readTextTag(parser, parser.name)
                "KeyCount" -> response.keyCount = readTextTag(parser, parser.name).toInt()
                "MaxKeys" -> response.maxKeys = readTextTag(parser, parser.name).toInt()
                "Delimiter" -> response.delimiter = readTextTag(parser, parser.name)
                "IsTruncated" -> response.isTruncated = readTextTag(parser, parser.name).toBoolean()
                "ContinuationToken" -> response.continuationToken = readTextTag(parser, parser.name)
                "NextContinuationToken" -> response.nextContinuationToken = readTextTag(parser, parser.name)
                "StartAfter" -> response.startAfter = readTextTag(parser, parser.name)
                "EncodingType" -> response.encodingType = readTextTag(parser, parser.name)
                "Contents" -> contents.add(readContents(parser))
                "CommonPrefixes" -> commonPrefixes.add(readCommonPrefixes(parser))
                else -> skip(parser)
            }
        }

        // Both lists are assigned even when they are empty, so a listing with no entries ends up
        // with empty lists.
        response.commonPrefixes = commonPrefixes
        response.contents = contents

        return response
    }

    /**
     * Parse the InitiateMultipartUploadResult xml and return an InitiateMultipartUploadResult object for it.
     * @param xmlSource xml as String.
     * @return InitiateMultipartUploadResult
     */
    @Throws(IOException::class)
    fun parseInitiateMultipartUploadResult(xmlSource: String): InitiateMultipartUploadResult {
        val response = InitiateMultipartUploadResult()

        val parser = initWithXML(xmlSource)

        // Only Bucket, Key and UploadId are kept; any other child is skipped.
        parser.require(XmlPullParser.START_TAG, ns, "InitiateMultipartUploadResult")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "Bucket" -> response.bucket = readTextTag(parser, parser.name)
                "Key" -> response.key = readTextTag(parser, parser.name)
                "UploadId" -> response.uploadId = readTextTag(parser, parser.name)
                else -> skip(parser)
            }
        }

        return response
    }

    /**
     * Parse the CompleteMultipartUploadResult xml and return an CompleteMultipartUploadResult object for it.
     * @param xmlSource xml as String.
     * @return CompleteMultipartUploadResult
     */
    @Throws(IOException::class)
    fun parseCompleteMultipartUploadResult(xmlSource: String): CompleteMultipartUploadResult {
        val response = CompleteMultipartUploadResult()

        val parser = initWithXML(xmlSource)

        // Any checksum element missing from the response leaves its property as it was when the
        // object was constructed.
        parser.require(XmlPullParser.START_TAG, ns, "CompleteMultipartUploadResult")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "Location" -> response.location = readTextTag(parser, parser.name)
                "Bucket" -> response.bucket = readTextTag(parser, parser.name)
                "Key" -> response.key = readTextTag(parser, parser.name)
                "ETag" -> response.eTag = readTextTag(parser, parser.name)
                "ChecksumCRC32" -> response.checksumCRC32 = readTextTag(parser, parser.name)
                "ChecksumCRC32C" -> response.checksumCRC32C = readTextTag(parser, parser.name)
                "ChecksumSHA1" -> response.checksumSHA1 = readTextTag(parser, parser.name)
                "ChecksumSHA256" -> response.checksumSHA256 = readTextTag(parser, parser.name)
                else -> skip(parser)
            }
        }

        return response
    }


    /**
     * Parse the buckets in the provided xml.
     * @param xmlSource xml as String
     * @return List<Bucket>
     */
    @Throws(IOException::class)
    fun parseBuckets(xmlSource: String): List<Bucket> {
        val parser = initWithXML(xmlSource)

        // This stays null until a Buckets element is read; if Buckets appears more than once, the
        // last one wins.
        var buckets: List<Bucket>? = null

        parser.require(XmlPullParser.START_TAG, ns, "ListAllMyBucketsResult")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if ("Buckets" == parser.name) {
                buckets = readBuckets(parser)
            } else {
                skip(parser)
            }
        }

        // A result with no Buckets element returns an empty list instead of null.
        if (buckets == null) {
            buckets = ArrayList()
        }

        return buckets
    }

    //START CommonPrefixes

    /**
     * Parse the CommonPrefixes xml.
     * @return CommonPrefixes
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readCommonPrefixes(parser: XmlPullParser): CommonPrefixes {
        var prefix: String? = null

        // A CommonPrefixes block without a Prefix child gives a CommonPrefixes holding null.
        parser.require(XmlPullParser.START_TAG, ns, "CommonPrefixes")

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name == "Prefix") {
                prefix = readTextTag(parser, parser.name)
            } else {
                skip(parser)
            }
        }
        return CommonPrefixes(prefix)
    }

    //END CommonPrefixes

    //START Contents

    /**
     * Parse the Contents xml.
     * @return Contents
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readContents(parser: XmlPullParser): Contents {
        val contents = Contents()

        // Repeated child elements overwrite each other, so the last Key, ETag and so on win.
        parser.require(XmlPullParser.START_TAG, ns, "Contents")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // Size goes through toLong(), so an empty Size throws NumberFormatException. Owner is
            // a nested block, so it is handed to readOwner rather than read as text.
            when (parser.name) {
                "Key" -> contents.key = readTextTag(parser, parser.name)
                "LastModified" -> contents.lastModified = readTextTag(parser, parser.name)
                "ETag" -> contents.eTag = readTextTag(parser, parser.name)
                "Size" -> contents.size = readTextTag(parser, parser.name).toLong()
                "Owner" -> contents.owner = readOwner(parser)
                "StorageClass" -> contents.storageClass = readTextTag(parser, parser.name)
                else -> skip(parser)
            }
        }
        return contents
    }

    //END Contents

    //START Buckets

    /**
     * Parse the Buckets block in the provided xml and return a list of Bucket objects.
     * @param parser XmlPullParser
     * @return List<Bucket>
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readBuckets(parser: XmlPullParser): List<Bucket> {
        val buckets = ArrayList<Bucket>()

        // Buckets are added in document order; any child other than Bucket is skipped whole.
        parser.require(XmlPullParser.START_TAG, ns, "Buckets")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name == "Bucket") {
                val bucket = readBucket(parser)
                buckets.add(bucket)
            } else {
                skip(parser)
            }
        }
        return buckets
    }
    //END Buckets

    //START Owner

    /**
     * Parse the Owner block in the provided xml and return an Owner object.
     * @param parser XmlPullParser
     * @return Owner
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readOwner(parser: XmlPullParser): Owner {
        var displayName: String? = null
        var id: String? = null

        // Only DisplayName and ID are read; if either is absent, its value is null in the returned
        // Owner.
        parser.require(XmlPullParser.START_TAG, ns, "Owner")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if ("DisplayName" == parser.name) {
                displayName = readTextTag(parser, parser.name)
            } else if ("ID" == parser.name) {
                id = readTextTag(parser, parser.name)
            } else {
                skip(parser)
            }
        }
        return Owner(displayName, id)
    }

    //END Owner

    //START Bucket

    /**
     * Parse the Bucket block in the provided xml and return an Bucket object.
     * @param parser XmlPullParser
     * @return Bucket
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readBucket(parser: XmlPullParser): Bucket {
        var creationDate: String? = null
        var name: String? = null

        // readCreationDate and readName do the same thing as readTextTag, each with a fixed tag
        // name.
        parser.require(XmlPullParser.START_TAG, ns, "Bucket")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name == "CreationDate") {
                creationDate = readCreationDate(parser)
            } else if (parser.name == "Name") {
                name = readName(parser)
            } else {
                skip(parser)
            }
        }

        return Bucket(creationDate, name)
    }

    /**
     * Parse the CreationDate entry.
     * @param parser XmlPullParser
     * @return creation date
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readCreationDate(parser: XmlPullParser): String {
        // Both ends are required, so on return the parser sits on the CreationDate end tag.
        parser.require(XmlPullParser.START_TAG, ns, "CreationDate")
        val creationDate = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, "CreationDate")
        return creationDate
    }

    //END Bucket

    /**
     * Parse the Name entry.
     * @param parser XmlPullParser
     * @return name
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readName(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, "Name")
        val name = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, "Name")
        return name
    }

    /**
     * Parse the Code entry.
     * @param parser XmlPullParser
     * @return code
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readCode(parser: XmlPullParser): String {
        // This follows the same start-text-end pattern as readTextTag, with the name fixed to
        // Code.
        parser.require(XmlPullParser.START_TAG, ns, "Code")
        val code = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, "Code")
        return code
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTextTag(parser: XmlPullParser, tag: String): String {
        // Requiring the end tag guarantees the parser is left on this element's closing tag, so
        // the caller's next() moves on to the following sibling.
        parser.require(XmlPullParser.START_TAG, ns, tag)
        val result = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, tag)
        return result
    }

    /**
     * Read the text from the tag.
     * @param parser XmlPullParser
     * @return text
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        // For an empty element such as <Key/> or <Key></Key>, next() returns END_TAG straight
        // away, so "" is returned and the parser already sits on the end tag.
        var result = ""
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            // nextTag moves from the text to the closing tag. It throws if a child element comes
            // next instead, so mixed content is rejected.
            parser.nextTag()
        }
        return result
    }

    /**
     * skip the current xml tag.
     * @param parser XmlPullParser
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        // skip has to start on a start tag, because its depth count assumes that one element is
        // already open.
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // Worked example for <A><B/></A>, starting on A: B's start raises depth to 2, B's end
        // lowers it to 1 (the pull parser reports <B/> as a start and an end), and A's end brings
        // it to 0. The loop stops there, leaving the parser on A's closing tag.
        var depth = 1
        while (depth != 0) {
            // Text and other events leave the depth unchanged.
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
