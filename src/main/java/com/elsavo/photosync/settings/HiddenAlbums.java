/*
 * Holds the identifiers of hidden albums, stored as a JSON string array: being in the list means
 * hidden and being absent means visible.
 */
package com.elsavo.photosync.settings;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class HiddenAlbums extends ArrayList<String> {
	
	public static HiddenAlbums fromJSON(String json) {
		HiddenAlbums ret = new HiddenAlbums();
		try {
			// The array is parsed in full before the loop runs, so malformed text returns an empty
			// list rather than a partial one.
			JSONArray jsonArray = new JSONArray(json);
			for(int i=0; i<jsonArray.length(); i++) {
				ret.add(jsonArray.optString(i, ""));
			}
		} catch (JSONException e) {
			
		}
		return ret;
	}
	
	public static String toJSON(HiddenAlbums input) {
		Iterator<String> it = input.iterator();
		JSONArray jsonArray = new JSONArray();
		while(it.hasNext()) {
			jsonArray.put(it.next());
		}
		return jsonArray.toString();
	}
	
	public boolean isVisible(String albumId) {
		return !this.contains(albumId);
	}

	public boolean isHidden(String albumId) {
		return this.contains(albumId);
	}

	public void hideAlbum(String albumId) {
		// The contains check keeps an id from being added twice by toggling.
		if(!this.contains(albumId)) {
			this.add(albumId);
		}
	}

	public void showAlbum(String albumId) {
		// Removes only the first match, so a duplicate loaded from JSON keeps the album hidden.
		this.remove(albumId);
	}

	public void toggleVisibility(String albumId) {
		if(isVisible(albumId)) {
			this.hideAlbum(albumId);
		} else {
			this.showAlbum(albumId);
		}
	}
}
