package com.elsavo.photosync.services.ftp;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.ftp.parser.DefaultFTPFileEntryParserFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists and downloads over SFTP through LibSSH2 or over FTP through Curl. Listings keep only
 * directories, images and videos. Asynchronous results are posted to the main looper.
 */
public class FTPRESTClient extends AbstractFTPRESTClient {
	public static final String TAG;
	
	private HashMap<String, ArrayList<FTPFile>> _folderCache;
	
	private long currentPreviewOperation;

	private String writeData;
	private String _username;
	private String _password;

	private String systemType;
	private String _mode;
	private String _statusText;
	private int _statusCode;
	private boolean _useCache;
	
	@Override
	public void loadDirectory(final String localpath, final AbstractFTPRESTClient.LoadDirectoryListener listener) {
		// A cached listing is served only when caching is on and the path was loaded before. The
		// cached list is returned without a new request.
		if (_folderCache.containsKey(localpath) && _useCache) {
			if (listener != null)
				listener.onLoadDirectorySuccess(_folderCache.get(localpath));
			return;
		}
		
		if (isSFTP()) {
			// The class lock covers only creating and starting the thread. The listing itself runs
			// on that thread outside the lock.
			synchronized (FTPRESTClient.class) {
				new Thread(new Runnable() {
					@Override
					public void run() {
		    			ArrayList<SFTPAttribute> data;
		    			// Listing paths are resolved with buildAbsolutePath(..., true) and passed
		    			// URL-encoded, the same as in the synchronous loadDirectory.
		    			String path = urlEncode(buildAbsolutePath(localpath, true));
		    			// For UTF-8 the String variant is used. Any other encoding sends the path
		    			// as bytes in that charset, and an unsupported charset falls back to the
		    			// String variant.
		    			if (getEncoding().equals("UTF-8")) {
		    				long sftp = getSFTP();
		    				// A session value from -9 to 0 counts as a failed session and is
		    				// passed to the listener as the error code. This call runs on the
		    				// worker thread, not the main thread.
		    				if (sftp >= -9 && sftp <= 0) {
		    					if (listener != null)
		    						listener.onLoadDirectoryFailure((int)sftp, getSFTPSessionError());
		    					return;
		    				}
							data = LibSSH2.libssh2_load_directory(getSFTP(), path);
		    			} else {
		    				try {
			    				long sftp = getSFTP();
			    				if (sftp >= -9 && sftp <= 0) {
			    					if (listener != null)
			    						listener.onLoadDirectoryFailure((int)sftp, getSFTPSessionError());
			    					return;
			    				}
		    					data = LibSSH2.libssh2_load_directory_b(getSFTP(), path.getBytes(getEncoding()));
		    				} catch (UnsupportedEncodingException e) {
			    				long sftp = getSFTP();
			    				if (sftp >= -9 && sftp <= 0) {
			    					if (listener != null)
			    						listener.onLoadDirectoryFailure((int)sftp, getSFTPSessionError());
			    					return;
			    				}
		    					data = LibSSH2.libssh2_load_directory(getSFTP(), path);
		    				}
		    			}
		    			
		    			final ArrayList<FTPFile> result = new ArrayList<FTPFile>();
		    			if (data != null) {
							for (SFTPAttribute attribute : data) {
								FTPFile f = new FTPFile(serviceConfiguration, localpath, attribute);
								// Entries that are neither directories, images nor videos are
								// dropped before caching and before returning.
								if (f.getIsDirectory() || f.isImage() || f.isVideo())
									result.add(f);
							}
		    			}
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
				new Thread(new Runnable() {
					@Override
					public void run() {
		    			// System data must be present before parsing, because its systemType
		    			// selects the entry parser below.
		    			collectSystemDataIfNecessary();
						String path = urlEncode(buildLocalPath(localpath, true));
		    			final String url = buildCompletePath(path);
		    			long handle = getHandle();
		    			// With a zero handle nothing is sent, and no listener callback is posted
		    			// from this thread.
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
							// Credentials are set only for a non-empty password, so an empty
							// password also leaves the username unset. For example, "user" and
							// "secret" become "user:secret".
							if (_password.length() > 0) {
								Curl.curl_setopt(handle, 10005, String.format("%1$s:%2$s", _username, _password)); // user:password
							}
							
							// writeData is a field, and it is reset before each LIST so that
							// output from an earlier request is not parsed again.
							writeData = "";
							Curl.curl_setopt(handle, 20011, new Curl.Write() { // write callback
								@Override
								public int callback(byte[] data) {
									// Returning a count other than the bytes received makes
									// libcurl abort the transfer, so a null chunk ends it as a
									// failure.
									if (data == null)
										return -1;
									
									// Each chunk is decoded separately with the configured
									// encoding before it is appended.
									writeData += new String(data, Charset.forName(getEncoding()));
									return data.length;
								}});
							
							boolean success = Curl.curl_perform(handle);

	            			final ArrayList<FTPFile> result = new ArrayList<FTPFile>();
							String info = "";
							if (success) {
				    			// An empty reply is not an error. It yields an empty, successful
				    			// listing.
				    			if (writeData.length() > 0) {
				    				// We have a write data from the server
				    				List<String> lines = new LinkedList<String>(Arrays.asList(writeData.split("\\n")));
				                    
									if(lines.size() > 0) {
										// get the correct parser
										FTPFileEntryParser parser = new DefaultFTPFileEntryParserFactory().createFileEntryParser(new FTPClientConfig(systemType), serviceConfiguration.getIdentifier());
				
										// parse the entries
										List<String> files = parser.preParse(lines);
										
										for (String str : files) {
											// parse the single entry
											FTPFile file = parser.parseFTPEntry(str);
				
											if (file != null) {
												// Parsed entries carry no local path, so it is set
												// here before the synced state is determined from
												// it.
												file.setLocalPath(localpath);
												file.determineSyncedState();
												if (file.getIsDirectory() || file.isImage() || file.isVideo())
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
				    			
		    			// The handle is cleaned up before the callbacks are posted, on both
		    			// success and failure.
		    			cleanup(handle);
		    			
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
			    			// The status code and text are read on the main thread when the
			    			// callback runs.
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
            }).start();
        }
		}
	}

	@Override
	public ArrayList<RemoteFile> loadDirectory(String localpath) throws RemoteDirectoryLoadException {
		if (isSFTP()) {
			// Here the lock is held for the whole load, so synchronous listings run one at a time.
			synchronized (FTPRESTClient.class) {
    			ArrayList<SFTPAttribute> data;
    			String path = urlEncode(buildAbsolutePath(localpath, true));
    			if (getEncoding().equals("UTF-8")) {
    				long sftp = getSFTP();
    				// A session value from -9 to 0 becomes an exception carrying that value as its
    				// code.
    				if (sftp >= -9 && sftp <= 0) {
    					throw new RemoteDirectoryLoadException(Long.valueOf(sftp).toString(), getSFTPSessionError());
    				}
					data = LibSSH2.libssh2_load_directory(getSFTP(), path);
    			} else {
    				try {
	    				long sftp = getSFTP();
	    				if (sftp >= -9 && sftp <= 0) {
	    					throw new RemoteDirectoryLoadException(Long.valueOf(sftp).toString(), getSFTPSessionError());
	    				}
    					data = LibSSH2.libssh2_load_directory_b(getSFTP(), path.getBytes(getEncoding()));
    				} catch (UnsupportedEncodingException e) {
	    				long sftp = getSFTP();
	    				if (sftp >= -9 && sftp <= 0) {
	    					throw new RemoteDirectoryLoadException(Long.valueOf(sftp).toString(), getSFTPSessionError());
	    				}
    					data = LibSSH2.libssh2_load_directory(getSFTP(), path);
    				}
    			}
    			
    			ArrayList<RemoteFile> result = new ArrayList<RemoteFile>();
    			if (data != null) {
					for (SFTPAttribute attribute : data) {
						FTPFile f = new FTPFile(serviceConfiguration, localpath, attribute);
						if (f.getIsDirectory() || f.isImage() || f.isVideo())
							result.add(f);
					}
    			}
    			return result;
        	}
		} else {
			synchronized (FTPRESTClient.class) {
				ArrayList<RemoteFile> result = new ArrayList<RemoteFile>();
    			collectSystemDataIfNecessary();
    			String path = urlEncode(buildLocalPath(localpath, true));
    			String url = buildCompletePath(path);
    			long handle = getHandle();
    			// A zero handle returns an empty list rather than throwing.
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
								FTPFileEntryParser parser = new DefaultFTPFileEntryParserFactory().createFileEntryParser(new FTPClientConfig(systemType), serviceConfiguration.getIdentifier());
		
								// parse the entries
								List<String> files = parser.preParse(lines);
								
								for (String str : files) {
									// parse the single entry
									FTPFile file = parser.parseFTPEntry(str);
		
									if (file != null) {
										file.setLocalPath(localpath);
										file.determineSyncedState();
										if (file.getIsDirectory() || file.isImage() || file.isVideo())
											result.add(file);
									}
								}
							}
		    			}
	    			} else {
	    				// A failed LIST throws with the client's status code and message. The
	    				// timing log and cleanup below are skipped in that case.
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

	@Override
	public void downloadRemoteFileToTempfile(final RemoteFile file, final File tempfile, final AbstractPhotoSyncTransferClient.DownloadFileListener listener, final AsyncTask task) {
		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
        		new Thread(new Runnable() {
                    @Override
                    public void run() {
                		// Download paths use false as the second argument, unlike the listing
                		// paths, which pass true.
                		String path = urlEncode(buildAbsolutePath(file.getFullpath(), false));
                		try {
                			FileOutputStream fos = new FileOutputStream(tempfile);
                			final OutputStream outputStream = fos;
	                		LibSSH2.SFTPDownloadListener downloadListener = new LibSSH2.SFTPDownloadListener() {
								@Override
								public
								int onDownload(byte[] data) {
		                			// Returning -1 aborts the native download. This happens for
		                			// cancellation as well as for a null chunk.
		                			if (task != null && task.isCancelled())
		                				return -1;
									if (data == null)
										return -1;

	                		        try {
										outputStream.write(data, 0, data.length);
									} catch (IOException e) {
										e.printStackTrace();
									}
	                		        return data.length;
								}

								@Override
								public
								void onProgress(long progress) {
	                				// Progress is reported on the worker thread, with the remote
	                				// file length as the total.
	                				listener.onFileDownloadProgress(file, progress, file.getLength());
								}
	                		};
	                		
	                		int success;

	            			if (getEncoding().equals("UTF-8")) {
	            				long sftp = getSFTP();
	            				if (sftp >= -9 && sftp <= 0) {
	            					if (listener != null)
	            						listener.onFileDownloadFailure(null, (int)sftp, getSFTPSessionError());
	            					return;
	            				}
								success = LibSSH2.libssh2_download_file(getSFTP(), path, downloadListener);
	                		} else {
	        					try {
    	            				long sftp = getSFTP();
    	            				if (sftp >= -9 && sftp <= 0) {
    	            					if (listener != null)
    	            						listener.onFileDownloadFailure(null, (int)sftp, getSFTPSessionError());
    	            					return;
    	            				}
			            			success = LibSSH2.libssh2_download_file_b(getSFTP(), path.getBytes(getEncoding()), downloadListener);
			            		} catch (UnsupportedEncodingException e) {
    	            				long sftp = getSFTP();
    	            				if (sftp >= -9 && sftp <= 0) {
    	            					if (listener != null)
    	            						listener.onFileDownloadFailure(null, (int)sftp, getSFTPSessionError());
    	            					return;
    	            				}
			            			success = LibSSH2.libssh2_download_file(getSFTP(), path, downloadListener);
			            		}
	                		}
	                		// A non-negative result is success, but only if the task was not
	                		// cancelled in the meantime.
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

						    		// This return skips the cleanup below. Every other outcome
						    		// closes the stream, deletes the temp file and reports a
						    		// failure.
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
		        			// This is raised when the temp file cannot be opened for writing.
		        			// Nothing has been downloaded at that point.
		        			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    				@Override
			    				public void run() {
			    					if (listener != null)
			    						listener.onFileDownloadFailure(file, -1, "Temporary file for download not found!");
			    				}
		        			});
	                	} catch (IOException e) {
		        			// This is reached when closing the stream fails on either the success
		        			// or the failure path.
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
            					OutputStream outputStream = new FileOutputStream(tempfile);
            					final OutputStream os = outputStream;
            					// A cancelled task makes the callback return -1, so curl_perform
            					// fails and the partial temp file is deleted below.
            					Curl.curl_setopt(handle, 20011, new Curl.Write() { // write callback
        							@Override
        							public int callback(byte[] data) {
    		                			if (task != null && task.isCancelled())
    		                				return -1;
        								if (data == null)
        									return -1;

        		                        try {
        									os.write(data, 0, data.length);
        								} catch (IOException e) {
        									e.printStackTrace();
        								}
        		                        return data.length;
        							}});
            					// Enable progress callbacks
        					    Curl.curl_setopt(handle, 43, 0L);
        					    
        					    Curl.curl_setopt(handle, 20056, new Curl.Progress() { // progress callback
                                    @Override
                                    public
                                    int callback(double dltotal, double dlnow, double ultotal, double ulnow) {
                                        // libcurl passes byte counts as doubles, which are
                                        // truncated to long here. Returning 0 lets the transfer
                                        // continue.
                                        listener.onFileDownloadProgress(file, Double.valueOf(dlnow).longValue(), Double.valueOf(dltotal).longValue());
										return 0;
                                    }});
        					    String info = "";
        					    boolean success = Curl.curl_perform(handle);
        					    // Timing info is collected only for a finished, uncancelled
        					    // transfer; otherwise an empty string is logged.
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
        		                	outputStream.close();
        		                	tempfile.delete();
        					    }
        					    
        					    Log.d(TAG, info);
        					    
        					    cleanup(handle);
        					    // The success or failure choice depends only on curl_perform, not
        					    // on cancellation.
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
    	                    	/* Just swallow this exception */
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
   			// The preview thread is found by the id stored in currentPreviewOperation.
   			Log.v(TAG, "CANCEL called: " + currentPreviewOperation);
   			Thread currentPreviewTask = getThread(currentPreviewOperation);
   			if (currentPreviewTask != null && currentPreviewTask.isAlive()) {
   				// Interrupt only sets the thread's interrupt flag. The preview task stops only
   				// where it checks that flag or blocks interruptibly.
   				currentPreviewTask.interrupt();
   			}
		}
	}
}
