package com.elsavo.photosync.services.ftp;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

/**
 * Runs remote operations over SFTP through LibSSH2 or over FTP through Curl. Each public operation
 * does its work on a new thread, and the listener results from the native call are posted to the
 * main looper.
 */
public class FTPRESTClient extends AbstractFTPRESTClient {
	public static final String TAG;

	private boolean _changeDateWorking;
	private String _username;
	private String _password;
	private String _mode;
	private int _statusCode;
	private String _statusText;
	private ArrayList<String> sentHeaders;
	
	protected String dateTimeExtension;

	/**
	 * Reads the code from the last entry in sentHeaders. If nothing has been recorded, or the line
	 * doesn't match, it returns the curl error number instead.
	 */
	protected int getStatusCode() {
		if (this.sentHeaders.size() > 0) {
			String line = this.sentHeaders.get(this.sentHeaders.size() - 1);
			Pattern p = Pattern.compile(".*?(\\d)[\\s]+?(.*?)", Pattern.UNIX_LINES+Pattern.CASE_INSENSITIVE+Pattern.MULTILINE+Pattern.DOTALL);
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
	 * Takes the text after the matched digit from the last entry in sentHeaders. If nothing has
	 * been recorded, or the line doesn't match, it returns the curl error text instead.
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
     * Handles both files and directories. On SFTP the directory flag picks the folder call over
     * the file call. On FTP only DELE is ever sent.
     */
    @Override
    public void deleteRemoteFile(final RemoteFile file, final AbstractPhotoSyncTransferClient.DeleteFileListener listener) {
        if(isSFTP()) {
            // The class lock only covers creating and starting the thread. The deletion itself
            // runs outside it, so two calls can run at the same time.
            synchronized (FTPRESTClient.class) {
                (new Thread(new Runnable() {
                    public void run() {
						int result;
                        // buildAbsolutePath gets the directory flag, so the path is built the same
                        // way the folder call expects.
                        if(file.getIsDirectory()) {
                            String filename = urlEncode(buildAbsolutePath(file.getFullpath(), true));
                            // With UTF-8 the String overload is used. Any other encoding goes
                            // through the _b variant as bytes in that encoding, and falls back to
                            // the String overload if the JVM doesn't know the charset.
                            if(getEncoding().equals("UTF-8")) {
                                long sftp = getSFTP();
                                // A session value from -9 to 0 means there is no usable SFTP
                                // session. It is passed to the listener as the error code. This
                                // failure callback runs on the worker thread, not the main looper.
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = LibSSH2.libssh2_delete_folder(getSFTP(), filename);
                            }
                            else {
                                try {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = LibSSH2.libssh2_delete_folder_b(getSFTP(), filename.getBytes(getEncoding()));
                                } catch (UnsupportedEncodingException e) {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = LibSSH2.libssh2_delete_folder(getSFTP(), filename);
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
                                result = LibSSH2.libssh2_delete_file(getSFTP(), filename);
                            }
                            else {
                                try {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = LibSSH2.libssh2_delete_file_b(getSFTP(), filename.getBytes(getEncoding()));
                                } catch (UnsupportedEncodingException e) {
                                    long sftp = getSFTP();
                                    if(sftp >= -9 && sftp <= 0) {
                                        if(listener != null)
                                            listener.onFileDeleteFailure((int)sftp, getSFTPSessionError());
                                        return;
                                    }
                                    result = LibSSH2.libssh2_delete_file(getSFTP(), filename);
                                }
                            }
                        }

                        // A LibSSH2 result of 0 is success. Any other value is reported as the
                        // error code with fixed text.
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
    			(new Thread(new Runnable() {
    				public void run() {
						collectSystemDataIfNecessary();
    					// directory part of the full path, without the trailing separator
    					String directoryPath = file.getFullpath().substring(0, file.getFullpath().length() - file.getFilename().length() - 1);
    					// Example: fullpath "/photos/a.jpg" with filename "a.jpg" gives 13 - 5 - 1
    					// = 7 chars, "/photos". If fullpath is just the filename, with no
    					// separator before it, the substring index goes negative and throws.
    					String workingDirectoryCompletePath = buildCompletePath(buildLocalPath(directoryPath, true));
    					long handle = getHandle();
    					// Without a curl handle the thread ends and the listener is never called.
    					if (handle == 0L) {
    						return;
    					}
    					
    					setAdditionalOptions(handle);
    					
    					try {
    						// The URL is the containing directory, not the file. The file is
    						// removed by the DELE command below.
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath.getBytes(getEncoding()));
    					} catch (UnsupportedEncodingException e) {
    						Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, workingDirectoryCompletePath);
    					}					
    					// Turns off upload so the request on the directory URL doesn't send data.
    					Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false);
    					if (getEncoding().equals("UTF-8")) {
    						ArrayList<String> minus = new ArrayList<String>();
    						minus.add(String.format("DELE %1$s",file.getFilename()));
    						// A post-quote command runs on the server after curl's request on the
    						// directory URL completes. So DELE takes the bare filename relative to
    						// that directory.
    						Curl.curl_setopt(handle, 10039 /* CURLOPT_POSTQUOTE */, minus.toArray(new String[0]));
    					}
    					else
    					{
    						try {
    							Curl.curl_setopt_quote_single(handle, 10039 /* CURLOPT_POSTQUOTE */, String.format("DELE %1$s", file.getFilename()).getBytes(getEncoding()));
    						} catch (UnsupportedEncodingException e) {
    							// If the charset is unknown, the command is encoded with the
    							// platform default charset.
    							Curl.curl_setopt_quote_single(handle, 10039 /* CURLOPT_POSTQUOTE */, String.format("DELE %1$s", file.getFilename()).getBytes());
    						}					
    					}
    					setFTPMode(_mode, handle);
    					// An empty password means no credentials are set on the handle at all,
    					// including the username.
    					if (_password.length() > 0) {
    						Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
    					}
    					
    					// The timing info is only collected on success. After a failure an empty
    					// string is logged.
    					String curlDebugLogging = "";
    					boolean result = Curl.curl_perform(handle);
    					if (!result) {
    						// The status must be read before cleanup(handle), while the curl state
    						// for this transfer still exists.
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
    					
    					// The handle is released before the listener is notified, on both success
    					// and failure.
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
    								// The failure callback reads _statusCode and _statusText when
    								// it runs on the main looper, not when the runnable is posted.
    								if (listener != null)
    									listener.onFileDeleteFailure(_statusCode, _statusText);
    			                }
    			            });				
    					}
    				}
    			})).start();
    		}
        }
	}

    /**
     * Deletes localpath + "/" + file. writeLog only controls whether an FTP failure is written to
     * the log4j logger. The listener is told either way.
     */
    public void deleteFile(final String localpath, final String file, final boolean writeLog, final AbstractFTPRESTClient.DeleteFileListener listener) {
        if(isSFTP()) {
            synchronized (FTPRESTClient.class) {
                (new Thread(new Runnable() {
                    public void run() {
                        // Always built as a file path. Unlike deleteRemoteFile, this method has no
                        // directory branch.
                        String filename = urlEncode(buildAbsolutePath(localpath + "/" + file, false));
                        int result;
                        if(getEncoding().equals("UTF-8")) {
                            long sftp = getSFTP();
                            // A session value from -9 to 0 means there is no usable SFTP session.
                            // This callback runs on the worker thread, not the main looper.
                            if(sftp >= -9 && sftp <= 0) {
                                if(listener != null)
                                    listener.onDeleteFileFailure((int)sftp, getSFTPSessionError());
                                return;
                            }
                            result = LibSSH2.libssh2_delete_file(getSFTP(), filename);
                        }
                        else {
                            try {
                                long sftp = getSFTP();
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onDeleteFileFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = LibSSH2.libssh2_delete_file_b(getSFTP(), filename.getBytes(getEncoding()));
                            } catch (UnsupportedEncodingException e) {
                                long sftp = getSFTP();
                                if(sftp >= -9 && sftp <= 0) {
                                    if(listener != null)
                                        listener.onDeleteFileFailure((int)sftp, getSFTPSessionError());
                                    return;
                                }
                                result = LibSSH2.libssh2_delete_file(getSFTP(), filename);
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
    			(new Thread(new Runnable() {
    				public void run() {
						collectSystemDataIfNecessary();
    					String workingDirectoryCompletePath = buildCompletePath(buildLocalPath(localpath, true));
    					long handle = getHandle();
    					// Without a curl handle the thread ends and the listener is never called.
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
    						minus.add(String.format("DELE %1$s",file));
    						// DELE runs as a post-quote command in the directory given by the URL,
    						// so only the bare name is sent.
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
    			})).start();
    		}
        }
	}

    /**
     * Sends "<dateTimeExtension> <timeStamp> <filename>" as a raw FTP command. Over SFTP nothing
     * is done and the listener is never called.
     */
    public void changeDateForFile(final String localpath, final String filename, final String timeStamp, final AbstractFTPRESTClient.ChangeDateListener listener) {
        if(isSFTP()) {}
        else {
    		synchronized(FTPRESTClient.class) {
    			(new Thread(new Runnable() {
    				public void run() {
						collectSystemDataIfNecessary();
    					long handle = getHandle();
    					// Without a curl handle the thread ends and the listener is never called.
    					if (handle == 0L) {
    						return;
    					}
    					
    					setAdditionalOptions(handle);						
    					// Here the directory is URL-encoded before it goes into the URL, unlike
    					// the FTP delete paths.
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
    						// This is a pre-quote command, so it runs before curl's request on the
    						// directory URL. A rejected command makes curl_perform fail.
    						Curl.curl_setopt(handle, 10028 /* CURLOPT_QUOTE */, changePermissionsQuoteArray.toArray(new String[0]));
    					}
    					else
    					{
    						try {
    							Curl.curl_setopt_quote_single(handle, 10028 /* CURLOPT_QUOTE */, String.format("%1$s %2$s %3$s", dateTimeExtension, timeStamp, filename).getBytes(getEncoding()));
    						} catch (UnsupportedEncodingException e) {
    							// If the charset is unknown, the command is encoded with the
    							// platform default charset.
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
    						// Records that the date command failed. Nothing in this method sets
    						// the flag back to true.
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
}
