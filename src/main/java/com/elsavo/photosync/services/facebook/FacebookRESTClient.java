/*
 * Connects the photo sync client to the Graph API: login stores the account's name and id, album
 * and photo listings are fetched page by page, and files are downloaded, uploaded, deleted or
 * turned into thumbnails. Graph queries go through the SDK's GraphRequest, either asynchronously
 * with listener callbacks or blocking with executeAndWait, while raw transfers use OkHttp with the
 * current access token. One shared instance is reused across configurations, and the stored user
 * id plus "-fb" is passed to each FacebookFile built from listing JSON. Transfers stop through the
 * task's isCancelled flag or through cancel(), which also aborts the pending upload call.
 */
package com.elsavo.photosync.services.facebook;

import android.graphics.Bitmap;
import com.elsavo.background.CoroutinesAsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.elsavo.httptools.CountingRequestBody;
import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.SendListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Graph call reads AccessToken.getCurrentAccessToken() at call time, so the methods act for
 * whichever account the SDK holds as logged in, not for a token kept in this object.
 */
public class FacebookRESTClient extends AbstractPhotoSyncTransferClient {
	/**
	 * Shared instance handed out by getInstance; it is created once and then only reconfigured.
	 */
	private static FacebookRESTClient _client = null;
	private static final String TAG = "FacebookRESTClient";
	/**
	 * Most recently enqueued upload; cancel() aborts it from a separate thread, and each new
	 * upload replaces it.
	 */
	private Call uploadCall = null;
	/**
	 * Volatile because it is written by cancel() and uploadFileToFolder and read inside OkHttp
	 * callbacks that run on other threads; while true, upload failure callbacks are not delivered.
	 */
	private volatile boolean _canceledUpload = false;
	private boolean _cancel = false;

	private FacebookRESTClient() {

	}

	private FacebookRESTClient(ServiceConfiguration serviceConfiguration) {
		super(serviceConfiguration);
		initWithSettings(serviceConfiguration);
	}

	/**
	 * The first call builds the instance with the given configuration; each later call keeps the
	 * same object and reruns initWithSettings, so state such as uploadCall and the cancel flags
	 * lives on between configurations.
	 */
	public static FacebookRESTClient getInstance(ServiceConfiguration serviceConfiguration) {
		if (_client == null) {
			_client = new FacebookRESTClient(serviceConfiguration);
		} else {
			_client.initWithSettings(serviceConfiguration);
		}

		return _client;
	}

	/**
	 * Replaces the configuration and re-initialises the SDK against the application context on
	 * every call, so it must run before any GraphRequest is built.
	 */
	protected void initWithSettings(ServiceConfiguration serviceConfiguration) {
		this.serviceConfiguration = serviceConfiguration;
		FacebookSdk.sdkInitialize(PhotoSyncApp.getAppContext());
		FacebookSdk.setOnProgressThreshold(8000);
	}

	public interface CompleteAuthenticationListener {
		public void onCompleteAuthenticationSuccess();
		public void onCompleteAuthenticationFailure(int errorCode, String errorMessage);
	}

	public interface RequestPublishPermissionsListener {
		public void onRequestPublishPermissionsSuccess();
		public void onRequestPublishPermissionsFailure(int errorCode, String errorMessage);
	}

    public interface FacebookLoginListener {
        public void onFacebookLoginSuccess();
        public void onFacebookLoginFailure(int errorCode, String errorMessage);
    }

    /**
     * Fetches the current user's profile; on success the configuration is marked configured and
     * the user's "name" and "id" are stored as preferences, then saved, before the listener hears
     * of success.
     */
    public void login(final FacebookLoginListener facebookLoginListener) {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (response.getError() != null) {
                    if (facebookLoginListener != null) {
                        facebookLoginListener.onFacebookLoginFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
                    }
                } else {
					// The preferences are written and saved before the success callback, so a
					// listener that reads getDisplayName or lists albums sees the new account; a
					// missing field is stored as an empty string.
					serviceConfiguration.setConfigured(true);
                    FacebookRESTClient.this.setPreference("pref-displayname", user.optString("name", ""));
                    FacebookRESTClient.this.setPreference("pref-username", user.optString("id", ""));
					FacebookRESTClient.this.saveSettings();
                    if (facebookLoginListener != null) {
                        facebookLoginListener.onFacebookLoginSuccess();
                    }
                }
            }
        });
		request.executeAsync();
    }

	/**
	 * Returns the name stored by login, read from the saved preferences rather than from the
	 * network.
	 */
	public String getDisplayName() {
		return getStringPreference("pref-displayname");
	}
	
	public interface LoadDirectoryListener {
		public void onLoadDirectorySuccess(ArrayList<FacebookFile> files);
		public void onLoadDirectoryFailure(int errorCode, String errorMessage);
	}

	public interface ThumbnailPathListener {
		public void onThumbnailPathSuccess(String thumbnailPath);
		public void onThumbnailPathFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * Asynchronous album listing; the path argument is not used, the listing always starts from
	 * the first page of the user's albums with 500 per page, and one list is filled across all
	 * pages.
	 */
	public void loadDirectory(String path, final LoadDirectoryListener loadDirectoryListener) {
		ArrayList<FacebookFile> files = new ArrayList<>();
		loadDirectoryPaged(files, 500, null, loadDirectoryListener);
	}
	
	/**
	 * Each page is requested asynchronously and the next page is requested from inside the
	 * callback, so pages arrive in order; the listener gets either one success with the whole list
	 * after the last page, or one failure that drops any pages already collected.
	 */
	private void loadDirectoryPaged(final ArrayList<FacebookFile> files, final int limit, String after, final LoadDirectoryListener loadDirectoryListener) {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums",
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            if (loadDirectoryListener != null) {
                                loadDirectoryListener.onLoadDirectoryFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
                            }
                        } else {
                            JSONObject albumList = null;
                            try {
                                // The raw response text is parsed again instead of using the SDK's
                                // parsed object, so the "data" and "paging" fields are read
                                // straight from the JSON.
                                albumList = new JSONObject(response.getRawResponse());
                                JSONArray array = albumList.optJSONArray("data");
                                if (array != null) {
                                    for (int i = 0; i < array.length(); i++) {
                                        // Each album object is wrapped with the stored user id
                                        // plus "-fb"; if that id was never stored by login the
                                        // suffix alone is passed.
                                        FacebookFile file = new FacebookFile(
                                                (JSONObject) array.getJSONObject(i),
                                                                                FacebookRESTClient.this.getStringPreference("pref-username") + "-fb");
                                        if (file != null) {
                                            files.add(file);
                                        }
                                    }

                                }
                                // Another page is fetched only when paging.cursors.after is
                                // present and non-empty; a response without paging or with an
                                // empty cursor ends the listing. For example a first page with
                                // cursor "abc" leads to a second request with after=abc.
                                if ((albumList.optJSONObject("paging") != null) &&
                                        (albumList.optJSONObject("paging").optJSONObject("cursors") != null) &&
                                        (albumList.optJSONObject("paging").optJSONObject("cursors").optString("after").length() > 0)) {
                                    loadDirectoryPaged(files, limit, albumList.optJSONObject("paging").optJSONObject("cursors").optString("after"), loadDirectoryListener);
                                } else {
                                    if (loadDirectoryListener != null) {
                                        loadDirectoryListener.onLoadDirectorySuccess(files);
                                    }
                                }

                            } catch (JSONException e) {
                                if (loadDirectoryListener != null) {
                                    loadDirectoryListener.onLoadDirectoryFailure(-1, "Error loading album list");
                                }
                            }
                        }
                    }
                });
        Bundle params = new Bundle();
        // The limit is sent as a decimal string, for example 500 becomes "500".
        params.putString("limit", String.format("%1$d", limit));
        params.putString("fields", "id,name,created_time,can_upload,updated_time,count,cover_photo,privacy,picture");
        if (after != null) {
            params.putString("after", after);
        }
        request.setParameters(params);
        request.executeAsync();
	}
	
	/**
	 * Looks up a photo object by id or path and reports the "source" URL of one of its images,
	 * chosen by width.
	 */
	public void thumbnailPathForObject(String pathOrId, final ThumbnailPathListener thumbnailPathListener) {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                pathOrId,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            if (thumbnailPathListener != null) {
                                thumbnailPathListener.onThumbnailPathFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
                            }
                        } else {
                            JSONObject thumbnail = null;
                            try {
                                thumbnail = new JSONObject(response.getRawResponse());
                                JSONArray array = thumbnail.optJSONArray("images");
                                if (array != null) {
                                    ArrayList<JSONObject> sortableList = new ArrayList<JSONObject>();
                                    for (int i = 0; i < array.length(); i++) {
                                        sortableList.add(array.optJSONObject(i));
                                    }

                                    // Sorts the image variants by ascending "width"; entries
                                    // without a width count as 0 and sort first.
                                    Collections.sort(sortableList, new Comparator<JSONObject>() {
                                        @Override
                                        public int compare(JSONObject a, JSONObject b) {
                                            if (a.optInt("width") < b.optInt("width")) {
                                                return -1;
                                            } else if (a.optInt("width") > b.optInt("width")) {
                                                return 1;
                                            } else {
                                                return 0;
                                            }
                                        }
                                    });

                                    // With one variant that one is used; otherwise the second
                                    // smallest is chosen. For widths 960, 130 and 480 the sorted
                                    // order is 130, 480, 960 and the 480 entry's source is
                                    // reported. When the response has no "images" array no
                                    // callback is made.
                                    if (sortableList.size() == 1) {
                                        if (thumbnailPathListener != null) {
                                            thumbnailPathListener.onThumbnailPathSuccess(sortableList.get(0).optString("source"));
                                        }
                                    } else {
                                        if (thumbnailPathListener != null) {
                                            thumbnailPathListener.onThumbnailPathSuccess(sortableList.get(1).optString("source"));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                if (thumbnailPathListener != null) {
                                    thumbnailPathListener.onThumbnailPathFailure(-1, "Error loading thumbnail path");
                                }
                            }
                        }
                    }
                });

        request.executeAsync();
	}
	
	public interface CreateFolderListener {
		public void onCreateFolderSuccess(String folderId);
		public void onCreateFolderFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * Blocking counterpart of the listener version; it returns the filled list or passes on the
	 * RemoteDirectoryLoadException, and must run off the main thread because every page is fetched
	 * with executeAndWait.
	 */
	public ArrayList<RemoteFile> loadDirectory(String path) throws RemoteDirectoryLoadException {
		ArrayList<RemoteFile> files = new ArrayList<>();
		try {
			files = loadDirectoryPaged(path, files, 500, null);
		} catch (RemoteDirectoryLoadException e) {
			throw e;
		}
		return files;
	}
	
	/**
	 * Asks for at most one uploaded video and, only when exactly one comes back, turns that
	 * video's JSON into a pseudo folder entry with full path "1" and the localized "videos" name;
	 * an error, no videos or bad JSON yields null, so no video folder is listed.
	 */
	protected FacebookFile getVideoFolder() throws RemoteDirectoryLoadException {
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(),
				"me/videos/uploaded",
				null);

		Bundle params = new Bundle();
		params.putString("limit", "1");
		request.setParameters(params);

		GraphResponse response = request.executeAndWait();
		if (response.getError() != null) {
			return null;
		} else {
			JSONObject albumList = null;
			try {
				albumList = new JSONObject(response.getRawResponse());
				JSONArray array = albumList.optJSONArray("data");
				if ((array != null) && (array.length() == 1)) {
					FacebookFile file = new FacebookFile(
							array.getJSONObject(0),
										getStringPreference("pref-username") + "-fb");
					if (file != null) {
						file.setDirectory(true);
						// The full path "1" is the marker that loadDirectoryPaged recognises to
						// list me/videos/uploaded instead of an album's photos.
						file.setFullpath("1");
						file.setIsVideo(false);
						file.setFilename(PhotoSyncApp.getAppContext().getResources().getString(com.elsavo.photosync.R.string.videos));
					}
					return file;

				}
			} catch (JSONException e) {

			}
		}
		return null;
	}
	
	/**
	 * A null, empty or "/" path lists the albums; any other path is treated as an album id whose
	 * photos are listed, except "1", which lists uploaded videos. Pages are appended to the given
	 * list by recursion and the same list is returned.
	 */
	public ArrayList<RemoteFile> loadDirectoryPaged(String path, final ArrayList<RemoteFile> files, final int limit, String after) throws RemoteDirectoryLoadException {
		// Root listing: albums are requested page by page and, after the last page, the video
		// pseudo folder is appended once.
		if ((path == null) || (path.length() == 0) || (path.equals("/"))) {

			GraphRequest request = GraphRequest.newGraphPathRequest(
					AccessToken.getCurrentAccessToken(),
					"me/albums",
					null);

			Bundle params = new Bundle();
			params.putString("limit", String.format("%1$d", limit));
			params.putString("fields", "id,name,created_time,can_upload,updated_time,count,cover_photo,privacy,picture");
			if (after != null) {
				params.putString("after", after);
			}
			request.setParameters(params);
			GraphResponse response = request.executeAndWait();
			if (response.getError() != null) {
				// A Graph error becomes a RemoteDirectoryLoadException whose code is the numeric
				// error code as text, for example 190 becomes "190".
				throw (new RemoteDirectoryLoadException(Integer.valueOf(response.getError().getErrorCode()).toString(), response.getError().getErrorMessage()));
			} else {
				JSONObject albumList = null;
				try {
					albumList = new JSONObject(response.getRawResponse());
					JSONArray array = albumList.optJSONArray("data");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							FacebookFile file = new FacebookFile(
									array.getJSONObject(i),
												getStringPreference("pref-username") + "-fb");
							if (file != null) {
								files.add(file);
							}
						}

					}
					// When a further page exists, the recursive call appends to the same list; its
					// return value is not needed because this call then falls through to the final
					// return of that shared list.
					if ((albumList.optJSONObject("paging") != null) &&
							(albumList.optJSONObject("paging").optJSONObject("cursors") != null) &&
							(albumList.optJSONObject("paging").optJSONObject("cursors").optString("after").length() > 0)) {
						loadDirectoryPaged(path, files, limit, albumList.optJSONObject("paging").optJSONObject("cursors").optString("after"));
					} else {
						// Reached only on the last album page, so the video folder is added once
						// after all albums rather than after each page.
						FacebookFile file = getVideoFolder();
						if (file != null) {
							files.add(file);
						}
						return files;
					}

				} catch (JSONException e) {
					// Malformed JSON on any page fails the whole listing with code "-1".
					throw (new RemoteDirectoryLoadException("-1", "Error loading albums"));
				}
			}
		} else {
			// An album id such as "12345" becomes the edge "12345/photos"; the marker "1" swaps
			// this for the uploaded videos edge.
			String fullpath = String.format("%1$s/photos", path);
			if (path.equals("1")) {
				fullpath = "me/videos/uploaded";
			}
			GraphRequest request = GraphRequest.newGraphPathRequest(
					AccessToken.getCurrentAccessToken(),
					fullpath,
					null);

			Bundle params = new Bundle();
			params.putString("limit", String.format("%1$d", limit));
			// Video and photo listings ask for different fields: videos get "format" for their
			// renditions, photos get "images" with width and height.
			if (path.equals("1")) {
				params.putString("fields", "id,created_time,updated_time,format");
			} else {
				params.putString("fields", "id,name,created_time,updated_time,images,width,height");
			}
			if (after != null) {
				params.putString("after", after);
			}
			request.setParameters(params);
			GraphResponse response = request.executeAndWait();

			if (response.getError() != null) {
				throw (new RemoteDirectoryLoadException(Integer.valueOf(response.getError().getErrorCode()).toString(), response.getError().getErrorMessage()));
			} else {
				JSONObject albumList = null;
				try {
					albumList = new JSONObject(response.getRawResponse());
					JSONArray array = albumList.optJSONArray("data");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							FacebookFile file = new FacebookFile(
									array.getJSONObject(i),
												getStringPreference("pref-username") + "-fb");
							if (file != null) {
								files.add(file);
							}
						}

					}
					if ((albumList.optJSONObject("paging") != null) &&
							(albumList.optJSONObject("paging").optJSONObject("cursors") != null) &&
							(albumList.optJSONObject("paging").optJSONObject("cursors").optString("after").length() > 0)) {
						loadDirectoryPaged(path, files, limit, albumList.optJSONObject("paging").optJSONObject("cursors").optString("after"));
					} else {
						return files;
					}

				} catch (JSONException e) {
					throw (new RemoteDirectoryLoadException("-1", "Error loading photos"));
				}
			}
		}

		return files;
	}

	/**
	 * Creates an album with the given name and privacy by POSTing to me/albums; the listener
	 * receives the new album's "id", or an empty string if the response lacks one.
	 */
	public void createAlbum(String name, String visibility, final CreateFolderListener createFolderListener) {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums",
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            if (createFolderListener != null) {
                                createFolderListener.onCreateFolderFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
                            }
                        } else {
                            JSONObject albumResponse = null;
                            try {
                                albumResponse = new JSONObject(response.getRawResponse());
                                if (createFolderListener != null) {
                                    createFolderListener.onCreateFolderSuccess(albumResponse.optString("id"));
                                }
                            } catch (JSONException e) {
                                if (createFolderListener != null) {
                                    createFolderListener.onCreateFolderFailure(-1, "Error creating album");
                                }
                            }
                        }
                    }
                });
        Bundle params = new Bundle();
        params.putString("name", name);

		String privacy;
		// "SELF" is sent as a custom privacy, giving {"value":"CUSTOM", "friends":"SELF"}; any
		// other value such as "EVERYONE" is sent alone as {"value":"EVERYONE"}. A null visibility
		// throws here before any request is sent.
		if (visibility.equals("SELF")) {
			privacy = String.format("{\"value\":\"%1$s\", \"friends\":\"%2$s\"}", "CUSTOM", visibility);
		} else {
			privacy = String.format("{\"value\":\"%1$s\"}", visibility);
		}

        params.putString("privacy", privacy);

        request.setParameters(params);
        // The POST method is set after the parameters, so name and privacy are sent as form fields
        // instead of a read of the album list.
        request.setHttpMethod(HttpMethod.POST);
        request.executeAsync();
	}

	public interface LogoutListener {
		public void onLogoutSuccess();
		public void onLogoutFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * Sends DELETE to me/permissions and reports only whether that request returned an error; the
	 * local login state is left in place, which clearSession handles.
	 */
	public void logout(final LogoutListener logoutListener) {
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(),
				"me/permissions",
				new GraphRequest.Callback() {
					@Override
							public void onCompleted(GraphResponse response) {
								if (response.getError() != null) {
									if (logoutListener != null) {
										logoutListener.onLogoutFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
									}
								} else {
									if (logoutListener != null) {
										logoutListener.onLogoutSuccess();
									}
								}

							}
				});
	request.setHttpMethod(HttpMethod.DELETE);
	request.executeAsync();
	}

	public interface CheckIdListener {
		public void onCheckIdSuccess();
		public void onCheckIdFailure(int errorCode, String errorMessage);
	}

	/**
	 * Requests the given object id and reports success when the Graph call returns no error; the
	 * response body is not inspected.
	 */
	public void checkId(String id, final CheckIdListener checkIdListener) {
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(),
				id,
				new GraphRequest.Callback() {
					@Override
                	public void onCompleted(GraphResponse response) {
						if (response.getError() != null) {
							if (checkIdListener != null) {
								checkIdListener.onCheckIdFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
							}
						} else {
							if (checkIdListener != null) {
								checkIdListener.onCheckIdSuccess();
							}
						}
					}
				});

		request.executeAsync();
	}

	@Override
	public void disconnect() {
	}

    /**
     * Re-initialises the SDK before logging out so LoginManager works even if no client was
     * configured in this process; any exception is logged and swallowed, so callers never see a
     * failure.
     */
    public void clearSession() {
        try {
			FacebookSdk.sdkInitialize(PhotoSyncApp.getAppContext());
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Log.e(TAG, PhotoSyncApp.getExceptionMessage(e, "Error closing facebook session: "));
        }
    }

	/**
	 * Streams the file's original URL into tempfile on an OkHttp background thread, reporting
	 * progress per 4096-byte chunk and ending with exactly one success or failure callback per
	 * enqueued call; a missing or non-http URL fails at once with "No download URL".
	 */
	@Override
	public void downloadRemoteFileToTempfile(final RemoteFile remoteFile, final File tempfile, final DownloadFileListener downloadFileListener, final CoroutinesAsyncTask asyncTask) {
		final String downloadUrl = ((FacebookFile)remoteFile).getOriginal();
		// Only URLs beginning with "http" are fetched; this also covers "https". A null or empty
		// original fails without any network call.
		if ((downloadUrl != null) && (downloadUrl.length() != 0) && (downloadUrl.startsWith("http"))) {

			OkHttpClient client = newClient();

			final Call call = client.newCall(new Request.Builder().url(downloadUrl).get().build());
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "));
					if (downloadFileListener != null) {
						downloadFileListener.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "));
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// An HTTP error status is closed and reported with the server's status code
					// and message, and tempfile is left untouched.
					if (!response.isSuccessful()) {
						String message = "Cannot download file";
						if (response != null) {
							message += ": " + response.message();
						}
						Logger.getLogger(TAG).error(message);
						response.close();
						if (downloadFileListener != null) {
							downloadFileListener.onFileDownloadFailure(remoteFile, response.code(), message);
						}
						return;
					}

					// The total comes from the Content-Length header and is -1 when the server
					// sends none, so progress listeners may receive a negative total.
					long bytesTotal = response.body().contentLength();
					long bytesCurrent = 0;

					InputStream inputStream = response.body().byteStream();
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream = new FileOutputStream(tempfile);

						byte[] buffer = new byte[4096];
						int read;
						while ((read = inputStream.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, read);

							bytesCurrent += read;
							// A cancelled task stops progress callbacks and cancels the call; the
							// next read then fails with an IOException, which the catch below
							// swallows so control reaches the cancel handling.
							if ((asyncTask != null) && (asyncTask.isCancelled())) {
								if (call != null) {
									call.cancel();
								}
							} else {
								if (downloadFileListener != null) {
									downloadFileListener.onFileDownloadProgress(remoteFile, bytesCurrent, bytesTotal);
								}
							}
						}
					} catch (IOException e) {
						// A read that fails because the task was cancelled ends in the cancel
						// handling below.
						if (!((asyncTask != null) && (asyncTask.isCancelled()))) {
							throw e;
						}
					} finally {
						response.close();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					}

					// A cancelled download deletes the partial tempfile and reports "Canceled"
					// with -1; otherwise success is reported with 200 whether or not the body was
					// read to the end.
					if ((asyncTask != null) && (asyncTask.isCancelled())) {
						tempfile.delete();
						if (downloadFileListener != null) {
							downloadFileListener.onFileDownloadFailure(remoteFile, -1, "Canceled");
						}
					} else {
						if (downloadFileListener != null) {
							downloadFileListener.onFileDownloadSuccess(remoteFile, 200, "success");
						}
					}
				}
			});
		} else {
			if (downloadFileListener != null) {
				downloadFileListener.onFileDownloadFailure(remoteFile, -1, "No download URL");
			}
		}
	}


	/**
	 * Blocking form of thumbnailPathForObject: it picks the same image variant (the only one, or
	 * the second smallest by width) and returns its "source", or null on a Graph error, bad JSON
	 * or no "images" array.
	 */
	protected String getThumbnailUrl(String pathOrId) {
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(),
				pathOrId,
				null);
		GraphResponse response = request.executeAndWait();

		if (response.getError() != null) {
		} else {
			JSONObject thumbnail = null;
			try {
				thumbnail = new JSONObject(response.getRawResponse());
				JSONArray array = thumbnail.optJSONArray("images");
				if (array != null) {
					ArrayList<JSONObject> sortableList = new ArrayList<JSONObject>();
					for (int i = 0; i < array.length(); i++) {
						sortableList.add(array.optJSONObject(i));
					}

					Collections.sort(sortableList, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject a, JSONObject b) {
							if (a.optInt("width") < b.optInt("width")) {
								return -1;
							} else if (a.optInt("width") > b.optInt("width")) {
								return 1;
							} else {
								return 0;
							}
						}
					});

					if (sortableList.size() == 1) {
						return sortableList.get(0).optString("source");
					} else {
						return sortableList.get(1).optString("source");
					}
				}
			} catch (JSONException e) {

			}
		}
		return null;
	}

	@Override
	public Bitmap readExifThumbnail(RemoteFile remoteFile, final CoroutinesAsyncTask asyncTask) {
		if ((asyncTask != null) && (asyncTask.isCancelled())) {
			return null;
		}

		Bitmap thumbnail = null;
		File tempfile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");

		String pathOrId = ((FacebookFile)remoteFile).getThumbnail();
		// Folders use their cover photo instead of a thumbnail, so an album shows its cover image.
		if (remoteFile.isDirectory()) {
			pathOrId = ((FacebookFile)remoteFile).getCoverPhoto();
		}

		// Without a URL the file is marked with thumbnail state 3 and no request is made.
		if ((pathOrId == null) || (pathOrId.equals(""))) {
			remoteFile.setThumbnailCreationState(3);
			return null;
		}

		// The stored thumbnail or cover value is used directly as the download URL, without a
		// Graph lookup.
		String thumbnailUrl = pathOrId;

		OkHttpClient client = newClient();
		final Call call = client.newCall(new Request.Builder()
				.url(thumbnailUrl)
				.get()
				.build());
		Response response = null;
		FileOutputStream fileOutputStream = null;
		try {
			response = call.execute();
			if (!response.isSuccessful()) {
				String message = "Cannot download file";
				if (response != null) {
					message += ": " + response.message();
				}
				Logger.getLogger(TAG).error(message);
			}

			InputStream inputStream = response.body().byteStream();
			fileOutputStream = new FileOutputStream(tempfile);

			byte[] buffer = new byte[4096];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, read);
				// When the task is cancelled the stream and call are closed and the tempfile
				// deleted, so the tempfile.exists() check below finds nothing and null is
				// returned.
				if ((asyncTask != null) && (asyncTask.isCancelled())) {
					if (call != null) {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						call.cancel();
						tempfile.delete();
					}
				}
			}
			if (response != null) {
				response.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		} catch (IOException e) {
			// On a read or connection error the partial tempfile is removed and the response and
			// stream are closed, so the method returns null without throwing.
			String message = "Cannot download thumbnail for file";
			if (response != null) {
				message += ": " + response.message();
			}
			Logger.getLogger(TAG).error(message);
			tempfile.delete();
			if (response != null) {
				response.close();
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		// Decoding happens only if a file is still present, and the temporary file is deleted
		// right after, so no temporary file is left behind on any path that reaches here.
		if (tempfile.exists()) {
			thumbnail = BitmapUtil.decodeFile(tempfile, 350, false);
			tempfile.delete();
		}

		return thumbnail;
	}

	/**
	 * Uploads a photo to an album's photos edge or a video to me/videos as a multipart POST
	 * through OkHttp, reporting byte progress to uploadListener and exactly one result to
	 * uploadFileListener unless cancel() was called. The tags, date and sendListener arguments are
	 * not used.
	 */
	public void uploadFileToFolder(final MediaFile mediaFile, File tempfile, final String filename, String pathOrId, ArrayList<String> tags, Date date, String description, final UploadFileListener uploadFileListener, ProgressRequestEntity.UploadListener uploadListener, SendListener sendListener) {
		// Clears any earlier cancel so a new upload starts uncancelled; a cancel() that arrives
		// during the temp copy below still stops it.
		_canceledUpload = false;

		// Without a prepared temp file the media URI is copied first; this copy is blocking, so
		// the method should run off the main thread.
		if (tempfile == null) {
			tempfile = copyUriToTempFile(mediaFile.getUri());
		}

		if (mediaFile.isVideo()) {
			// Checked after the possibly long copy, so a cancel() issued meanwhile returns before
			// any request is built and no listener is called.
			if (_canceledUpload) {
				return;
			}

			OkHttpClient client = newClient();

			// Videos are sent in a form part named "file" with the file's display name and MIME
			// type.
			MultipartBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("file", mediaFile.getDisplayName(),
							RequestBody.create(MediaType.parse(mediaFile.getMimetype()), tempfile))
					.build();

			// Wraps the body so each written chunk reports progress to uploadListener.
			CountingRequestBody countingBody = new CountingRequestBody(requestBody, new CountingRequestBody.Listener() {
				@Override
				public void onRequestProgress(long bytesWritten, long contentLength) {
					if (uploadListener != null) {
						// Progress is the written fraction, for example 250000 of 1000000 bytes
						// gives 0.25.
						uploadListener.onChange(Long.valueOf(bytesWritten).doubleValue() / Long.valueOf(contentLength).doubleValue());
					}
				}
			});


			HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
					.scheme("https")
					.host("graph.facebook.com")
					.addPathSegment(ServerProtocol.getDefaultAPIVersion())
					.addPathSegment("me")
					.addPathSegment("videos")
					.addQueryParameter("no_story", "true");
			if (description != null) {
				if (description.length() > 0) {
					urlBuilder.addQueryParameter("caption", description);
				}
			}

			String urlPath = String.format("https://graph.facebook.com/%1$s/me/videos", ServerProtocol.getDefaultAPIVersion());
			// The access token goes in a Bearer Authorization header, so a null current token
			// fails here before the call is enqueued.
			uploadCall = client.newCall(new Request.Builder()
					.header("Authorization", String.format(Locale.getDefault(), "Bearer %1$s", AccessToken.getCurrentAccessToken().getToken()))
					.url(urlBuilder.build().url())
					.post(countingBody)
					.build());
			uploadCall.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Upload error: "));

					// A failure caused by cancel() is only logged; the listener is told of
					// failures only for uploads that were not cancelled.
					if (!_canceledUpload) {
						if (uploadFileListener != null) {
							uploadFileListener.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
						}
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Both status branches handle the body the same way: success is decided by an
					// "id" in the JSON body, not by the HTTP status. For example {"id":"987"}
					// reports success with the full body as data, while {"error":{"message":"x"}}
					// reports failure with message "x".
					if (!response.isSuccessful()) {
						String data = response.body().string();
						JSONObject dataJsonObject = null;
						String fbObjectId = "";
						try {
							dataJsonObject = new JSONObject(data);
							fbObjectId = dataJsonObject.optString("id");
						} catch (JSONException e) {
						}
						// An empty body, non-JSON text or JSON without "id" counts as a failure;
						// the error message falls back to "Upload error" when the body has no
						// error object.
						if ((data.length() <= 0) || (fbObjectId.length() <= 0)) {
							String errorMessage = "Upload error";
							if ((dataJsonObject != null) && (dataJsonObject.optJSONObject("error") != null)) {
								errorMessage = dataJsonObject.optJSONObject("error").optString("message", "Upload error");
								int ec = dataJsonObject.optJSONObject("error").optInt("code", -1);
							}
							Logger.getLogger(TAG).error(errorMessage);
							if (!_canceledUpload) {
								if (uploadFileListener != null) {
									uploadFileListener.onFileUploadFailure(mediaFile, -1, errorMessage);
								}
							}
						} else {
							if (uploadFileListener != null) {
								uploadFileListener.onFileUploadSuccess(filename, 0, data);
							}
						}
						response.close();
					} else {

						String data = response.body().string();
						JSONObject dataJsonObject = null;
						String fbObjectId = "";
						try {
							dataJsonObject = new JSONObject(data);
							fbObjectId = dataJsonObject.optString("id");
						} catch (JSONException e) {
						}
						if ((data.length() <= 0) || (fbObjectId.length() <= 0)) {
							String errorMessage = "Upload error";
							if ((dataJsonObject != null) && (dataJsonObject.optJSONObject("error") != null)) {
								errorMessage = dataJsonObject.optJSONObject("error").optString("message", "Upload error");
								int ec = dataJsonObject.optJSONObject("error").optInt("code", -1);
							}
							Logger.getLogger(TAG).error(errorMessage);
							if (!_canceledUpload) {
								if (uploadFileListener != null) {
									uploadFileListener.onFileUploadFailure(mediaFile, -1, errorMessage);
								}
							}
						} else {
							if (uploadFileListener != null) {
								uploadFileListener.onFileUploadSuccess(filename, 0, data);
							}
						}
						response.close();
					}
				}
			});
		} else {
			if (_canceledUpload) {
				return;
			}

			OkHttpClient client = newClient();

			// Photos are sent in a form part named "image"; otherwise the request is built like
			// the video upload.
			MultipartBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("image", mediaFile.getDisplayName(),
							RequestBody.create(MediaType.parse(mediaFile.getMimetype()), tempfile))
					.build();

			CountingRequestBody countingBody = new CountingRequestBody(requestBody, new CountingRequestBody.Listener() {
				@Override
				public void onRequestProgress(long bytesWritten, long contentLength) {
					if (uploadListener != null) {
						uploadListener.onChange(Long.valueOf(bytesWritten).doubleValue() / Long.valueOf(contentLength).doubleValue());
					}
				}
			});


			// The album id becomes a path segment, giving <version>/<album id>/photos, and is
			// escaped by HttpUrl if it holds special characters.
			HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
					.scheme("https")
					.host("graph.facebook.com")
					.addPathSegment(ServerProtocol.getDefaultAPIVersion())
					.addPathSegment(pathOrId)
					.addPathSegment("photos")
					.addQueryParameter("no_story", "true");
			if (description != null) {
				if (description.length() > 0) {
					urlBuilder.addQueryParameter("caption", description);
				}
			}

			uploadCall = client.newCall(new Request.Builder()
					.header("Authorization", String.format(Locale.getDefault(), "Bearer %1$s", AccessToken.getCurrentAccessToken().getToken()))
					.url(urlBuilder.build().url())
					.post(countingBody)
					.build());
			// Reports like the video callback: a cancelled upload's failures are only logged.
			uploadCall.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Upload error: "));

					if (!_canceledUpload) {
						if (uploadFileListener != null) {
							uploadFileListener.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
						}
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// As with videos, the presence of "id" in the body decides success for either
					// HTTP status, and the response is closed after the listener call.
					if (!response.isSuccessful()) {
						String data = response.body().string();
						JSONObject dataJsonObject = null;
						String fbObjectId = "";
						try {
							dataJsonObject = new JSONObject(data);
							fbObjectId = dataJsonObject.optString("id");
						} catch (JSONException e) {
						}
						if ((data.length() <= 0) || (fbObjectId.length() <= 0)) {
							String errorMessage = "Upload error";
							if ((dataJsonObject != null) && (dataJsonObject.optJSONObject("error") != null)) {
								errorMessage = dataJsonObject.optJSONObject("error").optString("message", "Upload error");
								int ec = dataJsonObject.optJSONObject("error").optInt("code", -1);
							}
							Logger.getLogger(TAG).error(errorMessage);
							if (!_canceledUpload) {
								if (uploadFileListener != null) {
									uploadFileListener.onFileUploadFailure(mediaFile, -1, errorMessage);
								}
							}
						} else {
							if (uploadFileListener != null) {
								uploadFileListener.onFileUploadSuccess(filename, 0, data);
							}
						}
						response.close();
					} else {

						String data = response.body().string();
						JSONObject dataJsonObject = null;
						String fbObjectId = "";
						try {
							dataJsonObject = new JSONObject(data);
							fbObjectId = dataJsonObject.optString("id");
						} catch (JSONException e) {
						}
						if ((data.length() <= 0) || (fbObjectId.length() <= 0)) {
							String errorMessage = "Upload error";
							if ((dataJsonObject != null) && (dataJsonObject.optJSONObject("error") != null)) {
								errorMessage = dataJsonObject.optJSONObject("error").optString("message", "Upload error");
								int ec = dataJsonObject.optJSONObject("error").optInt("code", -1);
							}
							Logger.getLogger(TAG).error(errorMessage);
							if (!_canceledUpload) {
								if (uploadFileListener != null) {
									uploadFileListener.onFileUploadFailure(mediaFile, -1, errorMessage);
								}
							}
						} else {
							if (uploadFileListener != null) {
								uploadFileListener.onFileUploadSuccess(filename, 0, data);
							}
						}
						response.close();
					}
				}
			});
		}

	}

	/**
	 * Sends DELETE on the remote file's full path, which for listed items is their Graph id, and
	 * reports success with code 0.
	 */
	@Override
	public void deleteRemoteFile(RemoteFile remoteFile, final DeleteFileListener deleteFileListener) {
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(),
				remoteFile.getFullpath(),
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if (response.getError() != null) {
							if (deleteFileListener != null) {
								deleteFileListener.onFileDeleteFailure(response.getError().getErrorCode(), response.getError().getErrorMessage());
							}
						} else {
							if (deleteFileListener != null) {
								deleteFileListener.onFileDeleteSuccess(0, "success");
							}
						}
					}
				});

		request.setHttpMethod(HttpMethod.DELETE);
		request.executeAsync();
	}
	
	/**
	 * Builds a full-screen preview by downloading the original into a temp file and passing it to
	 * processFileForFullScreenPreview; a task already cancelled fails at once without a download.
	 */
	@Override
	public void createFullScreenPreview(final RemoteFile remoteFile, final CreateFullScreenPreviewListener createFullScreenPreviewListener, final CoroutinesAsyncTask task) {
		if ((task != null) && (task.isCancelled())) {
			if (createFullScreenPreviewListener != null) {
				createFullScreenPreviewListener.onFileDownloadFailure(remoteFile, -1, "Canceled");
			}
			return;
		}

		final File tempfile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");
		// Runs as part of the asynchronous download, so the outcome arrives on the OkHttp callback
		// thread after this method has returned.
		downloadRemoteFileToTempfile(remoteFile, tempfile, new DownloadFileListener() {
			@Override
			public void onFileDownloadSuccess(RemoteFile remoteFile, int responseStatus, String responseStatusString) {
				// The task is checked again after the download, since it may be cancelled while
				// bytes were still arriving.
				if ((task != null) && (task.isCancelled())) {
					tempfile.delete();
					if (createFullScreenPreviewListener != null) {
						createFullScreenPreviewListener.onFileDownloadFailure(remoteFile, -1, "Canceled");
					}
				} else {
					processFileForFullScreenPreview(remoteFile, tempfile);

					if (createFullScreenPreviewListener != null) {
						createFullScreenPreviewListener.onFileDownloadSuccess(remoteFile, 200, "success");
					}
				}
			}

			@Override
			public void onFileDownloadFailure(RemoteFile remoteFile, int responseStatus, String responseStatusString) {
				// Any download failure, whatever its cause, reaches the caller as -1 with
				// "Canceled", and the temp file is deleted.
				tempfile.delete();
				if (createFullScreenPreviewListener != null) {
					createFullScreenPreviewListener.onFileDownloadFailure(remoteFile, -1, "Canceled");
				}
			}

			@Override
			public void onFileDownloadProgress(RemoteFile remoteFile, long bytesLoaded, long bytesTotal) {
				if (createFullScreenPreviewListener != null) {
					createFullScreenPreviewListener.onFileDownloadProgress(remoteFile, bytesLoaded, bytesTotal);
				}
			}
		}, task);
	}
	
	/**
	 * This service has no progressive image download (as in FlickrRESTClient): nothing is loaded
	 * and the listener is not called.
	 */
	@Override
	public void progressiveImageDownload(RemoteFile file, long loadLimit, CoroutinesAsyncTask task, ProgressiveImageDownloadListener listener) {
	}

	/**
	 * Marks the client as cancelled, which keeps later upload failures from reaching the listener,
	 * and aborts the current upload call on a separate thread so the caller does not wait for it.
	 */
	@Override
	public void cancel() {
		_cancel = true;
		_canceledUpload = true;
		// The worker thread cancels whichever call uploadCall holds when it runs, then clears
		// _cancel; _canceledUpload stays true until the next upload starts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (uploadCall != null) {
					uploadCall.cancel();
				}
				_cancel = false;
			}
		}).start();
	}

}
