package com.elsavo.photosync.s3

import host.vendorhosts.VendorHttps
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * A real S3 server for the tests: s3proxy (Maven Central, org.gaul:s3proxy jar-with-dependencies) with its
 * filesystem blobstore under target/, on a free loopback port, started as its own process and stopped by its pid.
 * With [virtualHost], requests for <bucket>.127.0.0.1 (the app signs a bucket's creation that way) name that bucket.
 */
class LocalS3(name: String, val accessKey: String = "AKIDLOCALTEST", val secretKey: String = "local-secret-key",
    private val virtualHost: Boolean = false) {
    val dir = File("target/s3/$name").absoluteFile
    val data = File(dir, "data")
    val port = ServerSocket(0).use { it.localPort }
    val url get() = "http://127.0.0.1:$port"
    private var process: Process? = null

    fun start() {
        dir.deleteRecursively()
        data.mkdirs()
        val conf = File(dir, "s3proxy.conf")
        conf.writeText(
            "s3proxy.endpoint=$url\ns3proxy.authorization=aws-v2-or-v4\ns3proxy.identity=$accessKey\n" +
                "s3proxy.credential=$secretKey\n" + (if (virtualHost) "s3proxy.virtual-host=127.0.0.1\n" else "") + "jclouds.provider=filesystem\njclouds.filesystem.basedir=${data.path}\n"
        )
        // The local Maven repository that the test's own libraries come from.
        val junit = File(org.junit.Test::class.java.protectionDomain.codeSource.location.toURI()).path
        val repo = junit.substringBefore("/junit/junit/")
        val jar = File(repo, "org/gaul/s3proxy/2.1.0/s3proxy-2.1.0-jar-with-dependencies.jar")
        check(jar.exists()) { "$jar is missing: mvn dependency:get -Dartifact=org.gaul:s3proxy:2.1.0:jar:jar-with-dependencies" }
        process = ProcessBuilder("java", "-jar", jar.path, "--properties", conf.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "s3proxy.log")).start()
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            try { Socket("127.0.0.1", port).close(); return } catch (e: Exception) { Thread.sleep(200) }
        }
        error("s3proxy did not start: " + File(dir, "s3proxy.log").readText())
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
    }

    /**
     * Answers HTTPS for [host] (a vendor name that the test JVM's hosts file points here) on VendorHttps's port 443,
     * handing each request on to this server as it came, its Host header (which the app signs) included.
     */
    fun serveHttpsAs(host: String) {
        val client = OkHttpClient()
        VendorHttps.route({ exchange ->
            val body = exchange.requestBody.readBytes()
            val builder = Request.Builder().url(url + exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
            exchange.requestHeaders.forEach { (name, values) ->
                if (name.lowercase() !in setOf("content-length", "transfer-encoding", "connection", "accept-encoding"))
                    values.forEach { builder.addHeader(name, it) }
            }
            val method = exchange.requestMethod
            val type = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
            builder.method(method, if (method == "GET" || method == "HEAD") null else body.toRequestBody(type))
            client.newCall(builder.build()).execute().use { response ->
                println("$host: $method ${exchange.requestURI} -> ${response.code}")
                response.headers.forEach { (name, value) ->
                    if (name.lowercase() !in setOf("content-length", "transfer-encoding", "connection")) exchange.responseHeaders.add(name, value)
                }
                val bytes = response.body?.bytes() ?: ByteArray(0)
                val none = method == "HEAD" || response.code == 204 || response.code == 304 || bytes.isEmpty()
                if (method == "HEAD") response.header("Content-Length")?.let { exchange.responseHeaders.set("Content-Length", it) }
                exchange.sendResponseHeaders(response.code, if (none) -1 else bytes.size.toLong())
                if (!none) exchange.responseBody.write(bytes)
                exchange.close()
            }
        }, host)
    }

    /** Stores [file] as [key] in [bucket] through the S3 API (a PUT signed with AWS signature version 2): it gets its ETag. */
    fun put(bucket: String, key: String, file: File) {
        val date = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
        val mac = javax.crypto.Mac.getInstance("HmacSHA1").apply { init(javax.crypto.spec.SecretKeySpec(secretKey.toByteArray(), "HmacSHA1")) }
        val signature = java.util.Base64.getEncoder().encodeToString(mac.doFinal("PUT\n\nimage/jpeg\n$date\n/$bucket/$key".toByteArray()))
        val request = Request.Builder().url("$url/$bucket/$key").header("Date", date).header("Authorization", "AWS $accessKey:$signature")
            .put(file.readBytes().toRequestBody("image/jpeg".toMediaTypeOrNull())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "PUT $bucket/$key: ${it.code} ${it.body?.string()}" } }
    }

    /** The objects stored in [bucket], key to size. */
    fun objects(bucket: String): Map<String, Long> {
        val root = File(data, bucket)
        return root.walkTopDown().filter { it.isFile }.associate { it.relativeTo(root).path to it.length() }
    }

    fun buckets(): List<String> = data.listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted() ?: emptyList()

    fun log(): String = File(dir, "s3proxy.log").takeIf { it.exists() }?.readText() ?: ""
}
