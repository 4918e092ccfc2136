package com.elsavo.photosync.services.ftp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import org.apache.log4j.Logger;

/**
 * Client that fetches previews from a server, using LibSSH2 when the connection is SFTP and curl
 * otherwise. Temp files are deleted once a result is decoded or the transfer fails.
 */
public class FTPRESTClient extends AbstractFTPRESTClient {

	public static final String TAG;

	private long currentPreviewOperation;
	private long previewDownloadCounter;

	private String _mode;
	private String _username;
	private String _password;
	private int _statusCode;
	private String _statusText;

	@Override
	public void createFullScreenPreview(final RemoteFile file, final AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener listener, final AsyncTask task) {
		if (isSFTP()) {
			// The class lock only covers creating and registering the thread. The download itself
			// runs later on that thread, outside the lock.
			synchronized (FTPRESTClient.class) {
				final File tempfile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
				Thread previewThread = new Thread(new Runnable() {
					public void run() {
						// Each preview waits, polling every 100 ms, until the previous preview
						// thread has finished. It then records itself as the current one, so
						// full-screen downloads run one at a time.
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
						String fullFileName = urlEncode(buildAbsolutePath(file.getFullpath(), false));
						try {
							OutputStream out = new FileOutputStream(tempfile);
							LibSSH2.SFTPDownloadListener sftpListener = new LibSSH2.SFTPDownloadListener() {
								@Override
								public void onProgress(final long curr) {
									// Progress is reported directly from the download thread. Only
									// success and failure are posted to the main thread.
									listener.onFileDownloadProgress(file, curr, file.getLength());
								}

								@Override
								public int onDownload(byte[] data) {
									// Returning -1 from this listener stops the SFTP transfer.
									// Returning the chunk length lets it continue.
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
									}

									return data.length;
								}
							};

							int result = -1;
							if (getEncoding().equals("UTF-8")) {
								long sftp = getSFTP();
								// A session value from -9 to 0 counts as no usable SFTP session.
								// It is passed on as the error code and no download is tried.
								if (sftp >= -9 && sftp <= 0) {
									if (listener != null) {
										listener.onFileDownloadFailure(null, (int) sftp, getSFTPSessionError());
									}
									return;
								}
								// With UTF-8 the path goes in as a String. Any other encoding
								// sends the path as bytes in that encoding. If the encoding is
								// unsupported, the String variant is used instead.
								result = LibSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
							} else {
								try {
									long sftp = getSFTP();
									if (sftp >= -9 && sftp <= 0) {
										if (listener != null) {
											listener.onFileDownloadFailure(null, (int) sftp, getSFTPSessionError());
										}
										return;
									}
									result = LibSSH2.libssh2_download_file_b(getSFTP(), fullFileName.getBytes(getEncoding()), sftpListener);
								} catch (UnsupportedEncodingException e) {
									long sftp = getSFTP();
									if (sftp >= -9 && sftp <= 0) {
										if (listener != null) {
											listener.onFileDownloadFailure(null, (int) sftp, getSFTPSessionError());
										}
										return;
									}
									result = LibSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
								}
							}

							// Cancellation is checked again after the transfer, so a task
							// cancelled after the last chunk still gets its temp file deleted and
							// a failure callback.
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
								// Credentials are only set when a password is present and are sent
								// as "username:password". With an empty password the URL or
								// earlier options decide the login.
								if (_password.length() > 0) {
									Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, String.format("%1$s:%2$s", _username, _password));
								}

								OutputStream out = new FileOutputStream(tempfile);
								// Returning a count that differs from the chunk length makes curl
								// abort the transfer. This is how cancellation and write errors
								// stop it.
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
								// Progress callbacks are off by default in curl, so this 0 turns
								// them on. Returning 0 from the callback lets the transfer
								// continue.
								Curl.curl_setopt(handle, 43 /* CURLOPT_NOPROGRESS */, 0L);
								Curl.curl_setopt(handle, 20056 /* CURLOPT_PROGRESSFUNCTION */, new Curl.Progress() {
									@Override
									public int callback(double dltotal, double dlnow, double ultotal, double ulnow) {
										listener.onFileDownloadProgress(file, Double.valueOf(dlnow).longValue(), Double.valueOf(dltotal).longValue());
										return 0;
									}
								});
								// The 64 KB cap does not apply here; the full file is fetched for
								// the full-screen preview.
								result = Curl.curl_perform(handle);
								if (!result || (task != null && task.isCancelled())) {
									// Delete file in case the download was canceled
									out.close();
									tempfile.delete();
									result = false;
								} else {
									out.close();
									processFileForFullScreenPreview(file, tempfile);

									// Timing data is only collected after a successful transfer.
									// On failure an empty string is logged.
									debugTimingInfo += "=====getinfo=====\n";
									debugTimingInfo += "total_time: " + Curl.curl_getinfo(handle, 3145731 /* CURLINFO_TOTAL_TIME */) + "\n";
									debugTimingInfo += "namelookup_time: " + Curl.curl_getinfo(handle, 3145732 /* CURLINFO_NAMELOOKUP_TIME */) + "\n";
									debugTimingInfo += "connect_time: " + Curl.curl_getinfo(handle, 3145733 /* CURLINFO_CONNECT_TIME */) + "\n";
									debugTimingInfo += "starttransfer_time: " + Curl.curl_getinfo(handle, 3145745 /* CURLINFO_STARTTRANSFER_TIME */) + "\n";
									debugTimingInfo += "redirect_time: " + Curl.curl_getinfo(handle, 3145747 /* CURLINFO_REDIRECT_TIME */) + "\n";
								}
								Log.d(TAG, debugTimingInfo);

								// The handle is cleaned up after each transfer, before the
								// listener is notified.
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
												// On failure or cancellation the listener gets the
												// client's current status fields, not a fixed code.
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

	@Override
	public Bitmap readExifThumbnail(final RemoteFile file, final AsyncTask task) {
		// An already cancelled task returns at once, before any lock is taken or connection made.
		if (task != null && task.isCancelled()) {
			return null;
		}

		if (isSFTP()) {
			// Here the whole download runs under the class-wide lock, so thumbnail reads are
			// serialized across all instances of this client.
			synchronized (FTPRESTClient.class) {
				String fullFileName = urlEncode(buildAbsolutePath(file.getFullpath(), false));
				File tempfile = PhotoSyncApp.getApp().getTemporaryFile("jpg");
				// The counter is an instance field shared by every thumbnail read. It is reset
				// here, under the lock, before each transfer.
				previewDownloadCounter = 0L;

				try {
					OutputStream out = new FileOutputStream(tempfile);
					LibSSH2.SFTPDownloadListener sftpListener = new LibSSH2.SFTPDownloadListener() {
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
							previewDownloadCounter = previewDownloadCounter + data.length;
							// The chunk is written before this check, so the file can pass 64 KB
							// by up to one chunk: with 16384-byte chunks, four chunks total
							// exactly 65536 and continue, and the fifth brings it to 81920 and
							// stops the transfer.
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
						LibSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
					} else {
						try {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							LibSSH2.libssh2_download_file_b(getSFTP(), fullFileName.getBytes(getEncoding()), sftpListener);
						} catch (UnsupportedEncodingException e) {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							LibSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
						}
					}

					// A cancelled download leaves a partial file. It is deleted and null is
					// returned rather than decoding an incomplete image.
					if (task != null && task.isCancelled()) {
						// Delete file in case the download was canceled
						out.close();
						tempfile.delete();
						return null;
					} else {
						out.close();
					}

					// An empty file means nothing arrived, for example because the transfer failed
					// or was cancelled at once, so null is returned.
					if (tempfile.length() > 0) {
						// Below 65536 bytes the transfer ended on its own, so the file is
						// complete. A file of exactly 65536 bytes, or one cut off by the cap, goes
						// to the progressive decoder.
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
								// The fallback downloads the whole file. It only runs on Wi-Fi and
								// only when the partial data could not be decoded.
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
					// Opening the temp file for writing failed, so no download was started.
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
								if (previewDownloadCounter > 65536L) {
									// Stop the download once more than 64 KB have been received
									return -1;
								}
								return data.length;
							}
						});

						// The result is ignored because stopping at the byte cap also makes curl
						// report a failure. The file length decides the outcome instead.
						Curl.curl_perform(handle);
						out.close();
						cleanup(handle);

						// No early return is needed. After the file is deleted its length reads as
						// 0, so the check below returns null.
						if (task != null && task.isCancelled()) {
							// Delete file in case the download was canceled
							tempfile.delete();
						}

						if (tempfile.length() > 0) {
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
	 * Downloads the complete file with no size cap and decodes it. It is only called from
	 * readExifThumbnail, while that method already holds the class lock. Java locks are reentrant,
	 * so the nested synchronized block does not block.
	 */
	private Bitmap generateThumbnail(final RemoteFile file, final AsyncTask task) {
		if (task != null && task.isCancelled()) {
			return null;
		}

		if (isSFTP()) {
			synchronized (FTPRESTClient.class) {
				String fullFileName = urlEncode(buildAbsolutePath(file.getFullpath(), false));
				File tempfile = PhotoSyncApp.getApp().getTemporaryFile("jpg");
				try {
					OutputStream out = new FileOutputStream(tempfile);
					LibSSH2.SFTPDownloadListener sftpListener = new LibSSH2.SFTPDownloadListener() {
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
							return data.length;
						}
					};

					if (getEncoding().equals("UTF-8")) {
						long sftp = getSFTP();
						if (sftp >= -9 && sftp <= 0) {
							return null;
						}
						LibSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
					} else {
						try {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							LibSSH2.libssh2_download_file_b(getSFTP(), fullFileName.getBytes(getEncoding()), sftpListener);
						} catch (UnsupportedEncodingException e) {
							long sftp = getSFTP();
							if (sftp >= -9 && sftp <= 0) {
								return null;
							}
							LibSSH2.libssh2_download_file(getSFTP(), fullFileName, sftpListener);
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

						// As above, the curl result is ignored, and success is judged by whether
						// any bytes reached the temp file.
						Curl.curl_perform(handle);
						out.close();
						cleanup(handle);

						if (task != null && task.isCancelled()) {
							// Delete file in case the download was canceled
							tempfile.delete();
						}

						if (tempfile.length() > 0) {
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

}
