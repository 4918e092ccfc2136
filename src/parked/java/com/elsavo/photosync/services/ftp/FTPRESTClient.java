package com.elsavo.photosync.services.ftp;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.libssh2.LibSSH2;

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

public class FTPRESTClient extends AbstractFTPRESTClient {
	public static final String TAG = "FTPRESTClient";
	
	public static final String PREFERENCE_CAN_RENAME = "pref-can-rename";

	public static final String FTP_MODE_PASSIVE = "passive";
    public static final String FTP_MODE_ACTIVE = "active";
    public static final String FTP_MODE_AUTO = "automatic";

	protected static final String NAME_CHECKFILE = "photosync.tmp";

	private String _server;
	private int _port;
	private String _username;
	private String _password;
	private String _protocol;
	private String _directory;
	private String _systemRoot;
	private String _keyFile;
	private String _mode;
	private boolean _verbose;

	private InputStream uploadInputStream;

	private String writeData;
	private boolean headerBoolean;
	private String systemType;
	private long previewDownloadCounter;
	protected String dateTimeExtension;
	
	/** sftp handle */
	private long _sftp;
	private boolean _cancel;
	private int _statusCode;
	private String _statusText;
	private boolean _changeDateWorking;
	private long _handle;

	private ArrayList<String> sentHeaders;

	protected long connectionId;
	protected boolean connectionChanged;
	private long currentPreviewOperation;

	private int CONNECT_TIMEOUT_MS;
	private int TIMEOUT_MS;
	
	private static FTPRESTClient _client = null;

	private HashMap<String, ArrayList<FTPFile>> _folderCache;
	private boolean _useCache;

	/**
	 * Used by getInstance; server settings stay unset until initWithSettings runs.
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

		// 30 000 ms is 30 s to connect; below, 120 * 60 * 1000 = 7 200 000 ms is two hours.
		CONNECT_TIMEOUT_MS = 30000;
		TIMEOUT_MS = 120 * 60 * 1000;

		_folderCache = new HashMap<String, ArrayList<FTPFile>>();
		_useCache = false;
	}
	
	private FTPRESTClient(ServiceConfiguration serviceConfiguration) {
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
		
		// If decrypting throws, the password stays empty, which on FTP means no credentials are
		// set on the handle.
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
                serviceConfiguration.getId().longValue());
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

		Random rand = new Random();
		initWithSettings(server, port, username, password, protocol, directory, systemRoot, keyFile, mode, rand.nextLong());
	}

	public void setUseCache(boolean useCache) {
		this._useCache = useCache;
	}
	
	public void setDateTimeExtension(String dateTimeExtension) {
		this.dateTimeExtension = dateTimeExtension;
	}
	
	public static FTPRESTClient getInstance(ServiceConfiguration serviceConfiguration) {
		// There is one shared client, and each call reconfigures it. Concurrent callers therefore
		// share its handle, session and status fields.
		if(_client == null) {
			_client = new FTPRESTClient();
		}
		_client.initWithSettings(serviceConfiguration);
		return _client;
	}

	public static FTPRESTClient getInstance(String server, int port, String username, String password, String protocol, String directory, String systemRoot, String keyFile, String mode) {
		if(_client == null) {
			_client = new FTPRESTClient();
		}
		// A random id almost surely differs from the stored one, so these settings get a fresh
		// curl handle.
		Random rand = new Random();
		_client.initWithSettings(server, port, username, password, protocol, directory, systemRoot, keyFile, mode, rand.nextLong());
		return _client;
	}
	
	protected void initWithSettings(ServiceConfiguration serviceConfiguration) {
		String password = "";
		try {
			password = PhotoSyncApp.getApp().decrypt(serviceConfiguration.getPassword());
		} catch (Exception e) {

		}
		this.serviceConfiguration = serviceConfiguration;
		// With a null configuration only the field is cleared. Server, credentials and paths from
		// the previous call stay in use.
		if (serviceConfiguration != null) {
			initWithSettings(serviceConfiguration.getServer(), serviceConfiguration.getPort(), serviceConfiguration.getUsername(), password, serviceConfiguration.getProtocol(), serviceConfiguration.getDirectory(), serviceConfiguration.getSystemRoot(), PhotoSyncApp.getApp().decrypt(serviceConfiguration.getKeyFile()), serviceConfiguration.getMode(), serviceConfiguration.getId().longValue());
		}
	}

	protected void initWithSettings(String server, int port, String username, String password, String protocol, String directory, String systemRoot, String keyFile, String mode, long connectionId) {
		_server = server;
		_port = port;
		_username = username;
		_password = password;
		_protocol = protocol;
		_directory = directory;

		_systemRoot = systemRoot;
		_keyFile = keyFile;

		// Dropping the session value makes the next getSFTP call connect with these settings.
		_sftp = 0;

		_mode = mode;

		// A cancel from an earlier operation is cleared whenever settings are applied.
		_cancel = false;

		// set the connection changed flag
		if (this.connectionId != connectionId) {
			_changeDateWorking = true;
			this.connectionChanged = true;
		}
	}

	@Override
	public void cancel() {
        Log.v(TAG, Thread.currentThread().getId() + " CANCEL called");
		this._cancel = true;
	}
	
	private long getFreshHandle() {
		if (_handle != 0) {
			Curl.curl_cleanup(_handle);
		}
		_handle = Curl.curl_init();
		return _handle;
	}
	
	/**
	 * Reusing a handle resets all its options, so every caller must set URL, credentials and mode
	 * again after this call. A changed connection frees the old handle and creates a new one.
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
		// Only the curl handle is freed; an SFTP session is left as is. The next getHandle then
		// creates a new handle.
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
		// A failed close still drops the reference, so the stream is not closed twice.
		try {
			if (uploadInputStream != null) {
				uploadInputStream.close();
				uploadInputStream = null;
			}
		} catch (IOException e) {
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
		if (!path.startsWith(".") && !path.startsWith("/")) {
			// The regex collapses runs of "/". For example, _systemRoot "/home/u" and "a//b" give
			// "/home/u/a/b", and an empty root gives "/a/b".
			return (_systemRoot + "/" + path).replaceAll("[\\/]+", "/");
		} else {
			return path;
		}
	}

	// File Overwrite **************************************************************************************************************

	/**
	 * SFTP always supports renaming; for FTP it depends on the stored preference
	 *
	 * @return <code>true</code> if renaming is supported
	 */
	public boolean canRename() {
		// FTP reads the stored preference with default false. Without a configuration the answer
		// is false.
		if (isSFTP()) {
			return true;
		}
		if (this.serviceConfiguration != null) {
			boolean canrename = getBooleanPreference(PREFERENCE_CAN_RENAME, false);
			return canrename;
		}
		return false;
	}

	// sftp stuff ******************************************************************************************************************

	private String getSFTPSessionError() {
		String errormessage = "No connection. Server not reached!";
		// The cast keeps only the low 32 bits. Only -1 to -9 are mapped; -6 and -7 keep the
		// initial "Server not reached" text, and 0 falls to the generic message.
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

	private long getSFTP() {
		// A positive value is a live session and is reused; 0 and the codes -1 to -9 trigger a new
		// connect attempt, so a failed login is retried on the next call.
		if (_sftp < -9 || _sftp > 0) {
			return _sftp;
		} else {
			String keyFile = "";
			File tmpFile = PhotoSyncApp.getApp().getTemporaryFile("key");
			if (_keyFile.length() > 0) {
				try {
					// The key text is written to a temporary file only for the connect call and
					// deleted right after it, whether or not the connect worked. With no key text,
					// an empty path is passed.
					FileUtils.writeStringToFile(tmpFile, _keyFile);
					keyFile = tmpFile.getAbsolutePath();
				} catch (IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Could not write private key to temporary file!");
					keyFile = "";
				}
			}
			_sftp = LibSSH2.libssh2_connect_to_host(_server, _port, _username, _password, keyFile);
			if(tmpFile.exists())
				tmpFile.delete();
			return _sftp;
		}
	}

	public boolean isSFTP() {
		return _protocol.equals("sftp");
	}

	public String getEncoding() {
		if (this.serviceConfiguration != null) {
			return this.serviceConfiguration.getCharset();
		}
		// Without a configuration UTF-8 is assumed; any other charset switches the folder code to
		// the byte-array native calls.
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
		if (path == null) {
			path = "";
		}

		return String.format("%1$s://%2$s:%3$d%4$s%5$s", 
							(!_protocol.equals("sftp")) ? "ftp" : "sftp",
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
		if (path == null) {
			path = "";
		}

		if (isSFTP()) {
			// Example: _directory "photos", path "2020", directory true gives "photos/2020/". An
			// empty directory starts from "./", giving "./2020/".
			String localPath = String.format("%1$s%2$s%3$s",
										(_directory.length() > 0) ? _directory : "./",
										(path.length() > 0) ? "/" + path : "",
										directory ? "/" : ""
										).replaceAll("[\\/]+", "/");
			if (!directory && localPath.endsWith("/")) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			return localPath;
		} else {
			// Example: _directory "photos", path "2020", directory false gives "/photos/2020".
			// With both empty and directory false, the result is the empty string once the
			// trailing slash is removed.
			String localPath = String.format("%1$s%2$s%3$s",
										(_directory.length() > 0) ? "/" + _directory : "/",
											(path.length() > 0) ? "/" + path : "",
											directory ? "/" : ""
										).replaceAll("[\\/]+", "/");
			if (!directory && localPath.endsWith("/")) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			// This runs after the slash collapse, so an absolute directory keeps a doubled leading
			// slash. For example, _directory "/photos" and path "a.jpg" give "//photos/a.jpg".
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
		if (path == null) {
			path = "";
		}

		if (isSFTP()) {
			// Example: _systemRoot "/home/u", _directory "photos", path "a.jpg" gives
			// "/home/u/photos/a.jpg", with the doubled separators collapsed. Both branches build
			// the same string.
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
		// path must not be null here, unlike in the other builders. "a/b" with directory true
		// gives "/a/b/".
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
		// success(true) means the folder already existed and success(false) that it was just
		// created. If the existence check fails, creation is tried anyway.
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

			@Override
			public void onFileExistsFailure(int errorCode, String errorMesage) {
				// unknown status, try to create folder
				_createFolder(localpath, folder, listener);
			}
		});
	}

	public void _createFolder(final String localpath, final String folder, final CreateFolderListener listener) {
		// The lock is held only while the worker thread is started; the network work inside runs
		// outside it.
		synchronized (FTPRESTClient.class) {
			if (isSFTP()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String absolutePath = urlEncode(buildAbsolutePath(FilenameUtils.concat(localpath, folder), true));
						int res;
                        if (getEncoding().equals("UTF-8")) {
                            long sftp = getSFTP();

                            // values from -9 to 0 mean the session could not be established
                            if (sftp >= -9 && sftp <= 0) {
                                if (listener != null) {
                                    listener.onCreateFolderFailure((int) sftp, getSFTPSessionError());
                                }
                                return;
                            }

                            // The session was just checked, so getSFTP returns the same cached
                            // session instead of reconnecting.
                            res = LibSSH2.libssh2_make_directory(getSFTP(), absolutePath);
                        } else {
                            // For other charsets the path goes to the byte-array variant; an
                            // unsupported charset name falls back to the string call.
                            try {
                                long sftp = getSFTP();

                                if (sftp >= -9 && sftp <= 0) {
                                    if (listener != null) {
                                        listener.onCreateFolderFailure((int) sftp, getSFTPSessionError());
                                    }
                                    return;
                                }

                                res = LibSSH2.libssh2_make_directory_b(getSFTP(), absolutePath.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                long sftp = getSFTP();

                                if (sftp >= -9 && sftp <= 0) {
                                    if (listener != null) {
                                        listener.onCreateFolderFailure((int) sftp, getSFTPSessionError());
                                    }
                                    return;
                                }

                                res = LibSSH2.libssh2_make_directory(getSFTP(), absolutePath);
                            }
                        }

						// 0 means the directory was created; any other value is passed to the
						// listener as the error code.
						if (res == 0) {
							// Listeners are always called on the main thread.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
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
				new Thread(new Runnable() {
					@Override
					public void run() {
						collectSystemDataIfNecessary();
						
						boolean success = true;

						// The URL points at the parent directory. The new folder name reaches the
						// server only through the MKD quote command.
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

							// Credentials are set only when a password is present; with an empty
							// password the username is not sent either.
							if (_password.length() > 0) {
								// CURLOPT_USERPWD
								Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password));
							}

							// The failure callback reads these shared fields when it runs on the
							// main thread.
							if (!Curl.curl_perform(handle)) {
                                _statusCode = getStatusCode();
								_statusText = getStatusMessage();
								success = false;
							}
							
							// Timing details are collected only on success; a failure logs an
							// empty string.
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
				}).start();
			}
		}
	}

	public void createFolders(final String localpath, final ArrayList<String> folders, final CreateFolderListener listener) {
		// An empty list counts as success with existsOnFtp true. Under SFTP each folder is made
		// inside the previous one, and the list is consumed in place, so the caller's list
		// shrinks. A failure stops the chain and leaves earlier folders in place.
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
				// For protocols other than SFTP nothing is created here, and success is reported
				// at once.
				if (listener != null) {
					listener.onCreateFolderSuccess(true);
				}
			}
		}
	}

	@Override
	public void clearCache() {
		_folderCache.clear();
	}

}
