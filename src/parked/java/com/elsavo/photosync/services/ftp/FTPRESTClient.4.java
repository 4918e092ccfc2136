package com.elsavo.photosync.services.ftp;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Implementation class of a REST client for the FTP protocol (and FTPS/SFTP).
 *
 */
public class FTPRESTClient extends AbstractFTPRESTClient {
	public static final String TAG;

	private String _server;
	private int _port;
	private String _username;
	private String _password;
	private String _mode;
	private String _protocol;

	private String _keyFile;

	private boolean _verbose;

	private String systemType;

	private long _sftp;
	private boolean _cancel;

	private int _statusCode;
	private String _statusText;

	private ArrayList<String> sentHeaders;
	
	private int TIMEOUT_MS;
	private int CONNECT_TIMEOUT_MS;
	
	/**
	 * Predicate class used to check headers for the actual directory
	 */
	protected class DirPredicate implements Predicate {
		@Override
		public boolean evaluate(Object object) {
			String header = (String)object;
			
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
			
			Pattern pattern = Pattern.compile(".*?215[\\s]+?(.*?)",Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE|Pattern.UNIX_LINES);
			Matcher matcher = pattern.matcher(header);
			if (matcher.matches()) {
				return true;
			}
			return false;
		}
		
	}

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
		Curl.curl_setopt(handle, 155, TIMEOUT_MS);			// CURLOPT_TIMEOUT_MS
		Curl.curl_setopt(handle, 156, CONNECT_TIMEOUT_MS);	// CURLOPT_CONNECTTIMEOUT_MS
		Curl.curl_setopt(handle, 213, 1L);		// CURLOPT_TCP_KEEPALIVE
		Curl.curl_setopt(handle, 214, 120L);	// CURLOPT_TCP_KEEPIDLE
		Curl.curl_setopt(handle, 215, 60L);		// CURLOPT_TCP_KEEPINTVL

		if (_protocol.equals("ftps")) { // if ftps is selected, try SSL/TLS and fall back to plain FTP if unavailable
			Curl.curl_setopt(handle, 64, 0L);		// do not verify server certificate
			Curl.curl_setopt(handle, 81, 0L);		// do not verify host name
			Curl.curl_setopt(handle, 119, 1L);		// CURLOPT_USE_SSL: try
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
					return -1;
				}
				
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
		if (systemType.length() == 0) {
			systemType = getSystemType();
		}
	}
	
	/**
	 * Retrieves the absolute path (realpath) of the given local path
	 * 
	 */
	public void getRealPath(final String localpath, final RealPathListener listener) {
		if (isSFTP()) {
			synchronized(FTPRESTClient.class) {
				new Thread(new Runnable() {
					public void run() {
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
							rp = LibSSH2.libssh2_get_realpath(getSFTP(), url);
						} else {
							try {
								rp_result = getSFTP();
								if (rp_result >= -9L && rp_result <= 0L) {
									if (listener != null) {
										listener.onRealPathFailure((int)rp_result, getSFTPSessionError());
									}
									return;
								}
								rp = LibSSH2.libssh2_get_realpath_b(getSFTP(), url.getBytes(getEncoding()));
							} catch (UnsupportedEncodingException e) {
								rp_result = getSFTP();
								if (rp_result >= -9L && rp_result <= 0L) {
									if (listener != null) {
										listener.onRealPathFailure((int)rp_result, getSFTPSessionError());
									}
									return;
								}
								rp = LibSSH2.libssh2_get_realpath(getSFTP(), url);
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

				Curl.curl_perform(handle);

				cleanup(handle);

				CollectionUtils.filter(sentHeaders, new SystemTypePredicate());
				
				if (sentHeaders.size() == 1) {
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
			return "UNIX";
		}
	}
	
	/**
	 * Connects to the FTP host
	 * @param listener
	 */
	public void connectToHost(final ConnectionListener listener) {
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
						
						final long result = LibSSH2.libssh2_connect_to_host(_server, _port, _username, _password, keyFilePath);
						
						Log.d(TAG,"key file = " + keyFile.getAbsolutePath());
						if (keyFile.exists()) {
							keyFile.delete();
						}
						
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
	
}
