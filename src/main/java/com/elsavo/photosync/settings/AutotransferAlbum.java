/*
 * Holds which albums auto-transfer covers, either all of them or a chosen list of album
 * identifiers, and converts that choice to and from a stored string. fromString reads the JSON
 * form that toString writes, and also an older plain form. In both cases it turns bare bucket ids
 * into "p:"-prefixed bucket paths by looking them up in VisualMediaStore. The static helpers map
 * between identifiers and MediaBucket objects, and getDisplayName builds a readable title from the
 * current selection.
 */
package com.elsavo.photosync.settings;

import android.text.TextUtils;

import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.media.MediaBucket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutotransferAlbum {
    private static String TAG = "AutotransferAlbum";

    /**
     * Keys used in the JSON form written by toJSON and read by fromString.
     */
    private static String KEY_ALBUMTYPE = "albumtype";
    private static String KEY_ALBUMS = "albums";

    /**
     * Marks an identifier that carries a bucket path; an identifier without it is treated as a
     * bucket id.
     */
    private static String PREFIX_IDENTIFIER = "p:";

    public static int ALBUM_TYPE_ALL = 0;
    public static int ALBUM_TYPE_SELECTED = 1;

    private int autotransferAlbumType = ALBUM_TYPE_ALL;
    /**
     * Holds identifiers in insertion order; only toggleIdentifier keeps duplicates out.
     */
    private ArrayList<String> albumIdentifiers = new ArrayList<String>();

    public static AutotransferAlbum fromString(String val) {
        // Null or empty input becomes "all", which is not valid JSON. It therefore lands in the
        // catch branch and yields type ALL with no albums.
        if (val == null || val.length() == 0) {
            // if an empty value comes back, set it to "all" so the value is
            // the default
            val = "all";
        }

        // try to parse as JSON first
        try {
            JSONObject json = new JSONObject(val);

            AutotransferAlbum info = new AutotransferAlbum();
            // A missing albumtype key falls back to ALL, and a missing albums array leaves the
            // list empty.
            info.setAutotransferAlbumType(json.optInt(KEY_ALBUMTYPE, ALBUM_TYPE_ALL));
            ArrayList<String> albums = new ArrayList<String>();
            JSONArray ids = json.optJSONArray(KEY_ALBUMS);
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    // for backwards compatibility, convert "ids" into
                    // paths
                    String identifier = ids.optString(i);
                    // Example: id "42" whose bucket path is "/Camera" becomes "p:/Camera". An id
                    // with no matching bucket resolves to null and is dropped.
                    if (!identifier.startsWith(PREFIX_IDENTIFIER)) {
                        // look up the bucket based on the id
                        MediaBucket bucket = VisualMediaStore.INSTANCE.getBucketWithId(identifier);
                        identifier = bucket != null ? PREFIX_IDENTIFIER + bucket.getBucketPath() : null;
                    }

                    if (identifier != null) {
                        albums.add(identifier);
                    }
                }
            }
            info.setAlbumIdentifiers(albums);

            return info;
        } catch (JSONException e) {
            // else parse old standard format received
            AutotransferAlbum info = new AutotransferAlbum();
            // Any non-JSON value other than "all" is taken as a single bucket id. If no bucket has
            // that id, the result is type SELECTED with an empty list.
            info.setAutotransferAlbumType(val.equals("all") ? ALBUM_TYPE_ALL : ALBUM_TYPE_SELECTED);
            ArrayList<String> albums = new ArrayList<String>();
            if (!val.equals("all")) {
                MediaBucket bucket = VisualMediaStore.INSTANCE.getBucketWithId(val);
                if (bucket != null) {
                    // convert the id into a path
                    albums.add(PREFIX_IDENTIFIER + bucket.getBucketPath());
                }
            }
            info.setAlbumIdentifiers(albums);

            return info;
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ALBUMTYPE, autotransferAlbumType);

            JSONArray albumIds = new JSONArray();
            for (String id : albumIdentifiers) {
                albumIds.put(id);
            }
            json.put(KEY_ALBUMS, albumIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If put throws, the partly filled object is still returned.
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Accepts both identifier forms: "p:" plus a path is looked up by path, and anything else by
     * id. Returns null for null input or when no bucket matches.
     */
    public static MediaBucket mediaBucketForAutotransferAlbumIdentifier(String val) {
        if (val != null) {
            // identifiers prefixed with "p:" hold a bucket path, all others
            // are old bucket ids
            MediaBucket bucket = null;
            if (val.startsWith(PREFIX_IDENTIFIER)) {
                // The literal 2 is the length of "p:" and must stay in step with
                // PREFIX_IDENTIFIER.
                String bucketPath = val.substring(2);
                bucket = VisualMediaStore.INSTANCE.getBucketWithBucketPath(bucketPath);
            } else {
                bucket = VisualMediaStore.INSTANCE.getBucketWithId(val);
            }
            return bucket;
        }

        return null;
    }

    public static String identifierFromMediaBucket(MediaBucket mediaBucket) {
        if (mediaBucket == null) {
            return null;
        }
        return PREFIX_IDENTIFIER + mediaBucket.getBucketPath();
    }

    public int getAutotransferAlbumType() {
        return autotransferAlbumType;
    }

    public void setAutotransferAlbumType(int autotransferAlbumType) {
        this.autotransferAlbumType = autotransferAlbumType;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this object.
     */
    public ArrayList<String> getAlbumIdentifiers() {
        return albumIdentifiers;
    }

    public void setAlbumIdentifiers(ArrayList<String> albumIdentifiers) {
        this.albumIdentifiers = albumIdentifiers;
    }

    /**
     * Adds the identifier if it is absent and otherwise removes its first occurrence, so repeated
     * clicks flip one album in and out.
     */
    public void toggleIdentifier(String identifier) {
        if (albumIdentifiers.contains(identifier)) {
            albumIdentifiers.remove(identifier);
        } else {
            albumIdentifiers.add(identifier);
        }
    }

    public boolean containsIdentifier(String identifier) {
        return albumIdentifiers.contains(identifier);
    }

    /**
     * For ALL, uses the all-media bucket's name. Otherwise it joins, with ", ", the names of the
     * buckets that resolve and skips the rest, so the result can be an empty string.
     */
    public String getDisplayName() {
        // determine the display title
        if (getAutotransferAlbumType() == ALBUM_TYPE_ALL) {
            return VisualMediaStore.INSTANCE.getMediaBucketAll().getDisplayName();
        } else {
            ArrayList<String> names = new ArrayList<String>();
            for (String identifier : getAlbumIdentifiers()) {
                if (identifier.startsWith(PREFIX_IDENTIFIER)) {
                    final int prefixLength = PREFIX_IDENTIFIER.length();
                    final String bucketPath = identifier.substring(prefixLength);
                    MediaBucket mediaBucket = VisualMediaStore.INSTANCE.getBucketWithBucketPath(bucketPath);
                    if (mediaBucket != null) {
                        names.add(mediaBucket.getDisplayName());
                    }
                }
                else {
                    MediaBucket mediaBucket = VisualMediaStore.INSTANCE.getBucketWithId(identifier);
                    if (mediaBucket != null) {
                        names.add(mediaBucket.getDisplayName());
                    }
                }
            }

            return TextUtils.join(", ", names);
        }
    }
}
