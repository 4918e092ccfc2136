/*
 * Wraps the cloud drive's REST interface for the sync client: OAuth sign-in and token refresh,
 * endpoint discovery, metadata and content requests, folder creation and listing, uploads with
 * duplicate handling, downloads and thumbnails. The content and metadata request methods first
 * compare the stored token expiry with the clock; if the token has expired they refresh it and
 * call themselves again with the same arguments. A status 503 reply is retried after a random
 * exponential delay. Tokens, the root id and the content and metadata base URLs live in the
 * service preferences, and getEndpoint must have stored both base URLs before any content or
 * metadata request can build a working address. Results arrive through listener callbacks on
 * background threads, and a few methods block on a CountDownLatch to return a value directly. One
 * instance is shared through getInstance, so fields such as fileList, latchfiles,
 * _createdOrReadFolder and uploadCall hold state for all callers.
 */
package com.elsavo.photosync.services.clouddrive;

import android.app.Activity;
import android.graphics.Bitmap;
import com.elsavo.background.CoroutinesAsyncTask;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.iainconnor.objectcache.CacheManager;
import com.elsavo.httptools.CountingRequestBody;
import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.SendListener;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jasypt.util.text.BasicTextEncryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all persisted state (tokens, expiry, base URLs, root id) through the inherited
 * getStringPreference, getLongPreference, setPreference and saveSettings, and reads the active
 * configuration from the inherited serviceConfiguration field.
 */
public class CloudDriveRESTClient extends AbstractPhotoSyncTransferClient {

	private static final String TAG = "CloudDriveRESTClient";
	
	/**
	 * Preference key under which getAccessToken stores the display name of the target folder, "/"
	 * when the root folder is the target.
	 */
	public static final String CLOUDDRIVE_TARGETFOLDER_NAME = "targetFolderName";
	
	/**
	 * Host of the profile request in getCustomerProfile; the endpoint lookup uses its own full
	 * URL.
	 */
	public static final String AMAZON_API_URL = "api.amazon.com";
	
	/*
	 * Property keys
	 */
	public static final String PROPERTY_ROOT_ID = "rootid";
	/**
	 * The access token, refresh token and expiry are written together by getAccessToken and
	 * _refreshAccessToken; PROPERTY_EXPIRES holds an absolute time in epoch milliseconds, not a
	 * duration.
	 */
	public static final String PROPERTY_ACCESS_TOKEN = "access_token";
	public static final String PROPERTY_REFRESH_TOKEN = "refresh_token";
	public static final String PROPERTY_EXPIRES = "expires";
	public static final String PROPERTY_CHECKPOINT = "checkpoint";
	/**
	 * Written by setSuppressDeduplication; uploadContent decides on the suppress query through
	 * getSuppressDeduplication.
	 */
	public static final String PROPERTY_SUPPRESS_DEDUPLICATION = "deduplication";
	/**
	 * Both URL keys are written only by getEndpoint when its reply says the customer exists.
	 * Callers append paths such as "nodes" with no separator, so the stored value has to end with
	 * a slash.
	 */
	public static final String PROPERTY_CONTENTURL = "contentUrl";
	public static final String PROPERTY_METADATAURL = "metadataUrl";
	/**
	 * Epoch milliseconds of the last endpoint lookup that stored URLs; refreshAccessToken runs
	 * getEndpoint again once this is more than four days old.
	 */
	public static final String PROPERTY_ENDPOINT_TIMESTAMP = "endPointTS";
	
	public static final String FILECHECK_FILEID = "fileId";
	
	/**
	 * The single shared client created by getInstance; every caller that goes through getInstance
	 * works on this object and its fields.
	 */
	private static CloudDriveRESTClient _client;

	/**
	 * Created once in initWithSettings and used there only to turn apiKey and apiSecret into the
	 * values handed to the OAuth service builder.
	 */
	private BasicTextEncryptor textEncryptor;

	/**
	 * Result slot for the blocking createFolder: reset to "" before each call and written from the
	 * request callback before the latch is released, so the waiting thread reads the final value.
	 * Because the instance is shared, one blocking call has to finish before the next one starts.
	 */
	private String _createdOrReadFolder = "";
	private boolean _fileExists = false;

	/**
	 * Built once on the first initWithSettings; later configuration changes reuse it, so key,
	 * secret, scopes and callback stay as first set.
	 */
	private OAuth20Service oauthService;
	/**
	 * Held in encrypted form; initWithSettings passes both this and apiSecret through
	 * textEncryptor.decrypt before building the OAuth service.
	 */
	private String apiKey = "GUyjkFAn8I05roKgC0dq4xVSU5jNVDBmUhbPxy9e4mykiQ5XoAxrriCrcva/CLirjSDa8maXu5r9ajiSfF1UJfyhyVM7TApM";
	private String apiSecret = "kPP4bIIetr8sL43EtLmGkS84v6mSU2TH6CQiI1/WFWhX7LSQ03Xu39PBTEXHjqG9MucHQ5MNop3AigTSX+pVN5nVmWIQGeXHHdmnHkjH3BM=";

	/**
	 * Accumulator for paged listings. The first-page handler in _getFolderList or getFilesInFolder
	 * sets it to that page's data array, and the startToken overloads append every later page to
	 * it. Folder and file listings share it, so one paged listing must finish before another
	 * begins.
	 */
	private JSONArray fileList;
	/**
	 * Written by the blocking getChanges from the "nodes" array of the reply; it stays null when
	 * the request fails or the array is absent.
	 */
	private JSONArray changeList;

	/**
	 * Collects the filtered entries of the blocking loadDirectory; replaced by a new list on each
	 * call and returned to the caller as is.
	 */
	private ArrayList<RemoteFile> latchfiles;
	
	/**
	 * Set by cancel() and cleared at the start of uploadContent and uploadFileToFolder. The upload
	 * and overwrite onFailure handlers check it so that a cancelled call does not report an error,
	 * and uploadContent returns early if it is set after the token check.
	 */
	private boolean _canceledUpload = false;
	/**
	 * The most recent upload or overwrite call, kept so that cancel() can stop it; each new upload
	 * or overwrite replaces it.
	 */
	private Call uploadCall;
	
	/**
	 * Leaves serviceConfiguration, the encryptor and the OAuth service unset; getInstance uses
	 * only the constructor that takes a configuration.
	 */
	private CloudDriveRESTClient() {
		
	}
	
	/**
	 * Runs the superclass setup first, then initWithSettings to store the configuration and build
	 * the encryptor and OAuth service.
	 */
	private CloudDriveRESTClient(ServiceConfiguration _serviceConfiguration) {
		super(_serviceConfiguration);
		
		initWithSettings(_serviceConfiguration);
	}
	
	/**
	 * Creates the shared client on the first call. Later calls keep the same object and only swap
	 * in the new configuration, because initWithSettings skips building the encryptor and OAuth
	 * service once they exist.
	 */
	public static CloudDriveRESTClient getInstance(ServiceConfiguration _serviceConfiguration) {
		if (_client == null) {
			_client = new CloudDriveRESTClient(_serviceConfiguration);
		} else {
			_client.initWithSettings(_serviceConfiguration);
		}
		return _client;
	}	
	
	/**
	 * Returns a randomized exponential back-off delay in milliseconds.
	 * @param n The number of retries so far (the exponent is capped at 8).
	 * @return a random delay between 0 and 2^n seconds.
	 */
	private int getBackOffDelayInMilliseconds(int n) {
		long delayInMilliSec = -1;
		float avg = 0;
		// Caps the exponent at 8, so the longest possible wait is 2^8 seconds = 256000 ms however
		// many retries have happened.
		if (n <= 8) {
			avg = (float) n;
		} else {
			avg = (float) 8;
		}
		double exp = Math.pow(2, avg) * 1000;
		
		long upperBound = Math.round(exp);
		long lowerBound = 0;
		
		Random rand = new Random();
		// nextInt(bound + 1) makes the upper end inclusive. For n = 3, exp is 8000, so the delay
		// is uniform in 0..8000 ms; n = 0 gives 0..1000 ms, and any n above 8 gives 0..256000 ms.
		delayInMilliSec =  (rand.nextInt((int)(upperBound - lowerBound + 1)) + lowerBound);
		
		return (int)delayInMilliSec;
	}
	
	/**
	 * Runs the listener once, on a new single-thread scheduler, after the random back-off for the
	 * given retry count. shutdown() is called right after scheduling; an already delayed task
	 * still runs under the executor's default policy, and the thread ends afterwards. The listener
	 * receives the same retries value, so callers add one themselves when they retry.
	 */
	private void delayedExecution(final int retries, final DelayedExecutionListener listener) {
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onDelayedExecution(retries);
				}
			}
		};
		
		int delayInMilliseconds = getBackOffDelayInMilliseconds(retries);
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(task, delayInMilliseconds, TimeUnit.MILLISECONDS);
		scheduler.shutdown();
	}
	
	/**
	 * Replaces the stored configuration on every call but builds the encryptor and OAuth service
	 * only when they are still null. The OAuth service requests read, write and profile scopes and
	 * is bound to a fixed callback address.
	 */
	protected void initWithSettings(ServiceConfiguration _serviceConfiguration) {
		this.serviceConfiguration = _serviceConfiguration;
		
		if (textEncryptor == null) {
			textEncryptor = new BasicTextEncryptor();
			textEncryptor.setPassword("clouddriveAPI");
		}
		
		if (oauthService == null) {
			oauthService = new ServiceBuilder()
			.apiKey(textEncryptor.decrypt(apiKey))
			.scope("clouddrive:read clouddrive:write profile")
			.apiSecret(textEncryptor.decrypt(apiSecret))
			.callback("https://www.sample-app.example/signin")
			.build(CloudDriveApi.instance());
		}
	}
	
	/**
	 * Callbacks of the threaded getAuthorizationUrl; the failure callback gets code -1 and the
	 * exception message, or a fixed text when the exception has none.
	 */
	public interface OAuthAuthorizationListener {
		public void onReceivedAuthorizationURL(String authURL);
		public void onReceiveAuthrorizationURLFailed(int errorCode, String errorMessage);
	}
	
	/**
	 * Builds the authorization URL on the caller's thread and returns null instead of throwing if
	 * the OAuth service fails.
	 */
	public String getAuthorizationUrl() {
		String authorizationUrl = "";
		try {
			authorizationUrl = oauthService.getAuthorizationUrl(null);
		} catch (Exception e) {
			authorizationUrl = null;
		}
		
		return authorizationUrl;
	}
	
	/**
	 * Builds the same URL on a new thread; both listener callbacks run on that thread, not on the
	 * caller's.
	 */
	public void getAuthorizationUrl(final OAuthAuthorizationListener listener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String authorizationUrl = oauthService.getAuthorizationUrl(null);
					if (listener != null) {
						listener.onReceivedAuthorizationURL(authorizationUrl);
					}
				} catch (Exception e) {
					String error = "Cannot create authorization URL";
					if (e != null && e.getMessage() != null) {
						error = e.getMessage();
					} 
					Logger.getLogger(TAG).error(error);
					if (listener != null) {
						listener.onReceiveAuthrorizationURLFailed(-1, error);
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Used by the content and metadata request methods before each send; they refresh the token
	 * and retry when this returns false.
	 */
	private boolean isAccessTokenValid() {
		boolean valid = true;
		
		Calendar now = Calendar.getInstance();
		Calendar expiringDate = Calendar.getInstance();
		// subtract 2 minutes from the expiration date to guarantee that the token will not be expired during the course of a send.
		expiringDate.setTimeInMillis(getLongPreference(PROPERTY_EXPIRES) - 2 * 60 * 1000);
		
		// Example: with PROPERTY_EXPIRES at 10:00:00 the comparison uses 09:58:00, so from
		// 09:58:00 on the token counts as invalid and a refresh is started.
		if (expiringDate.after(now)) {
			// token is valid
		} else {
			// token is not valid
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * Exchanges the stored refresh token for new tokens on a new thread. The values are read from
	 * the token's raw JSON reply, then the access token, refresh token and absolute expiry are
	 * stored and saved before onReceivedAccessToken runs. A null token, a reply that is not JSON,
	 * or any other exception reports failure with code -1.
	 */
	protected void _refreshAccessToken(final OAuthAccessTokenListener listener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String refreshToken = getStringPreference(PROPERTY_REFRESH_TOKEN);
					
					OAuth2AccessToken token = oauthService.refreshAccessToken(refreshToken);
					if (token == null) {
						if (listener != null) {
							listener.onReceivedAccessTokenFailed(-1, "Cannot refresh access token");
						}
						return;
					}
					
					String accessToken = "";
					
					try {
						JSONObject rawResponse = new JSONObject(token.getRawResponse());
						// optString yields "" for a missing key, so a reply without
						// "refresh_token" stores an empty refresh token.
						refreshToken = rawResponse.optString("refresh_token");
						accessToken = rawResponse.optString("access_token");
						int expiresIn = rawResponse.optInt("expires_in");
						
						Calendar expiringDate = Calendar.getInstance();
						// Example: expires_in = 3600 sets the expiry one hour from now; with the
						// two-minute margin, isAccessTokenValid treats the token as expired after
						// 58 minutes.
						expiringDate.add(Calendar.SECOND, expiresIn);
						
						setPreference(PROPERTY_ACCESS_TOKEN, accessToken);
						setPreference(PROPERTY_REFRESH_TOKEN, refreshToken);
						setPreference(PROPERTY_EXPIRES, expiringDate.getTimeInMillis());
						
						// Persisting before the listener runs means a request retried from
						// onReceivedAccessToken reads the new token from the preferences.
						saveSettings();
					} catch (JSONException e) {
						if (listener != null) {
							listener.onReceivedAccessTokenFailed(-1, "Cannot refresh access token");
						}
						return;
					}
					
					if (listener != null) {
						listener.onReceivedAccessToken();
					}

				} catch (Exception e) {
					String error = "Cannot refresh access token";
					if (e != null && e.getMessage() != null) {
						error = e.getMessage();
					} 
					Logger.getLogger(TAG).error(error);
					if (listener != null) {
						listener.onReceivedAccessTokenFailed(-1, error);
					}
				}
			}
		}).start();		
		
	}
	
	public void refreshAccessToken(final OAuthAccessTokenListener listener) {
		// renew the content and metadata URLs when they are over 4 days old.
		long now = new Date().getTime();
		// 4L keeps the product in long arithmetic: 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms. The
		// endpoint result does not matter here; the token refresh runs after success or failure
		// alike.
		if (now - getLongPreference(PROPERTY_ENDPOINT_TIMESTAMP) > 4L * 24 * 60 * 60 * 1000) {
			getEndpoint(new CloudDriveRequestListener() {
				
				@Override
				public void onCloudDriveRequestSuccess(JSONObject response) {
					_refreshAccessToken(listener);
				}
				
				@Override
				public void onCloudDriveRequestFailure(int errorCode,
						String errorMessage) {
					_refreshAccessToken(listener);
				}
			});
		} else {
			_refreshAccessToken(listener);
		}
	}
	
	/**
	 * Callbacks for token exchange and refresh; request methods use onReceivedAccessToken to
	 * resend their own call with unchanged arguments.
	 */
	public interface OAuthAccessTokenListener {
		public void onReceivedAccessToken();
		public void onReceivedAccessTokenFailed(int errorCode, String errorMessage);
	}
	
	/**
	 * Callbacks of getCustomerProfile; the failure code is -1 for transport and parse errors,
	 * otherwise the "status" field of an error reply.
	 */
	public interface CustomerProfileListener {
		public void onCustomerProfileSuccess(JSONObject customerProfile);
		public void onCustomerProfileFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * Fetches the user profile with the stored access token and does not check its expiry first. A
	 * non-2xx status is only logged and the body is still parsed; a JSON object whose "type" is
	 * "error" goes to the failure callback with its "status" and "message", and a body that is not
	 * JSON fails with -1.
	 */
	public void getCustomerProfile(final CustomerProfileListener listener) {
		OkHttpClient client = newClient();

		final Request httpRequest = new Request.Builder()
				.url("https://" + AMAZON_API_URL + "/user/profile")
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.get()
				.build();

		// enqueue sends the request asynchronously; both callbacks run on the HTTP client's
		// dispatcher threads.
		client.newCall(httpRequest).enqueue (new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Error in getCustomerProfile"));
				if (listener != null) {
					listener.onCustomerProfileFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in getCustomerProfile"));
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					String error = "Error in getCustomerProfile";
					if (response != null) {
						error += ": " + response.message();

					}
					Logger.getLogger(TAG).error(error);
				}

				JSONObject jSession;
				try {
					// The body string is read before close(), since a closed response body can no
					// longer be read.
					jSession = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					if (jSession != null && !jSession.optString("type").equals("error")) {
						if (listener != null) {
							listener.onCustomerProfileSuccess(jSession);
						}
					} else {
						Logger.getLogger(CloudDriveRESTClient.TAG).error(jSession.optString("message"));
						if (listener != null) {
							listener.onCustomerProfileFailure(jSession.optInt("status"), jSession.optString("message"));
						}
					}
				} catch (JSONException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Error in getCustomerProfile"));
					if (listener != null) {
						listener.onCustomerProfileFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in getCustomerProfile"));
					}
				}
			}
		});
	}
	
	/**
	 * Finishes sign-in on a new thread. The verifier is exchanged for tokens, which are stored as
	 * in _refreshAccessToken, then the endpoint URLs are fetched. On a first sign-in the root
	 * folder is looked up and stored and the profile name is saved before success is reported. A
	 * null verifier or token, a reply that is not JSON or any exception fails with code -1;
	 * endpoint and root lookup failures pass on their own codes.
	 */
	public void getAccessToken(final String verifier, final OAuthAccessTokenListener listener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (verifier == null) {
						if (listener != null) {
							listener.onReceivedAccessTokenFailed(-1, "Cannot receive access token");
						}
						return;
					}

					OAuth2AccessToken token = oauthService.getAccessToken(verifier);
					if (token == null) {
						if (listener != null) {
							listener.onReceivedAccessTokenFailed(-1, "Cannot receive access token");
						}
						return;
					}

					String refreshToken = "";
					String accessToken = "";
					
					try {
						JSONObject rawResponse = new JSONObject(token.getRawResponse());
						refreshToken = rawResponse.optString("refresh_token");
						accessToken = rawResponse.optString("access_token");
						int expiresIn = rawResponse.optInt("expires_in");
						
						Calendar expiringDate = Calendar.getInstance();
						expiringDate.add(Calendar.SECOND, expiresIn);
						
						setPreference(PROPERTY_ACCESS_TOKEN, accessToken);
						setPreference(PROPERTY_REFRESH_TOKEN, refreshToken);
						setPreference(PROPERTY_EXPIRES, expiringDate.getTimeInMillis());
						
						saveSettings();
					} catch (JSONException e) {
						if (listener != null) {
							listener.onReceivedAccessTokenFailed(-1, "Cannot receive access token");
						}
						return;
					}
					
					getEndpoint(new CloudDriveRequestListener() {
						
						@Override
						public void onCloudDriveRequestSuccess(JSONObject response) {
							// An empty stored root id marks a first sign-in. When a root id is
							// already stored, success is reported right after the endpoint lookup,
							// and the stored target folder and configured flag are left as they
							// are.
							if (getStringPreference(PROPERTY_ROOT_ID, "").length() == 0) {
								getRootFolder(new CloudDriveRequestListener() {
									
									@Override
									public void onCloudDriveRequestSuccess(JSONObject response) {
										// The root query from getRootFolder returns a "data"
										// array, and its first element is taken as the root
										// folder.
										JSONArray data = response.optJSONArray("data");
										JSONObject rootFolder = data.optJSONObject(0);
										
										// The configuration is marked configured only here, once a
										// root folder id is known, and that root becomes the
										// target folder shown as "/".
										serviceConfiguration.setConfigured(true);
										setPreference(CloudDriveRESTClient.PROPERTY_ROOT_ID, rootFolder.optString("id"));
										serviceConfiguration.setTargetFolder(rootFolder.optString("id"));
										PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, CLOUDDRIVE_TARGETFOLDER_NAME, "/");
										
										saveSettings();

										// The profile only supplies a display name: success and
										// failure both end with onReceivedAccessToken, so a failed
										// profile lookup does not fail sign-in.
										getCustomerProfile(new CustomerProfileListener() {
											@Override
											public void onCustomerProfileSuccess(JSONObject profile) {
												if (profile != null) {
													// Uses the profile's "name", or its "email" when the
													// profile has no name.
													PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref-displayname", profile.optString("name", profile.optString("email")));
													saveSettings();
												}

												if (listener != null) {
													listener.onReceivedAccessToken();
												}
											}

											@Override
											public void onCustomerProfileFailure(int errorCode, String errorMessage) {
												if (listener != null) {
													listener.onReceivedAccessToken();
												}
											}
										});

									}
									
									@Override
									public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
										if (listener != null) {
											listener.onReceivedAccessTokenFailed(errorCode, errorMessage);
										}
									}
								});
							} else {
								if (listener != null) {
									listener.onReceivedAccessToken();
								}
							}
						}
						
						@Override
						public void onCloudDriveRequestFailure(int errorCode,
								String errorMessage) {
							if (listener != null) {
								listener.onReceivedAccessTokenFailed(errorCode, errorMessage);
							}
						}
					});
					
				} catch (Exception e) {
					String error = "Cannot receive access token";
					if (e != null && e.getMessage() != null) {
						error = e.getMessage();
					} 
					Logger.getLogger(TAG).error(error);
					if (listener != null) {
						listener.onReceivedAccessTokenFailed(-1, error);
					}
				}
			}
		}).start();
	}
	
	public void initialize(CompleteAuthenticationListener listener) {
		// Not implemented for CloudDrive
	}
	
	public void setSuppressDeduplication(boolean suppressDeduplication) {
		setPreference(PROPERTY_SUPPRESS_DEDUPLICATION, suppressDeduplication);
		saveSettings();
	}
	
	public boolean getSuppressDeduplication() {
		return false;
	}
	
	public void login(Activity activity, CompleteAuthenticationListener listener) {
	}
	
	public boolean isConnected() {
		return false;
	}

	@Override
	public void disconnect() {

	}
	
	/**
	 * Base URL stored by getEndpoint for file content transfers.
	 */
	private String getContentUrl() {
		return getStringPreference(PROPERTY_CONTENTURL);
	}

	/**
	 * Node id of the drive's root folder, stored by getAccessToken; the listing and folder methods
	 * map the path "/" to it.
	 */
	private String getRootId() {
		return getStringPreference(PROPERTY_ROOT_ID);
	}

	/**
	 * Base URL stored by getEndpoint, prefixed to every relative functionCall path of the metadata
	 * methods.
	 */
	private String getMetadataUrl() {
		return getStringPreference(PROPERTY_METADATAURL);
	}

	/**
	 * Streams a node's content into downloadedFile, using remoteFile's full path as the node id. A
	 * positive thumbSize adds a viewBox query, e.g. 350 gives "?viewBox=350"; 0 requests the
	 * original content. An expired token leads to a refresh and the same call again with the same
	 * retry count. A 503 reply is retried after back-off with retry + 1; any other failure deletes
	 * the file and reports the status code.
	 */
	public void downloadContent(final RemoteFile remoteFile, final int thumbSize, final File downloadedFile, final DownloadFileListener listener, final int retry, final CoroutinesAsyncTask task) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					downloadContent(remoteFile, thumbSize, downloadedFile, listener, retry, task);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onFileDownloadFailure(remoteFile, errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		String viewBox = "";
		if (thumbSize > 0) {
			viewBox = String.format("?viewBox=%1$s", thumbSize);
		}
		OkHttpClient client = newClient();
		
		// Kept in a final local so the streaming loop in the callback can cancel this very call
		// when the task is cancelled.
		final Call downloadCall;
		
		final Request httpRequest = new Request.Builder()
				.url(getContentUrl() + "nodes/" + remoteFile.getFullpath() + "/content" + viewBox)
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.get()
				.build();
		
		downloadCall = client.newCall(httpRequest);
		downloadCall.enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				downloadedFile.delete();
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "));
				if (listener != null) {
					listener.onFileDownloadFailure(remoteFile, -1, PhotoSyncApp.getExceptionMessage(e, "Cannot download file: "));
				}							
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					response.close();
					// On 503 the file is not deleted; the retry opens a new FileOutputStream on
					// the same path, which truncates whatever was there before.
					if (response.code() == 503) {
						delayedExecution(retry, new DelayedExecutionListener() {
							
							@Override
							public void onDelayedExecution(int retries) {
								downloadContent(remoteFile, thumbSize, downloadedFile, listener, retry+1, task);
							}
						});
						return;
					}

					// Any other unsuccessful status removes the target file so that callers
					// checking for its existence see no partial result.
					downloadedFile.delete();

					String error = "Cannot download file";
					if (response != null) {
						error += ": " + response.message();
					}

					if (listener != null) {
						listener.onFileDownloadFailure(remoteFile, response.code(), error);
					}
					Logger.getLogger(TAG).error(error);
					return;
				}

				// Copies in 4096-byte chunks and reports the running byte count against the length
				// stored in remoteFile. Cancellation is checked after each write, so at most one
				// more chunk is written once the task is cancelled.
				long bytesRead = 0;
				InputStream input = response.body().byteStream();
				FileOutputStream output = new FileOutputStream(downloadedFile);
				byte[] data = new byte[4096];
				int count;

				try {
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						bytesRead += count;

						// check if task has been cancelled
						if (task != null && task.isCancelled()) {
							if (downloadCall != null) {
								downloadCall.cancel();
							}
							break;
						} else {
							if (listener != null) {
								listener.onFileDownloadProgress(remoteFile, bytesRead, remoteFile.getLength());
							}
						}
					}
				} finally {
					// The output stream is closed even when a read throws; the IOException then
					// leaves onResponse and reaches the HTTP client.
					output.close();
				}

				if (response != null) {
					response.close();
				}

				// A cancelled task leaves a partial file, so it is deleted and reported as failure
				// "Canceled" with code -1. Otherwise success is reported with code 200 for any 2xx
				// reply.
				if (task != null && task.isCancelled()) {
					downloadedFile.delete();
					if (listener != null) {
						listener.onFileDownloadFailure(remoteFile, -1, "Canceled");
					}
				} else {
					if (listener != null) {
						listener.onFileDownloadSuccess(remoteFile, 200, "success");
					}
				}
			}
		});


	}

	/**
	 * Creates a new node by POSTing a multipart form, with the JSON metadata part first and the
	 * file content part second, to the content URL plus "nodes". Progress is reported as a
	 * fraction through changeListener. A 503 reply is retried with back-off, 409 is reported as
	 * success with the server's message, and other non-2xx statuses log the metadata's "name" and
	 * report failure with the status code.
	 */
	public void uploadContent(final MediaFile mediaFile, final File uploadFile, final String metadata, final UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final int retry) {
		// Clears a cancellation left over from an earlier upload, so that it does not silence this
		// upload's failure callback.
		_canceledUpload = false;
		
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					uploadContent(mediaFile, uploadFile, metadata, listener, changeListener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onFileUploadFailure(mediaFile, errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		// If cancel() ran after the flag was cleared above, no request is built or sent.
		if (_canceledUpload) {
			return;
		}
		OkHttpClient client = newClient();
		
		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("metadata", metadata)
				.addFormDataPart("content", mediaFile.getDisplayName(), RequestBody.create(MediaType.parse(mediaFile.getMimetype()), uploadFile))
				.build();
		
		RequestBody multipartBody = new CountingRequestBody(body, new CountingRequestBody.Listener() {
			@Override
			public void onRequestProgress(long bytesWritten, long contentLength) {
				if (changeListener != null) {
					// Progress is bytesWritten divided by contentLength of the counted body; for
					// example, 512 of 2048 bytes written gives 0.25.
					changeListener.onChange(Long.valueOf(bytesWritten).doubleValue() / Long.valueOf(contentLength).doubleValue());
				}
			}
		});

		String duplicateSuffix = "";
		if (getSuppressDeduplication()) {
			duplicateSuffix = "?suppress=deduplication";
		}
		String url = getContentUrl() + "nodes" + duplicateSuffix;
		final Request httpRequest = new Request.Builder()
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.url(url)
				.post(multipartBody)
				.build();

		uploadCall = client.newCall(httpRequest);
		uploadCall.enqueue(new Callback() {
					
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
				if (!_canceledUpload) {
					if (listener != null) {
						listener.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
					}
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					// isSuccessful and code come from the status line held in the response object,
					// so they can still be read after close().
					if (!response.isSuccessful()) {

						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									uploadContent(mediaFile, uploadFile, metadata, listener, changeListener, _retry+1);
								}
							});
							return;
						}

						String responseString = responseBody.toString();
						// A 409 conflict is passed to onFileUploadSuccess with the upload file's
						// name and the server's message, so the caller treats a name clash as
						// done.
						if (response.code() == 409) {
							if (listener != null) {
								listener.onFileUploadSuccess(uploadFile.getName(), response.code(), extractMessage(responseBody));
							}
						} else {
							try {
								JSONObject jMetadata = new JSONObject(metadata);
								Logger.getLogger(TAG).error(String.format(Locale.getDefault(), PhotoSyncApp.getAppContext().getResources().getString(R.string.file_was_not_transferred), jMetadata.optString("name"), responseBody.optString("message")));
							} catch (JSONException e) {

							}

							if (listener != null) {
								listener.onFileUploadFailure(mediaFile, response.code(), extractMessage(responseBody));
							}
						}
					} else {
						if (listener != null) {
							listener.onFileUploadSuccess(uploadFile.getName(), response.code(), extractMessage(responseBody));
						}
					}
				} catch (JSONException e) {
					// A body that does not parse as JSON lands here. Status 503 is still retried;
					// any other status fails with the parse message and the actual status code.
					if (response.code() == 503) {
						delayedExecution(retry, new DelayedExecutionListener() {

							@Override
							public void onDelayedExecution(int _retry) {
								uploadContent(mediaFile, uploadFile, metadata, listener, changeListener, _retry+1);
							}
						});
						return;
					}
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
					if (listener != null) {
						listener.onFileUploadFailure(mediaFile, response.code(), PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
					}

				}
			}
		});


	}	

	/**
	 * Replaces the content of the existing node fileId with a PUT of a multipart form holding only
	 * the content part, sent to the content URL plus "nodes/<id>/content". Token refresh, 503
	 * retry, treating 409 as success and progress reporting work as in uploadContent. It does not
	 * clear _canceledUpload; uploadFileToFolder does that before its chain starts.
	 */
	public void overwriteContent(final MediaFile mediaFile, final File uploadFile, final String fileId, final UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final int retry) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					overwriteContent(mediaFile, uploadFile, fileId, listener, changeListener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onFileUploadFailure(mediaFile, errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		Logger.getLogger(TAG).debug("overwrite content on cloud drive with contents of " + uploadFile.getAbsolutePath());

		OkHttpClient client = newClient();

		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("content", mediaFile.getDisplayName(), RequestBody.create(MediaType.parse(mediaFile.getMimetype()), uploadFile))
				.build();

		RequestBody multipartBody = new CountingRequestBody(body, new CountingRequestBody.Listener() {
			@Override
			public void onRequestProgress(long bytesWritten, long contentLength) {
				if (changeListener != null) {
					changeListener.onChange(Long.valueOf(bytesWritten).doubleValue() / Long.valueOf(contentLength).doubleValue());
				}
			}
		});

		String url = getContentUrl() + String.format("nodes/%1$s/content", fileId);
		final Request httpRequest = new Request.Builder()
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.url(url)
				.put(multipartBody)
				.build();

		// Stored in uploadCall so that cancel() can also stop an overwrite in progress.
		uploadCall = client.newCall(httpRequest);
		uploadCall.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
				if (!_canceledUpload) {
					if (listener != null) {
						listener.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "));
					}
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					if (!response.isSuccessful()) {

						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									overwriteContent(mediaFile, uploadFile, fileId, listener, changeListener, _retry+1);
								}
							});
							return;
						}

						String responseString = responseBody.toString();
						if (response.code() == 409) {
							if (listener != null) {
								listener.onFileUploadSuccess(uploadFile.getName(), response.code(), extractMessage(responseBody));
							}
						} else {
							try {
								Logger.getLogger(TAG).error("Error overwriting content of file: " + responseBody.toString(2));
							} catch (JSONException e) {
								Logger.getLogger(TAG).error("Error overwriting content of file");
							}

							if (listener != null) {
								listener.onFileUploadFailure(mediaFile, response.code(), extractMessage(responseBody));
							}
						}
					} else {
						if (listener != null) {
							listener.onFileUploadSuccess(uploadFile.getName(), response.code(), extractMessage(responseBody));
						}
					}
				} catch (JSONException e) {
					if (response.code() == 503) {
						delayedExecution(retry, new DelayedExecutionListener() {

							@Override
							public void onDelayedExecution(int _retry) {
								overwriteContent(mediaFile, uploadFile, fileId, listener, changeListener, _retry+1);
							}
						});
						return;
					}
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Error overwriting content of file: "));
					if (listener != null) {
						listener.onFileUploadFailure(mediaFile, response.code(), PhotoSyncApp.getExceptionMessage(e, "Error overwriting content of file: "));
					}

				}
			}
		});
	}
	
	/**
	 * Sends a GET to the metadata URL plus functionCall, a relative path whose query has to be
	 * encoded already. Success hands over the parsed JSON body. A 503 reply is retried with
	 * back-off and _retry + 1, other statuses report the status code and message, and a body that
	 * is not JSON fails with -1 unless the status is 503.
	 */
	public void getMetadata(final String functionCall, final CloudDriveRequestListener listener, final int retry) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					getMetadata(functionCall, listener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onCloudDriveRequestFailure(errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		OkHttpClient client = newClient();
		
		final Request httpRequest = new Request.Builder()
				.url(getMetadataUrl() + functionCall)
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.get()
				.build();
		
		client.newCall(httpRequest).enqueue(new Callback() {	
			@Override
			public void onFailure(Call call, IOException e) {
				String error = "Error in " + functionCall;
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error));
				if (listener != null) {
					listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error));
				}					
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {	
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					if (!response.isSuccessful()) {
						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									getMetadata(functionCall, listener, _retry+1);
								}
							});
							return;
						}
						String error = "Error in " + functionCall;
						if (response != null) {
							error += ": " + response.message();
						}
						Logger.getLogger(TAG).error(error);
						if (listener != null) {
							listener.onCloudDriveRequestFailure(response.code(), error);
						}
					} else {
						if (listener != null) {
							listener.onCloudDriveRequestSuccess(responseBody);
						}
					}
				} catch (JSONException e) {
					if (response.code() == 503) {
						delayedExecution(retry, new DelayedExecutionListener() {

							@Override
							public void onDelayedExecution(int _retry) {
								getMetadata(functionCall, listener, _retry+1);
							}
						});
						return;
					}
					String error = "Error in " + functionCall;
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error + ": "));
					if (listener != null) {
						listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error + ": "));
					}

				}
			}
		});
	}
	
	/**
	 * POSTs a JSON string to the metadata URL plus functionCall. A 409 reply reaches
	 * onCloudDriveRequestSuccess carrying the server's error body, so callers such as createFolder
	 * read its "code" to tell a new node from an existing one. Unlike getMetadata, a body that is
	 * not JSON fails at once with -1, even on 503.
	 */
	public void postMetadata(final String functionCall, final String json, final CloudDriveRequestListener listener, final int retry) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					postMetadata(functionCall, json, listener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onCloudDriveRequestFailure(errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json.getBytes());
		
		OkHttpClient client = newClient();
		
		final Request httpRequest = new Request.Builder()
				.url(getMetadataUrl() + functionCall)
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.post(requestBody)
				.build();
		
		client.newCall(httpRequest).enqueue(new Callback() {	
			@Override
			public void onFailure(Call call, IOException e) {
				String error = "Error in " + functionCall;
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error));
				if (listener != null) {
					listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error));
				}					
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					// status conflict (409) in this case is normal. It means that a folder with the given name already exists, and that is all we wanted to know.
					if (!response.isSuccessful()) {
						if (response.code() == 409) {
							if (listener != null) {
								listener.onCloudDriveRequestSuccess(responseBody);
							}
							return;
						}
						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									postMetadata(functionCall, json, listener, _retry+1);
								}
							});
							return;
						}
						String error = "Error in " + functionCall;
						if (response != null) {
							error += ": " + response.message();
						}
						Logger.getLogger(TAG).error(error);
						if (listener != null) {
							listener.onCloudDriveRequestFailure(response.code(), error);
						}
					} else {
						if (listener != null) {
							listener.onCloudDriveRequestSuccess(responseBody);
						}
					}

				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError while reading or parsing a large body is reported as
					// failure -1 instead of ending the callback thread.
					if (response != null) {
						response.close();
					}

					String error = "Error in " + functionCall;
					Logger.getLogger(TAG).error(PhotoSyncApp.getErrorMessage(e, error + ": "));

					if (listener != null) {
						listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getErrorMessage(e, error + ": "));
					}
				} catch (JSONException e) {
					if (response != null) {
						response.close();
					}
					String error = "Error in " + functionCall;
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error + ": "));

					if (listener != null) {
						listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error + ": "));
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as postMetadata with a PUT: 409 counts as success and 503 is retried. Here a 503
	 * whose body is not JSON is retried too.
	 */
	public void putMetadata(final String functionCall, final String json, final CloudDriveRequestListener listener, final int retry) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					putMetadata(functionCall, json, listener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onCloudDriveRequestFailure(errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json.getBytes());
		OkHttpClient client = newClient();

		final Request httpRequest = new Request.Builder()
				.url(getMetadataUrl() + functionCall)
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.put(requestBody)
				.build();
		
		client.newCall(httpRequest).enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				String error = "Error in " + functionCall;
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error));
				if (listener != null) {
					listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error));
				}					
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					// status conflict (409) is treated as success.
					if (!response.isSuccessful()) {
						if (response.code() == 409) {
							if (listener != null) {
								listener.onCloudDriveRequestSuccess(responseBody);
							}
							return;
						}
						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									putMetadata(functionCall, json, listener, _retry+1);
								}
							});
							return;
						}
						String error = "Error in " + functionCall;
						if (response != null) {
							error += ": " + response.message();
						}
						Logger.getLogger(TAG).error(error);
						if (listener != null) {
							listener.onCloudDriveRequestFailure(response.code(), error);
						}
					} else {
						if (listener != null) {
							listener.onCloudDriveRequestSuccess(responseBody);
						}
					}
				} catch (JSONException e) {
					if (response.code() == 503) {
						delayedExecution(retry, new DelayedExecutionListener() {

							@Override
							public void onDelayedExecution(int _retry) {
								putMetadata(functionCall, json, listener, _retry+1);
							}
						});
						return;
					}
					String error = "Error in " + functionCall;
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error + ": "));
					if (listener != null) {
						listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error + ": "));
					}

				}
			}
		});
	}

	/**
	 * Sends a DELETE to the metadata URL plus functionCall; deleteFile builds that path from a
	 * parent id and a child id. A 503 reply is retried with back-off, and other failing statuses
	 * report their code.
	 */
	public void deleteMetadata(final String functionCall, final CloudDriveRequestListener listener, final int retry) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					deleteMetadata(functionCall, listener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onCloudDriveRequestFailure(errorCode, errorMessage);
					}
				}
			});
			return;
		}
		
		OkHttpClient client = newClient();
		
		final Request httpRequest = new Request.Builder()
				.url(getMetadataUrl() + functionCall)
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.delete()
				.build();
		
		client.newCall(httpRequest).enqueue(new Callback() {		
			@Override
			public void onFailure(Call call, IOException e) {
				String error = "Error in " + functionCall;
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, error));
				if (listener != null) {
					listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, error));
				}					
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					if (!response.isSuccessful()) {
						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									deleteMetadata(functionCall, listener, _retry+1);
								}
							});
							return;
						}
						String error = "Error in " + functionCall;
						if (response != null) {
							error += ": " + response.message();
						}
						Logger.getLogger(TAG).error(error);
						if (listener != null) {
							listener.onCloudDriveRequestFailure(response.code(), error);
						}
					} else {
						if (listener != null) {
							listener.onCloudDriveRequestSuccess(responseBody);
						}
					}
				} catch (JSONException e) {

				}
			}
		});
	}
	
	/**
	 * Looks up the account's content and metadata base URLs with the stored access token and no
	 * expiry check; getAccessToken calls it right after storing fresh tokens. Only a 2xx reply
	 * with customerExists true stores both URLs with the current time and saves them; a 2xx reply
	 * with customerExists false is reported as failure -1.
	 */
	public void getEndpoint(final CloudDriveRequestListener listener) {
		OkHttpClient client = newClient();
		
		final Request httpRequest = new Request.Builder()
				.url("https://drive.amazonaws.com/drive/v1/account/endpoint")
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.get()
				.build();
		
		client.newCall(httpRequest).enqueue(new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Error in getEndpoint"));
				if (listener != null) {
					listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in getEndpoint"));
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					if (!response.isSuccessful()) {
						String error = "Error in getEndpoint";
						if (response != null) {
							error += ": " + response.message();

						}
						Logger.getLogger(TAG).error(error);
						if (listener != null) {
							listener.onCloudDriveRequestFailure(response.code(), error);
						}
					} else {
						String contentUrl = responseBody.optString("contentUrl");
						String metadataUrl = responseBody.optString("metadataUrl");	

						if (responseBody.optBoolean("customerExists")) {
							setPreference(PROPERTY_CONTENTURL, contentUrl);
							setPreference(PROPERTY_METADATAURL, metadataUrl);
							setPreference(PROPERTY_ENDPOINT_TIMESTAMP, new Date().getTime());

							saveSettings();

							if (listener != null) {
								listener.onCloudDriveRequestSuccess(responseBody);
							}
						} else {
							String error = "Error in getEndpoint: customer does not exist";
							Logger.getLogger(TAG).error(error);
							if (listener != null) {
								listener.onCloudDriveRequestFailure(-1, error);
							}
						}
					}
				} catch (JSONException e) {
					Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Error in getEndpoint: "));
					if (listener != null) {
						listener.onCloudDriveRequestFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Error in getEndpoint: "));
					}
				}
			}
		});
	}

	/**
	 * These wrappers call getMetadata with a fixed relative path and a retry count of 0.
	 */
	public void getAccountInfo(CloudDriveRequestListener listener) {
		getMetadata("account/info", listener, 0);
	}

	public void getQuota(CloudDriveRequestListener listener) {
		getMetadata("account/quota", listener, 0);
	}

	public void getUsage(CloudDriveRequestListener listener) {
		getMetadata("account/usage", listener, 0);
	}

	public void getFileInfo(String fileId, CloudDriveRequestListener listener) {
		getMetadata("nodes/" + fileId, listener, 0);
	}

	/**
	 * The filter is already percent-encoded: %20 stands for the spaces around AND. getAccessToken
	 * takes the first element of the returned "data" array as the root.
	 */
	public void getRootFolder(CloudDriveRequestListener listener) {
		getMetadata("nodes?filters=kind:FOLDER%20AND%20isRoot:true", listener, 0);
	}

	/**
	 * Callback pair shared by the request methods; postMetadata and putMetadata deliver a 409 body
	 * through the success callback, so success does not always mean a new node.
	 */
	public interface CloudDriveRequestListener {
		public void onCloudDriveRequestSuccess(JSONObject response);
		public void onCloudDriveRequestFailure(int errorCode, String errorMessage);
	}

	/**
	 * Runs the listener-based getChanges on a new thread and blocks the caller until it answers,
	 * then returns the "nodes" array of the reply, or null after a failure or when the array is
	 * missing.
	 */
	public JSONArray getChanges() {
		changeList = null;

		final CountDownLatch countdownlatch = new CountDownLatch(1);
		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// get the changes for the folder.
				getChanges(new CloudDriveRequestListener() {
					@Override
					public void onCloudDriveRequestSuccess(JSONObject _response) {
						changeList = _response.optJSONArray("nodes");
						countdownlatch.countDown();
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode,
														   String errorMessage) {
						countdownlatch.countDown();
					}
				});
			}
		});

		downloadThread.start();

		try {
			// An interrupt ends the wait early, and the method returns whatever changeList holds
			// at that moment.
			countdownlatch.await();
		} catch (InterruptedException e) {
		}

		return changeList;
	}

	/**
	 * Calls the listener at once, on the caller's thread, with an empty JSON object; no request is
	 * sent.
	 */
	public void getChanges(final CloudDriveRequestListener listener) {
		if (listener != null) {
			listener.onCloudDriveRequestSuccess(new JSONObject());
		}
	}

	/**
	 * Runs getChanges first and then lists the folders whichever of its callbacks fires.
	 */
	public void getFolderList(final String rootFolder, final boolean forceUpdate, final CloudDriveRequestListener listener) {
		getChanges(new CloudDriveRequestListener() {
			@Override
			public void onCloudDriveRequestSuccess(JSONObject response) {
				_getFolderList(rootFolder, forceUpdate, listener);
			}

			@Override
			public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
				_getFolderList(rootFolder, forceUpdate, listener);
			}
		});
	}

	/**
	 * Lists the subfolders of a folder id ("/" means the stored root). Unless forceUpdate is set,
	 * a cached listing under "listChildren-FOLDER" plus the id is returned with no request.
	 * Otherwise the first page is fetched; if it has a nextToken, its data seeds fileList and the
	 * startToken overload fetches and appends the remaining pages.
	 */
	private void _getFolderList(String rootFolder, final boolean forceUpdate, final CloudDriveRequestListener listener) {
		fileList = null;

		if (rootFolder.equals("/")) {
			rootFolder = getRootId();
		}

		if (!forceUpdate) {
			JSONObject cachedObject = getCachedJSONObjectForKey("listChildren-FOLDER" + rootFolder);
			if (cachedObject != null) {
				if (listener != null) {
					listener.onCloudDriveRequestSuccess(cachedObject);
				}
				return;
			}
		}

		final String root = rootFolder;

		getMetadata("nodes/" + rootFolder + "/children?filters=kind:FOLDER", new CloudDriveRequestListener() {

			@Override
			public void onCloudDriveRequestSuccess(JSONObject response) {
				// check if there are more folders
				if (response.optString("nextToken").length() > 0) {
					// we have more
					fileList = response.optJSONArray("data");						
					getFolderList(root, response.optString("nextToken"), listener);
				} else {
					// A single-page listing is cached as is for three times the cache library's
					// one-day expiry, so later calls without forceUpdate skip the request.
					PhotoSyncApp.getApp().getCacheManager().put("listChildren-FOLDER" + root, response.toString(), CacheManager.ExpiryTimes.ONE_DAY.asSeconds()*3, false);

					if (listener != null) {
						listener.onCloudDriveRequestSuccess(response);
					}
				}
			}

			@Override
			public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
				if (listener != null) {
					listener.onCloudDriveRequestFailure(errorCode, errorMessage);
				}
			}
		}, 0);
	}

	/**
	 * Fetches the page after startToken and appends its items to fileList, which the first page
	 * must already have set, recursing while replies carry a nextToken. On the last page the
	 * reply's "data" is replaced by the whole fileList before caching and delivery. Example: pages
	 * of 200, 200 and 50 folders give one reply with 450 entries and the last page's other fields.
	 */
	public void getFolderList(String rootFolder, final String startToken, final CloudDriveRequestListener listener) {
		if (rootFolder.equals("/")) {
			rootFolder = getRootId();
		}
		final String root = rootFolder;

		getMetadata("nodes/" + rootFolder + "/children?filters=kind:FOLDER&startToken=" + startToken, new CloudDriveRequestListener() {
			@Override
			public void onCloudDriveRequestSuccess(JSONObject response) {
				JSONArray newFileList = response.optJSONArray("data");

				if (response.optString("nextToken").length() > 0) {
					for (int i = 0; i < newFileList.length(); i++) {
						JSONObject folder = newFileList.optJSONObject(i);
						fileList.put(folder);
					}
					getFolderList(root, response.optString("nextToken"), listener);
				} else {
					// concatenate the lists
					for (int i = 0; i < newFileList.length(); i++) {
						JSONObject folder = newFileList.optJSONObject(i);
						fileList.put(folder);
					}
					try {
						response.put("data", fileList);
					} catch (JSONException e) {

					}
					PhotoSyncApp.getApp().getCacheManager().put("listChildren-FOLDER" + root, response.toString(), CacheManager.ExpiryTimes.ONE_DAY.asSeconds()*3, false);

					if (listener != null) {
						listener.onCloudDriveRequestSuccess(response);
					}
				}
			}

			@Override
			public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
				if (listener != null) {
					listener.onCloudDriveRequestFailure(errorCode, errorMessage);
				}
			}
		}, 0);

	}

	/**
	 * Lists every child of a folder, files and folders alike, with the same paging as the folder
	 * listing, cached under "listChildren-FILE" plus the id. There is no forceUpdate: a cached
	 * entry always answers without a request until it expires.
	 */
	public void getFilesInFolder(final String folder, final CloudDriveRequestListener listener) {
		String rootFolder = folder;
		if (rootFolder.equals("/")) {
			rootFolder = getRootId();
		}
		// Cleared before the cache check so that a paged run starts from the first page's data.
		fileList = null;
		final String root = rootFolder;

		JSONObject cachedObject = getCachedJSONObjectForKey("listChildren-FILE" + rootFolder);
		if (cachedObject != null) {
			if (listener != null) {
				listener.onCloudDriveRequestSuccess(cachedObject);
			}
			return;
		}

		getMetadata("nodes/" + rootFolder + "/children", new CloudDriveRequestListener() {

			@Override
			public void onCloudDriveRequestSuccess(JSONObject response) {
				// check if there are more files
				if (response.optString("nextToken").length() > 0) {
					// we have more
					fileList = response.optJSONArray("data");
					getFilesInFolder(root, response.optString("nextToken"), listener);
				} else {
					PhotoSyncApp.getApp().getCacheManager().put("listChildren-FILE" + root, response.toString(), CacheManager.ExpiryTimes.ONE_DAY.asSeconds()*3, false);

					if (listener != null) {
						listener.onCloudDriveRequestSuccess(response);
					}
				}
			}

			@Override
			public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
				if (listener != null) {
					listener.onCloudDriveRequestFailure(errorCode, errorMessage);
				}
			}
		}, 0);

	}

	/**
	 * File-listing counterpart of the startToken folder overload: appends each later page to
	 * fileList and caches the merged result under the "listChildren-FILE" key.
	 */
	public void getFilesInFolder(String folder, final String startToken, final CloudDriveRequestListener listener) {
		String rootFolder = folder;
		if (rootFolder.equals("/")) {
			rootFolder = getRootId();
		}
		final String root = rootFolder;

		getMetadata("nodes/" + rootFolder + "/children?startToken=" + startToken, new CloudDriveRequestListener() {
			@Override
			public void onCloudDriveRequestSuccess(JSONObject response) {
				JSONArray newFileList = response.optJSONArray("data");

				if (response.optString("nextToken").length() > 0) {
					for (int i = 0; i < newFileList.length(); i++) {
						JSONObject folder = newFileList.optJSONObject(i);
						fileList.put(folder);
					}
					getFilesInFolder(root, response.optString("nextToken"), listener);
				} else {
					// concatenate the lists
					for (int i = 0; i < newFileList.length(); i++) {
						JSONObject folder = newFileList.optJSONObject(i);
						fileList.put(folder);
					}

					try {
						response.put("data", fileList);
					} catch (JSONException e) {

					}
					PhotoSyncApp.getApp().getCacheManager().put("listChildren-FILE" + root, response.toString(), CacheManager.ExpiryTimes.ONE_DAY.asSeconds()*3, false);

					if (listener != null) {
						listener.onCloudDriveRequestSuccess(response);
					}
				}
			}

			@Override
			public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
				if (listener != null) {
					listener.onCloudDriveRequestFailure(errorCode, errorMessage);
				}
			}
		}, 0);

	}

	/**
	 * Queries the children of rootFolder, filtered to folders named folder; the name is
	 * URL-encoded as UTF-8 first. The caller decides from the returned "data" array whether such a
	 * folder exists.
	 */
	public void folderExists(String folder, String rootFolder, CloudDriveRequestListener listener) {
		if (rootFolder.equals("/")) {
			rootFolder = getRootId();
		}

		try {
			folder = URLEncoder.encode(folder, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		getMetadata("nodes/" + rootFolder + "/children?filters=kind:FOLDER%20AND%20name:" + folder, listener, 0);
	}

	/**
	 * Posts a FOLDER node with the given name and a single parent id; a 409 name conflict comes
	 * back through onCloudDriveRequestSuccess with the server's error body.
	 */
	public void createFolderWithMetadata(String folder, String rootFolder, CloudDriveRequestListener listener) {
		if (rootFolder.equals("/")) {
			rootFolder = getRootId();
		}

		JSONObject body = new JSONObject();
		try {
			body.put("name", folder);
			body.put("kind", "FOLDER");
			JSONArray parents = new JSONArray();
			parents.put(rootFolder);
			body.put("parents", parents);
		} catch (JSONException e) {

		}

		postMetadata("nodes", body.toString(), listener, 0);
	}

	/**
	 * Posts a body with the new name and kind FILE to "nodes/<id>"; "/" maps to the stored root
	 * id.
	 */
	public void renameFile(String fileId, String newName, CloudDriveRequestListener listener) {
		if (fileId.equals("/")) {
			fileId = getRootId();
		}

		JSONObject body = new JSONObject();
		try {
			body.put("name", newName);
			body.put("kind", "FILE");
		} catch (JSONException e) {

		}

		postMetadata("nodes/" + fileId, body.toString(), listener, 0);
	}

	public void deleteFile(String fileId, String parentId, CloudDriveRequestListener listener) {
		if (parentId.equals("/")) {
			parentId = getRootId();
		}
		deleteMetadata("nodes/" + parentId + "/children/" + fileId, listener, 0);
	}

	/**
	 * Folder listing of the stored root id; the cache is used unless forceUpdate is set.
	 */
	public void getRootFolderList(boolean forceUpdate, CloudDriveRequestListener listener) {
		getFolderList(getRootId(), forceUpdate, listener);
	}

	/**
	 * Callbacks of the listing wrappers; success receives the entries converted to CloudDriveFile
	 * objects.
	 */
	public interface LoadDirectoryListener {
		public void onLoadDirectorySuccess(ArrayList<CloudDriveFile> remoteFiles);
		public void onLoadDirectoryFailure(int errorCode, String errorMessage);
	}

	/**
	 * Lists a folder's children on a new thread and keeps only directories, images and videos. The
	 * listener runs on whatever thread delivers the listing, which is this new thread when the
	 * cache answers, and the HTTP client's thread otherwise.
	 */
	public void loadDirectory(final String localpath, final LoadDirectoryListener listener) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String cloudDrivePath = localpath;
				if (localpath.equals("/")) {
					cloudDrivePath = getRootId();
				}

				getFilesInFolder(cloudDrivePath, new CloudDriveRequestListener() {

					@Override
					public void onCloudDriveRequestSuccess(JSONObject response)	{
						ArrayList<CloudDriveFile> remoteFiles = new ArrayList<>();
						JSONArray items = response.optJSONArray("data");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							CloudDriveFile cf = new CloudDriveFile(item, "CloudDrive");
							if (cf != null) {
								// only add directories, images and videos
								if (cf.isDirectory() || cf.isImage() || cf.isVideo()) {
									remoteFiles.add(cf);
								}
							}
						}

						if (listener != null) {
							listener.onLoadDirectorySuccess(remoteFiles);
						}
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode,
														   String errorMessage) {
						if (listener != null) {
							listener.onLoadDirectoryFailure(errorCode, errorMessage);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Like loadDirectory, but lists subfolders only, honours forceUpdate and keeps every returned
	 * entry without filtering by type.
	 */
	public void getDirectoryListing(final String localpath, boolean forceUpdate, final LoadDirectoryListener listener) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String cloudDrivePath = localpath;
				if (localpath.equals("/")) {
					cloudDrivePath = getRootId();
				}

				getFolderList(cloudDrivePath, forceUpdate, new CloudDriveRequestListener() {
					@Override
					public void onCloudDriveRequestSuccess(JSONObject response) {
						ArrayList<CloudDriveFile> remoteFiles = new ArrayList<>();
						JSONArray items = response.optJSONArray("data");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							CloudDriveFile cf = new CloudDriveFile(item, "CloudDrive");
							if (cf != null) {
								remoteFiles.add(cf);
							}
						}

						if (listener != null) {
							listener.onLoadDirectorySuccess(remoteFiles);
						}
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode,
														   String errorMessage) {
						if (listener != null) {
							listener.onLoadDirectoryFailure(errorCode, errorMessage);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Blocks until the listing ends and returns the directories, images and videos collected in
	 * latchfiles. The first failure is thrown as RemoteDirectoryLoadException, with the status
	 * code as text and the error message.
	 */
	public ArrayList<RemoteFile> loadDirectory(String localpath) throws RemoteDirectoryLoadException{
		latchfiles = new ArrayList<>();
		final ArrayList<RemoteDirectoryLoadException> exceptions = new ArrayList<>();

		final String cloudDrivePath;

		final CountDownLatch countdownlatch = new CountDownLatch(1);

		if (localpath.equals("/")) {
			cloudDrivePath = getRootId();
		} else {
			cloudDrivePath = localpath;
		}

		_createdOrReadFolder = "";

		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				getFilesInFolder(cloudDrivePath, new CloudDriveRequestListener() {

					@Override
					public void onCloudDriveRequestSuccess(JSONObject response) {
						JSONArray items = response.optJSONArray("data");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							CloudDriveFile cf = new CloudDriveFile(item, "CloudDrive");
							if (cf != null) {
								// only add directories, images and videos
								if (cf.isDirectory() || cf.isImage() || cf.isVideo()) {
									latchfiles.add(cf);
								}
							}
						}

						countdownlatch.countDown();
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
						exceptions.add(new RemoteDirectoryLoadException(Integer.valueOf(errorCode).toString(), errorMessage));
						countdownlatch.countDown();
					}
				});
			}
		});
		downloadThread.start();

		try {
			// An interrupt ends the wait early, and the method then returns the entries collected
			// so far.
			countdownlatch.await();
		} catch (InterruptedException e) {
		}

		if (exceptions.size() > 0) {
			throw exceptions.get(0);
		}
		return latchfiles;
	}

	/**
	 * Finds a name under which a file of filesize bytes can be stored in the folder. If exactly
	 * one FILE node matches the candidate name, has a different size and overwriting is off, the
	 * method calls itself with version + 1. The result object holds the chosen filename and
	 * version, whether a node exists, whether its size matches, and its id. A failed query reports
	 * success with the original name and no existing node.
	 */
	public void getSafeFilenameIfFileWithDifferentSizeAndNameExists(String dirPath, final String filename, final long filesize, final int version, final CloudDriveRequestListener listener) {
		String parentId = dirPath;
		if (dirPath.equals("/")) {
			parentId = getRootId();
		}
		final String folderId = parentId;

		String filenameToUse = filename;

		String name = FilenameUtils.removeExtension(filenameToUse);
		String fileExtension = FilenameUtils.getExtension(filenameToUse);

		if (version > 1) {
			// Example: "IMG.jpg" at version 2 becomes "IMG (2).jpg"; version 1 keeps the name
			// unchanged.
			filenameToUse = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", name, version, fileExtension);
		}

		final String finalfilename = filenameToUse;

		// Each whitespace character becomes a backslash followed by a space before URL-encoding,
		// so "My Photo.jpg" is queried as "My\ Photo.jpg" inside the name filter.
		getMetadata("nodes/" + parentId + "/children?filters=kind:FILE%20AND%20name:" + PhotoSyncApp.getApp().URLEncode(filenameToUse.replaceAll("\\s", "\\\\ ")), new CloudDriveRequestListener() {

			@Override
			public void onCloudDriveRequestSuccess(JSONObject response) {
				JSONArray items = response.optJSONArray("data");
				boolean exists = false;
				boolean identical = false;
				String fileId = "";
				// Only a single match is examined; zero or several matches are reported with
				// exists false.
				if (items.length() == 1) {
					exists = true;
					fileId = items.optJSONObject(0).optString("id");
					JSONObject contentProperties = items.optJSONObject(0).optJSONObject("contentProperties");
					long serverSize = contentProperties.optLong("size");
					// With overwriting on, a size mismatch is not renamed: the result has exists
					// true, identical false and the node id.
					if (serverSize != filesize) {
						if (!PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration)) {
							// call this method again with a higher version
							getSafeFilenameIfFileWithDifferentSizeAndNameExists(folderId, filename, filesize, version+1, listener);
							return;
						}
					} else {
						identical = true;
					}
				}

				try {
					JSONObject responseObject = new JSONObject();
					responseObject.put("filename", finalfilename);
					responseObject.put("version", version);
					responseObject.put("exists", exists);
					responseObject.put("identical", identical);
					responseObject.put("fileId", fileId);

					if (listener != null) {
						listener.onCloudDriveRequestSuccess(responseObject);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
				try {
					JSONObject responseObject = new JSONObject();
					responseObject.put("filename", filename);
					responseObject.put("version", version);
					responseObject.put("exists", false);
					responseObject.put("identical", false);
					responseObject.put("fileId", "");

					if (listener != null) {
						listener.onCloudDriveRequestSuccess(responseObject);
					}
				} catch (JSONException e1) {
				}
			}
		}, 0);
	}

	/**
	 * Callbacks of the threaded renameFile overload.
	 */
	public interface RenameFileListener {
		public void onRenameFileSuccess();
		public void onRenameFileFailure(int errorCode, String errorMessage);
	}

	/**
	 * Runs the listener-based renameFile on a new thread, where localfile is a node id ("/" for
	 * the root), and turns its callbacks into RenameFileListener calls.
	 */
	public void renameFile(final String localfile, final String newName, final RenameFileListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String cloudDrivePath = localfile;
				if (localfile.equals("/")) {
					cloudDrivePath = getRootId();
				}

				renameFile(cloudDrivePath, newName, new CloudDriveRequestListener() {

					@Override
					public void onCloudDriveRequestSuccess(JSONObject response) {
						if (listener != null) {
							listener.onRenameFileSuccess();
						}
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
						if (listener != null) {
							listener.onRenameFileFailure(errorCode, errorMessage);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Callbacks of the folder creators; success carries the id of the folder that now exists,
	 * whether just created or already present.
	 */
	public interface CreateFolderListener {
		public void onCreateFolderSuccess(String folderid);
		public void onCreateFolderFailure(int errorCode, String errorMessage);
	}

	/**
	 * On a new thread, creates folder under localpath (a node id, "/" for the root). It reports
	 * the new node's "id", or, when postMetadata passed a 409 "NAME_ALREADY_EXISTS" body as
	 * success, the existing node's id from info.nodeId.
	 */
	public void createFolder(final String localpath, final String folder, final CreateFolderListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.getLogger(TAG).debug(String.format("create folder '%1$s' in '%2$s'", folder, localpath));
				String cloudDrivePath = localpath;
				if (localpath.equals("/")) {
					cloudDrivePath = getRootId();
				}

				CloudDriveRESTClient.this.createFolderWithMetadata(folder, cloudDrivePath, new CloudDriveRequestListener() {

					@Override
					public void onCloudDriveRequestSuccess(JSONObject response) {
						if (response.optString("code").equals("NAME_ALREADY_EXISTS")) {
							JSONObject info = response.optJSONObject("info");
							if (listener != null) {
								listener.onCreateFolderSuccess(info.optString("nodeId"));
							}
						} else {
							if (listener != null) {
								listener.onCreateFolderSuccess(response.optString("id"));
							}
						}
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode,
														   String errorMessage) {

						Logger.getLogger(TAG).error(String.format("Error creating folder '%1$s' in '%2$s': %3$s", folder, localpath, errorMessage));
						if (listener != null) {
							listener.onCreateFolderFailure(errorCode, errorMessage);
						}

					}
				});
			}
		});
		t.start();
	}

	/**
	 * Creates a chain of nested folders one level at a time: each success passes the created or
	 * found folder id as the parent of the next name and removes the first entry, so the caller's
	 * list is emptied as it goes. Example: root with ["Trips", "Summer"] makes Trips under root,
	 * then Summer under Trips, and reports Summer's id. An empty list reports parent itself, and
	 * the first failure ends the chain.
	 */
	public void createFolders(final String parent, final ArrayList<String> folders, final CreateFolderListener listener) {
		if (folders.size() == 0) {
			if (listener != null) {
				listener.onCreateFolderSuccess(parent);
			}
		} else {
			String nextFolder = folders.get(0);
			createFolder(parent, nextFolder, new CloudDriveRESTClient.CreateFolderListener() {

				@Override
				public void onCreateFolderSuccess(String folderid) {
					// now create the next subfolder in the folder with the given id.
					folders.remove(0);
					createFolders(folderid, folders, listener);
				}

				@Override
				public void onCreateFolderFailure(int errorCode, String errorMessage) {
					Logger.getLogger(TAG).error("Error creating subfolders: " + errorMessage);
					if (listener != null) {
						listener.onCreateFolderFailure(errorCode, errorMessage);
					}
				}
			});
		}

	}

	/**
	 * Blocks until the folder request ends. Returns the new folder's "id", the existing folder's
	 * "info.nodeId" when the name exists already (409), or "" when the request failed.
	 */
	public String createFolder(final String localpath, final String folder) {
		// Cleared first so that a failed request, whose callback leaves the slot untouched,
		// returns "".
		_createdOrReadFolder = "";

		final CountDownLatch countdownlatch = new CountDownLatch(1);

		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				String cloudDrivePath = localpath;
				if (localpath.equals("/")) {
					cloudDrivePath = getRootId();
				}

				CloudDriveRESTClient.this.createFolderWithMetadata(folder, cloudDrivePath, new CloudDriveRequestListener() {

					@Override
					public void onCloudDriveRequestSuccess(JSONObject response) {
						if (response.optString("code").equals("NAME_ALREADY_EXISTS")) {
							// The countdown below must run, so a body without "info" gives "".
							JSONObject info = response.optJSONObject("info");
							_createdOrReadFolder = info != null ? info.optString("nodeId") : "";
						} else {
							_createdOrReadFolder = response.optString("id");
						}
						countdownlatch.countDown();
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode,
														   String errorMessage) {
						countdownlatch.countDown();
					}
				});
			}
		});
		downloadThread.start();

		try {
			// An interrupt ends the wait early, and the method returns whatever the slot holds at
			// that moment.
			countdownlatch.await();
		} catch (InterruptedException e) {
		}

		return _createdOrReadFolder;
	}

	/**
	 * Marks the configuration as no longer configured and saves it; the stored tokens and base
	 * URLs stay in the preferences.
	 */
	public void logout() {
		serviceConfiguration.setConfigured(false);
		saveSettings();
	}

	public String getDisplayName() {
		return getStringPreference("pref-displayname");
	}

	@Override
	public void downloadRemoteFileToTempfile(final RemoteFile file,
											 final File tempfile, final DownloadFileListener listener, final CoroutinesAsyncTask task) {
			// A thumbSize of 0 requests the full content, and the retry count starts at 0.
			downloadContent(file, 0, tempfile, listener, 0, task);
	}

	/**
	 * On a new thread, looks up the node to find its first parent, then removes it from that
	 * parent. A node without parents fails with -1, and lookup or delete failures pass on their
	 * codes.
	 */
	@Override
	public void deleteRemoteFile(final RemoteFile file, final DeleteFileListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				getFileInfo(file.getFullpath(), new CloudDriveRequestListener() {
					@Override
					public void onCloudDriveRequestSuccess(JSONObject response) {
						JSONArray parents = response.optJSONArray("parents");
						if (parents.length() > 0) {
							CloudDriveRESTClient.this.deleteFile(file.getFullpath(), parents.optString(0), new CloudDriveRequestListener() {
								@Override
								public void onCloudDriveRequestSuccess(JSONObject response) {
									if (listener != null) {
										listener.onFileDeleteSuccess(0, "success");
									}
								}

								@Override
								public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
									if (listener != null) {
										listener.onFileDeleteFailure(errorCode, errorMessage);
									}
								}
							});
						} else {
							if (listener != null) {
								listener.onFileDeleteFailure(-1, "File has no parent");
							}
						}
					}

					@Override
					public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
						if (listener != null) {
							listener.onFileDeleteFailure(errorCode, errorMessage);
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Downloads the full content to a temporary file and hands it to
	 * processFileForFullScreenPreview. Success is then reported for the original file with code 0;
	 * progress and failures are passed straight through.
	 */
	@Override
	public void createFullScreenPreview(final RemoteFile file, final CreateFullScreenPreviewListener listener, final CoroutinesAsyncTask task) {
		final File tempfile = PhotoSyncApp.getApp().getTemporaryFile(".tmp");

		downloadContent(file, 0, tempfile, new DownloadFileListener() {
			@Override
			public void onFileDownloadSuccess(RemoteFile remoteFileArg, int responseCode, String responseBody) {
				CloudDriveRESTClient.this.processFileForFullScreenPreview(remoteFileArg, tempfile);
				if (listener != null) {
					listener.onFileDownloadSuccess(file, 0, "success");
				}
			}

			@Override
			public void onFileDownloadFailure(final RemoteFile remoteFileArg, int errorCode,
											  String errorMessage) {
				if (listener != null) {
					listener.onFileDownloadFailure(remoteFileArg, errorCode, errorMessage);
				}
			}

			@Override
			public void onFileDownloadProgress(RemoteFile remoteFileArg,
											   long totalbytesreceived, long filelength) {
				if (listener != null) {
					listener.onFileDownloadProgress(remoteFileArg, totalbytesreceived, filelength);
				}

			}
		}, 0, task);
	}

	/**
	 * Blocks while downloading a 350-pixel viewBox rendition into a temporary file, then decodes
	 * it with BitmapUtil at 350. Returns null if the task is cancelled before or during the
	 * download, if no file is left (downloadContent deletes it on failure and on cancellation), or
	 * if decoding throws.
	 */
	@Override
	public Bitmap readExifThumbnail(RemoteFile file, CoroutinesAsyncTask task) {
		if (task != null && task.isCancelled()) {
			return null;
		}
		final CountDownLatch countdownlatch = new CountDownLatch(1);

		Bitmap bitmap;
		final File temporaryFile = PhotoSyncApp.getApp().getTemporaryFile("jpg");

		downloadContent(file, 350, temporaryFile, new DownloadFileListener() {
			@Override
			public void onFileDownloadSuccess(RemoteFile remoteFileArg, int responseCode, String responseBody) {
				countdownlatch.countDown();
			}

			@Override
			public void onFileDownloadFailure(final RemoteFile remoteFileArg, int errorCode,
											  String errorMessage) {
				countdownlatch.countDown();
			}

			@Override
			public void onFileDownloadProgress(RemoteFile remoteFileArg,
											   long totalbytesreceived, long filelength) {
			}
		}, 0, task);

		try {
			// An interrupt ends the wait early; the checks below then decide from the task state
			// and whether the file exists.
			countdownlatch.await();
		} catch (InterruptedException e) {
		}

		// check if task has been cancelled
		if (task != null && task.isCancelled()) {
			return null;
		}

		if (temporaryFile.exists()) {
			try {
				bitmap = BitmapUtil.decodeFile(temporaryFile, 350, false);
				return bitmap;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}	

	/**
	 * Callbacks of createEmptyContent. Success carries either an "id" to overwrite or "skip" true;
	 * failure carries the server reply, an object with a "message", or an empty object.
	 */
	public interface CreateEmptyFileListener {
		public void onCreateEmptyFileSuccess(JSONObject response);
		public void onCreateEmptyFileFailure(JSONObject response);
	}

	/**
	 * Reserves a node before the real upload by POSTing the metadata, with "name" set to the
	 * versioned filename, together with a content part read from the file that getTemporaryFile
	 * returns rather than from uploadFile; deduplication is suppressed. A 2xx reply is passed on
	 * and a 503 reply is retried. On a 409 conflict the existing node id comes from info.nodeId:
	 * with overwriting on, that id is returned to be overwritten, and otherwise the existing
	 * node's size decides between skipping, reusing the node or trying the next version.
	 */
	public void createEmptyContent(final MediaFile mediaFile, final File uploadFile, final JSONObject metadata, final String filename, final int version, final CreateEmptyFileListener listener, final int retry) {
		if (!isAccessTokenValid()) {
			refreshAccessToken(new CloudDriveRESTClient.OAuthAccessTokenListener() {
				
				@Override
				public void onReceivedAccessToken() {
					createEmptyContent(mediaFile, uploadFile, metadata, filename, version, listener, retry);
				}
				
				@Override
				public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
					if (listener != null) {
						listener.onCreateEmptyFileFailure(new JSONObject());
					}
				}
			});
			return;
		}
		
		String filenameToUse = filename;

		String name = FilenameUtils.removeExtension(filenameToUse);
		String fileExtension = FilenameUtils.getExtension(filenameToUse);

		if (version > 1) {
			filenameToUse = String.format(Locale.getDefault(), "%1$s (%2$d).%3$s", name, version, fileExtension);
		}

		try {
			// Writes into the caller's metadata object; each retry or next version rebuilds the
			// name from the base filename, so the value left from an earlier attempt does not pile
			// up.
			metadata.put("name", filenameToUse);
		} catch (JSONException e) {

		}

		OkHttpClient client = newClient();

		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("metadata", metadata.toString())
				.addFormDataPart("content", uploadFile.getName(), RequestBody.create(MediaType.parse(mediaFile.getMimetype()), PhotoSyncApp.getApp().getTemporaryFile(".jpg")))
				.build();

		String url = getContentUrl() + "nodes?suppress=deduplication";
		final Request httpRequest = new Request.Builder()
				.addHeader("Authorization", String.format("Bearer %1$s", getStringPreference(PROPERTY_ACCESS_TOKEN)))
				.addHeader("User-Agent", String.format("PhotoSync %1$s", PhotoSyncApp.getApp().getAppVersionString()))
				.url(url)
				.post(body)
				.build();

		client.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, "Error creating empty content: "));

				if (listener != null) {
					listener.onCreateEmptyFileFailure(new JSONObject());
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject responseBody;
				try {
					responseBody = new JSONObject(response.body().string());

					if (response != null) {
						response.close();
					}

					if (!response.isSuccessful()) {

						if (response.code() == 503) {
							delayedExecution(retry, new DelayedExecutionListener() {

								@Override
								public void onDelayedExecution(int _retry) {
									createEmptyContent(mediaFile, uploadFile, metadata, filename, version, listener, _retry+1);
								}
							});
							return;
						}

						String responseString = responseBody.toString();
						if (response.code() == 409) {
							// a node with this name already exists in the folder

							try {
								Logger.getLogger(TAG).debug("Response creating empty file: " + responseBody.toString(2));
							} catch (JSONException e) {

							}
							JSONObject infoObject = responseBody.optJSONObject("info");				
							String fileId = infoObject.optString("nodeId");

							// Copied before the lookup so that the failure callback can hand the
							// caller the metadata as it was at the time of the conflict.
							JSONObject saveMetadata = new JSONObject(metadata.toString());
							// check if overwrite is enabled.
							if (PhotoSyncPrefs.getInstance().getFileOverwrite(serviceConfiguration)) {
								JSONObject json = new JSONObject();
								try {
									json.put("id",fileId);
								} catch (JSONException e) {

								}
								if (listener != null) {
									listener.onCreateEmptyFileSuccess(json);
								}
							} else {
								getFileInfo(fileId, new CloudDriveRequestListener() {

									@Override
									public void onCloudDriveRequestSuccess(JSONObject response) {
										try {
											Logger.getLogger(TAG).debug("Get file info for duplicate file: " + response.toString(2));
										} catch (JSONException e) {
											Logger.getLogger(TAG).debug("Get file info for duplicated file: " + PhotoSyncApp.getExceptionMessage(e, ""));
										}
										JSONObject contentProperties = response.optJSONObject("contentProperties");
										long serverFileSize = contentProperties.optLong("size",0);
										// A server size equal to the local file's length counts as
										// the same file: the listener gets id "none" with skip
										// true, which uploadFileToFolder answers with success and
										// no content transfer.
										if (serverFileSize == uploadFile.length()) {
											JSONObject json = new JSONObject();
											try {
												json.put("id", "none");
												json.put("skip", true);
											} catch (JSONException e) {

											}
											if (listener != null) {
												listener.onCreateEmptyFileSuccess(json);
											}
										} else {
											if (serverFileSize == 0) {
												// an empty node with this name exists, so reuse it as the upload target
												JSONObject json = new JSONObject();
												try {
													json.put("id", fileId);
												} catch (JSONException e) {

												}
												if (listener != null) {
													listener.onCreateEmptyFileSuccess(json);
												}
											} else {
												// A different, non-zero size moves on to the next
												// name, e.g. "IMG.jpg" becomes "IMG (2).jpg", with
												// the retry count unchanged.
												createEmptyContent(mediaFile, uploadFile, metadata, filename, version+1, listener, retry);
											}
										}
									}

									@Override
									public void onCloudDriveRequestFailure(int errorCode, String errorMessage) {
										Logger.getLogger(TAG).error("Getting info for duplicate file failed in createEmptyFile");
										if (listener != null) {
											listener.onCreateEmptyFileFailure(saveMetadata);
										}
									}
								});
							}
						} else {
							try {
								JSONObject jMetadata = new JSONObject(metadata.toString());
								Logger.getLogger(TAG).error(String.format(Locale.getDefault(), PhotoSyncApp.getAppContext().getResources().getString(R.string.file_was_not_transferred), jMetadata.optString("name"), responseBody.optString("message")));
							} catch (JSONException e) {

							}

							if (listener != null) {
								listener.onCreateEmptyFileFailure(responseBody);
							}
						}
					} else {
						// A 2xx reply is passed on whole when it carries a non-empty "id", the new
						// node that overwriteContent then fills.
						String fileId = responseBody.optString("id","");
						if (fileId.length() > 0) {
							if (listener != null) {
								listener.onCreateEmptyFileSuccess(responseBody);
							}
						}
					}
				} catch (JSONException e) {

				} catch (NullPointerException e) {
					// A 409 body without an "info" object ends here; it is reported as failure
					// with the exception message in a "message" field.
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("message", e.getLocalizedMessage());
					} catch (JSONException f) {

					}
					if (listener != null) {
						listener.onCreateEmptyFileFailure(errorObject);
					}
				}
			}
		});
	}



	/**
	 * Full upload pipeline. It ensures the folder chain under parent exists, reserves a node named
	 * filename in the last folder through createEmptyContent, and then PUTs the file's bytes into
	 * that node with overwriteContent, unless the reservation says to skip. sendListener shows
	 * status texts while folders are created and duplicates are checked, and hides them once the
	 * reservation succeeds.
	 */
	public void uploadFileToFolder(final MediaFile mediaFile, final File file, final String filename, final String parent, final ArrayList<String> folders, Date createDate,
								   final UploadFileListener listener, final ProgressRequestEntity.UploadListener changeListener, final SendListener sendListener) {
		// Cleared here because overwriteContent, the last step of the chain, does not clear the
		// flag itself.
		_canceledUpload = false;

		if (folders != null && folders.size() > 0) {
			if (sendListener != null) {
				sendListener.onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.create_folders));
			}
		}

		// first create the subfolders, if they are not existing.
		createFolders(parent, folders, new CloudDriveRESTClient.CreateFolderListener() {

			@Override
			public void onCreateFolderSuccess(String folderid) {
				Logger.getLogger(TAG).debug("Folders have been successfully created / determined with folder id " + folderid);

				if (sendListener != null) {
					sendListener.onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.check_for_duplicates));
				}

				// first find out if a file exists in a folder with the name of 'filename'
				JSONObject metadata = new JSONObject();

				try {
					// without a given file, copy the media file to a temporary file.
					final File uploadFile = file != null ? file : copyUriToTempFile(mediaFile.getUri());

					JSONArray parents = new JSONArray();
					parents.put(folderid);

					metadata.put("parents", parents);
					metadata.put("name", filename);
					metadata.put("kind", "FILE");

					createEmptyContent(mediaFile, uploadFile, metadata,filename, 1, new CloudDriveRESTClient.CreateEmptyFileListener() {

						@Override
						public void onCreateEmptyFileSuccess(JSONObject response) {
							try {
								Logger.getLogger(TAG).debug("Created empty file for " + filename + " in " + parent + ": " + response.toString(2));
							} catch (JSONException e) {
								Logger.getLogger(TAG).error("Created empty file for " + filename + " in " + parent);
							}

							if (sendListener != null) {
								sendListener.onHideAdditionalInformation();
							}

							if (response.optBoolean("skip", false)) {
								// file was skipped because it is already existing, so just return.
								if (listener != null) {
									listener.onFileUploadSuccess(filename, 0, "success");
								}
							} else {
								// overwriteContent starts at retry 0 and stores its call in
								// uploadCall, so cancel() can stop the content transfer.
								CloudDriveRESTClient.this.overwriteContent(mediaFile, uploadFile, response.optString("id"), listener, changeListener, 0);
							}
						}

						@Override
						public void onCreateEmptyFileFailure(JSONObject response) {
							try {
								Logger.getLogger(TAG).error("Error creating empty file for " + filename + " in " + parent + ": " + response.toString(2));
							} catch (JSONException e) {
								Logger.getLogger(TAG).error("Error creating empty file for " + filename + " in " + parent);
							}
							if (listener != null) {
								// extractMessage turns the failure object into text: its
								// "message", or the whole JSON when it has none.
								listener.onFileUploadFailure(mediaFile, -1, extractMessage(response));
							}
						}
					}, 0);
				} catch (JSONException e) {

				}
			}

			@Override
			public void onCreateFolderFailure(int errorCode, String errorMessage) {
				if (listener != null) {
					listener.onFileUploadFailure(mediaFile, errorCode, errorMessage);
				}

			}
		});
	}	

	/**
	 * Prefers a non-empty "message" field, falls back to the whole JSON text, and returns "Error"
	 * for null; e.g. {"code":"X"} yields that JSON text.
	 */
	protected String extractMessage(JSONObject responseBody) {
		// Extract "message" from the response body
		if (responseBody != null && responseBody.optString("message", "").length() > 0) {
			return responseBody.optString("message");
		} else if (responseBody != null) {
			return responseBody.toString();
		} else {
			return "Error";
		}
	}

	/**
	 * This service has no progressive image download (as in FlickrRESTClient): nothing is loaded
	 * and the listener is not called.
	 */
	@Override
	public void progressiveImageDownload(RemoteFile file, long loadLimit, CoroutinesAsyncTask task, ProgressiveImageDownloadListener listener) {
	}

	/**
	 * Sets the flag that the upload and overwrite failure callbacks check, then cancels the
	 * current upload call, all on a separate thread.
	 */
	@Override
	public void cancel() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is set before the call is cancelled, so the onFailure handler triggered
				// by the cancellation already sees it and stays silent.
				_canceledUpload = true;
				if (uploadCall != null) {
					uploadCall.cancel();
				}
			}
		});

		t.start();
	}

	/**
	 * Callbacks for a completed sign-in, carrying the access token on success.
	 */
	public interface CompleteAuthenticationListener {
		public void onCompleteAuthenticationSuccess(String accessToken);
		public void onCompleteAuthenticationFailure(int errorCode, String errorMessage);
	}

	/**
	 * Callback of delayedExecution; it runs on the scheduler's thread and receives the retry count
	 * passed to delayedExecution.
	 */
	public interface DelayedExecutionListener {
		public void onDelayedExecution(int retries);
	}
}
