/*
 * Builds a remote file entry from a Facebook JSON object. The object becomes an album (a
 * directory) when it carries a can_upload value and a photo or video otherwise. Albums keep their
 * name, cover picture URL, privacy and item count. Media take their thumbnail, original URL and
 * size from the images or format arrays sorted by width, and derive a filename from the original
 * URL. Dates that fail to parse fall back to the current time. The line-content and drawable
 * methods turn these fields into localized list text and theme-specific placeholders.
 */
package com.elsavo.photosync.services.facebook;

import com.elsavo.background.CoroutinesAsyncTask;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.media.RemoteFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFile extends RemoteFile {
	
	public static String TAG = "FacebookFile";
	
	protected String privacy = "";
	protected int object_count = 0;
	protected boolean can_upload;
	protected String cover_photo;
	protected String thumbnail = "";
	protected String filename = "";
	protected int width = 0;
	protected int height = 0;
	protected String original = "";
	protected boolean isVideo = false;
	
	public FacebookFile(JSONObject aProperties, String aServiceIdentifier) {
			
		// optString returns "" for a missing key, so any can_upload value, even false, marks the
		// entry as a directory.
		if (aProperties.optString("can_upload").length() > 0) {
			// is directory
			setDirectory(true);
			
			try {
				// A missing date gives "", which fails to parse and so falls back to the current
				// time.
				setCreationDate(toCalendar(aProperties.optString("created_time")).getTime());
			} catch (ParseException e) {
				setCreationDate(new Date());
			}
		    try {
		    	setLastModificationDate(toCalendar(aProperties.optString("updated_time")).getTime());
			} catch (ParseException e) {
				setLastModificationDate(new Date());
			}
		    // optBoolean yields false when the key is absent.
		    can_upload = aProperties.optBoolean("can_upload");
		    // The album id becomes the full path; getLine2Content compares it with "1".
		    setFullpath(aProperties.optString("id"));
		    setServiceIdentifier(aServiceIdentifier);
		    
		    filename = aProperties.optString("name");
		    
		    JSONObject pictureObject = aProperties.optJSONObject("picture");
		    if (pictureObject != null) {
		    	cover_photo = pictureObject.optJSONObject("data").optString("url");
		    }
		    
		    privacy = aProperties.optString("privacy");
		    // optInt yields 0 when count is missing.
		    object_count = aProperties.optInt("count");
		    
		    setContentType(MediaFile.mimeType(filename));
			
		} else {
			// is file
			setDirectory(false);
			
		    try {
		    	setCreationDate(toCalendar(aProperties.optString("created_time")).getTime());
			} catch (ParseException e) {
				setCreationDate(new Date());
			}
		    try {
		    	setLastModificationDate(toCalendar(aProperties.optString("updated_time")).getTime());
			} catch (ParseException e) {
				setLastModificationDate(new Date());
			}
		    
		    JSONArray images = null;
		    JSONArray formatArray = aProperties.optJSONArray("format");
		    // The presence of a format array marks the entry as a video; photos have none.
		    isVideo = (formatArray != null);
		    
		    setFullpath(aProperties.optString("id"));
		    setServiceIdentifier(aServiceIdentifier);
		    
		    if (!isVideo) {
		    	images = aProperties.optJSONArray("images");
		    	if (images != null) {
		    	    ArrayList<JSONObject> tmpArray = new ArrayList<JSONObject>();
		    	    for (int i = 0; i < images.length(); i++) {
		    	        tmpArray.add(images.optJSONObject(i));
		    	    }

		    	    // Sorts by ascending width. Collections.sort is stable, so entries of equal
		    	    // width keep their order.
		    	    Collections.sort(tmpArray, new Comparator<JSONObject>() {
		    	        @Override
		    	        public int compare(JSONObject o1, JSONObject o2) {
		    	            if (o1.optInt("width") < o2.optInt("width")){
		    	                return -1;
		    	            } else if (o1.optInt("width") > o2.optInt("width")){
		    	                return 1;
		    	            }
		    	            return 0;
		    	        }
		    	    });

		    	    // second-smallest image as thumbnail, widest as original
		    	    if (tmpArray.size() == 1) {
		    	    	thumbnail = tmpArray.get(0).optString("source");
		    	    } else {
		    	        // For example, widths 130, 480 and 960 give the 480 entry as thumbnail and
		    	        // the 960 entry as original, with its width and height.
		    	        thumbnail = tmpArray.get(1).optString("source");
		    	    }
		    	    original = tmpArray.get(tmpArray.size() - 1).optString("source");
		    	    width = tmpArray.get(tmpArray.size() - 1).optInt("width");
		    	    height = tmpArray.get(tmpArray.size() - 1).optInt("height");
		    	    
		    	    String fileNamePath = original;
		    	    // Drops everything from the first "?" onward, so pic_n.jpg?x=1 becomes
		    	    // pic_n.jpg, with base name pic_n and extension jpg. A "?" at index 0 is not
		    	    // cut.
		    	    int asteriskLocation = fileNamePath.indexOf("?");
		    	    if (asteriskLocation > 0) {
		    	    	fileNamePath = fileNamePath.substring(0, asteriskLocation);
		    	    }
		    	    filename = String.format("%1$s.%2$s", FilenameUtils.getBaseName(fileNamePath), FilenameUtils.getExtension(fileNamePath));
		    	    setContentType(MediaFile.mimeType(filename));
		    	} else {
		    		// Without an images array, the URL and size come from the top-level fields.
		    		original = aProperties.optString("source");
		    	    width = aProperties.optInt("width");
		    	    height = aProperties.optInt("height");
		    	    
		    	    String fileNamePath = original;
		    	    int asteriskLocation = fileNamePath.indexOf("?");
		    	    if (asteriskLocation > 0) {
		    	    	fileNamePath = fileNamePath.substring(0, asteriskLocation);
		    	    }
		    	    filename = String.format("%1$s.%2$s", FilenameUtils.getBaseName(fileNamePath), FilenameUtils.getExtension(fileNamePath));
		    	    setContentType(MediaFile.mimeType(filename));
		    	}
		    } else {
		    	if (formatArray != null) {
		    	    ArrayList<JSONObject> tmpArray = new ArrayList<JSONObject>();
		    	    for (int i = 0; i < formatArray.length(); i++) {
		    	        tmpArray.add(formatArray.optJSONObject(i));
		    	    }

		    	    Collections.sort(tmpArray, new Comparator<JSONObject>() {
		    	        @Override
		    	        public int compare(JSONObject o1, JSONObject o2) {
		    	            if (o1.optInt("width") < o2.optInt("width")){
		    	                return -1;
		    	            } else if (o1.optInt("width") > o2.optInt("width")){
		    	                return 1;
		    	            }
		    	            return 0;
		    	        }
		    	    });

		    	    // picture of the second-smallest format as thumbnail, size of the widest format
		    	    if (tmpArray.size() == 1) {
		    	    	thumbnail = tmpArray.get(0).optString("picture");
		    	    } else {
		    	        thumbnail = tmpArray.get(1).optString("picture");
		    	    }
		    	    // For a video, the original is the top-level source rather than a format
		    	    // entry. Only the size and thumbnail come from the sorted formats.
		    	    original = aProperties.optString("source");
		    	    width = tmpArray.get(tmpArray.size() - 1).optInt("width");
		    	    height = tmpArray.get(tmpArray.size() - 1).optInt("height");
		    	    
		    	    String fileNamePath = original;
		    	    int asteriskLocation = fileNamePath.indexOf("?");
		    	    if (asteriskLocation > 0) {
		    	    	fileNamePath = fileNamePath.substring(0, asteriskLocation);
		    	    }
		    	    filename = String.format("%1$s.%2$s", FilenameUtils.getBaseName(fileNamePath), FilenameUtils.getExtension(fileNamePath));
		    	    setContentType(MediaFile.mimeType(filename));
		    	} else {
		    		original = aProperties.optString("source");
		    	    width = aProperties.optInt("width");
		    	    height = aProperties.optInt("height");
		    	    
		    	    String fileNamePath = original;
		    	    int asteriskLocation = fileNamePath.indexOf("?");
		    	    if (asteriskLocation > 0) {
		    	    	fileNamePath = fileNamePath.substring(0, asteriskLocation);
		    	    }
		    	    filename = String.format("%1$s.%2$s", FilenameUtils.getBaseName(fileNamePath), FilenameUtils.getExtension(fileNamePath));
		    	    setContentType(MediaFile.mimeType(filename));
		    	    
		    	    thumbnail = aProperties.optString("picture");
		    	}
		    }
		}
		
		// isNew is true when no file with this id and service identifier was received before
		// (the received status kept by AppPreferences). Directories are never new.
		setNew(RemoteFile.isNew(this));
	}
	
	/**
	 * Parses strings of the form yyyy-MM-dd'T'HH:mm:ss with an offset. A "Z" becomes "+0000"
	 * because the Z pattern letter expects a numeric offset; offsets such as +0100 pass unchanged.
	 * An unparseable string throws ParseException, which the constructor catches.
	 */
	private Calendar toCalendar(String date) throws ParseException { 
		Calendar cal = GregorianCalendar.getInstance();
		date = date.replace("Z", "+0000");
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	    cal.setTime(sdf.parse(date));
	    return cal;    
	}
	
	public String getCoverPhoto() {
		return cover_photo;
	}
	
	public void setIsVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	
	@Override
	public boolean isVideo() {
		return isVideo;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	@Override
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String aFilename) {
		filename = aFilename;
	}
	
	public String getOriginal() {
		return original;
	}
	
	@Override
	public String getLine1Content() {
		String content = "";
		if (isDirectory()) {
			DateFormat.getMediumDateFormat(PhotoSyncApp.getAppContext());
			// The comparison ignores case. Any value not listed, including "", shows the custom
			// privacy label.
			if (privacy.toLowerCase().equals("everyone")) {
				
				String prefix = PhotoSyncApp.getAppContext().getString(R.string.privacy_level);
				String entry = PhotoSyncApp.getAppContext().getResources().getString(R.string.privacy_fb_everyone);

				content = String.format("%1$s: %2$s", prefix, entry);
				
			} else if (privacy.toLowerCase().equals("friends")) {
				
				String prefix = PhotoSyncApp.getAppContext().getString(R.string.privacy_level);
				String entry = PhotoSyncApp.getAppContext().getResources().getString(R.string.privacy_fb_friends);

				content = String.format("%1$s: %2$s", prefix, entry);
				
			} else if (privacy.toLowerCase().equals("friends-of-friends")) {
				
				String prefix = PhotoSyncApp.getAppContext().getString(R.string.privacy_level);
				String entry = PhotoSyncApp.getAppContext().getResources().getString(R.string.privacy_fb_friends_friends);

				content = String.format("%1$s: %2$s", prefix, entry);
				
			} else if (privacy.toLowerCase().equals("networks")) {
				String prefix = PhotoSyncApp.getAppContext().getString(R.string.privacy_level);
				String entry = PhotoSyncApp.getAppContext().getResources().getString(R.string.privacy_fb_friends_networks);

				content = String.format("%1$s: %2$s", prefix, entry);
				
			} else if (privacy.toLowerCase().equals("self")) {
				
				String prefix = PhotoSyncApp.getAppContext().getString(R.string.privacy_level);
				String entry = PhotoSyncApp.getAppContext().getResources().getString(R.string.privacy_fb_self);

				content = String.format("%1$s: %2$s", prefix, entry);
				
			} else {
				
				String prefix = PhotoSyncApp.getAppContext().getString(R.string.privacy_level);
				String entry = PhotoSyncApp.getAppContext().getResources().getString(R.string.privacy_fb_custom);

				content = String.format("%1$s: %2$s", prefix, entry);
			}
		} else {
			// Media show their creation date as the taken date, formatted numerically with the
			// time.
			String prefix = String.format(PhotoSyncApp.getAppContext().getString(R.string.taken_date), DateUtils.formatDateTime(PhotoSyncApp.getAppContext(), getCreationDate().getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			
			content = prefix;
		}
		
		return content;
	}
	
	@Override
	public String getLine2Content() {
		String content = "";
		
		if (isDirectory()) {
			// The album whose id is "1" gets an empty second line.
			if (!getFullpath().equals("1")) {
				// The plural form is chosen by object_count, so a count of 1 and a count of 5 can
				// get different wording.
				String itemsFormat = PhotoSyncApp.getAppContext().getResources().getQuantityString(R.plurals.n_photos, object_count);
				content = String.format(itemsFormat, object_count);
			}
		} else {
			String entryFormat = PhotoSyncApp.getAppContext().getResources().getString(R.string.image_size_format);
			
			// The format receives the height before the width.
			content = String.format(entryFormat,  height, width);
		}
		
		return content;
	}
	
	@Override
	public boolean createAllThumbnails(CoroutinesAsyncTask aCheckExistTask) {
		// Uses the client for the active service configuration, not one looked up by this file's
		// service identifier.
		FacebookRESTClient client = FacebookRESTClient.getInstance(PhotoSyncApp.getApp().getActiveServiceConfiguration());
		
		return super.createAllThumbnails(aCheckExistTask, client);
	}
	
	@Override
	public int getSettingsFolderPlaceholderDrawable() {
		if (isDirectory()) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				return R.drawable.album_settings_dark;
			} else {
				return R.drawable.album_settings_light;
			}
		} else {
			return super.getSettingsFolderPlaceholderDrawable();
		}
	}
	
	@Override
	public int getRemoteFilePlaceholderDrawable(boolean large, boolean list) {
		// For albums, list mode returns the same list drawable whether large is set or not; grid
		// mode picks the large or small grid drawable. Each choice then depends on the dark or
		// light theme.
		if (isDirectory()) {
			if (large) {
				if (list) {
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						return R.drawable.album_list_dark;
					} else {
						return R.drawable.album_list_light;
					}
				} else {
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						return R.drawable.album_grid_large_dark;
					} else {
						return R.drawable.album_grid_large_light;
					}
				}
			} else {
				if (list) {
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						return R.drawable.album_list_dark;
					} else {
						return R.drawable.album_list_light;
					}
				} else {
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						return R.drawable.album_grid_small_dark;
					} else {
						return R.drawable.album_grid_small_light;
					}
				}
			}
		} else {
			return super.getRemoteFilePlaceholderDrawable(large, list);
		}
	}
}
