/*
 * Uploads, lists, downloads, renames and deletes photos and videos on an FTP, FTPS or SFTP server,
 * using the curl binding for FTP/FTPS and the libssh2 binding for SFTP. initWithSettings copies
 * the connection settings into fields, and buildCompletePath, buildLocalPath and buildAbsolutePath
 * turn them into URLs and server paths. A curl handle (_handle) and an SFTP session (_sftp) are
 * created on first use and reused across calls. Most operations start a worker thread, build one
 * request and report through a listener, usually posted to the main looper; many FTP workers run
 * through oneAtATime so that two of them never use the curl handle at the same moment. Each FTP
 * request calls setAdditionalOptions first, which clears sentHeaders and collects the server's
 * reply lines there, so getStatusCode and getStatusMessage can explain a failure afterwards. An
 * upload runs through createFolders, a duplicate-name check, the transfer under a temporary name,
 * a rename, an optional date change and a size check.
 */
package com.elsavo.photosync.services.ftp;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.libssh2.SFTPAttribute;
import com.elsavo.photosync.libssh2.SFTPDownloadListener;
import com.elsavo.photosync.libssh2.SFTPUploadListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import com.elsavo.photosync.R;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.SendListener;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Locale;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONException;
import org.json.JSONObject;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.elsavo.background.CoroutinesAsyncTask;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.ftp.parser.DefaultFTPFileEntryParserFactory;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import android.graphics.Bitmap;
import com.elsavo.photosync.BitmapUtil;

/**
 * One instance can be shared through getInstance. Its fields hold the connection settings and the
 * state of the current request, so every operation on the same instance shares the curl handle,
 * the SFTP session, the list of reply lines, the cancel flag and the last recorded status.
 */
public class FTPRESTClient extends AbstractFTPRESTClient {
	/**
	 * Used as the tag for Android's Log and as the log4j logger name.
	 */
	public static final String TAG = "FTPRESTClient";
	
	/**
	 * Preference key read by canRename() for FTP servers; when the key is absent, canRename()
	 * treats an FTP server as unable to rename (default false).
	 */
	public static final String PREFERENCE_CAN_RENAME = "pref-can-rename";

	/**
	 * Values of _mode that setFTPMode understands; any other string makes setFTPMode set nothing,
	 * so curl keeps its own defaults.
	 */
	public static final String FTP_MODE_PASSIVE = "passive";
    public static final String FTP_MODE_ACTIVE = "active";
    public static final String FTP_MODE_AUTO = "automatic";

	/**
	 * Same text as the final name used by the rename probe in canRename(String,
	 * RenameCheckListener).
	 */
	protected static final String NAME_CHECKFILE = "photosync.tmp";

	/**
	 * _server and _port go into the URL built by buildCompletePath and into the libssh2 connect
	 * and fingerprint calls.
	 */
	private String _server;
	private int _port;
	/**
	 * _username and _password form curl's USERPWD value "user:password", which is set only when
	 * the password is non-empty; libssh2 receives them as separate arguments.
	 */
	private String _username;
	private String _password;
	/**
	 * Compared against "sftp" and "ftps"; any other value is handled as plain FTP by
	 * buildCompletePath, isSFTP and setAdditionalOptions.
	 */
	private String _protocol;
	/**
	 * Server folder that buildLocalPath and buildAbsolutePath put in front of each relative path.
	 */
	private String _directory;
	/**
	 * Put in front of absolute paths by buildAbsolutePath and of relative paths by fixPath.
	 */
	private String _systemRoot;
	/**
	 * Holds the decrypted private key text, not a path; getSFTP and connectToHost write it to a
	 * temporary file for libssh2 and delete that file after the connect attempt.
	 */
	private String _keyFile;
	/**
	 * Passed to setFTPMode on each FTP request.
	 */
	private String _mode;
	/** FTPS only: "explicit" (AUTH TLS on the FTP port) or "implicit" (ftps:// scheme) */
	private String _tlsMode = "explicit";
	/**
	 * Turns on curl's verbose output and the logging of each reply line in the header callback;
	 * all three constructors set it to true.
	 */
	private boolean _verbose;

	/**
	 * Stream read by the upload callbacks. It is set just before a transfer and closed by
	 * cleanup() or by the callbacks themselves at end of data or after a read error; as a single
	 * field it serves one upload at a time.
	 */
	private InputStream uploadInputStream;

	/**
	 * Collects the LIST output of loadDirectory's write callback; reset to an empty string before
	 * each listing.
	 */
	private String writeData;
	/**
	 * State of FeaturesPredicate while FEAT reply lines are filtered: true between a "211-" line
	 * and "211 End". quoteExtension resets it before each filtering pass.
	 */
	private boolean headerBoolean;
	/**
	 * Server type from getSystemType(), fetched once through collectSystemDataIfNecessary; empty
	 * means not fetched yet. loadDirectory picks its LIST parser from it.
	 */
	private String systemType;
	/**
	 * Bytes received so far by readExifThumbnail's write callback, reset to 0 before each
	 * thumbnail download and compared against the 65 536-byte cap.
	 */
	private long previewDownloadCounter;
	/**
	 * Command verb sent by changeDateForFile; "MDTM" unless replaced through setDateTimeExtension.
	 */
	protected String dateTimeExtension;
	
	/** sftp handle */
	private long _sftp;
	/**
	 * Set by cancel(). Upload read callbacks stop when they see it, _uploadFileToFolder consumes
	 * it at its start, and connectToHost, checkLogin and initWithSettings clear it.
	 */
	private boolean _cancel;
	/**
	 * Status of the last failed curl request, taken from the reply lines or from curl's error.
	 * Runnables posted to the main looper read these fields when they run, not when they are
	 * posted.
	 */
	private int _statusCode;
	private String _statusText;
	/**
	 * Cleared by changeDateForFile after a failure so later uploads skip the date change; set back
	 * to true when initWithSettings sees a different connection id.
	 */
	private boolean _changeDateWorking;
	/**
	 * Curl handle reused by getHandle; 0 means none has been created yet.
	 */
	private long _handle;

	/**
	 * Reply lines of the current curl request, filled by the header callback installed in
	 * setAdditionalOptions and read by getStatusCode, getStatusMessage, pwd, getSystemType and
	 * quoteExtension.
	 */
	private ArrayList<String> sentHeaders;

	/**
	 * connectionChanged asks getHandle for a brand-new curl handle instead of a reset one;
	 * initWithSettings sets it when the given id differs from connectionId.
	 */
	protected long connectionId;
	protected boolean connectionChanged;
	/**
	 * Id of the thread running the latest full-screen preview download; createFullScreenPreview
	 * waits for that thread to finish, and cancel(100) interrupts it.
	 */
	private long currentPreviewOperation;

	/**
	 * Connect timeout of 30 000 ms (30 s) and total timeout of 120 * 60 * 1000 = 7 200 000 ms (2
	 * hours), both applied by setAdditionalOptions to every FTP request.
	 */
	private int CONNECT_TIMEOUT_MS;
	private int TIMEOUT_MS;
	
	/**
	 * Instance shared by the two getInstance methods; each of their calls re-initializes it with
	 * the given settings.
	 */
	private static FTPRESTClient _client = null;

	/** The libssh2 binding; its functions are instance members */
	private static final LibSSH2 libSSH2 = new LibSSH2();

	/**
	 * Directory listings keyed by the localpath given to loadDirectory; filled only while
	 * _useCache is true, and extended by addFileToFolderCache after uploads and folder creation.
	 */
	private HashMap<String, ArrayList<FTPFile>> _folderCache;
	private boolean _useCache;

	/**
	 * Used by getInstance; the connection settings stay unset until initWithSettings runs.
	 */
	private FTPRESTClient() {
		_systemRoot = "";
		_keyFile = "";
		_mode = "";
		_verbose = true;

		writeData = "";
		headerBoolean = false;
		systemType = "";
		previewDownloadCounter = 0;

		_sftp = 0;
		_cancel = false;
		_statusCode = 0;
		_statusText = "";
		_changeDateWorking = true;

		_handle = 0;

		sentHeaders = new ArrayList<String>();

		connectionId = -1;
		connectionChanged = false;
		dateTimeExtension = "MDTM";

		currentPreviewOperation = 0;

		CONNECT_TIMEOUT_MS = 30000;
		TIMEOUT_MS = 120 * 60 * 1000;

		_folderCache = new HashMap<String, ArrayList<FTPFile>>();
		_useCache = false;
	}
	
	/**
	 * Builds a client for one stored configuration. A password that cannot be decrypted leaves an
	 * empty password; the key file is decrypted outside the try block, so an exception there
	 * reaches the caller.
	 */
	public FTPRESTClient(ServiceConfiguration serviceConfiguration) {
		super(serviceConfiguration);
		_systemRoot = "";
		_keyFile = "";
		_mode = "";
		_verbose = true;

		writeData = "";
		headerBoolean = false;
		systemType = "";
		previewDownloadCounter = 0;

		_sftp = 0;
		_cancel = false;
		_statusCode = 0;
		_statusText = "";
		_changeDateWorking = true;

		_handle = 0;

		sentHeaders = new ArrayList<String>();

		connectionId = -1;
		connectionChanged = false;
		dateTimeExtension = "MDTM";

		currentPreviewOperation = 0;

		CONNECT_TIMEOUT_MS = 30000;
		TIMEOUT_MS = 120 * 60 * 1000;

		_folderCache = new HashMap<String, ArrayList<FTPFile>>();
		_useCache = false;
		
		String password = "";
		try {
			password = PhotoSyncApp.getApp().decrypt(serviceConfiguration.getPassword());
		} catch (Exception e) {

		}
		initWithSettings(
				serviceConfiguration.getServer(),
				serviceConfiguration.getPort(),
				serviceConfiguration.getUsername(), password,
				serviceConfiguration.getProtocol(),
				serviceConfiguration.getDirectory(),
				serviceConfiguration.getSystemRoot(),
				PhotoSyncApp.getApp().decrypt(serviceConfiguration.getKeyFile()),
				serviceConfiguration.getMode(),
                serviceConfiguration.getId());
		// Read after initWithSettings, from the "tls" preference of the configuration, with
		// "explicit" when nothing is stored.
		_tlsMode = PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "tls", "explicit");
	}
	
	private FTPRESTClient(String server, int port, String username, String password, String protocol, String directory, String systemRoot, String keyFile, String mode) {
		_systemRoot = "";
		_keyFile = "";
		_mode = "";
		_verbose = true;

		writeData = "";
		headerBoolean = false;
		systemType = "";
		previewDownloadCounter = 0;

		_sftp = 0;
		_cancel = false;
		_statusCode = 0;
		_statusText = "";
		_changeDateWorking = true;

		_handle = 0;

		sentHeaders = new ArrayList<String>();

		connectionId = -1;
		connectionChanged = false;
		dateTimeExtension = "MDTM";

		currentPreviewOperation = 0;

		CONNECT_TIMEOUT_MS = 30000;
		TIMEOUT_MS = 120 * 60 * 1000;

		_folderCache = new HashMap<String, ArrayList<FTPFile>>();
		_useCache = false;

		// A random id almost surely differs from the stored id -1, so initWithSettings marks the
		// connection as changed and the first getHandle builds a fresh curl handle.
		Random rand = new Random();
		initWithSettings(server, port, username, password, protocol, directory, systemRoot, keyFile, mode, rand.nextLong());
	}

	/**
	 * While false, loadDirectory lists from the server and addFileToFolderCache does nothing;
	 * listings stored earlier stay in _folderCache until clearCache is called.
	 */
	public boolean getUseCache() {
		return _useCache;
	}

	public void setUseCache(boolean useCache) {
		this._useCache = useCache;
	}
	
	/**
	 * changeDateForFile sends "<verb> <stamp> <name>" with the verb set here.
	 */
	public void setDateTimeExtension(String dateTimeExtension) {
		this.dateTimeExtension = dateTimeExtension;
	}
	
	/**
	 * Returns the shared client re-initialized for the given configuration; anyone holding the
	 * instance from an earlier call sees the new settings too.
	 */
	public static FTPRESTClient getInstance(ServiceConfiguration serviceConfiguration) {
		if(_client == null) {
			_client = new FTPRESTClient();
		}
		_client.initWithSettings(serviceConfiguration);
		return _client;
	}

	/**
	 * Each call uses a new random connection id, so the next getHandle replaces the curl handle;
	 * _tlsMode comes from the argument instead of the preferences.
	 */
	public static FTPRESTClient getInstance(String server, int port, String username, String password, String protocol, String directory, String systemRoot, String keyFile, String mode, String tlsMode) {
		if(_client == null) {
			_client = new FTPRESTClient();
		}
		Random rand = new Random();
		_client.initWithSettings(server, port, username, password, protocol, directory, systemRoot, keyFile, mode, rand.nextLong());
		_client._tlsMode = tlsMode;
		return _client;
	}
	
	/**
	 * Stores the configuration and its decrypted credentials. With a null configuration only the
	 * configuration field is cleared and all other settings keep their earlier values.
	 */
	protected void initWithSettings(ServiceConfiguration serviceConfiguration) {
		String password = "";
		try {
			password = PhotoSyncApp.getApp().decrypt(serviceConfiguration.getPassword());
		} catch (Exception e) {

		}
		this.serviceConfiguration = serviceConfiguration;
		if (serviceConfiguration != null) {
			_tlsMode = PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "tls", "explicit");
		}
		if (serviceConfiguration != null) {
			initWithSettings(serviceConfiguration.getServer(), serviceConfiguration.getPort(), serviceConfiguration.getUsername(), password, serviceConfiguration.getProtocol(), serviceConfiguration.getDirectory(), serviceConfiguration.getSystemRoot(), PhotoSyncApp.getApp().decrypt(serviceConfiguration.getKeyFile()), serviceConfiguration.getMode(), serviceConfiguration.getId());
		}
	}

	/**
	 * Copies the settings into the fields and sets the SFTP session handle to 0, so the next
	 * getSFTP connects anew; a pending cancel is cleared as well.
	 */
	protected void initWithSettings(String server, int port, String username, String password, String protocol, String directory, String systemRoot, String keyFile, String mode, long connectionId) {
		_server = server;
		_port = port;
		_username = username;
		_password = password;
		_protocol = protocol;
		_directory = directory;

		_systemRoot = systemRoot;
		_keyFile = keyFile;

		_sftp = 0;

		_mode = mode;

		_cancel = false;

		// set the connection changed flag
		if (this.connectionId != connectionId) {
			_changeDateWorking = true;
			this.connectionChanged = true;
		}
	}

	/**
	 * Only sets the flag; running uploads notice it in their read callbacks, and
	 * _uploadFileToFolder consumes it at its start.
	 */
	@Override
	public void cancel() {
        Log.v(TAG, Thread.currentThread().getId() + " CANCEL called");
		this._cancel = true;
	}
	
	/**
	 * A worker that uses this client's curl handle; it waits until the client's other such worker
	 * is done, as the FEAT check and the first cross-transfer upload would otherwise share the handle.
	 */
	private Runnable oneAtATime(final Runnable work) {
		return new Runnable() {
			public void run() {
				// The lock is the client instance, not the FTPRESTClient.class lock the callers
				// hold while creating the thread, so two workers of one client take turns while
				// workers of different clients do not wait for each other.
				synchronized (FTPRESTClient.this) {
					work.run();
				}
			}
		};
	}

	/**
	 * Frees the old handle, if any, which closes the connections it kept open, and creates a new
	 * one.
	 */
	private long getFreshHandle() {
		if (_handle != 0) {
			Curl.curl_cleanup(_handle);
		}
		_handle = Curl.curl_init();
		return _handle;
	}
	
	/**
	 * After a settings change a new handle is built; otherwise the existing handle is reset, which
	 * clears all options but keeps its open connections and caches, so each request has to set
	 * every option again.
	 */
	private long getHandle() {
		if (connectionChanged) {
			connectionChanged = false;
			return getFreshHandle();
		} else {
			if (_handle == 0) {
				_handle = Curl.curl_init();
			} else {
				Curl.curl_reset(_handle);
			}
			return _handle;
		}
	}

	@Override
	public void disconnect() {
		// Over SFTP nothing is closed here and _sftp keeps its value.
		if (!_protocol.equals("sftp")) {
			synchronized (FTPRESTClient.class) {
				if (_handle != 0) {
					Curl.curl_cleanup(_handle);
				}
				_handle = 0;
			}
		}
	}

	/**
	 * Closes redundant streams
	 *
	 * @param handle - curl handle
	 */
	private void cleanup(long handle) {
		// Closes the shared upload stream; the curl handle itself stays for reuse by getHandle.
		try {
			if (uploadInputStream != null) {
				uploadInputStream.close();
				uploadInputStream = null;
			}
		} catch (IOException e) {
			// A failed close still drops the reference, so the next upload starts without a stale
			// stream.
			uploadInputStream = null;
		}
	}

	// URI *************************************************************************************************************

	/**
	 * prefixes a relative path (not starting with "." or "/") with the system root
	 *
	 * @param path - the path
	 * @return the fixed path
	 */
	private String fixPath(String path) {
		// With _systemRoot "/home/u", "pics" becomes "/home/u/pics"; runs of slashes collapse to
		// one, so a root of "/home/u/" gives the same result.
		if (!path.startsWith(".") && !path.startsWith("/")) {
			return (_systemRoot + "/" + path).replaceAll("[\\/]+", "/");
		} else {
			return path;
		}
	}

	// File Overwrite **************************************************************************************************************

	/**
	 * Whether an upload goes to a temporary name first: not when the configuration's "Transfer to a temporary file
	 * first" is off; else SFTP always supports renaming, and for FTP it depends on the stored preference
	 *
	 * @return <code>true</code> if renaming is supported
	 */
	public boolean canRename() {
		// The setting defaults to true, so temporary names are used wherever renaming is possible
		// unless the account turns them off.
		if (this.serviceConfiguration != null && !getBooleanPreference("pref_key_transfer_to_tempfile", true)) {
			return false;
		}
		if (isSFTP()) {
			return true;
		}
		// Without a configuration, as for a client built from explicit values, an FTP server is
		// treated as unable to rename.
		if (this.serviceConfiguration != null) {
			return getBooleanPreference(PREFERENCE_CAN_RENAME, false);
		}
		return false;
	}

	/**
	 * The prefix of an upload's temporary name: the account's "Prefix" on its "Transfer to a temporary file first" page
	 * (pref_key_tempfile_prefix, "." when not set), as the SMB and WebDAV clients read it
	 */
	public String getTemporaryFilePrefix() {
		return this.serviceConfiguration != null ? getStringPreference("pref_key_tempfile_prefix", ".") : ".";
	}

	// sftp stuff ******************************************************************************************************************

	private String getSFTPSessionError() {
		// Maps the failure value left in _sftp by getSFTP to a text. -6 and -7 keep the initial
		// "No connection" text, and any value outside -1 to -9, 0 included, gives "An error
		// occured".
		String errormessage = "No connection. Server not reached!";
		switch ((int) _sftp) {
			case -1:
				errormessage = "Authentication by key auth failed!";
				break;
			case -2:
				errormessage = "Authentication by password failed!";
				break;
			case -3:
				errormessage = "Authentication by keyboard-interactive failed!";
				break;
			case -4:
				errormessage = "No supported authentication methods found!";
				break;
			case -5:
				errormessage = "Connection error!";
				break;
			case -6:
				break;
			case -7:
				break;
			case -8:
				errormessage = "Cannot create session instance!";
				break;
			case -9:
				errormessage = "Failure establishing SSH session!";
				break;
			default:
				errormessage = "An error occured";
				break;
		}
		return errormessage;
	}

	/**
	 * A handle below -9 or above 0 counts as an open session and is returned as is; values from -9
	 * to 0 (0 before the first connect, negative after a failure) make each call try to connect
	 * again.
	 */
	private long getSFTP() {
		if (_sftp < -9 || _sftp > 0) {
			return _sftp;
		} else {
			String keyFile = "";
			// libssh2 takes the key as a file path, so the key text is written to a temporary
			// file; an empty path is passed when there is no key or it could not be written.
			File tmpFile = PhotoSyncApp.getApp().getTemporaryFile("key");
			if (_keyFile.length() > 0) {
				try {
					FileUtils.writeStringToFile(tmpFile, _keyFile);
					keyFile = tmpFile.getAbsolutePath();
				} catch (IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Could not write private key to temporary file!");
					keyFile = "";
				}
			}
			// The result, session or failure code, is stored so the next call can reuse the
			// session and getSFTPSessionError can explain a failure.
			_sftp = libSSH2.libssh2_connect_to_host(_server, _port, _username, _password, keyFile);
			// The temporary key file is removed right after the connect attempt, whatever its
			// result.
			if(tmpFile.exists())
				tmpFile.delete();
			return _sftp;
		}
	}

	public boolean isSFTP() {
		return _protocol.equals("sftp");
	}

	/**
	 * Character set for paths and commands. Any charset other than "UTF-8" makes the callers send
	 * bytes through the *_b libssh2 calls and the curl_setopt_quote_* curl calls.
	 */
	public String getEncoding() {
		if (this.serviceConfiguration != null) {
			return this.serviceConfiguration.getCharset();
		}
		return "UTF-8";
	}

    // URLs & paths ****************************************************************************************************

    /**
	 * Builds the complete URL to access the given path
	 *
	 * @param path - the path
	 * @return url
	 */
	protected String buildCompletePath(String path) {
		// Builds scheme, server, port and path. A null path counts as empty, and a path that
		// starts with "/" gets no extra slash.
		if (path == null) {
			path = "";
		}

		return String.format("%1$s://%2$s:%3$d%4$s%5$s", 
							_protocol.equals("sftp") ? "sftp" : ((_protocol.equals("ftps") && _tlsMode.equals("implicit")) ? "ftps" : "ftp"),
							_server,
							_port,
							(!path.startsWith("/")) ? "/" : "",
							path);
	}

	/**
	 * Builds the local client path to access the given file (NOT file system absolute but local to the server directory)
	 *
	 * @param path      - the path
	 * @param directory - DIR or not
	 * @return path
	 */
	protected String buildLocalPath(String path, boolean directory) {
		// A null path counts as empty; the result is relative to _directory and still has to be
		// URL-encoded and passed to buildCompletePath for curl.
		if (path == null) {
			path = "";
		}

		if (isSFTP()) {
			// SFTP: the path is relative to _directory, or to "./" when none is set. E.g.
			// directory "photos", path "trip/a.jpg", file: "photos/trip/a.jpg"; with no directory
			// ".//trip/a.jpg" collapses to "./trip/a.jpg".
			String localPath = String.format("%1$s%2$s%3$s",
										(_directory.length() > 0) ? _directory : "./",
										(path.length() > 0) ? "/" + path : "",
										directory ? "/" : ""
										).replaceAll("[\\/]+", "/");
			// Only directories end in "/"; a file path ending in "/" (e.g. from a _directory with
			// a trailing slash and an empty path) loses that slash.
			if (!directory && localPath.endsWith("/")) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			return localPath;
		} else {
			// FTP: _directory is made to start with "/", e.g. "photos" with "a.jpg" gives
			// "/photos/a.jpg", and no directory gives "/a.jpg".
			String localPath = String.format("%1$s%2$s%3$s",
										(_directory.length() > 0) ? "/" + _directory : "/",
											(path.length() > 0) ? "/" + path : "",
											directory ? "/" : ""
										).replaceAll("[\\/]+", "/");
			if (!directory && localPath.endsWith("/")) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			// A _directory given as absolute ("/photos") keeps a second leading slash: the
			// collapsed "/photos/a.jpg" becomes "//photos/a.jpg".
			if (_directory.length() > 0 && _directory.startsWith("/")) {
				localPath = "/" + localPath;
			}
			return localPath;
		}
	}

	/**
	 * Builds the absolute path to access the given file (file system absolute and including the server directory)
	 *
	 * @param path      - the path
	 * @param directory - DIR or not
	 * @return
	 */
	protected String buildAbsolutePath(String path, boolean directory) {
		// A null path counts as empty; unlike buildLocalPath, _systemRoot is put in front so the
		// result is absolute on the server.
		if (path == null) {
			path = "";
		}

		if (isSFTP()) {
			// E.g. root "/home/u", directory "photos", path "a.jpg", file: "/home/u//photos/a.jpg"
			// collapses to "/home/u/photos/a.jpg"; an empty root gives "/photos/a.jpg".
			String localPath = String.format("%1$s/%2$s%3$s%4$s",
										(_systemRoot.length() > 0) ? _systemRoot : "",
										(_directory.length() > 0) ? "/" + _directory : "/",
										(path.length() > 0) ? "/" + path : "", 
										directory ? "/" : ""
										).replaceAll("[\\/]+", "/");
			if (!directory && localPath.endsWith("/")) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			return localPath;
		} else {
			// The FTP branch builds the same string as the SFTP branch.
			String localPath = String.format("%1$s/%2$s%3$s%4$s", 
										(_systemRoot.length() > 0) ? _systemRoot : "",
										(_directory.length() > 0) ? "/" + _directory : "/",
										(path.length() > 0) ? "/" + path : "", 
										directory ? "/" : ""
										).replaceAll("[\\/]+", "/");
			if (!directory && localPath.endsWith("/")) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			return localPath;
		}
	}
	
	/**
	 * Builds the local file system path to access the given file (file system absolute to file system absolute)
	 * 
	 * @param path - the path
	 * @param directory - DIR or not
	 * @return
	 */
	protected String buildLocalPathWithoutDirectory(String path, boolean directory) {
		// Ignores _directory and _systemRoot: "a/b.jpg" gives "/a/b.jpg". Unlike the other
		// builders it has no null check, so path must not be null.
		String localPath = String.format("%1$s%2$s%3$s", 
										"/",
										(path.length() > 0) ? "/" + path : "",
										directory ? "/" : "").replaceAll("[\\/]+", "/");
		if (!directory && localPath.endsWith("/")) {
			localPath = localPath.substring(0, localPath.length() - 1);
		}
		return localPath;
	}

	// folder **********************************************************************************************************************

	@Override
	public void createFolder(final String localpath, final String folder, final CreateFolderListener listener) {
		// Lists the parent folder first (through loadDirectory, so a cached listing may answer)
		// and creates the folder only when no directory with that name, compared without case, is
		// found; onCreateFolderSuccess(true) means it already existed.
		fileExists(localpath, folder, true, 0, new FileExistsListener() {
			@Override
			public void onFileExistsSuccess(boolean existsOnFtp, boolean existsOnCache) {
				if (existsOnFtp) {
					// folder exists, call listener
					if (listener != null) {
						listener.onCreateFolderSuccess(true);
					}
				} else {
					// folder doesn't exist, create folder
					_createFolder(localpath, folder, listener);
				}
			}

			// If the listing fails, creation is tried anyway, so a server error surfaces from
			// _createFolder instead.
			@Override
			public void onFileExistsFailure(int errorCode, String errorMesage) {
				// unknown status, try to create folder
				_createFolder(localpath, folder, listener);
			}
		});
	}

	/**
	 * Creates one folder inside localpath without checking whether it exists: the SFTP branch
	 * calls libssh2 with the absolute path, the FTP branch sends MKD through curl.
	 */
	public void _createFolder(final String localpath, final String folder, final CreateFolderListener listener) {
		synchronized (FTPRESTClient.class) {
			if (isSFTP()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// FilenameUtils.concat joins localpath and folder, e.g. "/pics" and "trip"
						// give "/pics/trip", before the absolute path is built.
						String absolutePath = urlEncode(buildAbsolutePath(FilenameUtils.concat(localpath, folder), true));
						int res;
                        // UTF-8 paths go to libssh2 as Java strings; other charsets go as bytes in
                        // that charset, with the string call as fallback when Java does not know
                        // the charset.
                        if (getEncoding().equals("UTF-8")) {
                            long sftp = getSFTP();

                            // values from -9 to 0 mean the session could not be established
                            if (sftp >= -9 && sftp <= 0) {
                                if (listener != null) {
                                    listener.onCreateFolderFailure((int) sftp, getSFTPSessionError());
                                }
                                return;
                            }

                            // getSFTP() returns the session just checked, as a valid handle is
                            // returned without reconnecting.
                            res = libSSH2.libssh2_make_directory(getSFTP(), absolutePath);
                        } else {
                            try {
                                long sftp = getSFTP();

                                if (sftp >= -9 && sftp <= 0) {
                                    if (listener != null) {
                                        listener.onCreateFolderFailure((int) sftp, getSFTPSessionError());
                                    }
                                    return;
                                }

                                res = libSSH2.libssh2_make_directory_b(getSFTP(), absolutePath.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                long sftp = getSFTP();

                                if (sftp >= -9 && sftp <= 0) {
                                    if (listener != null) {
                                        listener.onCreateFolderFailure((int) sftp, getSFTPSessionError());
                                    }
                                    return;
                                }

                                res = libSSH2.libssh2_make_directory(getSFTP(), absolutePath);
                            }
                        }

						// res 0 is success; the cache update and the listener then run on the main
						// thread.
						if (res == 0) {
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Size 0 makes addFileToFolderCache store a directory entry.
									addFileToFolderCache(localpath, folder, 0);

									if (listener != null) {
										listener.onCreateFolderSuccess(false);
									}
								}
							});
						} else {
							final int errorRes = res;
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onCreateFolderFailure(errorRes, "Could not create folder!");
									}
								}
							});
						}
					}
				}).start();
			} else {
				new Thread(oneAtATime(new Runnable() {
					@Override
					public void run() {
						// Fetches the server type on first use (see systemType) before the shared
						// handle is set up for MKD, since getSystemType uses and resets the same
						// handle.
						collectSystemDataIfNecessary();
						
						boolean success = true;

						// The URL names the parent folder; the new folder's name goes only into
						// the MKD command, unencoded. E.g. localpath "/pics" and folder "trip"
						// send "MKD trip" on the URL of "/pics/".
						String absolutePath = urlEncode(buildLocalPath(localpath, true));
						String url = buildCompletePath(absolutePath);

						long handle = getHandle();
						if (handle != 0) {
							setAdditionalOptions(handle);
							try {
								// CURLOPT_URL
								Curl.curl_setopt(handle, 10002, url.getBytes(getEncoding()));
							} catch (UnsupportedEncodingException e) {
								Curl.curl_setopt(handle, 10002, url);
							}
							// CURLOPT_UPLOAD
							Curl.curl_setopt(handle, 46, false);
							
							// CURLOPT_QUOTE: send MKD as a raw FTP command
							if (getEncoding().equals("UTF-8")) {
								List<String> preFTPProgram = new ArrayList<String>();
								preFTPProgram.add(String.format("MKD %1$s", folder));
								Curl.curl_setopt(handle, 10028, preFTPProgram.toArray(new String[0]));
							} else {
								try {
									Curl.curl_setopt_quote_single(handle, 10028, String.format("MKD %1$s", folder).getBytes(getEncoding()));
								} catch (UnsupportedEncodingException e) {
									Curl.curl_setopt_quote_single(handle, 10028, String.format("MKD %1$s", folder).getBytes());
								}
                            }

                            setFTPMode(_mode, handle);

							if (_password.length() > 0) {
								// CURLOPT_USERPWD
								Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password));
							}

							// On failure the code and text are read from this request's reply
							// lines before anything else clears them; the posted failure runnable
							// reads these fields.
							if (!Curl.curl_perform(handle)) {
                                _statusCode = getStatusCode();
								_statusText = getStatusMessage();
								success = false;
							}
							
							// Timing details are logged only for a successful request.
							String logString = "";
							if (success) {
								logString += "=====getinfo=====\n";
								logString += "total_time: " + Curl.curl_getinfo(handle, 3145731) + "\n";
								logString += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732) + "\n";
								logString += "connect_time: " + Curl.curl_getinfo(handle, 3145733) + "\n";
								logString += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745) + "\n";
								logString += "redirect_time: " + Curl.curl_getinfo(handle, 3145747) + "\n";
							}
                            Log.d(TAG, logString);
							
							cleanup(handle);
							
							if (success) {
								// Here the cache is updated on the worker thread, while the SFTP
								// branch does it on the main thread.
								addFileToFolderCache(localpath, folder, 0);
								
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onCreateFolderSuccess(false);
										}
									}
								});
							} else {
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onCreateFolderFailure(_statusCode, _statusText);
										}
									}
								});
							}
						}
					}
				})).start();
			}
		}
	}

	/**
	 * Over SFTP, creates nested folders one level at a time: for ["a", "b"] under "/x" it creates
	 * "a" in "/x", then "b" in "/x/a". The given list is consumed (elements are removed), so
	 * callers must not reuse it.
	 */
	public void createFolders(final String localpath, final ArrayList<String> folders, final CreateFolderListener listener) {
		// An empty list reports success with true.
		if (folders.size() == 0) {
			if (listener != null) {
				listener.onCreateFolderSuccess(true);
			}
		} else {
			if (_protocol.equals("sftp")) {
				createFolder(localpath, folders.get(0), new CreateFolderListener() {
					@Override
					public void onCreateFolderSuccess(boolean existsOnFtp) {
						String newLocalPath = FilenameUtils.concat(localpath, folders.get(0));
						folders.remove(0);
						createFolders(newLocalPath, folders, listener);
					}
					
					@Override
					public void onCreateFolderFailure(int errorCode, String errorMessage) {
						if (listener != null) {
							listener.onCreateFolderFailure(errorCode, errorMessage);
						}
					}
				});
			} else {
				// Over FTP no MKD is sent: the upload sets FTP_CREATE_MISSING_DIRS, so curl
				// creates the missing folders of the target path during the transfer.
				if (listener != null) {
					listener.onCreateFolderSuccess(true);
				}
			}
		}
	}

	@Override
	public void clearCache() {
		// The next loadDirectory for any path then goes to the server.
		_folderCache.clear();
	}




	/**
	 * Answers from a directory listing: the first flag is true when an entry of the requested kind
	 * (file or directory) has the name, compared without case; the second is true when one of
	 * those entries has exactly filesize bytes. E.g. a listed "IMG.JPG" of 2048 bytes asked as
	 * "img.jpg" with 2048 gives (true, true), with 1000 gives (true, false).
	 */
	public void fileExists(final String path, final String filename, final boolean isDirectory, final long filesize, final FileExistsListener listener) {
		loadDirectory(path, new LoadDirectoryListener() {
			@Override
			public void onLoadDirectorySuccess(ArrayList<FTPFile> array) {
				// The copy keeps the filtering from changing the list loadDirectory handed out,
				// which can be the cached list itself. As loadDirectory keeps only directories,
				// images and videos, a file of another type with the name is reported as absent.
				ArrayList<FTPFile> matchingFTPFiles = new ArrayList<>(array);
				CollectionUtils.filter(matchingFTPFiles, new Predicate<FTPFile>() {
					@Override
					public boolean evaluate(FTPFile object) {
						return object.isDirectory() == isDirectory && object.getFilename().equalsIgnoreCase(filename);
					}
				});
				if (matchingFTPFiles.size() > 0) {
					boolean sameFileInDirectoryExists = false;
					for (FTPFile ftpFile : matchingFTPFiles) {
						if (ftpFile.getLength() == filesize) {
							sameFileInDirectoryExists = true;
							break;
						}
					}
					if (listener != null) {
						listener.onFileExistsSuccess(true, sameFileInDirectoryExists);
					}
				} else {
					if (listener != null) {
						listener.onFileExistsSuccess(false, false);
					}
				}
			}

			@Override
			public void onLoadDirectoryFailure(int code, String msg) {
				if (listener != null) {
					listener.onFileExistsFailure(code, msg);
				}
			}
		});
	}

	/**
	 * Finds the name to upload to, trying "name.ext", then "name (2).ext", "name (3).ext" and so
	 * on, one server lookup per step, until a name is free or holds a file of the same size or
	 * overwriting is on. The answer is a JSON object with filename, version, exists and identical.
	 */
	public void getSafeFilenameIfFileWithDifferentSizeAndNameExists(final String localpath, final String filename, final long filesize, final int version, final AbstractPhotoSyncTransferClient.JSONObjectResponseListener listener) {

		String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
		String fileExtension = FilenameUtils.getExtension(filename);
		final String filenameToCheck;
		// Version 1 means the plain name; e.g. "IMG.jpg" at version 3 gives "IMG (3).jpg".
		if (version > 1) {
			filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
		} else {
			filenameToCheck = filename;
		}
		// SFTP checks through a directory listing (fileExists), FTP asks for the single file's
		// size (fileInfoForPath), which has no SFTP implementation.
		if (this.isSFTP()) {
			fileExists(localpath, filenameToCheck, false, filesize, new FileExistsListener() {
				@Override
				public void onFileExistsSuccess(boolean fileExists, boolean sameFileInDirectoryExists) {
					// Moves on to the next version only when the name is taken, overwriting is off
					// and no file of that name has the same size; otherwise this version is the
					// answer.
					if (fileExists && !PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration) && !sameFileInDirectoryExists) {
						getSafeFilenameIfFileWithDifferentSizeAndNameExists(localpath, filename, filesize, version+1, listener);
					} else {
						try {
							String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
							String fileExtension = FilenameUtils.getExtension(filename);
							String filenameToCheck;
							if (version > 1) {
								filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
							} else {
								filenameToCheck = filename;
							}

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("filename", filenameToCheck);
							jsonObject.put("version", version);
							jsonObject.put("exists", fileExists);
							jsonObject.put("identical", sameFileInDirectoryExists);
							if (listener != null) {
								listener.onJSONObjectResponseSuccess(jsonObject);
							}
						} catch (JSONException e) {
						}
					}
				}

				@Override
				public void onFileExistsFailure(int code, String msg) {
					// A failed listing is reported as success with exists=false, so the upload
					// goes ahead under this version's name.
					try {
						String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
						String fileExtension = FilenameUtils.getExtension(filename);
						String filenameToCheck;
						if (version > 1) {
							filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
						} else {
							filenameToCheck = filename;
						}

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("filename", filenameToCheck);
						jsonObject.put("version", version);
						jsonObject.put("exists", false);
						jsonObject.put("identical", false);
						if (listener != null) {
							listener.onJSONObjectResponseSuccess(jsonObject);
						}
					} catch (JSONException e) {
					}
				}
			});
		} else {
			fileInfoForPath(localpath, filenameToCheck, false, new FileInfoForPathListener() {
				@Override
				public void onFileInfoSuccess(FTPFile file) {
					// With overwriting on, any existing file ends the search at this version; with
					// it off only a same-size file does. identical tells the caller whether the
					// sizes match.
					if (file != null && (PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration) || file.getLength() == filesize)) {
						try {
							String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
							String fileExtension = FilenameUtils.getExtension(filename);
							String filenameToCheck;
							if (version > 1) {
								filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
							} else {
								filenameToCheck = filename;
							}

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("filename", filenameToCheck);
							jsonObject.put("version", version);
							jsonObject.put("exists", true);
							jsonObject.put("identical", file.getLength() == filesize);
							if (listener != null) {
								listener.onJSONObjectResponseSuccess(jsonObject);
							}
						} catch (JSONException e) {
						}
					} else if (file != null) {
						// a file with this name but a different size exists: try the next version
						getSafeFilenameIfFileWithDifferentSizeAndNameExists(localpath, filename, filesize, version+1, listener);
					} else {
						// No file under this name, so it is free. fileInfoForPath reports a failed
						// lookup as a null file too, so a server error also ends the search here.
						try {
							String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
							String fileExtension = FilenameUtils.getExtension(filename);
							String filenameToCheck;
							if (version > 1) {
								filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
							} else {
								filenameToCheck = filename;
							}

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("filename", filenameToCheck);
							jsonObject.put("version", version);
							jsonObject.put("exists", false);
							jsonObject.put("identical", false);
							if (listener != null) {
								listener.onJSONObjectResponseSuccess(jsonObject);
							}
						} catch (JSONException e) {
						}
					}
				}

				@Override
				public void onFileInfoFailure(int code, String msg) {
					try {
						String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
						String fileExtension = FilenameUtils.getExtension(filename);
						String filenameToCheck;
						if (version > 1) {
							filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
						} else {
							filenameToCheck = filename;
						}

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("filename", filenameToCheck);
						jsonObject.put("version", version);
						jsonObject.put("exists", false);
						jsonObject.put("identical", false);
						if (listener != null) {
							listener.onJSONObjectResponseSuccess(jsonObject);
						}
					} catch (JSONException e) {
					}
				}
			});
		}
	}

	/**
	 * Entry point for one media upload: creates the subfolders of foldername (over SFTP), opens
	 * the data, picks a name unless overwriting is on, then hands over to _uploadFileToFolder with
	 * localpath and foldername joined as the target folder.
	 */
	@Override
	public void uploadFileToFolder(final MediaFile file, final String filename, final String localpath, final String foldername, final Date creationDate, final boolean preserveDate, final AbstractPhotoSyncTransferClient.UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final SendListener sendListener) {

		// A converted version (resized, HEIC to JPEG ...) is uploaded instead of the original
		final File fileToUpload = file.getConvertedVersion();
		// Splits foldername into its levels for createFolders.
		ArrayList<String> subfolders = PhotoSyncPrefs.getInstance().getFoldersFromPathString(foldername);
		if (subfolders != null && subfolders.size() > 0 && (sendListener != null)) {
			sendListener.onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.create_folders));
		}

		createFolders(localpath, subfolders, new CreateFolderListener() {
			@Override
			public void onCreateFolderSuccess(boolean multiple) {
				if (sendListener != null) {
					sendListener.onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.check_for_duplicates));
				}
				// A converted file gives its exact length; a plain stream gives available(), so
				// the duplicate check and the progress fraction depend on what the stream reports
				// there.
				long fileLen = 0;
				InputStream fis = null;
				try {
					if (fileToUpload != null) {
						fileLen = fileToUpload.length();
						fis = new FileInputStream(fileToUpload);
					}
					else {
						fis = file.getAsInputStream();
						fileLen = fis.available();
					}
				} catch (FileNotFoundException e) {
					fis = null;
				} catch (IOException e) {
					fis = null;
				} catch (NullPointerException e) {
					fis = null;
				}
				// With overwriting on, the file goes up under its own name without a duplicate
				// check.
				if (PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration)) {
					if (sendListener != null) {
						sendListener.onHideAdditionalInformation();
					}
					_uploadFileToFolder(file, fis, fileLen, filename, FilenameUtils.concat(localpath, foldername), creationDate, preserveDate, listener, changeListener, sendListener);
				} else {

					final InputStream fileInputStream = fis;
					final long fileLen2 = fileLen;

					// The duplicate check runs in the target folder (localpath joined with
					// foldername) and starts at version 1.
					getSafeFilenameIfFileWithDifferentSizeAndNameExists(FilenameUtils.concat(localpath, foldername), filename, fileLen, 1, new AbstractPhotoSyncTransferClient.JSONObjectResponseListener() {
						@Override
						public void onJSONObjectResponseSuccess(JSONObject jsonObject) {

							if (sendListener != null) {
								sendListener.onHideAdditionalInformation();
							}

							boolean fileExists = jsonObject.optBoolean("exists");
							boolean sameFileInDirectoryExists = jsonObject.optBoolean("identical");
							// A file with the same name and size already exists: the opened stream
							// is closed and success is reported under that name without a
							// transfer.
							if (fileExists && sameFileInDirectoryExists && !PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration)) {
								if (fileInputStream != null) {
									try {
										fileInputStream.close();
									} catch (IOException e) {
									}
								}
								if (listener != null) {
									listener.onFileUploadSuccess(jsonObject.optString("filename"), 0, "success");
								}
							} else {
								// Otherwise the upload uses the name the check chose, which may
								// carry a version suffix.
								_uploadFileToFolder(file, fileInputStream, fileLen2, jsonObject.optString("filename"), FilenameUtils.concat(localpath, foldername), creationDate, preserveDate, listener, changeListener, sendListener);
							}
						}

						@Override
						public void onJSONObjectResponseFailure(int code, String msg) {
							if (listener != null) {
								listener.onFileUploadFailure(file, code, msg);
							}
						}
					});
				}
			}

			// Folder creation failed: nothing is uploaded; the failure comes with the code and
			// text of that step.
			@Override
			public void onCreateFolderFailure(int code, String msg) {
				if (listener != null) {
					listener.onFileUploadFailure(file, code, msg);
				}
			}
		});
	}

	/**
	 * Appends an entry to a cached listing so later fileExists and loadDirectory calls see the new
	 * file or folder without listing again; a folder that is not cached is left alone, as its next
	 * listing comes from the server.
	 */
	private void addFileToFolderCache(String folder, String filename, long size) {
		if (!_useCache) {
			return;
		}
		if (_folderCache.containsKey(folder)) {
			// a size of 0 marks a directory entry
			if (size == 0) {
				FTPFile file = new FTPFile();
				file.setFullpath(filename);
				file.setName(filename);
				file.setLength(size);
				file.setDirectory(true);
				file.setType(1);
				_folderCache.get(folder).add(file);
			} else {
				FTPFile file = new FTPFile();
				file.setFullpath(filename);
				file.setName(filename);
				file.setLength(size);
				file.setDirectory(false);
				file.setType(0);
				_folderCache.get(folder).add(file);
			}
		}
	}
	/**
	 * This class is used for handling the FTP and SFTP protocol.
	 * <br><br>
	 * This class inherits from AbstractFTPRESTClient.
	 */

	



	/**
	 * Uploads one file on a new thread, over SFTP through LibSSH2 or over FTP through curl. When
	 * canRename() is true, the file is written under the temporary prefix (getTemporaryFilePrefix()) and renamed on success. The
	 * outcome goes to listener; changeListener gets progress from 0 to 1.
	 */
	public void _uploadFileToFolder(final MediaFile mediaFile, final InputStream fis, final long fileLen, final String filename, final String localpath, final Date creationDate, final boolean preserveDate, final AbstractPhotoSyncTransferClient.UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final SendListener sendListener) {
		// A cancel requested before the upload starts skips this upload without any listener call
		// and clears the flag, so the next upload runs normally.
		if (_cancel) {
			_cancel = false;
			return;
		}
		
		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
				new Thread(new Runnable() {
					public void run() {
						// uploadFileMac holds filename, the final name; the temporary name is the
						// prefix followed by it.
						final String uploadFileMac = filename;
						// With renaming on and prefix "__", localpath "/photos" and filename "a.jpg" give
						// "/photos/__a.jpg" before the path is built and URL-encoded.
						final String fileName = urlEncode(buildAbsolutePath(localpath+"/"+(canRename() ? getTemporaryFilePrefix() : "")+filename, false));
						// The stream goes into the shared field the callback reads.
						uploadInputStream = fis;
						SFTPUploadListener libListener = new SFTPUploadListener() {
							@Override
							public int onUpload(byte[] buffer) {
								// Returning -1 stops the libssh2 upload when the buffer is missing
								// or cancel() was called.
								if (buffer == null || _cancel) {
									return -1;
								}
								int num = 0;
								if (uploadInputStream != null) {
									try {
										// read() returns -1 at the end of the stream; that value
										// is passed back as is after the stream is closed below.
										num = uploadInputStream.read(buffer);
									} catch (IOException e) {
										try {
											uploadInputStream.close();
											uploadInputStream = null;
										} catch (IOException ex) {
											uploadInputStream = null;
										}
									}
								}
								
								// End of data (or nothing read) closes the stream; a failed close
								// drops the reference.
								if (num <= 0 && uploadInputStream!=null) {
									try {
										uploadInputStream.close();
									} catch (IOException e) {
										uploadInputStream = null;
									}
								}

								return num;
							}
							
							@Override
							public void onProgress(long transferredBytes) {
								// Progress is the fraction of fileLen sent: 512 of 2048 bytes
								// gives 0.25, and with fileLen 0 it stays 0.
								double progress = 0;
								double total = fileLen*1.0;
								double uploaded = transferredBytes*1.0;
								
								if (total>0) {
									progress = uploaded / total;
								}
								
								if (changeListener != null)
									changeListener.onChange(progress);
							}
						};
						// Session problems are reported straight from the worker thread with a
						// null media file, while the later outcomes are posted to the main looper.
						int errorCode;
						if (getEncoding().equals("UTF-8")) {
							long sftpSession = getSFTP();
							if (sftpSession >= -9 && sftpSession <= 0) {
								if (listener != null) {
									listener.onFileUploadFailure(null, (int)sftpSession, getSFTPSessionError());
								}
								return;
							}

							// creationDate becomes Unix seconds for libssh2 (e.g. 1 500 ms gives
							// 1) and preserveDate 1 or 0; creationDate must not be null on this
							// path.
							errorCode = libSSH2.libssh2_upload_file(getSFTP(), fileName, libListener, creationDate.getTime() / 1000L, preserveDate? 1 : 0);
						} else {
							try {
								long sftpSession = getSFTP();
								if (sftpSession >= -9 && sftpSession <= 0) {
									if (listener != null) {
										listener.onFileUploadFailure(null, (int)sftpSession, getSFTPSessionError());
									}
									return;
								}
								errorCode = libSSH2.libssh2_upload_file_b(getSFTP(), fileName.getBytes(getEncoding()), libListener, creationDate.getTime() / 1000L, preserveDate? 1 : 0);
							} catch (UnsupportedEncodingException e) {
								long sftpSession = getSFTP();
								if (sftpSession >= -9 && sftpSession <= 0) {
									if (listener != null) {
										listener.onFileUploadFailure(null, (int)sftpSession, getSFTPSessionError());
									}
									return;
								}
								errorCode = libSSH2.libssh2_upload_file(getSFTP(), fileName, libListener, creationDate.getTime() / 1000L, preserveDate? 1 : 0);
							}  
						}
						// A cancel that arrives during the transfer sends even a libssh2 success
						// into the failure branch, which deletes the written file.
						if (errorCode == 0 && !_cancel) {
							if (canRename()) {
								// The file was uploaded as the prefix plus the name and is renamed here.
								// If the rename fails, the final name is deleted and the rename is
								// tried once more. Every outcome, including a second failure,
								// reports success under the final name.
								renameFile(localpath, getTemporaryFilePrefix()+uploadFileMac, uploadFileMac, new RenameFileListener() {
									@Override
									public void onRenameFileSuccess(int statusCode, String statusText) {
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												addFileToFolderCache(localpath, uploadFileMac, fileLen);
												if (listener != null) {
													listener.onFileUploadSuccess(uploadFileMac, 0, "success");
												}
											}
										});
									}
									
									@Override
									public void onRenameFileFailure(int statusCode, String statusText) {
										deleteFile(localpath, uploadFileMac, true, new DeleteFileListener() {
											@Override
											public void onDeleteFileSuccess(int statusCode, String statusText) {
												renameFile(localpath, getTemporaryFilePrefix()+uploadFileMac, uploadFileMac, new RenameFileListener() {
													@Override
													public void onRenameFileSuccess(int statusCode, String statusText) {
														new Handler(Looper.getMainLooper()).post(new Runnable() {
															public void run() {
																addFileToFolderCache(localpath, uploadFileMac, fileLen);
																if (listener != null) {
																	listener.onFileUploadSuccess(uploadFileMac, 0, "success");
																}
															}
														});
													}
													
													@Override
													public void onRenameFileFailure(int statusCode,
															String statusText) {
														Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Cannot rename uploaded file from %1$s to %2$s in %3$s", getTemporaryFilePrefix()+uploadFileMac, uploadFileMac, localpath));
														new Handler(Looper.getMainLooper()).post(new Runnable() {
															public void run() {
																addFileToFolderCache(localpath, uploadFileMac, fileLen);
																if (listener != null) {
																	listener.onFileUploadSuccess(uploadFileMac, 0, "success");
																}
															}
														});
													}
												});
											}
											
											@Override
											public void onDeleteFileFailure(int statusCode,
													String statusText) {
												Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Cannot rename uploaded file from %1$s to %2$s in %3$s", getTemporaryFilePrefix()+uploadFileMac, uploadFileMac, localpath));
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														addFileToFolderCache(localpath, uploadFileMac, fileLen);
														if (listener != null) {
															listener.onFileUploadSuccess(uploadFileMac, 0, "success");
														}
													}
												});
											}
										});
									}
								});
							} else {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										addFileToFolderCache(localpath, uploadFileMac, fileLen);
										if (listener != null) {
											listener.onFileUploadSuccess(uploadFileMac, 0, "success");
										}
									}
								});
								
							}
						} else {
							// Failure: the file left behind (temporary or final name, depending on
							// canRename()) is deleted, and failure is reported whether or not the
							// delete worked.
							Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Upload error %1$d uploading %2$s to %3$s", errorCode, filename, localpath));
							final int errorRes = errorCode;
							deleteFile(localpath, canRename() ? getTemporaryFilePrefix()+uploadFileMac : uploadFileMac, true, new DeleteFileListener() {
								@Override
								public void onDeleteFileSuccess(int statusCode,
										String statusText) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											if (listener != null) {
												listener.onFileUploadFailure(mediaFile, errorRes, "Could not upload file!");
											}
										}
									});
								}
								
								@Override
								public void onDeleteFileFailure(int statusCode,
										String statusText) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											if (listener != null) {
												listener.onFileUploadFailure(mediaFile, errorRes, "Could not upload file!");
											}
										}
									});
								}
							});
						}
					}
				}).start();
			}
		} else {
			synchronized (FTPRESTClient.class) {
				// The FTP upload runs through oneAtATime, so it does not use the curl handle at
				// the same time as another worker of this client.
				new Thread(oneAtATime(new Runnable() {
					public void run() {
						// serverPath keeps the target folder for the size check and the cleanup
						// after the transfer.
						String serverPath = localpath;
						collectSystemDataIfNecessary();
						String uploadFileMac = filename;
						// With _directory "photos", localpath "trip", prefix "." and renaming on,
						// "a.jpg" is sent to "/photos/trip/.a.jpg".
						String fileName = urlEncode(buildLocalPath(localpath+"/"+(canRename() ? getTemporaryFilePrefix() : "")+filename, false));
						String url = buildCompletePath(fileName);
						long h = getHandle();
						boolean success = false;
						if (h != 0) {							
							setAdditionalOptions(h);
							// CURLOPT_URL
							try {
								Curl.curl_setopt(h, 10002, url.getBytes(getEncoding()));
							} catch (UnsupportedEncodingException e1) {
								Curl.curl_setopt(h, 10002, url);
							}

							// CURLOPT_UPLOAD, CURLOPT_TRANSFERTEXT, CURLOPT_FTP_CREATE_MISSING_DIRS
							Curl.curl_setopt(h, 46, 1L);
							Curl.curl_setopt(h, 53, 0L);
							Curl.curl_setopt(h, 110, 1L);
							// CURLOPT_INFILESIZE / CURLOPT_INFILESIZE_LARGE
							if (fileLen < Integer.MIN_VALUE)
								Curl.curl_setopt(h, 14, fileLen);
							else
								Curl.curl_setopt(h, 30115, fileLen);
							setFTPMode(_mode, h);
							if (_password.length()>0) {
								// CURLOPT_USERPWD
								Curl.curl_setopt(h, 10005, String.format("%1$s:%2$s", _username, _password));
							}
							// The stream is put into the field the read callback uses just before
							// the callback is installed.
							uploadInputStream = fis;
							// CURLOPT_READFUNCTION
							Curl.curl_setopt(h, 20012, new Curl.Read() {
								@Override
								public int callback(byte[] buffer) {
									// Returning 0 tells curl there is no more data, so a cancel
									// ends the upload early.
									if (buffer == null || _cancel) {
										Log.v(TAG, "empty buffer or cancel called");
										return 0;
									}
									int num = 0;
									if (uploadInputStream != null) {
										try {
											num = uploadInputStream.read(buffer);
										} catch (IOException e) {
											Logger.getLogger(FTPRESTClient.TAG).error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "FTP transfer error: "));
											try {
												uploadInputStream.close();
												uploadInputStream = null;
											} catch (IOException ex) {
												uploadInputStream = null;
											}
										}
									}
									// End of data (or nothing read) closes the stream; a failed
									// close drops the reference.
									if (num <= 0 && uploadInputStream!=null) {
										try {
											uploadInputStream.close();
										} catch (IOException e) {
											uploadInputStream = null;
										}
									}
									return num;
								}
							});
							// CURLOPT_NOPROGRESS
							Curl.curl_setopt(h, 43, 0L);

							// CURLOPT_PROGRESSFUNCTION
							Curl.curl_setopt(h, 20056, new Curl.Progress() {
								@Override
								public int callback(double dltotal, double dlnow,
										double ultotal, double ulnow) {
									double progress = 0;
									// curl reports byte counts: 3 MB sent of 12 MB gives 0.25; a
									// total of 0 gives 0.
									if (ultotal>0) {
										progress = ulnow / ultotal;
									}
									if (changeListener != null)
										changeListener.onChange(progress);
									// Returning 0 lets the transfer continue; a non-zero value
									// would make curl abort.
									return 0;
								}
							});
							String detailed;
							// Code and text are taken from this request's reply lines right after
							// the failed transfer, before another request clears sentHeaders.
							if (!Curl.curl_perform(h)) {
								_statusCode = getStatusCode();
								_statusText = getStatusMessage();
								// CURLINFO_RESPONSE_CODE
								Logger.getLogger(FTPRESTClient.TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Error transferring file %1$s %2$s %3$s", url, Curl.curl_getinfo(h, 2097154), _statusText));
								detailed = "";
								success = false;
							} else {
								success = true;
								// CURLINFO_TOTAL_TIME, _NAMELOOKUP_TIME, _CONNECT_TIME, _STARTTRANSFER_TIME, _REDIRECT_TIME
								detailed = "=====getinfo=====\n";
							     detailed += "total_time: "+Curl.curl_getinfo(h, 3145731)+"\n";
							    detailed += "namelookup_time: "+Curl.curl_getinfo(h, 3145732)+"\n";
							      detailed += "connect_time: "+Curl.curl_getinfo(h, 3145733)+"\n";
							      detailed += "starttransfer_time: "+Curl.curl_getinfo(h, 3145745)+"\n";
							      detailed += "redirect_time: "+Curl.curl_getinfo(h, 3145747)+"\n";
							}
							Log.d(TAG, detailed);
							Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("%1$ssuccessful transferred %2$s with length %3$d", success? "" : "un", url, fileLen));
							cleanup(h);
							if (success) {
								// With renaming on, the temporary file is renamed (over FTP
								// renameFile first deletes an existing file under the final name),
								// then the date may be set and the size on the server is compared
								// with fileLen.
								if (canRename()) {
									final String uploadFileMac2 = uploadFileMac;
									final String serverPath2 = serverPath;
									renameFile(localpath, getTemporaryFilePrefix()+uploadFileMac, uploadFileMac, new RenameFileListener() {
										@Override
										public void onRenameFileSuccess(int statusCode, String statusText) {
											Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("successfully renamed %1$s to %2$s", getTemporaryFilePrefix()+uploadFileMac2, uploadFileMac2));
											addFileToFolderCache(localpath, uploadFileMac2, fileLen);
											// The date is set only when the caller asks to keep it
											// and no date change has failed on this connection
											// (_changeDateWorking).
											if (_changeDateWorking && preserveDate) {
												// The creation date is written as 14 digits,
												// yyyyMMddHHmmss, in UTC.
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
												sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
												final String currentDateandTimeFTP = sdf.format(creationDate);
												changeDateForFile(localpath, filename, currentDateandTimeFTP, new ChangeDateListener() {
													@Override
													public void onChangeDateSuccess(int statusCode, String statusText) {
														Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("successfully changed file date to %1$s", currentDateandTimeFTP));
														fileInfoForPath(serverPath2, uploadFileMac2, false, new FileInfoForPathListener() {
															@Override
															public void onFileInfoSuccess(
																	FTPFile ftpFile) {
																// The upload counts only if the server reports
																// exactly fileLen bytes; a missing file, another
																// size or a failed lookup (which fileInfoForPath
																// reports as null) deletes the final file and
																// reports 404.
																if (ftpFile != null && ftpFile.getLength() == fileLen) {
																	if (listener != null) {
																		listener.onFileUploadSuccess(uploadFileMac2, 0, "success");
																	}
																} else {
																	deleteTempfileAfterUnsuccessfulUpload(serverPath2, uploadFileMac2, mediaFile, 404, String.format("%1$s wasn't written correctly and is empty", uploadFileMac2), listener);
																}
															}
															
															@Override
															public void onFileInfoFailure(int statusCode,
																	String statusText) {
																deleteTempfileAfterUnsuccessfulUpload(serverPath2, uploadFileMac2, mediaFile, _statusCode, _statusText, listener);
															}
														});
													}
													
													@Override
													public void onChangeDateFailure(int statusCode, String statusText) {
														// A failed date change still leads to the size
														// check; only _changeDateWorking keeps the failure.
														Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("could not change file date to %1$s", currentDateandTimeFTP));
														fileInfoForPath(serverPath2, uploadFileMac2, false, new FileInfoForPathListener() {
															@Override
															public void onFileInfoSuccess(
																	FTPFile ftpFile) {
																if (ftpFile != null && ftpFile.getLength() == fileLen) {
																	if (listener != null) {
																		listener.onFileUploadSuccess(uploadFileMac2, 0, "success");
																	}
																} else {
																	deleteTempfileAfterUnsuccessfulUpload(serverPath2, uploadFileMac2, mediaFile, 404, String.format("%1$s wasn't written correctly and is empty", uploadFileMac2), listener);
																}
															}
															
															@Override
															public void onFileInfoFailure(int statusCode,
																	String statusText) {
																deleteTempfileAfterUnsuccessfulUpload(serverPath2, uploadFileMac2, mediaFile, _statusCode, _statusText, listener);
															}
														});
													}
												});
											} else {
												fileInfoForPath(serverPath2, uploadFileMac2, false, new FileInfoForPathListener() {
													@Override
													public void onFileInfoSuccess(
															FTPFile ftpFile) {
														if (ftpFile != null && ftpFile.getLength() == fileLen) {
															if (listener != null) {
																listener.onFileUploadSuccess(uploadFileMac2, 0, "success");
															}
														} else {
															deleteTempfileAfterUnsuccessfulUpload(serverPath2, uploadFileMac2, mediaFile, 404, String.format("%1$s wasn't written correctly and is empty", uploadFileMac2), listener);
														}
													}
													
													@Override
													public void onFileInfoFailure(int statusCode,
															String statusText) {
														deleteTempfileAfterUnsuccessfulUpload(serverPath2, uploadFileMac2, mediaFile, _statusCode, _statusText, listener);
													}
												});
											}
										}
										
										@Override
										public void onRenameFileFailure(int statusCode, String statusText) {
											// The rename failed, so the file stays under its prefixed
											// name and the cache records that name.
											addFileToFolderCache(localpath, canRename() ? getTemporaryFilePrefix()+filename : filename, fileLen);
											// The date is set on the prefixed name, which still
											// exists after the failed rename, and success is
											// reported under that name without a size check.
											if (_changeDateWorking && preserveDate) {
												Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("couldn't rename %1$s to %2$s", getTemporaryFilePrefix()+uploadFileMac2, uploadFileMac2));
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
												sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
												final String currentDateandTimeFTP = sdf.format(creationDate);
												changeDateForFile(localpath, canRename() ? getTemporaryFilePrefix()+filename : filename, currentDateandTimeFTP, new ChangeDateListener() {
													@Override
													public void onChangeDateSuccess(int statusCode, String statusText) {
														if (listener != null) {
															listener.onFileUploadSuccess(canRename() ? getTemporaryFilePrefix()+filename : filename, 0, "success");
														}
													}
													
													@Override
													public void onChangeDateFailure(int statusCode, String statusText) {
														if (listener != null) {
															listener.onFileUploadSuccess(canRename() ? getTemporaryFilePrefix()+filename : filename, 0, "success");
														}
													}
												});
											} else {
												if (listener != null) {
													listener.onFileUploadSuccess(uploadFileMac2, 0, "success");
												}
											}
										}
									});
								} else {
									// Without renaming, the file was written under its final name;
									// the date change outcome does not affect the reported
									// success, and no size check follows.
									addFileToFolderCache(localpath, filename, fileLen);
									if (_changeDateWorking && preserveDate) {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
										sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
										final String currentDateandTimeFTP = sdf.format(creationDate);
										changeDateForFile(localpath, filename, currentDateandTimeFTP, new ChangeDateListener() {
											@Override
											public void onChangeDateSuccess(int statusCode, String statusText) {
												if (listener != null) {
													listener.onFileUploadSuccess(uploadFileMac, 0, "success");
												}
											}
											
											@Override
											public void onChangeDateFailure(int statusCode, String statusText) {
												if (listener != null) {
													listener.onFileUploadSuccess(uploadFileMac, 0, "success");
												}
											}
										});
									} else {
										if (listener != null) {
											listener.onFileUploadSuccess(uploadFileMac, 0, "success");
										}
									}
								}
							} else {
								// A failed transfer deletes the partial file under whichever name
								// it was written to and reports the transfer's own error.
								deleteTempfileAfterUnsuccessfulUpload(serverPath, canRename() ? getTemporaryFilePrefix()+filename : filename, mediaFile, _statusCode, _statusText, listener);
							}
						}
					}
				})).start();
			}
		}
	}

	
	/**
	 * Implementation class of a REST client for the FTP protocol (and FTPS/SFTP).
	 *
	 */







	
	
	/**
	 * Predicate class used to check headers for the actual directory
	 */
	protected class DirPredicate implements Predicate {
		@Override
		public boolean evaluate(Object object) {
			String header = (String)object;
			
			// Matches a reply containing 257 followed by a quoted path, e.g. 257 "/home/u" is
			// current directory; pwd takes the path from group 1.
			Pattern pattern = Pattern.compile(".*?257.*?\"(.*?)\".*",Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE|Pattern.UNIX_LINES);
			Matcher matcher = pattern.matcher(header);
			if (matcher.matches()) {
				return true;
			}
			return false;
		}
		
	}

	/**
	 * Predicate class used to check headers for the system type
	 */
	protected class SystemTypePredicate implements Predicate {
		@Override
		public boolean evaluate(Object object) {
			String header = (String)object;
			
			// Matches "215" followed by whitespace and any text, e.g. "215 UNIX Type: L8"; DOTALL
			// lets the whole reply line, line break included, match.
			Pattern pattern = Pattern.compile(".*?215[\\s]+?(.*?)",Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE|Pattern.UNIX_LINES);
			Matcher matcher = pattern.matcher(header);
			if (matcher.matches()) {
				return true;
			}
			return false;
		}
		
	}

	/**
	 * Removes what an upload left behind and then reports the upload's own error, not the delete's
	 * status, whether or not the delete succeeds; a failed delete is only logged.
	 */
	private void deleteTempfileAfterUnsuccessfulUpload(String targetFolder, String filename, final MediaFile mediaFile, int originalStatusCode, String originalStatusText, final AbstractPhotoSyncTransferClient.UploadFileListener listener) {
		deleteFile(targetFolder, filename, true, new DeleteFileListener() {
			@Override
			public void onDeleteFileSuccess(int statusCode, String statusText) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFileUploadFailure(mediaFile, originalStatusCode, originalStatusText);
						}
					}
				});
			}

			@Override
			public void onDeleteFileFailure(int statusCode, String statusText) {
				Logger logger = Logger.getLogger(TAG);
				logger.error(PhotoSyncApp.getApp().getLogInfo() + String.format("Could not delete temporary or incomplete file %1$s in %2$s during cleanup", filename, targetFolder));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFileUploadFailure(mediaFile, originalStatusCode, originalStatusText);
						}
					}
				});
			}
		});
	}

	/**
	 * URL-encodes a path (SFTP paths are returned unchanged)
	 */
	public String urlEncode(String path) {
		// Encodes a path for an FTP URL: URLEncoder encodes "/" and writes spaces as "+", so "%2F"
		// is turned back into "/" and "+" into "%20". E.g. "My Pics/a b.jpg" gives
		// "My%20Pics/a%20b.jpg", while a real "+" was already "%2B" and stays so. An unknown
		// charset yields an empty string.
		if (isSFTP()) {
			return path;
		}
		String encodedPath = "";
		try {
			encodedPath = URLEncoder.encode(path, getEncoding()).replace("%2F", "/").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// path can't be encoded
		}
		return encodedPath;
	}
	
	/**
	 * Sets the mode for FTP transfer
	 * @param mode
	 * @param handle
	 */
	protected void setFTPMode(String mode, long handle) {
		// Automatic and passive set the same option, letting curl try EPSV first; active sends
		// PORT with the default address and turns EPSV off.
		if (mode.equals("automatic")) {
			Curl.curl_setopt(handle, 85, 1L);		// CURLOPT_FTP_USE_EPSV
		} else if (mode.equals("passive")) {
			Curl.curl_setopt(handle, 85, 1L);		// CURLOPT_FTP_USE_EPSV
		} else if (mode.equals("active")) {
			Curl.curl_setopt(handle, 10017, "-"); // CURLOPT_FTPPORT: have system use default IP address
			Curl.curl_setopt(handle, 85, 0L);		// CURLOPT_FTP_USE_EPSV
		}
	}
	
	/**
	 * Sets some default cURL options plus some custom ones
	 */
	protected void setAdditionalOptions(long handle) {
		// Applied first on every FTP request, after getHandle's reset, because the reset drops all
		// earlier options.
		Curl.curl_setopt(handle, 155, TIMEOUT_MS);			// CURLOPT_TIMEOUT_MS
		Curl.curl_setopt(handle, 156, CONNECT_TIMEOUT_MS);	// CURLOPT_CONNECTTIMEOUT_MS
		Curl.curl_setopt(handle, 213, 1L);		// CURLOPT_TCP_KEEPALIVE
		Curl.curl_setopt(handle, 214, 120L);	// CURLOPT_TCP_KEEPIDLE
		Curl.curl_setopt(handle, 215, 60L);		// CURLOPT_TCP_KEEPINTVL

		// USE_SSL "all" requires TLS on both the control and the data connection; with an ftps URL
		// (implicit mode) the connection starts in TLS.
		if (_protocol.equals("ftps")) { // if ftps is selected, require SSL/TLS
			Curl.curl_setopt(handle, 64, 0L);		// do not verify server certificate
			Curl.curl_setopt(handle, 81, 0L);		// do not verify host name
			Curl.curl_setopt(handle, 119, 3L);		// CURLOPT_USE_SSL: all
		}
		Curl.curl_setopt(handle, 75, 0L); 				// CURLOPT_FORBID_REUSE off: allow connection reuse
		if (_verbose) {
			Curl.curl_setopt(handle, 41, 1L);			// enable verbose output
		}
		
		// We register a callback handler which will collect and log each server response header
		sentHeaders.clear();
		Curl.curl_setopt(handle, 20079, new Curl.Write() {
			@Override
			public int callback(byte[] data) {
				if (data == null) {
					// Returning -1 instead of the byte count makes curl abort the request.
					return -1;
				}
				
				// Decoded with the platform default charset, not getEncoding().
				String text = new String(data);

				sentHeaders.add(text);

				if (_verbose) {
					Logger logger = Logger.getLogger(TAG);
					logger.info(PhotoSyncApp.getApp().getLogInfo() + "FTP > " + text);				
					Log.v("FTP > ",text);
				}
				return data.length;
			}
		});
	}
	
	/**
	 * Collects system info of the FTP server (if not already done)
	 */
	protected void collectSystemDataIfNecessary() {
		// Only the first call per client contacts the server; getSystemType returns "UNIX" when
		// nothing matches, so systemType is never empty afterwards.
		if (systemType.length() == 0) {
			systemType = getSystemType();
		}
	}
	
	/**
	 * Retrieves the absolute path (realpath) of the given local path
	 * 
	 */
	public void getRealPath(final String localpath, final RealPathListener listener) {
		// Works over SFTP only; for FTP no request is made and the listener is not called.
		if (isSFTP()) {
			synchronized(FTPRESTClient.class) {
				new Thread(new Runnable() {
					public void run() {
						// The directory path from buildLocalPath, e.g. "./" when no _directory is
						// set, is resolved by the server into an absolute path.
						String url = urlEncode(buildLocalPath(localpath, true));
						long rp_result = 0;
						String rp = null;
						
						if (getEncoding().equals("UTF-8")) {
							rp_result = getSFTP();
							if (rp_result >= -9L && rp_result <= 0L) {
								if (listener != null) {
									listener.onRealPathFailure((int)rp_result, getSFTPSessionError());
								}
								return;
							}
							rp = libSSH2.libssh2_get_realpath(getSFTP(), url);
						} else {
							try {
								rp_result = getSFTP();
								if (rp_result >= -9L && rp_result <= 0L) {
									if (listener != null) {
										listener.onRealPathFailure((int)rp_result, getSFTPSessionError());
									}
									return;
								}
								rp = libSSH2.libssh2_get_realpath_b(getSFTP(), url.getBytes(getEncoding()));
							} catch (UnsupportedEncodingException e) {
								rp_result = getSFTP();
								if (rp_result >= -9L && rp_result <= 0L) {
									if (listener != null) {
										listener.onRealPathFailure((int)rp_result, getSFTPSessionError());
									}
									return;
								}
								rp = libSSH2.libssh2_get_realpath(getSFTP(), url);
							}
						}
						
						final String realPath = rp;
						
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onRealPathSuccess(realPath);
								}
							}
						});
					}
				}).start();
			}
		}
	}
	
	/**
	 * Returns the system type of the FTP server
	 * @return
	 */
	public String getSystemType() {
		// Runs on the caller's thread under the class lock: sends SYST as a QUOTE command on the
		// base folder URL and reads the 215 reply.
		synchronized(FTPRESTClient.class) {
			String url = buildCompletePath(urlEncode(buildLocalPath("", true)));

			long handle = getHandle();
			if (handle != 0) {
				// set additional settings
				setAdditionalOptions(handle);
				Curl.curl_setopt(handle, 10002, url);						// CURLOPT_URL
				Curl.curl_setopt(handle, 46, Boolean.valueOf(false));		// CURLOPT_UPLOAD
				
				ArrayList<String> cmds = new ArrayList<String>();
				cmds.add("SYST");

				Curl.curl_setopt(handle, 10028, cmds.toArray(new String[0]));	// CURLOPT_QUOTE

				setFTPMode(_mode, handle);

				if (_password.length() > 0) {
					Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password));	// CURLOPT_USERPWD
				}

				// The result is not checked; the answer comes only from the reply lines, so a
				// failed request normally ends at the "UNIX" default.
				Curl.curl_perform(handle);

				cleanup(handle);

				// Filtering removes all lines but 215 replies; exactly one of them is needed.
				CollectionUtils.filter(sentHeaders, new SystemTypePredicate());
				
				if (sentHeaders.size() == 1) {
					// The first match in this order wins, so "215 UNIX Type: L8" gives "UNIX", not
					// "TYPE: L8". Matching is case-sensitive, so "215 Windows_NT" fails here and
					// is caught by the lowercase test below.
					String[] types = new String[]{"UNIX", "VMS", "AS/400", "MACOS PETER", "MVS", "NETWARE", "WINDOWS", "OS/2", "OS/400", "TYPE: L8"};
					
					for (int i=0; i<types.length; i++) {
						String typestr = types[i];
						if (sentHeaders.get(0).contains(typestr)) {
							return typestr;
						}
					}
					if (sentHeaders.get(0).toLowerCase().contains("windows")) {
						return "WINDOWS";
					}
				}
			}
			// Default when there is no handle, no or several 215 lines, or no known type.
			return "UNIX";
		}
	}
	
	/**
	 * Connects to the FTP host
	 * @param listener
	 */
	public void connectToHost(final ConnectionListener listener) {
		// Clears any earlier cancel; only SFTP then opens a session, on a worker thread, while FTP
		// gets no request and no callback.
		_cancel = false;
		if (isSFTP()) {
			synchronized(FTPRESTClient.class) {
				new Thread (new Runnable() {
					@Override
					public void run() {
						File keyFile = PhotoSyncApp.getApp().getTemporaryFile("key");
						String keyFilePath = "";
						
						if (_keyFile.length() > 0) {
							try {
								FileUtils.writeStringToFile(keyFile, _keyFile);
								keyFilePath = keyFile.getAbsolutePath();
							} catch (IOException e) {
								Logger logger = Logger.getLogger(TAG);
								logger.error(PhotoSyncApp.getApp().getLogInfo() + "Could not write private key to temporary file!");
								keyFilePath = "";
							}
						}
						
						// Unlike getSFTP, the result is stored in _sftp only on success, so a
						// failure leaves the previous session value in place.
						final long result = libSSH2.libssh2_connect_to_host(_server, _port, _username, _password, keyFilePath);
						
						Log.d(TAG,"key file = " + keyFile.getAbsolutePath());
						if (keyFile.exists()) {
							keyFile.delete();
						}
						
						// Each failure code gets its own message, and the texts for -5 to -9
						// differ from those of getSFTPSessionError; listeners are skipped if
						// cancel() was called before the posted runnable runs.
						if (-1 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "Authentication by key auth failed!");
									}
								}
							});
						} else if (-2 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "Authentication by password failed!");
									}
								}
							});
						} else if (-3 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "Authentication by keyboard-interactive failed!");
									}
								}
							});
						} else if (-4 == result) {
							 new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "No supported authentication methods found!");
									}
								}
							});
						} else if (-5 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "Unknown authentication error!");
									}
								}
							});
						} else if (-6 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "No address info found!");
									}
								}
							});
						} else if (-7 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "No connection socket created!");
									}
								}
							});						
						} else if (-8 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "No connection session created!");
									}
								}
							});						
						} else if (-9 == result) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionFailure((int)result, "Could not establish connection session!");
									}
								}
							});						
						} else {
							// Any other value is taken as an open session and kept for getSFTP to
							// reuse.
							_sftp = result;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null && !_cancel) {
										listener.onConnectionSuccess(result);
									}
								}
							});
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Checks whether the sync client can connect with the given credentials to the remote FTP host
	 * @param listener
	 */
	public void checkLogin(final CheckLoginListener listener) {
		// Login works if PWD succeeds; the reported flag then comes from a rename probe in the
		// root folder "/", and the folder from the PWD reply. A cancel during PWD suppresses both
		// outcomes.
		_cancel = false;
		pwd(new PWDListener() {
			@Override
			public void onPWDSuccess(final String directory) {
				if (!_cancel) {
					canRename("/", new RenameCheckListener() {
						@Override
						public void onRenameCheckResult(boolean result) {
							if (listener != null) {
								listener.onCheckLoginSuccess(result, directory);
							}
						}
					});
				}
			}

			@Override
			public void onPWDFailure(int statusCode, String statusText) {
				if (listener != null && !_cancel) {
					listener.onCheckLoginFailure(statusCode, statusText);
				}
			}
		});
	}
	
	/**
	 * Retrieves the /pwd result for the current working directory
	 * @param listener
	 */
	public void pwd(final PWDListener listener) {
		// Sends PWD as a QUOTE command on the base folder URL and takes the quoted path from the
		// 257 reply; without such a line the folder is empty but success is still reported.
		synchronized(FTPRESTClient.class) {
			new Thread (new Runnable() {
			
				@Override
				public void run() {
						String directory = "";
		
						String localPath = "";
			
						String url = urlEncode(buildLocalPath(localPath, true));
		
						url = buildCompletePath(url);
		
						long handle = getHandle();
						if (handle != 0) {
							
							// set additional settings
							setAdditionalOptions(handle);
			
							Curl.curl_setopt(handle, 10002, url);						// CURLOPT_URL
			
							Curl.curl_setopt(handle, 46, Boolean.valueOf(false));		// CURLOPT_UPLOAD
							
							ArrayList<String> cmds = new ArrayList<String>();
							cmds.add("PWD");
							
							Curl.curl_setopt(handle, 10028, cmds.toArray(new String[0]));		// CURLOPT_QUOTE
							
							setFTPMode(_mode, handle);
							
							if (_password.length() > 0) {
								Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password));	// CURLOPT_USERPWD
							}
							
							boolean cURLResult = Curl.curl_perform(handle);
			
							if (cURLResult) {
								// Keeps only 257 lines; the first of them is matched again with
								// the same pattern to take the path.
								CollectionUtils.filter(sentHeaders, new DirPredicate());
								
								if (sentHeaders.size() > 0) {
									Pattern pattern = Pattern.compile(".*?257.*?\"(.*?)\".*",Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE|Pattern.UNIX_LINES);
									Matcher matcher = pattern.matcher(sentHeaders.get(0));
									if (matcher.matches()) {
										directory = matcher.group(1);
									}
								}
							}
							
							cleanup(handle);
							
							if (cURLResult) {
								final String rootDir = directory;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onPWDSuccess(rootDir);
										}
									}
								});						
							} else {
								// On failure, code and text come from this request's reply lines;
								// they are logged and passed to the listener.
								_statusCode = getStatusCode();
								_statusText = getStatusMessage();
			
								Logger logger = Logger.getLogger(TAG);
								logger.error(PhotoSyncApp.getApp().getLogInfo() + String.format("FTP: Error getting actual directory. code %1$d: %2$s", _statusCode, _statusText));
			
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onPWDFailure(_statusCode, _statusText);
										}
									}
								});
							}
						}
				}
			}).start();
		}
	}
	
	
	


	
	/**
	 * Lists a folder and reports only directories, images and videos. With caching on, a cached
	 * listing is reported at once on the calling thread, and it is the cached list object itself.
	 */
	@Override
	public void loadDirectory(final String localpath, final AbstractFTPRESTClient.LoadDirectoryListener listener) {
		if (_folderCache.containsKey(localpath) && _useCache) {
			if (listener != null)
				listener.onLoadDirectorySuccess(_folderCache.get(localpath));
			return;
		}
		
		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
				new Thread(new Runnable() {
					@Override
					public void run() {
		    			ArrayList<SFTPAttribute> data;
		    			// SFTP lists the absolute path: root, then directory, then localpath.
		    			String path = urlEncode(buildAbsolutePath(localpath, true));
		    			if (getEncoding().equals("UTF-8")) {
		    				long sftp = getSFTP();
		    				if (sftp >= -9 && sftp <= 0) {
		    					if (listener != null)
		    						listener.onLoadDirectoryFailure((int)sftp, getSFTPSessionError());
		    					return;
		    				}
							data = libSSH2.libssh2_load_directory(getSFTP(), path);
		    			} else {
		    				try {
			    				long sftp = getSFTP();
			    				if (sftp >= -9 && sftp <= 0) {
			    					if (listener != null)
			    						listener.onLoadDirectoryFailure((int)sftp, getSFTPSessionError());
			    					return;
			    				}
		    					data = libSSH2.libssh2_load_directory_b(getSFTP(), path.getBytes(getEncoding()));
		    				} catch (UnsupportedEncodingException e) {
			    				long sftp = getSFTP();
			    				if (sftp >= -9 && sftp <= 0) {
			    					if (listener != null)
			    						listener.onLoadDirectoryFailure((int)sftp, getSFTPSessionError());
			    					return;
			    				}
		    					data = libSSH2.libssh2_load_directory(getSFTP(), path);
		    				}
		    			}
		    			
		    			// A null listing from libssh2 yields an empty list reported as success.
		    			final ArrayList<FTPFile> result = new ArrayList<FTPFile>();
		    			if (data != null) {
							for (SFTPAttribute attribute : data) {
								// The entry is built from the SFTP attributes, with localpath as
								// its folder.
								FTPFile f = new FTPFile(serviceConfiguration, localpath, attribute);
								if (f.isDirectory() || f.isImage() || f.isVideo())
									result.add(f);
							}
		    			}
		    			// The cache gets a copy, so the list handed to the listener and the cached
		    			// list are separate objects.
		    			if (_useCache)
		    				_folderCache.put(localpath, new ArrayList<FTPFile>(result));
		    			
		    			new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
				    			// Return results
				    			if (listener != null)
				    				listener.onLoadDirectorySuccess(result);
							}
		    			});
					}
				}).start();
			}
		} else {
			synchronized (FTPRESTClient.class) {
				new Thread(oneAtATime(new Runnable() {
					@Override
					public void run() {
		    			// FTP: the server type has to be known before the listing can be parsed.
		    			collectSystemDataIfNecessary();
						String path = urlEncode(buildLocalPath(localpath, true));
		    			final String url = buildCompletePath(path);
		    			long handle = getHandle();
		    			if (handle != 0) {
							setAdditionalOptions(handle);
			    			try {
								Curl.curl_setopt(handle, 10002, url.getBytes(getEncoding())); // URL
			    			} catch (UnsupportedEncodingException e) {
			    				Curl.curl_setopt(handle, 10002, url);
			    			}
							Curl.curl_setopt(handle, 46, Boolean.valueOf(false)); // no upload
							// LIST is sent as the custom request on the folder URL; its output
							// arrives through the write callback.
							Curl.curl_setopt(handle, 10036, "LIST"); // custom request
							setFTPMode(_mode, handle);
							if (_password.length() > 0) {
								Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password)); // user:password
							}
							
							// The field keeps its content between listings, so it is cleared
							// before the request.
							writeData = "";
							Curl.curl_setopt(handle, 20011, new Curl.Write() { // write callback
								@Override
								public int callback(byte[] data) {
									if (data == null)
										return -1;
									
									// Each chunk is decoded with the configured charset and
									// appended.
									writeData += new String(data, Charset.forName(getEncoding()));
									return data.length;
								}});
							
							boolean success = Curl.curl_perform(handle);

	            			final ArrayList<FTPFile> result = new ArrayList<FTPFile>();
							String info = "";
							if (success) {
				    			if (writeData.length() > 0) {
				    				// We have a write data from the server
				    				List<String> lines = new LinkedList<String>(Arrays.asList(writeData.split("\\n")));
				                    
									// The parser is chosen from systemType (e.g. "UNIX" or
									// "WINDOWS") and the configuration's identifier; preParse
									// prepares the whole list before each remaining line is parsed
									// on its own.
									if(lines.size() > 0) {
										// get the correct parser
										FTPFileEntryParser parser = new DefaultFTPFileEntryParserFactory().createFileEntryParser(new FTPClientConfig(systemType), serviceConfiguration.getConfigurationIdentifier());
				
										// parse the entries
										List<String> files = parser.preParse(lines);
										
										for (String str : files) {
											// parse the single entry
											FTPFile file = parser.parseFTPEntry(str);
				
											// Lines the parser cannot read come back null and are
											// skipped.
											if (file != null) {
												file.setLocalPath(localpath);
												file.determineSyncedState();
												if (file.isDirectory() || file.isImage() || file.isVideo())
													result.add(file);
											}
										}
									}
				    			}
				    			
								// Timing info for the debug log
								info  = "=====getinfo=====\n";
								info += "total_time: " + Curl.curl_getinfo(handle, 3145731) + "\n";
								info += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732) + "\n";
								info += "connect_time: " + Curl.curl_getinfo(handle, 3145733) + "\n";
								info += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745) + "\n";
								info += "redirect_time: " + Curl.curl_getinfo(handle, 3145747) + "\n";
				    			}
                    			
							Log.d(TAG, info);
				    			
		    			cleanup(handle);
		    			
		    			// Only a successful listing is cached.
		    			if (success) {
		    				if (_useCache)
		    					_folderCache.put(localpath, new ArrayList<FTPFile>(result));
			    			new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
					    			// Return results
					    			if (listener != null)
					    				listener.onLoadDirectorySuccess(result);
								}
			    			});
		    			} else {
			    			new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
					    			// Return failure
					    			if (listener != null)
					    				listener.onLoadDirectoryFailure(_statusCode, _statusText);
								}
			    			});
		    			}
                    }
                }
            })).start();
        }
		}
	}

	/**
	 * Blocking variant: runs on the caller's thread under the class lock, throws
	 * RemoteDirectoryLoadException instead of calling a listener, does not consult _folderCache,
	 * and keeps every entry when client-side encryption is on.
	 */
	@Override
	public ArrayList<RemoteFile> loadDirectory(String localpath) throws RemoteDirectoryLoadException {
		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
    			ArrayList<SFTPAttribute> data;
    			String path = urlEncode(buildAbsolutePath(localpath, true));
    			if (getEncoding().equals("UTF-8")) {
    				long sftp = getSFTP();
    				if (sftp >= -9 && sftp <= 0) {
    					// The exception carries the session value as its code string, e.g. "-2",
    					// and getSFTPSessionError's text.
    					throw new RemoteDirectoryLoadException(Long.valueOf(sftp).toString(), getSFTPSessionError());
    				}
					data = libSSH2.libssh2_load_directory(getSFTP(), path);
    			} else {
    				try {
	    				long sftp = getSFTP();
	    				if (sftp >= -9 && sftp <= 0) {
	    					throw new RemoteDirectoryLoadException(Long.valueOf(sftp).toString(), getSFTPSessionError());
	    				}
    					data = libSSH2.libssh2_load_directory_b(getSFTP(), path.getBytes(getEncoding()));
    				} catch (UnsupportedEncodingException e) {
	    				long sftp = getSFTP();
	    				if (sftp >= -9 && sftp <= 0) {
	    					throw new RemoteDirectoryLoadException(Long.valueOf(sftp).toString(), getSFTPSessionError());
	    				}
    					data = libSSH2.libssh2_load_directory(getSFTP(), path);
    				}
    			}
    			
    			ArrayList<RemoteFile> result = new ArrayList<RemoteFile>();
    			if (data != null) {
					for (SFTPAttribute attribute : data) {
						FTPFile f = new FTPFile(serviceConfiguration, localpath, attribute);
						if (f.isDirectory() || f.isImage() || f.isVideo()
								// encrypted names tell no type here: the browser filters them once they are decrypted
								|| com.elsavo.photosync.encryption.PlainCallsKt.usesClientSideEncryption(serviceConfiguration))
							result.add(f);
					}
    			}
    			return result;
        	}
		} else {
			synchronized (FTPRESTClient.class) {
				// If no curl handle can be made, an empty list is returned.
				ArrayList<RemoteFile> result = new ArrayList<RemoteFile>();
    			collectSystemDataIfNecessary();
    			String path = urlEncode(buildLocalPath(localpath, true));
    			String url = buildCompletePath(path);
    			long handle = getHandle();
    			if (handle != 0) {
					setAdditionalOptions(handle);
	    			try {
						Curl.curl_setopt(handle, 10002, url.getBytes(getEncoding())); // URL
	    			} catch (UnsupportedEncodingException e) {
	    				Curl.curl_setopt(handle, 10002, url);
	    			}
	    			
					Curl.curl_setopt(handle, 46, Boolean.valueOf(false)); // no upload
					Curl.curl_setopt(handle, 10036, "LIST"); // custom request
        			setFTPMode(_mode, handle);
					if (_password.length() > 0) {
						Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password)); // user:password
					}
					
					writeData = "";
					Curl.curl_setopt(handle, 20011, new Curl.Write() { // write callback
						@Override
						public int callback(byte[] data) {
							if (data == null)
								return -1;
							
							writeData += new String(data, Charset.forName(getEncoding()));
							return data.length;
						}});
					
					if (Curl.curl_perform(handle)) {
		    			if (writeData.length() > 0) {
		    				// We have a write data from the server
		    				List<String> lines = new LinkedList<String>(Arrays.asList(writeData.split("\\n")));
		                    
							if(lines.size() > 0) {
								// get the correct parser
								FTPFileEntryParser parser = new DefaultFTPFileEntryParserFactory().createFileEntryParser(new FTPClientConfig(systemType), serviceConfiguration.getConfigurationIdentifier());
		
								// parse the entries
								List<String> files = parser.preParse(lines);
								
								for (String str : files) {
									// parse the single entry
									FTPFile file = parser.parseFTPEntry(str);
		
									if (file != null) {
										file.setLocalPath(localpath);
										file.determineSyncedState();
										if (file.isDirectory() || file.isImage() || file.isVideo()
												// encrypted names tell no type here: the browser filters them once they are decrypted
												|| com.elsavo.photosync.encryption.PlainCallsKt.usesClientSideEncryption(serviceConfiguration))
											result.add(file);
									}
								}
							}
		    			}
	    			} else {
	    				// The code comes from this request's reply lines, with curl's error number
	    				// as fallback.
	    				throw new RemoteDirectoryLoadException(Integer.valueOf(getStatusCode()).toString(), getStatusMessage());
	    			}
					
					
					// Timing info for the debug log
					String info  = "=====getinfo=====\n";
					info += "total_time: " + Curl.curl_getinfo(handle, 3145731) + "\n";
					info += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732) + "\n";
					info += "connect_time: " + Curl.curl_getinfo(handle, 3145733) + "\n";
					info += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745) + "\n";
					info += "redirect_time: " + Curl.curl_getinfo(handle, 3145747) + "\n";
					Log.d(TAG, info);
    			
	    			cleanup(handle);
    			}

    			return result;
			}
		}
	}

	/**
	 * Downloads a remote file into tempfile on a worker thread. Progress is reported from the
	 * transfer thread without a null check, so listener must not be null; the outcome is posted to
	 * the main looper.
	 */
	@Override
	public void downloadRemoteFileToTempfile(final RemoteFile file, final File tempfile, final AbstractPhotoSyncTransferClient.DownloadFileListener listener, final CoroutinesAsyncTask task) {
		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
        		new Thread(new Runnable() {
                    @Override
                    public void run() {
                		// SFTP downloads the absolute path of the file's full path.
                		String path = urlEncode(buildAbsolutePath(file.getFullpath(), false));
                		try {
                			FileOutputStream fos = new FileOutputStream(tempfile);
                			final OutputStream outputStream = fos;
	                		SFTPDownloadListener downloadListener = new SFTPDownloadListener() {
								@Override
								public
								int onDownload(byte[] data) {
		                			// Returning -1 stops the libssh2 transfer when the task is
		                			// cancelled, the data is missing or a write fails.
		                			if (task != null && task.isCancelled())
		                				return -1;
									if (data == null)
										return -1;

	                		        try {
										outputStream.write(data, 0, data.length);
									} catch (IOException e) {
										e.printStackTrace();
										return -1;
									}
	                		        return data.length;
								}

								@Override
								public
								void onProgress(long progress) {
	                				// The total comes from the remote file's known length.
	                				listener.onFileDownloadProgress(file, progress, file.getLength());
								}
	                		};
	                		
	                		int success;

	            			if (getEncoding().equals("UTF-8")) {
	            				long sftp = getSFTP();
	            				if (sftp >= -9 && sftp <= 0) {
	            					// Session errors go to the listener from the worker thread
	            					// with a null file; the opened temp file is closed but kept.
	            					if (listener != null)
	            						listener.onFileDownloadFailure(null, (int)sftp, getSFTPSessionError());
	            					fos.close();
	            					return;
	            				}
								success = libSSH2.libssh2_download_file(getSFTP(), path, downloadListener);
	                		} else {
	        					try {
    	            				long sftp = getSFTP();
    	            				if (sftp >= -9 && sftp <= 0) {
    	            					if (listener != null)
    	            						listener.onFileDownloadFailure(null, (int)sftp, getSFTPSessionError());
    	            					fos.close();
    	            					return;
    	            				}
			            			success = libSSH2.libssh2_download_file_b(getSFTP(), path.getBytes(getEncoding()), downloadListener);
			            		} catch (UnsupportedEncodingException e) {
    	            				long sftp = getSFTP();
    	            				if (sftp >= -9 && sftp <= 0) {
    	            					if (listener != null)
    	            						listener.onFileDownloadFailure(null, (int)sftp, getSFTPSessionError());
    	            					fos.close();
    	            					return;
    	            				}
			            			success = libSSH2.libssh2_download_file(getSFTP(), path, downloadListener);
			            		}
	                		}
	                		// A non-negative result counts as success unless the task was
	                		// cancelled meanwhile; all other cases fall through to close and
	                		// delete tempfile and report failure.
	                		if (success >= 0) {
		            			if (task == null || !task.isCancelled()) {
				                	outputStream.close();
				        			new Handler(Looper.getMainLooper()).post(new Runnable() {
					    				@Override
					    				public void run() {
					    					if (listener != null)
					    						listener.onFileDownloadSuccess(file, 0, "success");
					    				}
				        			});

						    		return;
		            			}
	                		}
		                	outputStream.close();
		                	tempfile.delete();
		        			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    				@Override
			    				public void run() {
			    					if (listener != null)
			    						listener.onFileDownloadFailure(file, -1, "Error downloading file");
			    				}
		        			});
                		} catch(FileNotFoundException e) {
		        			// tempfile could not be opened for writing.
		        			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    				@Override
			    				public void run() {
			    					if (listener != null)
			    						listener.onFileDownloadFailure(file, -1, "Temporary file for download not found!");
			    				}
		        			});
	                	} catch (IOException e) {
		        			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    				@Override
			    				public void run() {
			    					if (listener != null)
			    						listener.onFileDownloadFailure(file, -1, "Error closing download file stream!");
			    				}
		        			});
						}
                    }
                }).start();
            }
		} else {
			synchronized (FTPRESTClient.class) {
        		new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	// FTP: the file URL is built from its full path relative to _directory,
                    	// and the shared curl handle is used.
                    	collectSystemDataIfNecessary();
            			long handle = getHandle();
    	                if (handle != 0) {
    	                    try {
    	                        setAdditionalOptions(handle);
    	                		String path = urlEncode(buildLocalPath(file.getFullpath(), false));
    	                		final String url = buildCompletePath(path);
    	                		
            	                try {
									Curl.curl_setopt(handle, 10002, url.getBytes(getEncoding())); // URL
								} catch (UnsupportedEncodingException e) {
	            	                Curl.curl_setopt(handle, 10002, url);
								}
        	                    Curl.curl_setopt(handle, 46, Boolean.valueOf(false)); // no upload
        	                    setFTPMode(_mode, handle);
        	                    if (_password.length() > 0) {
        	                        Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password)); // user:password
        	                    }
            					// tempfile is opened after the options are set; failing to open it
            					// lands in the IOException handler below.
            					OutputStream outputStream = new FileOutputStream(tempfile);
            					final OutputStream os = outputStream;
            					Curl.curl_setopt(handle, 20011, new Curl.Write() { // write callback
        							@Override
        							public int callback(byte[] data) {
    		                			// Returning -1 makes curl abort the transfer with a write
    		                			// error.
    		                			if (task != null && task.isCancelled())
    		                				return -1;
        								if (data == null)
        									return -1;

        		                        try {
        									os.write(data, 0, data.length);
        								} catch (IOException e) {
        									e.printStackTrace();
        									return -1;
        								}
        		                        return data.length;
        							}});
            					// Enable progress callbacks
        					    Curl.curl_setopt(handle, 43, 0L);
        					    
        					    Curl.curl_setopt(handle, 20056, new Curl.Progress() { // progress callback
                                    @Override
                                    public
                                    int callback(double dltotal, double dlnow, double ultotal, double ulnow) {
                                        // dlnow and dltotal are cut to whole bytes; dltotal is 0
                                        // while curl does not know the size.
                                        listener.onFileDownloadProgress(file, Double.valueOf(dlnow).longValue(), Double.valueOf(dltotal).longValue());
										return 0;
                                    }});
        					    String info = "";
        					    boolean success = Curl.curl_perform(handle);
        					    if (success) {
                					if (task == null || !task.isCancelled()) {
                    					outputStream.close();
                    					// Timing info for the debug log
                    					info  = "=====getinfo=====\n";
                    					info += "total_time: " + Curl.curl_getinfo(handle, 3145731) + "\n";
                    					info += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732) + "\n";
                    					info += "connect_time: " + Curl.curl_getinfo(handle, 3145733) + "\n";
                    					info += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745) + "\n";
                    					info += "redirect_time: " + Curl.curl_getinfo(handle, 3145747) + "\n";
                					} else {
    	                    			outputStream.close();
    				                	tempfile.delete();
                					}
                				} else {
        		                	// A failed transfer closes and deletes the partial file.
        		                	outputStream.close();
        		                	tempfile.delete();
        					    }
        					    
        					    Log.d(TAG, info);
        					    
        					    cleanup(handle);
        					    if (success) {
    		        				new Handler(Looper.getMainLooper()).post(new Runnable() {
    			    					@Override
    			    					public void run() {
    			    						if (listener != null)
    			    							listener.onFileDownloadSuccess(file, 0, "success");
    			    					}
    		        				});
        					    } else {
    		        				new Handler(Looper.getMainLooper()).post(new Runnable() {
    			    					@Override
    			    					public void run() {
    			    						if (listener != null)
    			    							listener.onFileDownloadFailure(file, _statusCode, _statusText);
    			    					}
    		        				});
        					    }
    	                    } catch (IOException e) {
    	                    	/* The temp file could not be opened or closed */
    	                    	new Handler(Looper.getMainLooper()).post(new Runnable() {
    	                    		@Override
    	                    		public void run() {
    	                    			if (listener != null)
    	                    				listener.onFileDownloadFailure(file, -1, "Error downloading file");
    	                    		}
    	                    	});
    	                    }
    	                }
                    }
                }).start();
            }
		}
	}
	
	@Override
	public void cancel(int type) {
		// 100 is the preview operation, which runs on its own thread
		if (type != 100) {
			cancel();
 		} else {
   			Log.v(TAG, "CANCEL called: " + currentPreviewOperation);
   			// The thread is looked up by the id in currentPreviewOperation; interrupt() sets its
   			// interrupt flag, and a thread sleeping in createFullScreenPreview's wait loop gets an
   			// InterruptedException there.
   			Thread currentPreviewTask = getThread(currentPreviewOperation);
   			if (currentPreviewTask != null && currentPreviewTask.isAlive()) {
   				currentPreviewTask.interrupt();
   			}
		}
	}




	/**
	 * Downloads a whole file for the full-screen view into a new temporary file and runs
	 * processFileForFullScreenPreview on it. Preview downloads run one after another: each new
	 * thread checks every 100 ms until the previous preview thread has ended.
	 */
	@Override
	public void createFullScreenPreview(final RemoteFile file, final AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener listener, final CoroutinesAsyncTask task) {
		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
				final File tempfile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
				Thread previewThread = new Thread(new Runnable() {
					public void run() {
						final Thread prevThread = getThread(currentPreviewOperation);
						// No earlier preview thread, or the stored id is this thread's own, so
						// there is nothing to wait for.
						if (prevThread == null || prevThread.getId() == Thread.currentThread().getId()) {
							// Nothing to do
						} else {
							while (prevThread.isAlive()) {
								try {
									Log.v(TAG, "Wait until thread " + prevThread.getId() + " is finished");
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// From here on cancel(100) targets this thread.
						currentPreviewOperation = Thread.currentThread().getId();
						String fullFileName = urlEncode(buildAbsolutePath(file.getFullpath(), false));
						try {
							OutputStream out = new FileOutputStream(tempfile);
							SFTPDownloadListener sftpListener = new SFTPDownloadListener() {
								@Override
								public void onProgress(final long curr) {
									// listener must not be null here, as progress is reported
									// without a check.
									listener.onFileDownloadProgress(file, curr, file.getLength());
								}

								@Override
								public int onDownload(byte[] data) {
									if (data == null) {
										return -1;
									}

									try {
										if (task != null && task.isCancelled()) {
											return -1;
										} else {
											out.write(data, 0, data.length);
										}
									} catch (IOException e) {
										e.printStackTrace();
										return -1;
									}

									return data.length;
								}
							};

							int result = -1;
							if (getEncoding().equals("UTF-8")) {
								long sftp = getSFTP();
								if (sftp >= -9 && sftp <= 0) {
									if (listener != null) {
										listener.onFileDownloadFailure(null, (int) sftp, getSFTPSessionError());
									}
									out.close();
									// Each exit removes the thread from the set it was added to
									// with addThread.
									removeThread(Thread.currentThread());
									return;
								}
								result = libSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
							} else {
								try {
									long sftp = getSFTP();
									if (sftp >= -9 && sftp <= 0) {
										if (listener != null) {
											listener.onFileDownloadFailure(null, (int) sftp, getSFTPSessionError());
										}
										out.close();
										removeThread(Thread.currentThread());
										return;
									}
									result = libSSH2.libssh2_download_file_b(getSFTP(), fullFileName.getBytes(getEncoding()), sftpListener);
								} catch (UnsupportedEncodingException e) {
									long sftp = getSFTP();
									if (sftp >= -9 && sftp <= 0) {
										if (listener != null) {
											listener.onFileDownloadFailure(null, (int) sftp, getSFTPSessionError());
										}
										out.close();
										removeThread(Thread.currentThread());
										return;
									}
									result = libSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
								}
							}

							// A negative result or a cancelled task deletes the temp file and
							// reports failure; otherwise the file is processed on this worker
							// thread before success is posted.
							if (result < 0 || (task != null && task.isCancelled())) {
								out.close();
								tempfile.delete();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onFileDownloadFailure(file, -1, "Error downloading file");
										}
									}
								});
							} else {
								out.close();
								processFileForFullScreenPreview(file, tempfile);
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (listener != null) {
											listener.onFileDownloadSuccess(file, 0, "success");
										}
									}
								});
							}
						} catch (FileNotFoundException e) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onFileDownloadFailure(file, -1, "Temporary file for download not found!");
									}
								}
							});
						} catch  (IOException e) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onFileDownloadFailure(file, -1, "Error closing download file stream!");
									}
								}
							});
						}

						removeThread(Thread.currentThread());
					}
				});
				addThread(previewThread);
				previewThread.start();
			}
		} else {
			synchronized (FTPRESTClient.class) {
				final File tempfile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
				Thread previewThread = new Thread(new Runnable() {
					public void run() {
						final Thread prevThread = getThread(currentPreviewOperation);
						if (prevThread == null || prevThread.getId() == Thread.currentThread().getId()) {
							// Nothing to do
						} else {
							while (prevThread.isAlive()) {
								try {
									Log.v(TAG, "Wait until thread " + prevThread.getId() + " is finished");
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						currentPreviewOperation = Thread.currentThread().getId();
						Log.v(TAG, Thread.currentThread().getId() + " DOWNLOAD: start preview download " + file.getFilename());
						// FTP does the same over the shared curl handle, with the file URL built
						// relative to _directory.
						collectSystemDataIfNecessary();
						long handle = getHandle();
						if (handle != 0L) {
							try {
								setAdditionalOptions(handle);
								String fullFileName = urlEncode(buildLocalPath(file.getFullpath(), false));
								String fullPath = buildCompletePath(fullFileName);
								try {
									Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, fullPath.getBytes(getEncoding()));
								} catch (UnsupportedEncodingException e) {
									Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, fullPath);
								}

								String debugTimingInfo = "";
								boolean result = false;

								Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
								setFTPMode(_mode, handle);
								if (_password.length() > 0) {
									Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
								}

								OutputStream out = new FileOutputStream(tempfile);
								Curl.curl_setopt(handle, 20011 /* CURLOPT_WRITEFUNCTION */, new Curl.Write() {
									@Override
									public int callback(byte[] data) {
										if (data == null) {
											return -1;
										}
										try {
											if (task != null && task.isCancelled()) {
												return -1;
											} else {
												out.write(data, 0, data.length);
											}
										} catch (IOException e) {
											e.printStackTrace();
											return -1;
										}
										return data.length;
									}
								});
								Curl.curl_setopt(handle, 43 /* CURLOPT_NOPROGRESS */, 0L);
								Curl.curl_setopt(handle, 20056 /* CURLOPT_PROGRESSFUNCTION */, new Curl.Progress() {
									@Override
									public int callback(double dltotal, double dlnow, double ultotal, double ulnow) {
										listener.onFileDownloadProgress(file, Double.valueOf(dlnow).longValue(), Double.valueOf(dltotal).longValue());
										return 0;
									}
								});
								result = Curl.curl_perform(handle);
								// A cancel after a successful transfer is handled as failure too,
								// and result is set false so the failure listener runs.
								if (!result || (task != null && task.isCancelled())) {
									// Delete file in case the download was canceled
									out.close();
									tempfile.delete();
									result = false;
								} else {
									out.close();
									processFileForFullScreenPreview(file, tempfile);

									debugTimingInfo += "=====getinfo=====\n";
									debugTimingInfo += "total_time: " + Curl.curl_getinfo(handle, 3145731 /* CURLINFO_TOTAL_TIME */) + "\n";
									debugTimingInfo += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732 /* CURLINFO_NAMELOOKUP_TIME */) + "\n";
									debugTimingInfo += "connect_time: " + Curl.curl_getinfo(handle, 3145733 /* CURLINFO_CONNECT_TIME */) + "\n";
									debugTimingInfo += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745 /* CURLINFO_STARTTRANSFER_TIME */) + "\n";
									debugTimingInfo += "redirect_time: " + Curl.curl_getinfo(handle, 3145747 /* CURLINFO_REDIRECT_TIME */) + "\n";
								}
								Log.d(TAG, debugTimingInfo);

								cleanup(handle);

								if (result) {
									Log.v(TAG, Thread.currentThread().getId() + " DOWNLOAD: end preview download " + file.getFilename());
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											if (listener != null) {
												listener.onFileDownloadSuccess(file, 0, "success");
											}
										}
									});
								} else {
									Log.v(TAG, Thread.currentThread().getId() + " DOWNLOAD: canceled preview download " + file.getFilename());
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											if (listener != null) {
												listener.onFileDownloadFailure(file, _statusCode, _statusText);
											}
										}
									});
								}
							} catch (IOException e) {
							}
						}
						removeThread(Thread.currentThread());
					}
				});
				previewThread.start();
				addThread(previewThread);
			}
		}
	}

	/**
	 * Returns a small preview Bitmap by downloading only about the first 64 KB of the file and
	 * decoding that; null on cancel, session error or empty data. Runs on the caller's thread
	 * under the class lock.
	 */
	@Override
	public Bitmap readExifThumbnail(final RemoteFile file, final CoroutinesAsyncTask task) {
		if (task != null && task.isCancelled()) {
			return null;
		}

		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
				String fullFileName = urlEncode(buildAbsolutePath(file.getFullpath(), false));
				File tempfile = PhotoSyncApp.getApp().getTemporaryFile("jpg");
				// The counter is a field shared by both branches and is reset on each call.
				previewDownloadCounter = 0L;

				try {
					OutputStream out = new FileOutputStream(tempfile);
					SFTPDownloadListener sftpListener = new SFTPDownloadListener() {
						@Override
						public void onProgress(final long curr) {
						}

						@Override
						public int onDownload(byte[] data) {
							if (task != null && task.isCancelled()) {
								return -1;
							}
							if (data == null) {
								return -1;
							}
							try {
								out.write(data, 0, data.length);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// With 16 384-byte chunks, after the fifth chunk the count is 81 920 >
							// 65 536 and the download stops; all five chunks have already been
							// written.
							previewDownloadCounter = previewDownloadCounter + data.length;
							if (previewDownloadCounter > 65536L) {
								// Stop the download once more than 64 KB have been received
								return -1;
							}
							return data.length;
						}
					};

					if (getEncoding().equals("UTF-8")) {
						long sftp = getSFTP();
						if (sftp >= -9 && sftp <= 0) {
							return null;
						}
						// The result is not used: stopping at the cap ends the transfer early on
						// purpose, and the file length decides what is decoded.
						libSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
					} else {
						try {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							libSSH2.libssh2_download_file_b(getSFTP(), fullFileName.getBytes(getEncoding()), sftpListener);
						} catch (UnsupportedEncodingException e) {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							libSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
						}
					}

					if (task != null && task.isCancelled()) {
						// Delete file in case the download was canceled
						out.close();
						tempfile.delete();
						return null;
					} else {
						out.close();
					}

					// An empty file (nothing received) gives null.
					if (tempfile.length() > 0) {
						// a client-side encrypted file is decrypted in place (left as it is when it cannot be, e.g. cut off at the cap)
						if (serviceConfiguration != null) com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor.Companion.decryptFileIfNecessary(tempfile, serviceConfiguration);
						// Length is checked after decryption. Below 65 536 bytes the file arrived
						// whole and decodeFile gets the 350 parameter; a cut-off download holds
						// more, and a file of exactly 65 536 bytes is not cut off but also takes
						// the progressive branch.
						if (tempfile.length() < 65536L) {
							// Whole file was received, decode as standard image
							Bitmap decodedImage = BitmapUtil.decodeFile(tempfile, 350, false);
							tempfile.delete();
							return decodedImage;
						} else {
							// Only the first part was received, decode it as progressive image
							FileInputStream inputStream = new FileInputStream(tempfile);
							Bitmap decodedImage = BitmapUtil.progressiveImage(inputStream);
							inputStream.close();
							tempfile.delete();
							// Fallback to generated preview if nothing could be decoded and we have WIFI
							if (decodedImage == null) {
								if (PhotoSyncApp.getApp().isWifi()) {
									return generateThumbnail(file, task);
								}
							}
							return decodedImage;
						}
					} else {
						tempfile.delete();
						return null;
					}
				} catch (FileNotFoundException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Temporary file for download could not be created!");
					return null;
				} catch  (IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Error loading data for temporary preview file!");
					return null;
				}
			}
		} else {
			synchronized (FTPRESTClient.class) {
				// FTP works the same way over curl; here the counter is raised before the chunk is
				// written.
				collectSystemDataIfNecessary();
				long handle = getHandle();
				if (handle != 0L) {
					try {
						setAdditionalOptions(handle);

						String fullFileName = urlEncode(buildLocalPath(file.getFullpath(), false));
						String fullPath = buildCompletePath(fullFileName);
						try {
							Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, fullPath.getBytes(getEncoding()));
						} catch (UnsupportedEncodingException e) {
							Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, fullPath);
						}
						Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
						setFTPMode(_mode, handle);

						if (_password.length() > 0) {
							Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
						}

						File tempfile = PhotoSyncApp.getApp().getTemporaryFile("jpg");
						final OutputStream out = new FileOutputStream(tempfile);
						previewDownloadCounter = 0L;
						Curl.curl_setopt(handle, 20011 /* CURLOPT_WRITEFUNCTION */, new Curl.Write() {
							@Override
							public int callback(byte[] data) {
								if (task != null && task.isCancelled()) {
									return -1;
								}
								if (data == null) {
									return -1;
								}
								previewDownloadCounter = previewDownloadCounter + data.length;
								try {
									out.write(data, 0, data.length);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Returning -1 instead of the chunk size aborts the curl transfer
								// once the cap is passed.
								if (previewDownloadCounter > 65536L) {
									// Stop the download once more than 64 KB have been received
									return -1;
								}
								return data.length;
							}
						});

						// The result is not used: stopping at the cap reports failure, yet the
						// file holds usable data.
						Curl.curl_perform(handle);
						out.close();
						cleanup(handle);

						if (task != null && task.isCancelled()) {
							// Delete file in case the download was canceled
							tempfile.delete();
						}

						// A cancelled download was deleted above, so its length is 0 and null is
						// returned.
						if (tempfile.length() > 0) {
							// a client-side encrypted file is decrypted in place (left as it is when it cannot be, e.g. cut off at the cap)
							if (serviceConfiguration != null) com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor.Companion.decryptFileIfNecessary(tempfile, serviceConfiguration);
							if (tempfile.length() < 65536L) {
								// Whole file was received, decode as standard image
								Bitmap decodedImage = BitmapUtil.decodeFile(tempfile, 350, false);
								tempfile.delete();
								return decodedImage;
							} else {
								// Only the first part was received, decode it as progressive image
								FileInputStream inputStream = new FileInputStream(tempfile);
								Bitmap decodedImage = BitmapUtil.progressiveImage(inputStream);
								inputStream.close();
								tempfile.delete();
								// Fallback to generated preview if nothing could be decoded and we have WIFI
								if (decodedImage == null) {
									if (PhotoSyncApp.getApp().isWifi()) {
										return generateThumbnail(file, task);
									}
								}
								return decodedImage;
							}
						} else {
							tempfile.delete();
							return null;
						}
					} catch (IOException e) {
						return null;
					}
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Fallback of readExifThumbnail on Wi-Fi: downloads the whole file with no size cap and
	 * decodes it with decodeFile and the 350 parameter.
	 */
	private Bitmap generateThumbnail(final RemoteFile file, final CoroutinesAsyncTask task) {
		if (task != null && task.isCancelled()) {
			return null;
		}

		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
				String fullFileName = urlEncode(buildAbsolutePath(file.getFullpath(), false));
				File tempfile = PhotoSyncApp.getApp().getTemporaryFile("jpg");
				try {
					OutputStream out = new FileOutputStream(tempfile);
					SFTPDownloadListener sftpListener = new SFTPDownloadListener() {
						@Override
						public void onProgress(final long curr) {
						}

						@Override
						public int onDownload(byte[] data) {
							if (task != null && task.isCancelled()) {
								return -1;
							}
							if (data == null) {
								return -1;
							}
							try {
								out.write(data, 0, data.length);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// A write error is only printed; the chunk is still acknowledged, so
							// the download continues.
							return data.length;
						}
					};

					if (getEncoding().equals("UTF-8")) {
						long sftp = getSFTP();
						if (sftp >= -9 && sftp <= 0) {
							return null;
						}
						libSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
					} else {
						try {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							libSSH2.libssh2_download_file_b(getSFTP(), fullFileName.getBytes(getEncoding()), sftpListener);
						} catch (UnsupportedEncodingException e) {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							libSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
						}
					}

					if (task != null && task.isCancelled()) {
						// Delete file in case the download was canceled
						out.close();
						tempfile.delete();
						return null;
					} else {
						out.close();
					}

					if (tempfile.length() > 0) {
						// a client-side encrypted file is decrypted in place (left as it is when it cannot be, e.g. cut off at the cap)
						if (serviceConfiguration != null) com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor.Companion.decryptFileIfNecessary(tempfile, serviceConfiguration);
						// Return the image as a bitmap
						Bitmap decodedImage = BitmapUtil.decodeFile(tempfile, 350, false);
						tempfile.delete();
						return decodedImage;
					} else {
						tempfile.delete();
						return null;
					}
				} catch (FileNotFoundException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Temporary file for download could not be created!");
					return null;
				} catch  (IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Error loading data for temporary preview file!");
					return null;
				}
			}
		} else {
			synchronized (FTPRESTClient.class) {
				collectSystemDataIfNecessary();
				long handle = getHandle();
				if (handle != 0L) {
					try {
						setAdditionalOptions(handle);

						String fullFileName = urlEncode(buildLocalPath(file.getFullpath(), false));
						String fullPath = buildCompletePath(fullFileName);
						try {
							Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, fullPath.getBytes(getEncoding()));
						} catch (UnsupportedEncodingException e) {
							Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, fullPath);
						}
						Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
						setFTPMode(_mode, handle);

						if (_password.length() > 0) {
							Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
						}

						File tempfile = PhotoSyncApp.getApp().getTemporaryFile("jpg");
						final OutputStream out = new FileOutputStream(tempfile);
						Curl.curl_setopt(handle, 20011 /* CURLOPT_WRITEFUNCTION */, new Curl.Write() {
							@Override
							public int callback(byte[] data) {
								if (task != null && task.isCancelled()) {
									return -1;
								}
								if (data == null) {
									return -1;
								}
								try {
									out.write(data, 0, data.length);
								} catch (IOException e) {
									e.printStackTrace();
								}
								return data.length;
							}
						});

						// The outcome is judged by the file length below, not by this result.
						Curl.curl_perform(handle);
						out.close();
						cleanup(handle);

						if (task != null && task.isCancelled()) {
							// Delete file in case the download was canceled
							tempfile.delete();
						}

						if (tempfile.length() > 0) {
							// a client-side encrypted file is decrypted in place (left as it is when it cannot be, e.g. cut off at the cap)
							if (serviceConfiguration != null) com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor.Companion.decryptFileIfNecessary(tempfile, serviceConfiguration);
							// Return the image as a bitmap
							Bitmap decodedImage = BitmapUtil.decodeFile(tempfile, 350, false);
							tempfile.delete();
							return decodedImage;
						} else {
							tempfile.delete();
							return null;
						}
					} catch (IOException e) {
						return null;
					}
				} else {
					return null;
				}
			}
		}
	}


	

	/**
	 * Reads the last reply line of the current request: "550 Failed to open file." gives 550.
	 * Without reply lines or a match it returns curl's last error number.
	 */
	protected int getStatusCode() {
		if (this.sentHeaders.size() > 0) {
			String line = this.sentHeaders.get(this.sentHeaders.size() - 1);
			// Three digits followed by whitespace; the lazy prefix lets the code stand anywhere in
			// the line, and the first such code is taken.
			Pattern p = Pattern.compile(".*?(\\d{3})[\\s]+?(.*?)", Pattern.UNIX_LINES+Pattern.CASE_INSENSITIVE+Pattern.MULTILINE+Pattern.DOTALL);
			Matcher m = p.matcher(line);	
			if (m.matches()) {
				try {
					return Integer.valueOf(m.group(1));
				} catch (Exception errInner) {
				}
			}
		}
		return Curl.curl_errno();
	}

	/**
	 * Returns the text after the first digit that is followed by whitespace in the last reply
	 * line: "550 Failed to open file." gives "Failed to open file." plus any line break; otherwise
	 * curl's error text.
	 */
	protected String getStatusMessage() {
		if (this.sentHeaders.size() > 0) {
			String line = this.sentHeaders.get(this.sentHeaders.size() - 1);
			Pattern p = Pattern.compile(".*?(\\d)[\\s]+?(.*?)", Pattern.UNIX_LINES+Pattern.CASE_INSENSITIVE+Pattern.MULTILINE+Pattern.DOTALL);
			Matcher m = p.matcher(line);	
			if (m.matches()) {
				try {
					return m.group(2);
				} catch (Exception errInner) {
				}
			}
		}
		
		return Curl.curl_error();
	}

    /**
     * Deletes a file, or over SFTP a directory, and reports through the listener on the main
     * looper; FTP sends DELE with the entry's name in its parent folder.
     */
    @Override
    public void deleteRemoteFile(final RemoteFile file, final AbstractPhotoSyncTransferClient.DeleteFileListener listener) {
        if(isSFTP()) {
            synchronized (FTPRESTClient.class) {
                (new Thread(new Runnable() {
                    public void run() {
						int result;
                        // Directories are addressed with a trailing slash and removed with the
                        // folder call.
                        if(file.isDirectory()) {
                            String filename = urlEncode(buildAbsolutePath(file.getFullpath(), true));
                            if(getEncoding().equals("UTF-8")) {
                                long sftp = getSFTP();
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = libSSH2.libssh2_delete_folder(getSFTP(), filename);
                            }
                            else {
                                try {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = libSSH2.libssh2_delete_folder_b(getSFTP(), filename.getBytes(getEncoding()));
                                } catch (UnsupportedEncodingException e) {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = libSSH2.libssh2_delete_folder(getSFTP(), filename);
                                }
                            }
                        }
                        else {
                            String filename = urlEncode(buildAbsolutePath(file.getFullpath(), false));
                            if(getEncoding().equals("UTF-8")) {
                                long sftp = getSFTP();
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = libSSH2.libssh2_delete_file(getSFTP(), filename);
                            }
                            else {
                                try {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = libSSH2.libssh2_delete_file_b(getSFTP(), filename.getBytes(getEncoding()));
                                } catch (UnsupportedEncodingException e) {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = libSSH2.libssh2_delete_file(getSFTP(), filename);
                                }
                            }
                        }

                        if(result == 0) {
				            new Handler(Looper.getMainLooper()).post(new Runnable() {
				                public void run() {
                                    if(listener != null)
                                        listener.onFileDeleteSuccess(0, "success");
				                }
				            });
                        }
                        else {
                            final int errorRes = result;
				            new Handler(Looper.getMainLooper()).post(new Runnable() {
				                public void run() {
                                    if(listener != null)
                                        listener.onFileDeleteFailure(errorRes, "Could not delete file!");
				                }
				            });
                        }
                    }
                })).start();
            }
        }
        else {
    		synchronized(FTPRESTClient.class) {
    			(new Thread(oneAtATime(new Runnable() {
    				public void run() {
						collectSystemDataIfNecessary();
    					// directory part of the full path, without the trailing separator
    					String directoryPath = file.getFullpath().substring(0, file.getFullpath().length() - file.getFilename().length() - 1);
    					String workingDirectoryCompletePath = buildCompletePath(buildLocalPath(directoryPath, true));
    					long handle = getHandle();
    					if (handle == 0L) {
    						return;
    					}
    					
    					setAdditionalOptions(handle);
    					
    					try {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath.getBytes(getEncoding()));
    					} catch (UnsupportedEncodingException e) {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath);
    					}					
    					Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
    					// POSTQUOTE commands run after the request on the folder URL, inside that
    					// folder; names in other charsets are sent as bytes of that charset.
    					if (getEncoding().equals("UTF-8")) {
    						ArrayList<String> minus = new ArrayList<String>();
    						minus.add(String.format("DELE %1$s",file.getFilename()));
    						Curl.curl_setopt(handle, 10039 /* CURLOPT_POSTQUOTE */, minus.toArray(new String[0]));
    					}
    					else
    					{
    						try {
    							Curl.curl_setopt_quote_single(handle, 10039 /* CURLOPT_POSTQUOTE */, String.format("DELE %1$s", file.getFilename()).getBytes(getEncoding()));
    						} catch (UnsupportedEncodingException e) {
    							Curl.curl_setopt_quote_single(handle, 10039 /* CURLOPT_POSTQUOTE */, String.format("DELE %1$s", file.getFilename()).getBytes());
    						}					
    					}
    					setFTPMode(_mode, handle);
    					if (_password.length() > 0) {
    						Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
    					}
    					
    					String curlDebugLogging = "";
    					boolean result = Curl.curl_perform(handle);
    					if (!result) {
    						_statusCode = getStatusCode();
    						_statusText =  getStatusMessage();
    	    				Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Error deleting file %1$s %2$d %3$s", workingDirectoryCompletePath + file.getFilename(), _statusCode, _statusText));
    					}
    					else {
    						curlDebugLogging += "=====getinfo=====\n";
    						curlDebugLogging += "total_time: " + Curl.curl_getinfo(handle, 3145731 /* CURLINFO_TOTAL_TIME */) + "\n";
    						curlDebugLogging += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732 /* CURLINFO_NAMELOOKUP_TIME */) + "\n";
    						curlDebugLogging += "connect_time: " + Curl.curl_getinfo(handle, 3145733 /* CURLINFO_CONNECT_TIME */) + "\n";
    						curlDebugLogging += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745 /* CURLINFO_STARTTRANSFER_TIME */) + "\n";
    						curlDebugLogging += "redirect_time: " + Curl.curl_getinfo(handle, 3145747 /* CURLINFO_REDIRECT_TIME */) + "\n";
    					}

    					Log.d(TAG, curlDebugLogging);
    					
    					cleanup(handle);

    					if (result) {
    			            new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                public void run() {
    								if (listener != null)
    									listener.onFileDeleteSuccess(0, "success");
    			                }
    			            });				
    					}
    					else {
    			            new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                public void run() {
    								if (listener != null)
    									listener.onFileDeleteFailure(_statusCode, _statusText);
    			                }
    			            });				
    					}
    				}
    			}))).start();
    		}
        }
	}

    /**
     * Deletes localpath/file, a file and not a folder, and reports on the main looper; writeLog
     * false keeps the error log quiet, as renameFile does when it clears its target.
     */
    public void deleteFile(final String localpath, final String file, final boolean writeLog, final AbstractFTPRESTClient.DeleteFileListener listener) {
        if(isSFTP()) {
            synchronized (FTPRESTClient.class) {
                (new Thread(new Runnable() {
                    public void run() {
                        String filename = urlEncode(buildAbsolutePath(localpath + "/" + file, false));
                        int result;
                        if(getEncoding().equals("UTF-8")) {
                            long sftp = getSFTP();
                            if(sftp >= -9 && sftp <= 0) {
                                if(listener != null)
                                    listener.onDeleteFileFailure((int)sftp, getSFTPSessionError());
                                return;
                            }
                            result = libSSH2.libssh2_delete_file(getSFTP(), filename);
                        }
                        else {
                            try {
                                long sftp = getSFTP();
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onDeleteFileFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = libSSH2.libssh2_delete_file_b(getSFTP(), filename.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                long sftp = getSFTP();
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onDeleteFileFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = libSSH2.libssh2_delete_file(getSFTP(), filename);
                            }
                        }

                        if(result == 0) {
				            new Handler(Looper.getMainLooper()).post(new Runnable() {
				                public void run() {
                                    if(listener != null)
                                        listener.onDeleteFileSuccess(0, "success");
				                }
				            });
                        }
                        else {
                            final int errorRes = result;
				            new Handler(Looper.getMainLooper()).post(new Runnable() {
				                public void run() {
                                    if(listener != null)
                                        listener.onDeleteFileFailure(errorRes, "Could not delete file!");
				                }
				            });
                        }
                    }
                })).start();
            }
        }
        else {
    		synchronized(FTPRESTClient.class) {
    			(new Thread(oneAtATime(new Runnable() {
    				public void run() {
						collectSystemDataIfNecessary();
    					String workingDirectoryCompletePath = buildCompletePath(buildLocalPath(localpath, true));
    					long handle = getHandle();
    					if (handle == 0L) {
    						return;
    					}
    					
    					setAdditionalOptions(handle);

    					try {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, (workingDirectoryCompletePath).getBytes(getEncoding()));
    					} catch (UnsupportedEncodingException e) {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath);
    					}					
    					Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
    					
    					if (getEncoding().equals("UTF-8")) {
    						ArrayList<String> minus = new ArrayList<String>();
    						// DELE gets the plain name and runs after the folder request, relative
    						// to that folder.
    						minus.add(String.format("DELE %1$s",file));
    						Curl.curl_setopt(handle, 10039 /* CURLOPT_POSTQUOTE */, minus.toArray(new String[0]));
    					}
    					else
    					{
    						try {
    							Curl.curl_setopt_quote_single(handle, 10039 /* CURLOPT_POSTQUOTE */, String.format("DELE %1$s", file).getBytes(getEncoding()));
    						} catch (UnsupportedEncodingException e) {
    							Curl.curl_setopt_quote_single(handle, 10039 /* CURLOPT_POSTQUOTE */, String.format("DELE %1$s", file).getBytes());
    						}					
    					}
    					setFTPMode(_mode, handle);
    					if (_password.length() > 0) {
    						Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
    					}
    					
    					String curlDebugLogging = "";
    					boolean result = Curl.curl_perform(handle);
    					if (!result) {
    						_statusCode = getStatusCode();
    						_statusText =  getStatusMessage();
    						if (writeLog)
    							Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Error deleting file %1$s %2$d %3$s", workingDirectoryCompletePath + file, _statusCode, _statusText));
    					}
    					else {
    						curlDebugLogging += "=====getinfo=====\n";
    						curlDebugLogging += "total_time: " + Curl.curl_getinfo(handle, 3145731 /* CURLINFO_TOTAL_TIME */) + "\n";
    						curlDebugLogging += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732 /* CURLINFO_NAMELOOKUP_TIME */) + "\n";
    						curlDebugLogging += "connect_time: " + Curl.curl_getinfo(handle, 3145733 /* CURLINFO_CONNECT_TIME */) + "\n";
    						curlDebugLogging += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745 /* CURLINFO_STARTTRANSFER_TIME */) + "\n";
    						curlDebugLogging += "redirect_time: " + Curl.curl_getinfo(handle, 3145747 /* CURLINFO_REDIRECT_TIME */) + "\n";
    					}

    					Log.d(TAG, curlDebugLogging);
    					
    					cleanup(handle);

    					if (result) {
    			            new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                public void run() {
    								if (listener != null)
    									listener.onDeleteFileSuccess(0, "success");
    			                }
    			            });				
    					}
    					else {
    			            new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                public void run() {
    								if (listener != null)
    									listener.onDeleteFileFailure(_statusCode, _statusText);
    			                }
    			            });				
    					}
    				}
    			}))).start();
    		}
        }
	}

    /**
     * Sets a file's modification time with one FTP command, e.g. "MDTM" followed by the 14-digit
     * UTC stamp and "a.jpg", sent as QUOTE before a request on the folder URL. Over SFTP nothing
     * happens and no listener is called; in this class only the FTP upload path calls it.
     */
    public void changeDateForFile(final String localpath, final String filename, final String timeStamp, final AbstractFTPRESTClient.ChangeDateListener listener) {
        if(isSFTP()) {}
        else {
    		synchronized(FTPRESTClient.class) {
    			(new Thread(new Runnable() {
    				public void run() {
						collectSystemDataIfNecessary();
    					long handle = getHandle();
    					if (handle == 0L) {
    						return;
    					}
    					
    					setAdditionalOptions(handle);						
    					String localLocalpath = urlEncode(buildLocalPath(localpath, true));
    			    	String workingDirectoryCompletePath = buildCompletePath(localLocalpath);

    			    	try {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath.getBytes(getEncoding()));
    					} catch (UnsupportedEncodingException e1) {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath);
    					}
    					Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
    					if (getEncoding().equals("UTF-8")) {
    						ArrayList<String> changePermissionsQuoteArray = new ArrayList<String>();
    						changePermissionsQuoteArray.add(String.format("%1$s %2$s %3$s", dateTimeExtension, timeStamp, filename));
    						Curl.curl_setopt(handle, 10028 /* CURLOPT_QUOTE */, changePermissionsQuoteArray.toArray(new String[0]));
    					}
    					else
    					{
    						try {
    							Curl.curl_setopt_quote_single(handle, 10028 /* CURLOPT_QUOTE */, String.format("%1$s %2$s %3$s", dateTimeExtension, timeStamp, filename).getBytes(getEncoding()));
    						} catch (UnsupportedEncodingException e) {
    							Curl.curl_setopt_quote_single(handle, 10028 /* CURLOPT_QUOTE */, String.format("%1$s %2$s %3$s", dateTimeExtension, timeStamp, filename).getBytes());
    						}					
    					}
    					setFTPMode(_mode, handle);
    					setFTPMode(_mode, handle);
    					if (_password.length() > 0) {
    						Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
    					}
    					
    					String curlDebugLogging = "";
    					boolean result = Curl.curl_perform(handle);
    					if (!result) {
    						_statusCode = getStatusCode();
    						_statusText =  getStatusMessage();
    					}
    					else {
    						curlDebugLogging += "=====getinfo=====\n";
    						curlDebugLogging += "total_time: " + Curl.curl_getinfo(handle, 3145731 /* CURLINFO_TOTAL_TIME */) + "\n";
    						curlDebugLogging += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732 /* CURLINFO_NAMELOOKUP_TIME */) + "\n";
    						curlDebugLogging += "connect_time: " + Curl.curl_getinfo(handle, 3145733 /* CURLINFO_CONNECT_TIME */) + "\n";
    						curlDebugLogging += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745 /* CURLINFO_STARTTRANSFER_TIME */) + "\n";
    						curlDebugLogging += "redirect_time: " + Curl.curl_getinfo(handle, 3145747 /* CURLINFO_REDIRECT_TIME */) + "\n";
    					}

    					Log.d(TAG, curlDebugLogging);
    					
    					cleanup(handle);

    					if (result) {
    			            new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                public void run() {
    								if (listener != null)
    									listener.onChangeDateSuccess(0, "success");
    			                }
    			            });				
    					}
    					else {
    						// One failure switches date setting off for later uploads on this
    						// connection.
    						_changeDateWorking = false;
    			            new Handler(Looper.getMainLooper()).post(new Runnable() {
    			                public void run() {
    								if (listener != null)
    									listener.onChangeDateFailure(_statusCode, _statusText);
    			                }
    			            });				
    					}
    				}
    			})).start();
    		}
        }
	}



   




    /**
     * Callback pair for handing out an SFTP session handle or its error.
     */
    public interface SFTPSessionListener {
        void onGetSessionSuccess(long handle);
        void onGetSessionFailure(int errorcode, String errortext);
    }

    /**
     * Checks whether the FTP server lists a feature in its FEAT reply, e.g. "MFMT"; over SFTP a
     * failure is posted at once.
     */
    public void quoteExtension(final String extension, final QuoteExtensionListener listener) {
        if (isSFTP()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onQuoteExtensionFailure(_statusCode, extension + " not available");
                    }
                }
            });
        } else {
            // The class lock is held only while the worker thread is created and started. The curl
            // request waits for the client's other curl workers (oneAtATime).
            synchronized (FTPRESTClient.class) {
                new Thread(oneAtATime(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String s = "";
                        boolean success = false;

                        collectSystemDataIfNecessary();

                        long curHandle = getHandle();
                        if (curHandle != 0) {

                            setAdditionalOptions(curHandle);

                            // FEAT goes to the server's base URL with NOBODY set, so no listing or
                            // file transfer follows the command.
                            String urlto = buildCompletePath("");

                            // 10002: URL, 46: UPLOAD, 44: NOBODY
                            try {
                                Curl.curl_setopt(curHandle, 10002, urlto.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                Curl.curl_setopt(curHandle, 10002, urlto);
                            }
                            Curl.curl_setopt(curHandle, 46, Boolean.valueOf(false));
                            Curl.curl_setopt(curHandle, 44, 1L);

                            ArrayList<String> headers = new ArrayList<>();
                            headers.add("FEAT");

                            // 10028: QUOTE
                            Curl.curl_setopt(curHandle, 10028, headers.toArray(new String[0]));

                            setFTPMode(_mode, curHandle);

                            // 10005: USERPWD
                            if (_password.length() > 0) {
                                Curl.curl_setopt(curHandle, 10005, String.format("%1$s:%2$s", _username, _password));
                            }

                            if (!Curl.curl_perform(curHandle)) {
                                success = false;
                                _statusCode = getStatusCode();
                                _statusText = getStatusMessage();
                            } else {
                                success = true;
                                s += "=====getinfo=====\n";
                                s += "total_time: " + Curl.curl_getinfo(curHandle, 3145731) + "\n";
                                s += "namelookup_time: " + Curl.curl_getinfo(curHandle, 3145732) + "\n";
                                s += "connect_time: " + Curl.curl_getinfo(curHandle, 3145733) + "\n";
                                s += "starttransfer_time: " + Curl.curl_getinfo(curHandle, 3145745) + "\n";
                                s += "redirect_time: " + Curl.curl_getinfo(curHandle, 3145747) + "\n";
                            }
                            Log.d(TAG, s);

                            cleanup (curHandle);

                            if (success) {

                                // The predicate keeps state from line to line, so it is reset
                                // before each filtering pass.
                                headerBoolean = false;

                                CollectionUtils.filter(sentHeaders, new FeaturesPredicate());

                                boolean extensionAvailable = false;

                                for (String featureData : sentHeaders) {
                                    // Plain substring test: a feature line " MFMT" matches "MFMT",
                                    // and so would any longer feature name containing it.
                                    if (featureData.contains(extension)) {
                                        extensionAvailable = true;
                                    }
                                }

                                final boolean hasExtension = extensionAvailable;

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.getLogger(TAG).info(PhotoSyncApp.getApp().getLogInfo() + String.format("FTP extension %1$s is %2$savailable", extension, hasExtension ? "" : "not "));
                                        if (listener != null) {
                                            if (hasExtension) {
                                                listener.onQuoteExtensionSuccess();
                                            } else {
                                                listener.onQuoteExtensionFailure(_statusCode, extension + " not available");
                                            }
                                        }
                                    }
                                });

                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Logger.getLogger(TAG).info(PhotoSyncApp.getApp().getLogInfo() + String.format("FTP extension %1$s is not available", extension));

                                        if (listener != null) {
                                            listener.onQuoteExtensionFailure(_statusCode, _statusText);
                                        }
                                    }
                                });
                            }
                        }
                    }
                })).start();
            }
        }
    }

    /**
     * Gets a file's size over FTP by requesting the file with FILETIME on; the listener is called
     * on the worker thread and gets null when the request fails. Over SFTP a failure is posted
     * instead.
     */
    public void fileInfoForPath(final String localpath, final String file, final boolean writeLog, final FileInfoForPathListener listener) {
        if (isSFTP()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFileInfoFailure(_statusCode, "function not available");
                    }
                }
            });
        } else {
            synchronized (FTPRESTClient.class) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String curlInfo = "";
                        boolean success = false;

                        collectSystemDataIfNecessary();

                        // The URL is the directory's complete path plus "/" and the file name,
                        // both URL-encoded.
                        String urlto = String.format("%s/%s", buildCompletePath(urlEncode(buildLocalPath(localpath, true))), urlEncode(file));

                        long curHandle = getHandle();
                        if (curHandle != 0) {

                            setAdditionalOptions(curHandle);

                            try {
                                Curl.curl_setopt(curHandle, 10002, urlto.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                Curl.curl_setopt(curHandle, 10002, urlto);
                            }

                            // 69: FILETIME
                            Curl.curl_setopt(curHandle, 46, Boolean.valueOf(false));
                            Curl.curl_setopt(curHandle, 44, 0L);
                            Curl.curl_setopt(curHandle, 69, 1L);

                            writeData = "";
                            // 20079: HEADERFUNCTION, received headers are discarded
                            Curl.curl_setopt(curHandle, 20079, new Curl.Write () {
                                // Replacing the header callback of setAdditionalOptions means no
                                // reply lines are collected, so on failure getStatusCode and
                                // getStatusMessage fall back to curl's own error number and text.
                                @Override
                                public int callback (byte[] data) {
                                    return data.length;
                                }
                            });

                            setFTPMode(_mode, curHandle);

                            if (_password.length() > 0) {
                                Curl.curl_setopt(curHandle, 10005, String.format("%1$s:%2$s", _username, _password));
                            }

                            FTPFile resultFile = null;

                            if (!Curl.curl_perform(curHandle)) {
                                success = false;
                                _statusCode = getStatusCode();
                                _statusText = getStatusMessage();

                                if (writeLog) {
                                    Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Error getting file info for %1$s %2$d %3$s", urlto, _statusCode, _statusText));
                                }

                            } else {
                                success = true;
                                curlInfo += "=====getinfo=====\n";
                                curlInfo += "total_time: " + Curl.curl_getinfo(curHandle, 3145731) + "\n";
                                curlInfo += "namelookup_time: " + Curl.curl_getinfo(curHandle, 3145732) + "\n";
                                curlInfo += "connect_time: " + Curl.curl_getinfo(curHandle, 3145733) + "\n";
                                curlInfo += "starttransfer_time: " + Curl.curl_getinfo(curHandle, 3145745) + "\n";
                                curlInfo += "redirect_time: " + Curl.curl_getinfo(curHandle, 3145747) + "\n";

                                Curl.curl_getinfo_long(curHandle, 2097166);

                                // 3145743: CONTENT_LENGTH_DOWNLOAD
                                double fileSize = Curl.curl_getinfo_double(curHandle, 3145743);

                                // The result holds only the name and the length.
                                resultFile = new FTPFile(file);
                                resultFile.setLength(new Double(fileSize).longValue());
                            }
                            Log.d(TAG, curlInfo);

                            cleanup (curHandle);

                            final FTPFile fResultFile = resultFile;
                            if (resultFile != null) {
                                if (listener != null) {
                                    listener.onFileInfoSuccess(fResultFile);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFileInfoSuccess(null);
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Sends RNFR and then RNTO after a request on the folder URL, so both names are relative to
     * that folder; the listener is called on the worker thread.
     */
    protected void renameFileFTP(final String localpath, final String fileFrom, final String fileTo, final RenameFileListener listener) {
        synchronized (FTPRESTClient.class) {
            new Thread(oneAtATime(new Runnable()
            {
                @Override
                public void run()
                {
                    String s = "";
                    boolean success = false;

                    collectSystemDataIfNecessary();

                    String urlto = urlEncode(buildLocalPath(localpath, true));
                    String urlpath = buildCompletePath(urlto);

                    long curHandle = getHandle();
                    if (curHandle != 0) {

                        setAdditionalOptions(curHandle);

                        try {
                            Curl.curl_setopt(curHandle, 10002, urlpath.getBytes(getEncoding()));
                        } catch (UnsupportedEncodingException e) {
                            Curl.curl_setopt(curHandle, 10002, urlpath);
                        }
                        Curl.curl_setopt(curHandle, 46, Boolean.valueOf(false));

                        // 10039: POSTQUOTE
                        if (getEncoding().equals("UTF-8")) {
                            ArrayList<String> headers = new ArrayList<>();
                            headers.add(String.format("RNFR %1$s", fileFrom));
                            headers.add(String.format("RNTO %1$s", fileTo));
                            Curl.curl_setopt(curHandle, 10039, headers.toArray(new String[0]));
                        } else {
                            try {
                                Curl.curl_setopt_quote_double(curHandle, 10039, String.format("RNFR %1$s", fileFrom).getBytes(getEncoding()), String.format("RNTO %1$s", fileTo).getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                Curl.curl_setopt_quote_double(curHandle, 10039, String.format("RNFR %1$s", fileFrom).getBytes(), String.format("RNTO %1$s", fileTo).getBytes());
                            }
                        }

                        setFTPMode(_mode, curHandle);

                        if (_password.length() > 0) {
                            Curl.curl_setopt(curHandle, 10005, String.format("%1$s:%2$s", _username, _password));
                        }

                        if (!Curl.curl_perform(curHandle)) {
                            success = false;
                            _statusCode = getStatusCode();
                            _statusText = getStatusMessage();

                            // 2097154: RESPONSE_CODE
                            Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + String.format("Error renaming file %1$s %2$s %3$s", urlpath, Curl.curl_getinfo(curHandle, 2097154), _statusText));
                        } else {
                            success = true;
                            s += "=====getinfo=====\n";
                            s += "total_time: " + Curl.curl_getinfo(curHandle, 3145731) + "\n";
                            s += "namelookup_time: " + Curl.curl_getinfo(curHandle, 3145732) + "\n";
                            s += "connect_time: " + Curl.curl_getinfo(curHandle, 3145733) + "\n";
                            s += "starttransfer_time: " + Curl.curl_getinfo(curHandle, 3145745) + "\n";
                            s += "redirect_time: " + Curl.curl_getinfo(curHandle, 3145747) + "\n";

                        }
                        Log.d(TAG, s);

                        cleanup (curHandle);

                        if (success) {
                            if (listener != null) {
                                listener.onRenameFileSuccess(0, "success");
                            }
                        } else {
                            if (listener != null) {
                                // Failure code and text are read again from this request's reply
                                // lines.
                                listener.onRenameFileFailure(getStatusCode(), getStatusMessage());
                            }
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Renames inside one folder: SFTP through libssh2 with absolute paths; FTP first deletes a
     * file with the target name, whatever the delete's result, and then renames.
     */
    public void renameFile(final String localpath, final String fileFrom, final String fileTo, final RenameFileListener listener) {
        if (isSFTP()) {
            synchronized (FTPRESTClient.class) {
                new Thread(new Runnable() {

                    public void run() {

                        // Both paths are absolute; e.g. no root, directory "photos", localpath
                        // "trip": "/photos/trip/.a.jpg" is renamed to "/photos/trip/a.jpg".
                        String urlfrom = urlEncode(buildAbsolutePath(localpath + "/" + fileFrom, false));
                        String urlto = urlEncode(buildAbsolutePath(localpath + "/" + fileTo, false));

                        // session handles from -9 to 0 mean no usable SFTP session
                        int rc;
                        if (getEncoding().equals("UTF-8")) {
                            long curHandleSFTP = getSFTP();
                            if (curHandleSFTP >= -9 && curHandleSFTP <= 0) {
                                if (listener != null) {
                                    listener.onRenameFileFailure((int) curHandleSFTP, getSFTPSessionError());
                                }
                                return;
                            }
                            rc = libSSH2.libssh2_rename_file(getSFTP(), urlfrom, urlto);
                        } else {
                            try {
                                long curHandleSFTP = getSFTP();
                                if (curHandleSFTP >= -9 && curHandleSFTP <= 0) {
                                    if (listener != null) {
                                        listener.onRenameFileFailure((int) curHandleSFTP, getSFTPSessionError());
                                    }
                                    return;
                                }
                                rc = libSSH2.libssh2_rename_file_b(getSFTP(), urlfrom.getBytes(getEncoding()), urlto.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                long curHandleSFTP = getSFTP();
                                if (curHandleSFTP >= -9 && curHandleSFTP <= 0) {
                                    if (listener != null) {
                                        listener.onRenameFileFailure((int) curHandleSFTP, getSFTPSessionError());
                                    }
                                    return;
                                }
                                rc = libSSH2.libssh2_rename_file(getSFTP(), urlfrom, urlto);
                            }
                        }

                        final int res = rc;
                        if (rc == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onRenameFileSuccess(0, "success");
                                    }
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onRenameFileFailure(res, "Could not rename file!");
                                    }
                                }
                            });
                        }

                    }
                }).start();
            }

        } else {

            // remove an existing target file first, then rename either way
            deleteFile(localpath, fileTo, false, new AbstractFTPRESTClient.DeleteFileListener() {
                @Override
                public void onDeleteFileSuccess(int statusCode, String statusMessage) {
                    renameFileFTP(localpath, fileFrom, fileTo, listener);
                }
                @Override
                public void onDeleteFileFailure(int statusCode, String statusMessage) {
                    renameFileFTP(localpath, fileFrom, fileTo, listener);
                }
            });

        }
    }

    /**
     * Checks whether the FTP server allows renaming in localpath: uploads a one-byte file, renames
     * it, then deletes the result. SFTP answers true at once.
     */
    @Override
    public void canRename(final String localpath, final RenameCheckListener listener) {

        if (isSFTP()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (listener != null)
                            listener.onRenameCheckResult(true);
                    }
                }
            });
        } else {
            // The local temporary file holds "x", so the test upload is one byte long.
            File temporaryFile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
            try {
                FileUtils.write(temporaryFile, "x");

                InputStream fileInputStream = new FileInputStream (temporaryFile);

                // The test goes through _uploadFileToFolder with no media file, no progress
                // listeners and preserveDate false.
                _uploadFileToFolder(null, fileInputStream, fileInputStream.available(), "__photosync.tmp", localpath, new Date(), false, new AbstractPhotoSyncTransferClient.UploadFileListener() {
                    @Override
                    public void onFileUploadSuccess(String folderpath, int statusCode, String statusMessage) {
                        // test file uploaded, try to rename it
                        renameFile(localpath, "__photosync.tmp", "photosync.tmp", new RenameFileListener() {
                            @Override
                            public void onRenameFileSuccess(int statusCode, String statusMessage) {
                                // file renamed, delete now
                                deleteFile(localpath, "photosync.tmp", false, new DeleteFileListener() {
                                    @Override
                                    public void onDeleteFileSuccess(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            // A failed delete after a good rename still counts as
                                            // rename support.
                                            listener.onRenameCheckResult(true);
                                        }
                                    }

                                    @Override
                                    public void onDeleteFileFailure(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(true);
                                        }
                                    }
                                });
                            }

                            // A failed rename means no support; the test file is removed if
                            // possible, and the answer is false either way.
                            @Override
                            public void onRenameFileFailure(int statusCode, String statusMessage) {
                                // interpret as check failed
                                deleteFile(localpath, "__photosync.tmp", false, new AbstractFTPRESTClient.DeleteFileListener() {
                                    @Override
                                    public void onDeleteFileSuccess(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(false);
                                        }
                                    }
                                    @Override
                                    public void onDeleteFileFailure(int statusCode, String statusMessage) {
                                        if (listener != null) {
                                            listener.onRenameCheckResult(false);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFileUploadFailure(MediaFile mediaFile, int statusCode, String statusMessage) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onRenameCheckResult(false);
                                }
                            }
                        });
                    }
                }, null, null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Keeps the feature lines of a FEAT reply, those after a "211-" line up to "211 End":
     * "211-Features:", " MDTM", " SIZE", "211 End" keeps " MDTM" and " SIZE". It reads and writes
     * the client's headerBoolean, so one filtering pass can run at a time.
     */
    protected class FeaturesPredicate implements Predicate
    {

        @Override
        public boolean evaluate(Object object) {
            String input = (String) object;

            // check if the line starts with "211-" (e.g. "211-Features:", "211-Extensions supported") or "211 End" to recognize the boundaries
            if (input != null && input.startsWith("211-")) {
                // Boundary lines themselves are dropped.
                headerBoolean = true;
                return false;
            } else if (input != null && input.startsWith("211 End")) {
                headerBoolean = false;
                return false;
            }
            if (headerBoolean) {
                return true;
            }
            return false;
        }

    }



	/**
	 * The browser's thumbnail (Glide's ThumbnailModelLoader asks for it through FTPFile): the EXIF
	 * thumbnail of readExifThumbnail, as a JPEG stream.
	 */
	@Override
	public InputStream asThumbnailInputStream(RemoteFile file, android.util.Size size) {
		// Blocks the caller while readExifThumbnail downloads; with no task the download cannot be
		// cancelled. Returns null when no thumbnail could be read.
		Bitmap bitmap = readExifThumbnail(file, null);
		return bitmap != null ? com.elsavo.photosync.BitmapUtilKt.toInputStream(bitmap) : null;
	}

	/**
	 * FTP and SFTP read no byte ranges for previews: the EXIF thumbnail (on Wi-Fi a thumbnail of the
	 * whole file) is delivered instead.
	 */
	@Override
	public void progressiveImageDownload(RemoteFile file, long loadLimit, CoroutinesAsyncTask task, AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener listener) {
		// Runs readExifThumbnail on the calling thread; the listener gets the bitmap or a failure
		// with code 4.
		Bitmap bitmap = readExifThumbnail(file, task);
		if (bitmap != null) {
			listener.onSuccess(bitmap);
		} else {
			listener.onFailure(4, "no thumbnail");
		}
	}

	/**
	 * Reads the server's SSH host key fingerprint (SHA-256, shown as "SHA256:" and Base64 like
	 * OpenSSH) on a background thread.
	 */
	public void checkFingerprint(final FingerprintListener listener) {
		// Needs only server and port, no login; the listener is called on the worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] hash = libSSH2.libssh2_get_fingerprint(_server, _port, LibSSH2.LIBSSH2_HOSTKEY_HASH_SHA256);
				if (hash == null || hash.length == 0) {
					if (listener != null) {
						listener.onFingerprintFailure(-1, "No connection. Server not reached!");
					}
					return;
				}
				// Base64 without padding or line breaks: a 32-byte SHA-256 hash gives 43
				// characters after "SHA256:".
				String fingerprint = "SHA256:" + android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
				if (listener != null) {
					listener.onFingerprintSuccess(fingerprint);
				}
			}
		}).start();
	}
}
