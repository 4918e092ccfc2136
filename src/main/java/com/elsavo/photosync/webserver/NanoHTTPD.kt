/*
 * Runs a small HTTP server. The constructor starts a daemon thread that accepts connections, and
 * each connection gets a daemon thread running HTTPSession. A session parses the request line and
 * query, reads the headers, and copies any body of known length into a temporary file. It decodes
 * that file as a multipart or url-encoded form, calls serve, and writes the response. Temporary
 * files are deleted once the response is written. stop closes the listening socket, which ends the
 * accept loop.
 */
package com.elsavo.photosync.webserver

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.StringTokenizer
import java.util.TimeZone

/**
 * A small HTTP server in the form of the classic NanoHTTPD: the constructor opens the port and
 * answers each connection on its own thread with serve(uri, method, header, parms, files).
 * Header names are lower case; parms holds the query and form parameters; files maps the name of
 * each uploaded file field to the temporary file that holds its content ("content" for the body
 * of a PUT). Each answer closes its connection.
 */
abstract class NanoHTTPD(port: Int, private val wwwroot: File?) {

    /**
     * One HTTP answer: status line text (for example "200 OK"), MIME type, body and extra header
     * lines.
     */
    open class Response(var status: String, var mimeType: String?, var data: InputStream?) {
        /**
         * Written after Content-Type and Date exactly as stored; a "Content-Length" entry also
         * caps the number of body bytes sent.
         */
        val header = Properties()

        /** Size of the chunks in which the body is read from data and sent. */
        var bufferSize = 16 * 1024

        /**
         * The text is sent as its UTF-8 bytes.
         */
        constructor(status: String, mimeType: String?, txt: String) : this(status, mimeType, ByteArrayInputStream(txt.toByteArray(Charsets.UTF_8)))

        fun addHeader(name: String, value: String) {
            header[name] = value
        }
    }

    /**
     * Opened in the constructor, so a port that cannot be bound makes construction throw
     * IOException.
     */
    private val serverSocket: ServerSocket = ServerSocket(port)
    private val listenThread: Thread

    init {
        listenThread = Thread {
            try {
                while (true) {
                    val socket = serverSocket.accept()
                    val session = Thread { HTTPSession(socket).run() }
                    // Daemon threads, so open connections do not keep the process alive.
                    session.isDaemon = true
                    session.start()
                }
            } catch (_: IOException) {
                // The socket was closed by stop().
            }
        }
        listenThread.isDaemon = true
        listenThread.start()
    }

    /**
     * Runs on the session thread, so several calls can run at once for different connections.
     */
    abstract fun serve(uri: String, method: String, header: Properties, parms: Properties, files: Properties): Response

    fun stop() {
        try {
            // Closing the socket makes accept throw, which ends the loop that join then waits for.
            serverSocket.close()
            listenThread.join()
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        }
    }

    private inner class HTTPSession(private val socket: Socket) {

        fun run() {
            // Every temporary file made for this request; the finally block deletes them after the
            // response, so paths handed to serve are valid only until it returns.
            val tempFiles = ArrayList<File>()
            try {
                val input = socket.getInputStream()
                val requestLine = readLine(input)
                // A connection closed before sending anything gets no reply.
                if (requestLine == null) {
                    socket.close()
                    return
                }
                val tokens = StringTokenizer(requestLine)
                if (!tokens.hasMoreTokens()) {
                    sendError("400 Bad Request", "BAD REQUEST: Syntax error.")
                    return
                }
                val method = tokens.nextToken().uppercase(Locale.ROOT)
                if (!tokens.hasMoreTokens()) {
                    sendError("400 Bad Request", "BAD REQUEST: Missing URI.")
                    return
                }
                var uri = tokens.nextToken()
                val parms = Properties()
                // The query is split off before percent-decoding, so an encoded "?" in the path
                // does not split it.
                val queryStart = uri.indexOf('?')
                if (queryStart >= 0) {
                    decodeParms(uri.substring(queryStart + 1), parms)
                    // decodePercent keeps "+" literal while form decoding turns it into a space:
                    // "/a+b%20c" gives "/a+b c".
                    uri = decodePercent(uri.substring(0, queryStart))
                } else {
                    uri = decodePercent(uri)
                }

                val header = Properties()
                while (true) {
                    val line = readLine(input) ?: break
                    // Headers end at the first empty line or at end of stream.
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    // Lines without a colon, or starting with one, are dropped; names are
                    // lower-cased and a repeated name keeps its last value.
                    if (colon > 0) {
                        header[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
                    }
                }

                val files = Properties()
                // A missing or non-numeric Content-Length counts as 0, and then no body is read.
                val size = header.getProperty("content-length")?.trim()?.toLongOrNull() ?: 0L
                if (size > 0) {
                    val body = File.createTempFile("NanoHTTPD-", "")
                    tempFiles.add(body)
                    // Copies at most size bytes; a stream that ends early leaves a shorter file.
                    FileOutputStream(body).use { out -> copy(input, out, size) }
                    val contentType = header.getProperty("content-type", "")
                    if (method == "POST" && contentType.startsWith("multipart/form-data")) {
                        // For "multipart/form-data; boundary=\"abc\"" this gives abc.
                        val boundary = contentType.substringAfter("boundary=", "").trim('"', ' ')
                        if (boundary.isEmpty()) {
                            sendError("400 Bad Request", "BAD REQUEST: Content type is multipart/form-data but boundary missing.")
                            return
                        }
                        decodeMultipart(body, boundary, parms, files, tempFiles)
                    } else if (method == "POST" && contentType.startsWith("application/x-www-form-urlencoded")) {
                        decodeParms(body.readText(Charsets.UTF_8).trim(), parms)
                    } else {
                        // Any other body, such as a PUT, reaches serve only as the path under
                        // "content".
                        files["content"] = body.absolutePath
                    }
                }

                val response = serve(uri, method, header, parms, files)
                sendResponse(response.status, response.mimeType, response.header, response.data, response.bufferSize)
            } catch (e: IOException) {
                try {
                    sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + e.message)
                } catch (_: Throwable) {
                }
            } finally {
                for (file in tempFiles) {
                    file.delete()
                }
            }
        }

        /** Reads one header line (ISO-8859-1, without its CR LF); null at the end of the stream. */
        private fun readLine(input: InputStream): String? {
            // Reads one byte at a time so nothing past the blank line is consumed, and the body
            // copy starts exactly at the body.
            val line = ByteArrayOutputStream()
            while (true) {
                val c = input.read()
                if (c == -1) {
                    return if (line.size() == 0) null else line.toString("ISO-8859-1")
                }
                if (c == '\n'.code) {
                    val text = line.toString("ISO-8859-1")
                    return if (text.endsWith("\r")) text.substring(0, text.length - 1) else text
                }
                line.write(c)
            }
        }

        private fun copy(input: InputStream, out: OutputStream, size: Long) {
            val buffer = ByteArray(65536)
            var remaining = size
            while (remaining > 0) {
                // Asks for at most 65536 bytes and never more than the remaining count.
                val read = input.read(buffer, 0, Math.min(buffer.size.toLong(), remaining).toInt())
                if (read == -1) break
                out.write(buffer, 0, read)
                remaining -= read
            }
        }

        /** Each form field goes to parms; each file goes to a temporary file named in files, its file name to parms. */
        private fun decodeMultipart(body: File, boundary: String, parms: Properties, files: Properties, tempFiles: ArrayList<File>) {
            // The whole body is held in memory while it is split.
            val data = body.readBytes()
            val delimiter = ("--$boundary").toByteArray(Charsets.ISO_8859_1)
            var position = indexOf(data, delimiter, 0)
            while (position >= 0) {
                var partStart = position + delimiter.size
                // "--" right after a delimiter marks the closing delimiter and ends the parts.
                if (partStart + 1 < data.size && data[partStart] == '-'.code.toByte() && data[partStart + 1] == '-'.code.toByte()) {
                    break
                }
                // Skips the CR LF that follows each delimiter.
                partStart += 2
                val next = indexOf(data, delimiter, partStart)
                if (next < 0) break
                val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), partStart)
                // A part whose headers do not end before the next delimiter stops all parsing.
                if (headerEnd < 0 || headerEnd > next) break
                val partHeader = String(data, partStart, headerEnd - partStart, Charsets.UTF_8)
                val contentStart = headerEnd + 4
                // The part content ends before the CR LF that precedes the next delimiter.
                val contentEnd = Math.max(contentStart, next - 2)
                var name: String? = null
                var filename: String? = null
                BufferedReader(InputStreamReader(ByteArrayInputStream(partHeader.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)).forEachLine { line ->
                    if (line.lowercase(Locale.ROOT).startsWith("content-disposition")) {
                        for (item in line.split(";")) {
                            val trimmed = item.trim()
                            // "filename=" does not start with "name=", so the two checks never
                            // match the same item.
                            if (trimmed.startsWith("name=")) name = trimmed.substring(5).trim('"')
                            if (trimmed.startsWith("filename=")) filename = trimmed.substring(9).trim('"')
                        }
                    }
                }
                // Parts without a name are skipped.
                name?.let { fieldName ->
                    if (filename != null) {
                        val file = File.createTempFile("NanoHTTPD-", "")
                        tempFiles.add(file)
                        FileOutputStream(file).use { out -> out.write(data, contentStart, contentEnd - contentStart) }
                        files[fieldName] = file.absolutePath
                        // Under the same field name, parms gets the client's file name and files
                        // gets the temporary path.
                        parms[fieldName] = filename
                    } else {
                        parms[fieldName] = String(data, contentStart, contentEnd - contentStart, Charsets.UTF_8)
                    }
                }
                position = next
            }
        }

        /**
         * Plain search from from; -1 when there is no match or the pattern is longer than the rest
         * of the data.
         */
        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            var i = from
            while (i <= data.size - pattern.size) {
                var match = true
                for (j in pattern.indices) {
                    if (data[i + j] != pattern[j]) {
                        match = false
                        break
                    }
                }
                if (match) return i
                i++
            }
            return -1
        }

        private fun decodePercent(str: String): String {
            return try {
                // "+" is escaped first so URLDecoder keeps it instead of turning it into a space.
                URLDecoder.decode(str.replace("+", "%2B"), "UTF-8")
            } catch (_: Exception) {
                // Malformed escapes return the string undecoded.
                str
            }
        }

        private fun decodeParms(parms: String, p: Properties) {
            for (pair in parms.split("&")) {
                if (pair.isEmpty()) continue
                val sep = pair.indexOf('=')
                if (sep >= 0) {
                    // Keys are trimmed but values are not: "a=1&b&c=x%20y" gives a="1", b="" and
                    // c="x y".
                    p[decodeFormValue(pair.substring(0, sep)).trim()] = decodeFormValue(pair.substring(sep + 1))
                } else {
                    p[decodeFormValue(pair).trim()] = ""
                }
            }
        }

        private fun decodeFormValue(str: String): String {
            return try {
                URLDecoder.decode(str, "UTF-8")
            } catch (_: Exception) {
                str
            }
        }

        private fun sendError(status: String, msg: String) {
            sendResponse(status, "text/plain", null, ByteArrayInputStream(msg.toByteArray(Charsets.UTF_8)))
        }

        private fun sendResponse(status: String, mime: String?, header: Properties?, data: InputStream?, bufferSize: Int = 16 * 1024) {
            try {
                val out = socket.getOutputStream()
                val pw = PrintWriter(out)
                // Always an HTTP/1.0 status line.
                pw.print("HTTP/1.0 $status \r\n")
                if (mime != null) {
                    pw.print("Content-Type: $mime\r\n")
                }
                // The lookup is case-sensitive, so only a key spelled "Date" stops the generated
                // one.
                if (header == null || header.getProperty("Date") == null) {
                    pw.print("Date: " + gmtFormat().format(Date()) + "\r\n")
                }
                // Properties iteration order decides the order of these lines.
                header?.forEach { (key, value) -> pw.print("$key: $value\r\n") }
                pw.print("\r\n")
                pw.flush()
                if (data != null) {
                    val buffer = ByteArray(bufferSize)
                    // a set Content-Length (a range's part) ends the body there
                    var left = header?.getProperty("Content-Length")?.toLongOrNull() ?: Long.MAX_VALUE
                    while (left > 0) {
                        // Reads no more than the buffer size and never past the remaining
                        // Content-Length.
                        val read = data.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        left -= read
                    }
                }
                out.flush()
                // Closing the socket's output stream also closes the socket.
                out.close()
                data?.close()
            } catch (_: IOException) {
                // After a failed write, the body stream and the socket are closed, ignoring
                // further errors.
                try {
                    data?.close()
                } catch (_: Throwable) {
                }
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
            }
        }

        private fun gmtFormat(): SimpleDateFormat {
            // A new formatter per call keeps session threads from sharing one SimpleDateFormat.
            val format = SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            return format
        }
    }
}
