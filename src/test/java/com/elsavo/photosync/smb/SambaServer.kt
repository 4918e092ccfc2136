package com.elsavo.photosync.smb

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Samba's smbd (Debian package samba) on a free loopback port, with its config, passdb (tdbsam),
 * state and shares under target/smb-<name>/. One user with a password; share "photos" and share
 * "secure", which only takes encrypted (SMB3) sessions; SMB1 (NT1) is allowed for the jcifs case.
 * samba-dcerpcd serves the share list (srvsvc). Each runs in a process group of its own: at exit they signal their group. Both run as the current user (root in CI; smbd
 * switches to the mapped account itself) and are stopped by their pid.
 */
class SambaServer(name: String) : AutoCloseable {
    val dir = File("target/smb-$name").absoluteFile
    val port = ServerSocket(0).use { it.localPort }
    val photos = File(dir, "photos")
    val secure = File(dir, "secure")
    private val processes = mutableListOf<Process>()

    init {
        dir.deleteRecursively()
        listOf("private", "lock", "state", "cache", "pid", "ncalrpc", "photos", "secure").forEach { File(dir, it).mkdirs() }
        val account = System.getProperty("user.name")
        File(dir, "users.map").writeText("$account = $USER\n")
        val conf = File(dir, "smb.conf")
        conf.writeText(
            """
            [global]
              netbios name = PHOTOSYNCNAS
              workgroup = WORKGROUP
              server role = standalone server
              smb ports = $port
              interfaces = 127.0.0.1
              bind interfaces only = yes
              private dir = $dir/private
              lock directory = $dir/lock
              state directory = $dir/state
              cache directory = $dir/cache
              pid directory = $dir/pid
              ncalrpc dir = $dir/ncalrpc
              passdb backend = tdbsam:$dir/private/passdb.tdb
              username map = $dir/users.map
              log file = $dir/log.%m
              server min protocol = NT1
              ntlm auth = yes
              map to guest = never
              load printers = no
              printcap name = /dev/null
              disable spoolss = yes
              rpc start on demand helpers = no
            [photos]
              comment = Photo share
              path = $photos
              read only = no
            [secure]
              comment = Encrypted share
              path = $secure
              read only = no
              smb encrypt = required
            """.trimIndent() + "\n"
        )
        run("pdbedit", "-s", conf.path, "-a", "-u", account, "-t", input = "$PASSWORD\n$PASSWORD\n")
        processes += start("/usr/libexec/samba/samba-dcerpcd", "--libexec-rpcds", "-F", "-s", conf.path, "--debug-stdout", log = "dcerpcd.out")
        processes += start("smbd", "-F", "-s", conf.path, "--debug-stdout", log = "smbd.out")
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && !listening()) Thread.sleep(100)
        check(listening()) { "smbd does not listen on $port: " + File(dir, "smbd.out").readText() }
        Thread.sleep(500)
    }

    private fun listening() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    private fun start(vararg command: String, log: String): Process =
        ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(dir, log)).start()

    private fun run(vararg command: String, input: String) {
        val p = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(dir, "setup.out")).start()
        p.outputStream.use { it.write(input.toByteArray()) }
        check(p.waitFor() == 0) { command.joinToString(" ") + ": " + File(dir, "setup.out").readText() }
    }

    override fun close() {
        processes.reversed().forEach { p ->
            p.descendants().forEach { it.destroy() }
            p.destroy()
            p.waitFor()
        }
    }

    companion object {
        const val USER = "photosync"
        const val PASSWORD = "Secret-1"
    }
}
