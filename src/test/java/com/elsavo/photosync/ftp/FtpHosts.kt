package com.elsavo.photosync.ftp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.elsavo.photosync.HostDevice
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/**
 * What the FTP tests talk to and how they work the screens: Apache MINA FtpServer (FTP, and FTPS with explicit TLS)
 * and Apache MINA SSHD (SFTP), started on free loopback ports with their files under target/ftp-hosts, and the
 * user's taps and typing.
 */
object FtpHosts {
    const val USER = "photo"
    const val PASSWORD = "secret"

    fun freePort() = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

    fun base(name: String) = File("target/ftp-hosts/$name").absoluteFile.apply { deleteRecursively(); mkdirs() }

    /**
     * [commands]: the FTP commands that the server was sent, in order; [times]: when each came (epoch ms); [lines]: the
     * whole request lines (command and argument).
     */
    class Ftp(val root: File, val port: Int, private val server: FtpServer, val commands: List<String>,
              val times: List<Long> = emptyList(), val lines: List<String> = emptyList()) {
        fun stop() = server.stop()
    }

    /**
     * An FTP server with one user whose home is [root]; with [tls] it offers AUTH TLS (explicit FTPS) and refuses a
     * login on a connection that is not secured; the commands in [refuse] are answered 502 (not implemented).
     */
    fun startFtp(label: String, tls: Boolean = false, refuse: Set<String> = emptySet()): Ftp {
        val base = base(label)
        val root = File(base, "root").apply { mkdirs() }
        val listener = ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            port = freePort()
            if (tls) {
                val keystore = File(base, "keystore.p12")
                ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "ftp",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                    "-keystore", keystore.path, "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start().waitFor()
                sslConfiguration = SslConfigurationFactory().apply {
                    keystoreFile = keystore
                    keystorePassword = "changeit"
                }.createSslConfiguration()
                isImplicitSsl = false
            }
        }
        val users = PropertiesUserManagerFactory().apply {
            file = File(base, "users.properties").apply { createNewFile() }
            passwordEncryptor = ClearTextPasswordEncryptor()
        }.createUserManager()
        users.save(BaseUser().apply {
            setName(USER); setPassword(PASSWORD); setHomeDirectory(root.path); setAuthorities(listOf(WritePermission()))
        })
        val factory = FtpServerFactory()
        factory.addListener("default", listener.createListener())
        factory.userManager = users
        val commands = java.util.Collections.synchronizedList(mutableListOf<String>())
        val times = java.util.Collections.synchronizedList(mutableListOf<Long>())
        val lines = java.util.Collections.synchronizedList(mutableListOf<String>())
        factory.ftplets = java.util.HashMap<String, org.apache.ftpserver.ftplet.Ftplet>().apply { this["record"] = object : org.apache.ftpserver.ftplet.DefaultFtplet() {
            override fun beforeCommand(session: org.apache.ftpserver.ftplet.FtpSession,
                                       request: org.apache.ftpserver.ftplet.FtpRequest): org.apache.ftpserver.ftplet.FtpletResult? {
                synchronized(commands) { times.add(System.currentTimeMillis()); commands.add(request.command); lines.add(request.requestLine) }
                if (tls && request.command == "USER" && !session.isSecure) {
                    session.write(org.apache.ftpserver.ftplet.DefaultFtpReply(530, "TLS required"))
                    return org.apache.ftpserver.ftplet.FtpletResult.SKIP
                }
                if (request.command in refuse) {
                    session.write(org.apache.ftpserver.ftplet.DefaultFtpReply(502, "${request.command} not implemented"))
                    return org.apache.ftpserver.ftplet.FtpletResult.SKIP
                }
                return super.beforeCommand(session, request)
            }
        } }
        val server = factory.createServer()
        server.start()
        return Ftp(root, listener.port, server, commands, times, lines)
    }

    class Sftp(val root: File, val port: Int, private val server: SshServer) {
        fun stop() = server.stop(true)
    }

    /**
     * An SFTP server for [USER] (password, or a key listed in [authorizedKeys]), serving [root]; its host key is kept
     * in [hostKey] (a new file gives a new key).
     */
    fun startSftp(root: File, hostKey: File, authorizedKeys: File, port: Int = 0): Sftp {
        val sshd = SshServer.setUpDefaultServer()
        sshd.host = "127.0.0.1"
        sshd.port = port
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider(hostKey.toPath())
        // RSA keys signed with SHA-1 (ssh-rsa) too, as Debian's libssh2 1.10 signs user keys
        sshd.signatureFactories = (sshd.signatureFactories + org.apache.sshd.common.signature.BuiltinSignatures.rsa).distinct()
        sshd.setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        sshd.setPublickeyAuthenticator { user, key, session ->
            user == USER && authorizedKeys.exists() && authorizedKeys.readLines().filter { it.isNotBlank() }.any {
                KeyUtils.compareKeys(key, AuthorizedKeyEntry.parseAuthorizedKeyEntry(it)
                    .resolvePublicKey(session, emptyMap(), PublicKeyEntryResolver.FAILING))
            }
        }
        sshd.subsystemFactories = listOf(SftpSubsystemFactory())
        sshd.fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        sshd.start()
        return Sftp(root, sshd.port, sshd)
    }


    fun stored() = com.elsavo.photosync.data.ObjectBox.boxStore.boxFor(com.elsavo.photosync.data.ServiceConfiguration::class.java)
        .all.single { it.server == "127.0.0.1" }

    /** Server, port, login and password typed into the connection screen, then Connect. */
    fun login(connection: Activity, port: Int, password: String, user: String = USER) {
        type(connection, "Server", "127.0.0.1")
        type(connection, "Port", port.toString())
        type(connection, "Login", user)
        type(connection, "Password", password)
        tap(connection, "Connect")
    }

    /** Small JPEG photos in [dir] on the server. */
    fun remotePhotos(dir: File, vararg names: String) = names.map { name ->
        File(dir.apply { mkdirs() }, name).also { file ->
            val bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(android.graphics.Color.BLUE)
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }

    // ---- the user's part ----

    fun start(albums: Map<String, Int> = linkedMapOf("Camera" to 2)): ActivityController<out Activity> {
        // a new process: the rows' tap throttle (a process-wide map of tap times) starts empty
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        HostDevice.addPhotos(albums)
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
        HostDevice.settle(2_000)
        return controller
    }

    fun texts(activity: Activity) = HostDevice.visibleTexts(activity.window.decorView).map { it.second }

    private fun find(root: View, test: (View) -> Boolean): View? {
        if (root.visibility != View.VISIBLE) return null
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

    /** The view that shows [text]: a button with that text first, else a label or a menu action of that title. */
    fun viewWithText(activity: Activity, text: String): View? =
        find(activity.window.decorView) { it is TextView && it.text?.toString() == text && it.isClickable }
            ?: find(activity.window.decorView) {
                (it is TextView && it.text?.toString() == text) || (it.contentDescription?.toString() == text && it.isClickable)
            }

    /** The view that shows [text], scrolling the lists on the screen to it where it is not in sight. */
    fun reveal(activity: Activity, text: String): View? {
        viewWithText(activity, text)?.let { return it }
        val lists = mutableListOf<androidx.recyclerview.widget.RecyclerView>()
        find(activity.window.decorView) { if (it is androidx.recyclerview.widget.RecyclerView) lists.add(it); false }
        for (list in lists) for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            (list.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
                ?: list.scrollToPosition(position)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            viewWithText(activity, text)?.let { return it }
        }
        return null
    }

    /** Taps the view that shows [text] with a finger: a touch down and up at its centre, a moment after the last tap. */
    fun tap(activity: Activity, text: String, settleMs: Long = 1_500) {
        var view = viewWithText(activity, text)
        for (wait in 1..8) {
            if (view != null) break
            HostDevice.settle(250)
            view = viewWithText(activity, text)
        }
        if (view == null) view = reveal(activity, text)
        assertNotNull("'$text' is on the screen: ${texts(activity)}", view)
        // a touch (rows that read gestures); where it changed nothing, the click of the view that handles clicks
        val before = texts(activity)
        touch(activity, view!!)
        HostDevice.settle(settleMs)
        if (texts(activity) == before && shadowOf(activity).peekNextStartedActivity() == null) {
            var level: View? = view
            var clickable: View? = null
            while (level != null && clickable == null) {
                clickable = if (level.hasOnClickListeners()) level else find(level) { it.isClickable && it.hasOnClickListeners() }
                level = level.parent as? View
            }
            clickable?.performClick()
            HostDevice.settle(settleMs)
        }
    }

    fun touch(activity: Activity, view: View) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1_500))
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        val root = view.rootView
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Settings, from the main screen's Settings action; where this branch's main screen does not show it yet, the
     * activity that its openPreferences starts.
     */
    fun openSettings(main: Activity): ActivityController<out Activity> {
        if (viewWithText(main, "Settings") != null) {
            tap(main, "Settings")
            return follow(main)!!
        }
        val intent = Intent(main, com.elsavo.photosync.settings.SettingsActivity::class.java)
        return Robolectric.buildActivity(com.elsavo.photosync.settings.SettingsActivity::class.java, intent).setup()
            .also { HostDevice.settle(1_000) }
    }

    /** Settings > Configure > FTP > Add new configuration: [settings] shows the FTP settings, the connection screen is returned. */
    fun newFtpConfiguration(main: Activity, open: ActivityController<out Activity>? = null,
                            settings: (ActivityController<out Activity>) -> Unit = {}): Activity {
        com.elsavo.photosync.BillingHost.own(com.elsavo.photosync.BillingHost.NAS)
        val screen = open ?: openSettings(main)
        settings(screen)
        tap(screen.get(), "Configure")
        tap(screen.get(), "FTP")
        tap(screen.get(), "Add new configuration")
        val connection = follow(screen.get())!!.get()
        println("connection screen: ${texts(connection)}")
        return connection
    }

    /** Types [value] into the text field of the settings row titled [title]. */
    fun type(activity: Activity, title: String, value: String) {
        var row: View? = viewWithText(activity, title)
        assertNotNull("'$title' is on the screen: ${texts(activity)}", row)
        var field: View? = null
        while (row != null && field == null) {
            field = find(row) { it is EditText }
            row = row.parent as? View
        }
        assertNotNull("a field in the row '$title'", field)
        (field as EditText).requestFocus()
        field.setText(value)
        HostDevice.settle(200)
    }

    /** The activity that [from] started last, started as the system would; null when none. */
    fun follow(from: Activity, wait: Long = 5_000): ActivityController<out Activity>? {
        var intent: Intent? = null
        val end = System.currentTimeMillis() + wait
        while (intent == null && System.currentTimeMillis() < end) {
            intent = shadowOf(from).nextStartedActivity
            if (intent == null) HostDevice.settle(200)
        }
        val component = intent?.component ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        HostDevice.settle(1_000)
        return controller
    }

    /** The album's write-access prompt, where it comes: the app's alert, then the system folder picker, where the user picks DCIM. */
    fun grantDcimTree(albums: Activity) {
        if (albums.isFinishing || shadowOf(albums).peekNextStartedActivityForResult() == null) return
        answerForResult(albums) { tap(it, it.intent.getStringExtra("tpositive")!!) }
        val picker = shadowOf(albums).nextStartedActivityForResult
        org.junit.Assert.assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = android.provider.DocumentsContract.buildTreeDocumentUri(host.externalstorage.ExternalStorageProvider.AUTHORITY, "primary:DCIM")
        shadowOf(albums).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        HostDevice.settle(1_000)
    }

    /** The screen that the browser starts for the transfer (an alert first is answered with its positive button). */
    fun startDownloadScreen(browser: Activity) {
        for (step in 1..5) {
            val next = shadowOf(browser).peekNextStartedActivityForResult() ?: break
            println("then: ${next.intent.component?.className} ${next.intent.extras} ${next.requestCode}")
            // a screen started without waiting for a result (the browser's own start) is not the app's answer
            if (next.requestCode < 0) { shadowOf(browser).nextStartedActivityForResult; continue }
            if (next.intent.component?.className?.endsWith("HUDAlertDialog") != true) {
                shadowOf(browser).nextStartedActivityForResult
                Robolectric.buildActivity(Class.forName(next.intent.component!!.className).asSubclass(Activity::class.java), next.intent).setup()
                break
            }
            answerForResult(browser) { alert -> tap(alert, next.intent.getStringExtra("tpositive")!!) }
        }
    }

    /**
     * The screen that the app started from [from] for a result: shown, worked by [user], and its result handed back
     * to [from] as the system does. Returns the request's intent.
     */
    fun answerForResult(from: Activity, user: (Activity) -> Unit): Intent {
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        for (i in 1..75) {
            request = shadowOf(from).nextStartedActivityForResult
            if (request != null) break
            HostDevice.settle(200)
        }
        assertNotNull("the app opens a screen for a result", request)
        println("for a result: ${request!!.intent.component?.className} ${request.intent.extras}")
        val type = Class.forName(request.intent.component!!.className).asSubclass(Activity::class.java)
        val screen = Robolectric.buildActivity(type, request.intent).setup()
        HostDevice.settle(500)
        user(screen.get())
        HostDevice.settle(1_000)
        val answer = shadowOf(screen.get())
        shadowOf(from).receiveResult(request.intent, answer.resultCode, answer.resultIntent ?: Intent())
        HostDevice.settle(1_000)
        return request.intent
    }

    /** Answers the app's alert (a HUDAlertDialog) with [button]; returns the alert's intent (title, message). */
    fun answerAlert(from: Activity, button: String): Intent {
        // the alert comes when the app's background work ends (e.g. the SFTP key check); until then the newest screen
        // started for a result is an earlier one (the connection screen that "Add new configuration" opened)
        HostDevice.settle(30_000) { shadowOf(from).peekNextStartedActivityForResult()?.intent?.component?.className?.endsWith(".HUDAlertDialog") == true }
        return answerForResult(from) { tap(it, button) }
    }

    /** Taps the icon button in the settings row titled [title] (e.g. the key icon of the password row). */
    fun tapIconInRow(activity: Activity, title: String) {
        var row: View? = viewWithText(activity, title)
        var icon: View? = null
        while (row != null && icon == null) {
            icon = find(row) { it is android.widget.ImageButton && it.hasOnClickListeners() }
            row = row.parent as? View
        }
        assertNotNull("an icon button in the row '$title'", icon)
        touch(activity, icon!!)
        HostDevice.settle(1_000)
    }


    /** Waits until [text] shows on the screen, letting the clock run (frames, delayed work) meanwhile. */
    fun waitForText(activity: Activity, text: String, timeoutMs: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            if (viewWithText(activity, text) != null) return true
            Thread.sleep(50)
        }
        return false
    }

    /**
     * A new FTP configuration for the server on [port] (with [sftp]: SFTP chosen as its protocol and the server's key
     * accepted), logged in with [PASSWORD]. Returns the settings screen that the connection screen covered.
     */
    fun newAccount(main: Activity, port: Int, sftp: Boolean = false): ActivityController<out Activity> {
        lateinit var settings: ActivityController<out Activity>
        val connection = newFtpConfiguration(main) { settings = it }
        if (sftp) {
            tap(connection, "Protocol")
            tap(connection, "SFTP")
            tap(connection, "Navigate up")
        }
        login(connection, port, PASSWORD)
        if (sftp) answerAlert(connection, "Yes")
        // a loaded machine may take longer to log in; the settings screen shows the account once the connection screen ends
        HostDevice.settle(30_000) { connection.isFinishing }
        assertTrue("the connection screen ended: ${texts(connection)}", connection.isFinishing)
        return settings
    }

    /** A new FTP configuration ([newAccount]) for the server on [port] whose destination folder is [folder], picked in the folder browser. */
    fun newAccountInto(main: Activity, port: Int, folder: String) {
        val settings = newAccount(main, port)
        settings.pause().resume()
        HostDevice.settle(2_000)
        tap(settings.get(), "Destination folder")
        answerForResult(settings.get()) { folders ->
            waitForText(folders, folder)
            tap(folders, folder)
            (folders as com.elsavo.photosync.activities.FolderBrowserActivity).commandButton!!.performClick()
        }
        settings.pause().stop().destroy()
    }

    /** Send button, New photos and videos (2), [service] on the main screen; returns the action menu. */
    fun sendNew(main: Activity, service: String = "FTP"): Activity {
        main.findViewById<View>(com.elsavo.photosync.R.id.sync_button).performClick()
        val menu = follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "New photos and videos (2)")
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, service)
        return menu
    }

    /** Waits until the FTP account's settings list on [settings] is built (its rows are added off the main thread). */
    fun settingsBuilt(settings: Activity) {
        val list = (settings as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<com.elsavo.photosync.services.ftp.FTPSettingsFragment>().single()
        var quiet = 0
        HostDevice.settle(20_000) { if (list.defaultScope.coroutineContext[kotlinx.coroutines.Job]!!.children.any()) quiet = 0 else quiet++; quiet >= 3 }
    }

    /** Settings > Configure > FTP > the account for 127.0.0.1: its settings, built. */
    fun accountSettings(main: Activity): ActivityController<out Activity> {
        val screen = openSettings(main)
        tap(screen.get(), "Configure")
        tap(screen.get(), "FTP")
        tap(screen.get(), stored().configurationIdentifier)
        settingsBuilt(screen.get())
        return screen
    }

    /** A send once the target folder is set: send button, [choice], FTP; the sending screen that the app opens is shown. */
    fun sendAgain(main: Activity, choice: String) {
        // the screens that earlier steps had the system start were shown then: only the ones started from here count
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(com.elsavo.photosync.R.id.sync_button).performClick()
        val menu = follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, choice)
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
        com.elsavo.photosync.webdav.WebDavUser.show(com.elsavo.photosync.webdav.WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDSending"))
    }

    /**
     * After the service was tapped in the send [menu]: the screen that it opens, then the target folder browser that
     * the main screen asks for (no target folder yet), where Select takes the top folder; then the sending screen.
     */
    fun selectTopFolder(main: Activity, menu: Activity) {
        follow(main, 10_000) ?: follow(menu, 5_000)
        answerForResult(main) { browser -> (browser as com.elsavo.photosync.activities.FolderBrowserActivity).commandButton!!.performClick() }
        follow(main, 5_000)
    }

    /**
     * A new FTP configuration ([newAccount]) for the server on [port], then Receive > FTP on the main screen: the
     * remote browser that the app opens on the server.
     */
    fun browse(main: Activity, port: Int, sftp: Boolean = false): Activity {
        newAccount(main, port, sftp).pause().stop().destroy()
        main.findViewById<View>(com.elsavo.photosync.R.id.sync_button).performClick()
        val menu = follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "Receive")
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
        return follow(main, 10_000)!!.get()
    }

    /** Opens the folder [name] in the remote browser and waits for its footer to count [items] items. */
    fun openRemoteFolder(browser: Activity, name: String, items: Int) {
        assertTrue("'$name' is listed: ${texts(browser)}", waitForText(browser, name))
        touch(browser, viewWithText(browser, name)!!)
        assertTrue("$items items in '$name': ${texts(browser)}", waitFor(browser) {
            texts(browser).first() == name && texts(browser).any { it.startsWith("$items items") } })
    }

    /** The server's top folder lists Trip and Empty; Trip opens with its two photos. */
    fun assertTripAndEmpty(browser: Activity) {
        waitForText(browser, "Trip")
        println("remote root: ${texts(browser)}")
        assertTrue(texts(browser).toString(), texts(browser).containsAll(listOf("Trip", "Empty")))
        openRemoteFolder(browser, "Trip", 2)
        println("remote Trip: ${texts(browser)} ${remoteListed(browser)}")
        assertTrue(texts(browser).toString(), texts(browser).contains("2 items · 0 selected · 2 new"))
        org.junit.Assert.assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), remoteListed(browser))
    }

    /** The files that the remote browser's list holds (the grid shows photos as thumbnails, without names). */
    fun remoteListed(browser: Activity): List<String> {
        val adapter = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!
        return (1 until adapter.itemCount).map { adapter.getItem(it).filename }
    }

    /** Touches the row of the remote file [name] (a tap selects a photo). */
    fun touchRemoteFile(browser: Activity, name: String) {
        val adapter = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!
        val position = (1 until adapter.itemCount).first { adapter.getItem(it).filename == name }
        val list = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(com.elsavo.photosync.R.id.recycler_view)
        touch(browser, list.findViewHolderForAdapterPosition(position)!!.itemView)
        HostDevice.settle(1_000)
    }

    /** A long press on the remote browser's footer title: it opens the selection menu. */
    fun openSelectionMenu(browser: Activity) {
        val title = browser.findViewById<View>(com.elsavo.photosync.R.id.title_layout)
        val at = IntArray(2).also { title.getLocationInWindow(it) }
        val x = at[0] + title.width / 2f
        val y = at[1] + title.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        title.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1_000))
        title.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 1_000, android.view.MotionEvent.ACTION_UP, x, y, 0))
        HostDevice.settle(500)
    }

    fun waitFor(activity: Activity, timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** A finger held on the tile at [position] of the remote list past the long-press time. */
    fun longPressTile(browser: Activity, position: Int) {
        val tile = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(com.elsavo.photosync.R.id.recycler_view).findViewHolderForAdapterPosition(position)!!.itemView
        val at = IntArray(2).also { tile.getLocationInWindow(it) }
        val x = at[0] + tile.width / 2f
        val y = at[1] + tile.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        val held = android.view.ViewConfiguration.getLongPressTimeout() + 200L
        tile.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(held))
        tile.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + held, android.view.MotionEvent.ACTION_UP, x, y, 0))
        HostDevice.settle(1_000)
    }
}
