package com.elsavo.photosync.webdav

import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest

/**
 * A real WebDAV server for the tests: Debian's apache2 with mod_dav, started on free loopback ports with its config and
 * files in a folder of its own under the system temp folder (apache's workers, nobody, can reach it wherever the
 * checkout lies), removed on [stop]. One folder is served at /basic (Basic auth, alice/secret1) and at /digest (Digest
 * auth, bob/secret2), over HTTP on [httpPort] and over HTTPS (certificate for localhost from the tests' CA) on
 * [httpsPort]. The access log records each request's method, path, status and the upload headers that the app may send.
 * With [devicePort] the folder is also served at / on that port without login, as a WebDAV drive on the network serves
 * it.
 */
class ApacheDav(name: String, private val devicePort: Int? = null, private val clientCertificates: Boolean = false) {
    val root: File = File(System.getProperty("java.io.tmpdir"), "webdav-$name-${ProcessHandle.current().pid()}").absoluteFile
    val files = File(root, "dav")
    val certificate = File(root, "cert.pem")
    val httpPort = freePort()
    val httpsPort = freePort()
    /** With clientCertificates: the HTTPS port asks for a client certificate from this CA; a user's one lies here (PKCS#12, passphrase "photo1"). */
    val clientP12 = File(root, "client.p12")
    private val logs = File(root, "logs")

    fun start(): ApacheDav {
        root.deleteRecursively()
        files.mkdirs(); logs.mkdirs()
        // apache's workers run as nobody when started by root
        files.setWritable(true, false); logs.setWritable(true, false)
        // the certificate is signed by the tests' CA (target/vendor-tls), which the test JVM trusts as a device
        // trusts a CA that its user installed
        run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost",
            "-keyout", "$root/key.pem", "-out", "$root/cert.csr")
        run("keytool", "-gencert", "-rfc", "-alias", "ca", "-keystore", File(File(System.getProperty("vendor.tls.keystore")).parentFile, "ca.p12").path,
            "-storetype", "PKCS12", "-storepass", "changeit", "-infile", "$root/cert.csr", "-outfile", "$certificate",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2")
        if (clientCertificates) {
            run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=Client CA", "-days", "2",
                "-keyout", "$root/clientca.key", "-out", "$root/clientca.pem")
            run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=alice", "-keyout", "$root/client.key", "-out", "$root/client.csr")
            run("openssl", "x509", "-req", "-in", "$root/client.csr", "-CA", "$root/clientca.pem", "-CAkey", "$root/clientca.key",
                "-CAcreateserial", "-days", "2", "-out", "$root/client.pem")
            run("openssl", "pkcs12", "-export", "-in", "$root/client.pem", "-inkey", "$root/client.key", "-out", "$clientP12", "-passout", "pass:photo1")
        }
        run("htpasswd", "-bc", "$root/basic.pw", "alice", "secret1")
        File(root, "digest.pw").writeText("bob:DAV-Digest:${md5("bob:DAV-Digest:secret2")}\n")
        val m = "/usr/lib/apache2/modules"
        val modules = listOf("mpm_event", "authz_core", "authz_user", "authn_core", "authn_file", "auth_basic",
            "auth_digest", "dav", "dav_fs", "alias", "mime", "ssl", "socache_shmcb")
        File(root, "httpd.conf").writeText(buildString {
            appendLine("ServerRoot $root\nServerName localhost\nListen 127.0.0.1:$httpPort\nListen 127.0.0.1:$httpsPort")
            appendLine("PidFile $logs/httpd.pid\nDefaultRuntimeDir $logs\nMutex file:$logs\nUser nobody\nGroup nogroup")
            modules.forEach { appendLine("LoadModule ${it}_module $m/mod_$it.so") }
            appendLine("TypesConfig /etc/mime.types\nErrorLog $logs/error.log")
            appendLine("LogFormat \"%m %U %>s rt=%{X-RecordTime}i fav=%{X-Favorite}i mt=%{X-OC-MTime}i te=%{Transfer-Encoding}i\" dav")
            appendLine("CustomLog $logs/access.log dav\nDavLockDB $logs/davlock")
            appendLine("Alias /basic $files\nAlias /digest $files")
            appendLine("<Directory $files>\n  Dav On\n  Require all granted\n</Directory>")
            appendLine("<Location /basic>\n  AuthType Basic\n  AuthName DAV\n  AuthUserFile $root/basic.pw\n  Require valid-user\n</Location>")
            appendLine("<Location /digest>\n  AuthType Digest\n  AuthName DAV-Digest\n  AuthDigestProvider file\n  AuthUserFile $root/digest.pw\n  Require valid-user\n</Location>")
            devicePort?.let { appendLine("Listen 127.0.0.1:$it\n<VirtualHost 127.0.0.1:$it>\n  DocumentRoot $files\n</VirtualHost>") }
            appendLine("<VirtualHost 127.0.0.1:$httpsPort>\n  SSLEngine on\n  SSLCertificateFile $certificate\n  SSLCertificateKeyFile $root/key.pem\n" +
                (if (clientCertificates) "  SSLVerifyClient require\n  SSLCACertificateFile $root/clientca.pem\n" else "") + "</VirtualHost>")
        })
        run("apache2", "-f", "$root/httpd.conf", "-k", "start")
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !File(logs, "httpd.pid").exists()) Thread.sleep(100)
        return this
    }

    fun stop() {
        File(logs, "httpd.pid").takeIf { it.exists() }?.readText()?.trim()?.let { run("kill", it) }
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && File(logs, "httpd.pid").exists()) Thread.sleep(100)
        root.deleteRecursively()
    }

    /** The requests the server got, one line each: "METHOD /path status rt=.. fav=.. mt=.. te=.." (te: Transfer-Encoding). */
    fun requests(): List<String> = File(logs, "access.log").takeIf { it.exists() }?.readLines() ?: emptyList()

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
    }

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
