package com.elsavo.photosync.services.ftp;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.SendListener;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FTPRESTClient extends AbstractFTPRESTClient {

	private HashMap<String, ArrayList<FTPFile>> _folderCache;
	private boolean _useCache;

	/**
	 * Reports whether the directory at path holds an entry of the same kind whose name matches,
	 * ignoring case. The second flag is true only if one of those matches also has exactly
	 * filesize bytes. An empty listing reports (false, false).
	 */
	public void fileExists(final String path, final String filename, final boolean isDirectory, final long filesize, final FileExistsListener listener) {
		loadDirectory(path, new LoadDirectoryListener() {
			@Override
			public void onLoadDirectorySuccess(ArrayList<FTPFile> array) {
				// CollectionUtils.filter removes elements in place, so the filter runs on a copy
				// to leave the loaded listing untouched.
				ArrayList<FTPFile> matchingFTPFiles = new ArrayList<>(array);
				CollectionUtils.filter(matchingFTPFiles, new Predicate<FTPFile>() {
					@Override
					public boolean evaluate(FTPFile object) {
						return object.getIsDirectory() == isDirectory && object.getFilename().equalsIgnoreCase(filename);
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
	 * Finds the first free name for an upload, starting at version 1, which is the plain filename.
	 * From version 2 on, the name becomes "base (n).ext", so "IMG_1.jpg" at version 3 is checked
	 * as "IMG_1 (3).jpg". Each step that finds a same-named file of a different size calls this
	 * again with version+1. The result always reaches the listener as a success object with keys
	 * filename, version, exists and identical.
	 */
	public void getSafeFilenameIfFileWithDifferentSizeAndNameExists(final String localpath, final String filename, final long filesize, final int version, final AbstractPhotoSyncTransferClient.JSONObjectResponseListener listener) {

		String filenameWithoutExtension = FilenameUtils.removeExtension(filename);
		String fileExtension = FilenameUtils.getExtension(filename);
		final String filenameToCheck;
		if (version > 1) {
			filenameToCheck = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", filenameWithoutExtension, version, fileExtension);
		} else {
			filenameToCheck = filename;
		}
		if (this.isSFTP()) {
			fileExists(localpath, filenameToCheck, false, filesize, new FileExistsListener() {
				@Override
				public void onFileExistsSuccess(boolean fileExists, boolean sameFileInDirectoryExists) {
					// Over SFTP, the next version is tried only when a match exists, overwrite is
					// off, and no match has the same size. Otherwise this version is final.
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

				// A failed lookup is reported as a free name rather than as a failure, so the
				// upload goes ahead under this version's name.
				@Override
				public void onFileExistsFailure(int code, String msg) {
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
			fileInfoForPath(localpath, filenameToCheck, false, new FileInfoListener() {
				@Override
				public void onFileInfoSuccess(FTPFile file) {
					// On the other path, the search stops at this version if overwrite is on or
					// the sizes match. A null file means the name is free.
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

				// A failed lookup is treated as "not existing", as in the SFTP branch.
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
	 * Folders are created before the duplicate check, because that check lists
	 * localpath/foldername and needs it to exist.
	 */
	@Override
	public void uploadFileToFolder(final MediaFile file, final File fileToUpload, final String filename, final String localpath, final String foldername, final Date creationDate, final boolean preserveDate, final AbstractPhotoSyncTransferClient.UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final SendListener sendListener) {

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
				// If the stream cannot be opened, fileLen stays 0 and a null stream is passed on
				// to the upload.
				long fileLen = 0;
				InputStream fis = null;
				try {
					if (fileToUpload != null) {
						fileLen = fileToUpload.length();
						fis = new FileInputStream(fileToUpload);
					}
					else {
						fis = PhotoSyncApp.getApp().getContentResolver().openInputStream(file.getUri());
						// For content URIs the length is taken from available() on the freshly
						// opened stream.
						fileLen = fis.available();
					}
				} catch (FileNotFoundException e) {
					fis = null;
				} catch (IOException e) {
					fis = null;
				} catch (NullPointerException e) {
					fis = null;
				}
				// With overwrite on, no duplicate check is made and the file is uploaded under the
				// given name.
				if (PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration)) {
					if (sendListener != null) {
						sendListener.onHideAdditionalInformation();
					}
					_uploadFileToFolder(file, fis, fileLen, filename, FilenameUtils.concat(localpath, foldername), creationDate, preserveDate, listener, changeListener, sendListener);
				} else {

					// Copies into final locals so the anonymous listener can capture them.
					final InputStream fileInputStream = fis;
					final long fileLen2 = fileLen;

					// Starting at version 1 makes the first check use the unchanged filename.
					getSafeFilenameIfFileWithDifferentSizeAndNameExists(FilenameUtils.concat(localpath, foldername), filename, fileLen, 1, new AbstractPhotoSyncTransferClient.JSONObjectResponseListener() {
						@Override
						public void onJSONObjectResponseSuccess(JSONObject jsonObject) {

							if (sendListener != null) {
								sendListener.onHideAdditionalInformation();
							}

							boolean fileExists = jsonObject.optBoolean("exists");
							boolean sameFileInDirectoryExists = jsonObject.optBoolean("identical");
							// A same-named file of the same size counts as already uploaded, so
							// success is reported without transferring anything.
							if (fileExists && sameFileInDirectoryExists && !PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration)) {
								if (listener != null) {
									listener.onFileUploadSuccess(jsonObject.optString("filename"), 0, "success");
								}
							} else {
								// Uploads under the name chosen by the search, which may carry a "
								// (n)" suffix.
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

			@Override
			public void onCreateFolderFailure(int code, String msg) {
				if (listener != null) {
					listener.onFileUploadFailure(file, code, msg);
				}
			}
		});
	}

	/**
	 * Records an upload in the listing cache. It does nothing when caching is off or when the
	 * folder has not been cached yet.
	 */
	private void addFileToFolderCache(String folder, String filename, long size) {
		if (!_useCache) {
			return;
		}
		// Entries are appended without a name check, so adding the same name twice leaves two
		// entries.
		if (_folderCache.containsKey(folder)) {
			// a size of 0 marks a directory entry
			if (size == 0) {
				FTPFile file = new FTPFile();
				file.setFullpath(filename);
				file.setName(filename);
				file.setSize(size);
				file.setIsDirectory(true);
				// Type 1 goes with directories here and type 0 with files.
				file.setType(1);
				_folderCache.get(folder).add(file);
			} else {
				FTPFile file = new FTPFile();
				file.setFullpath(filename);
				file.setName(filename);
				file.setSize(size);
				file.setIsDirectory(false);
				file.setType(0);
				_folderCache.get(folder).add(file);
			}
		}
	}
}
