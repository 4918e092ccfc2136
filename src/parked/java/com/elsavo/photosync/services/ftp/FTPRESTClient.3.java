package com.elsavo.photosync.services.ftp;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.curl.Curl;
import com.elsavo.photosync.libssh2.LibSSH2;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.SendListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.apache.log4j.Logger;

/**
 * This class is used for handling the FTP and SFTP protocol.
 * <br><br>
 * This class inherits from AbstractFTPRESTClient.
 */
public class FTPRESTClient extends AbstractFTPRESTClient {
	public static final String TAG;

	/**
	 * The read callbacks check this flag during a transfer. If it is set when no upload is
	 * running, it cancels the next upload instead.
	 */
	private boolean _cancel;
	private String _username, _password, _mode;
	private int _statusCode;
	private String _statusText;
	/**
	 * The FTP path sets the server's file date only when this flag and preserveDate are both true.
	 */
	private boolean _changeDateWorking;
	
	/**
	 * Both read callbacks read through this field, not the fis parameter. It is shared by every
	 * upload on this client.
	 */
	private InputStream uploadInputStream;



	/**
	 * Uploads one file on a new thread, over SFTP through LibSSH2 or over FTP through curl. When
	 * canRename() is true, the file is written under a "__" prefix and renamed on success. The
	 * outcome goes to listener; changeListener gets progress from 0 to 1.
	 */
	public void _uploadFileToFolder(final MediaFile mediaFile, final InputStream fis, final long fileLen, final String filename, final String localpath, final Date creationDate, final boolean preserveDate, final AbstractPhotoSyncTransferClient.UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final SendListener listener3) {
		if (_cancel) {
			// A cancel that arrives between uploads is used up here. This call returns without
			// uploading and without calling any listener, and the next call runs normally.
			_cancel = false;
			return;
		}
		
		if (isSFTP()) {
			// The lock covers only creating and starting the worker thread; the upload itself runs
			// afterwards, outside the lock.
			synchronized (FTPRESTClient.class) {
				new Thread(new Runnable() {
					public void run() {
						final String uploadFileMac = filename;
						// With renaming on, localpath "/photos" and filename "a.jpg" give
						// "/photos/__a.jpg" before the path is built and URL-encoded.
						final String fileName = urlEncode(buildAbsolutePath(localpath+"/"+(canRename() ? "__" : "")+filename, false));
						uploadInputStream = fis;
						LibSSH2.SFTPUploadListener libListener = new LibSSH2.SFTPUploadListener() {
							@Override
							public int onUpload(byte[] buffer) {
								// Returning -1 makes LibSSH2 abort the upload.
								if (buffer == null || _cancel) {
									return -1;
								}
								int num = 0;
								if (uploadInputStream != null) {
									try {
										// If the read throws, the stream is closed and the field
										// set to null. num stays 0, so the transfer sees end of
										// data.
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
								
								// At end of data the stream is closed here, so the caller's stream
								// is closed once it has been read to the end.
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
								double progress = 0;
								// Progress is a fraction from 0 to 1; for example, 2,500 of 10,000
								// bytes gives 0.25. With a fileLen of 0 it stays at 0.
								double total = fileLen*1.0;
								double uploaded = transferredBytes*1.0;
								
								if (total>0) {
									progress = uploaded / total;
								}
								
								if (changeListener != null)
									changeListener.onChange(progress);
							}
						};
						int errorCode;
						// Under UTF-8 the path goes to LibSSH2 as a String. Other encodings send
						// its bytes in that encoding, and an unsupported encoding falls back to
						// the String form.
						if (getEncoding().equals("UTF-8")) {
							long sftpSession = getSFTP();
							// Session values from -9 to 0 count as failure codes. They are
							// reported with a null media file, directly on this worker thread, and
							// no upload is tried.
							if (sftpSession >= -9 && sftpSession <= 0) {
								if (listener != null) {
									listener.onFileUploadFailure(null, (int)sftpSession, getSFTPSessionError());
								}
								return;
							}

							// The creation time is passed in whole seconds since the epoch; for
							// example, 1,600,000,000,500 ms becomes 1,600,000,000. preserveDate is
							// passed as 1 or 0.
							errorCode = LibSSH2.libssh2_upload_file(getSFTP(), fileName, libListener, creationDate.getTime() / 1000L, preserveDate? 1 : 0);
						} else {
							try {
								long sftpSession = getSFTP();
								if (sftpSession >= -9 && sftpSession <= 0) {
									if (listener != null) {
										listener.onFileUploadFailure(null, (int)sftpSession, getSFTPSessionError());
									}
									return;
								}
								errorCode = LibSSH2.libssh2_upload_file_b(getSFTP(), fileName.getBytes(getEncoding()), libListener, creationDate.getTime() / 1000L, preserveDate? 1 : 0);
							} catch (UnsupportedEncodingException e) {
								long sftpSession = getSFTP();
								if (sftpSession >= -9 && sftpSession <= 0) {
									if (listener != null) {
										listener.onFileUploadFailure(null, (int)sftpSession, getSFTPSessionError());
									}
									return;
								}
								errorCode = LibSSH2.libssh2_upload_file(getSFTP(), fileName, libListener, creationDate.getTime() / 1000L, preserveDate? 1 : 0);
							}  
						}
						// A cancel during the transfer takes the failure branch even when the
						// library returned 0, so the partial file is deleted.
						if (errorCode == 0 && !_cancel) {
							if (canRename()) {
								// The file was uploaded as "__" plus the name and is renamed here.
								// If the rename fails, the final name is deleted and the rename is
								// tried once more. Every outcome, including a second failure,
								// reports success under the final name.
								renameFile(localpath, "__"+uploadFileMac, uploadFileMac, new RenameFileListener() {
									@Override
									public void onRenameFileSuccess(int statusCode, String statusText) {
										// SFTP results are posted to the main thread. The FTP path
										// below calls the listener on whichever thread runs the
										// callback.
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
												renameFile(localpath, "__"+uploadFileMac, uploadFileMac, new RenameFileListener() {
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
														Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Cannot rename uploaded file from %1$s to %2$s in %3$s", "__"+uploadFileMac, uploadFileMac, localpath));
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
												Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Cannot rename uploaded file from %1$s to %2$s in %3$s", "__"+uploadFileMac, uploadFileMac, localpath));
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
							Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo()+String.format("Upload error %1$d uploading %2$s to %3$s", errorCode, filename, localpath));
							final int errorRes = errorCode;
							// This deletes whichever name the upload wrote to. Failure is reported
							// whether or not the delete succeeds.
							deleteFile(localpath, canRename() ? String.format("__%1$s", uploadFileMac) : uploadFileMac, true, new DeleteFileListener() {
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
				new Thread(new Runnable() {
					public void run() {
						String serverPath = localpath;
						collectSystemDataIfNecessary();
						String uploadFileMac = filename;
						String fileName = urlEncode(buildLocalPath(localpath+"/"+(canRename() ? "__" : "")+filename, false));
						String url = buildCompletePath(fileName);
						long h = getHandle();
						boolean success = false;
						// With no curl handle nothing is uploaded and no listener is ever called.
						if (h != 0) {							
							setAdditionalOptions(h);
							// CURLOPT_URL
							try {
								// The URL is sent as bytes in the configured encoding, or as a
								// String if that encoding is not supported.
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
							// Credentials are set only when the password is not empty; a username
							// alone is not sent.
							if (_password.length()>0) {
								// CURLOPT_USERPWD
								Curl.curl_setopt(h, 10005, String.format("%1$s:%2$s", _username, _password));
							}
							uploadInputStream = fis;
							// CURLOPT_READFUNCTION
							Curl.curl_setopt(h, 20012, new Curl.Read() {
								@Override
								public int callback(byte[] buffer) {
									// Returning 0 tells curl there is no more data, so a cancel or
									// a null buffer ends the upload at that point.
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
									if (ultotal>0) {
										progress = ulnow / ultotal;
									}
									if (changeListener != null)
										changeListener.onChange(progress);
									// Returning any value other than 0 would make curl abort the
									// transfer.
									return 0;
								}
							});
							String detailed;
							if (!Curl.curl_perform(h)) {
								// These values are kept in fields so the delete-and-report paths
								// below can pass them to the listener.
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
							// The handle is released before the rename, date and file-info calls,
							// which all run after the transfer.
							cleanup(h);
							if (success) {
								if (canRename()) {
									final String uploadFileMac2 = uploadFileMac;
									final String serverPath2 = serverPath;
									renameFile(localpath, "__"+uploadFileMac, uploadFileMac, new RenameFileListener() {
										@Override
										public void onRenameFileSuccess(int statusCode, String statusText) {
											Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("successfully renamed %1$s to %2$s", "__"+uploadFileMac2, uploadFileMac2));
											addFileToFolderCache(localpath, uploadFileMac2, fileLen);
											if (_changeDateWorking && preserveDate) {
												// The FTP date string is 14 digits in UTC: a
												// four-digit year, then two digits each for month,
												// day, hour, minute and second.
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
												sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
												final String currentDateandTimeFTP = sdf.format(creationDate);
												// The rename has succeeded at this point, so the
												// date is set on the final name.
												changeDateForFile(localpath, filename, currentDateandTimeFTP, new ChangeDateListener() {
													@Override
													public void onChangeDateSuccess(int statusCode, String statusText) {
														Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("successfully changed file date to %1$s", currentDateandTimeFTP));
														fileInfoForPath(serverPath2, uploadFileMac2, false, new FileInfoListener() {
															@Override
															public void onFileInfoSuccess(
																	FTPFile ftpFile) {
																// This checks the upload by comparing the size the
																// server reports with fileLen. Missing info or any
																// mismatch deletes the file and reports 404.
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
														Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("could not change file date to %1$s", currentDateandTimeFTP));
														fileInfoForPath(serverPath2, uploadFileMac2, false, new FileInfoListener() {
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
												fileInfoForPath(serverPath2, uploadFileMac2, false, new FileInfoListener() {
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
											// The rename failed, so the file stays under its "__"
											// name and the cache records that name.
											addFileToFolderCache(localpath, canRename() ? String.format("__%1$s", filename) : filename, fileLen);
											if (_changeDateWorking && preserveDate) {
												Logger.getLogger(FTPRESTClient.TAG).debug(PhotoSyncApp.getApp().getLogInfo()+String.format("couldn't rename %1$s to %2$s", "__"+uploadFileMac2, uploadFileMac2));
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
												sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
												final String currentDateandTimeFTP = sdf.format(creationDate);
												changeDateForFile(localpath, canRename() ? String.format("__%1$s", filename) : filename, currentDateandTimeFTP, new ChangeDateListener() {
													@Override
													public void onChangeDateSuccess(int statusCode, String statusText) {
														if (listener != null) {
															listener.onFileUploadSuccess(canRename() ? String.format("__%1$s", filename) : filename, 0, "success");
														}
													}
													
													@Override
													public void onChangeDateFailure(int statusCode, String statusText) {
														if (listener != null) {
															listener.onFileUploadSuccess(canRename() ? String.format("__%1$s", filename) : filename, 0, "success");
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
									// Without renaming, the file already has its final name, and
									// no size check is made before success is reported.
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
								// A failed transfer deletes the name it wrote to and reports the
								// curl status saved above.
								deleteTempfileAfterUnsuccessfulUpload(serverPath, canRename() ? String.format("__%1$s", filename) : filename, mediaFile, _statusCode, _statusText, listener);
							}
						}
					}
				}).start();
			}
		}
	}

	
}
