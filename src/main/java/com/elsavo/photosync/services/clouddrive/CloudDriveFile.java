/*
 * Turns a Cloud Drive node, given as JSON, into a RemoteFile. The node id becomes the full path,
 * the kind decides folder or file, and the dates are parsed from ISO-8601 strings with a fallback
 * to the current time. For files, the content type, content date and size come from
 * contentProperties. The node name is kept in fn and serves as filename unless a JSON
 * representation is present. Thumbnail creation goes through the REST client for the active
 * service configuration and skips folders.
 */
package com.elsavo.photosync.services.clouddrive;

import com.elsavo.background.CoroutinesAsyncTask;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.media.RemoteFile;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class CloudDriveFile extends RemoteFile {

    @SuppressWarnings("unused")
    private static final String TAG = "CloudDriveFile";

    protected URL _url;
    private String fn = "";

    public CloudDriveFile(String fullpath) {
        super(fullpath);
    }

    public CloudDriveFile(JSONObject jsonObject, String serviceIdentifier) {
        // With no JSON, the object keeps only what the no-argument superclass constructor sets.
        if (jsonObject == null) {
            return;
        }

        try {
            // A missing date reaches toCalendar as "", whose substring call fails, so the
            // ParseException path sets the current time.
            setCreationDate(toCalendar(jsonObject.optString("createdDate")).getTime());
        } catch (ParseException e1) {
            setCreationDate(new Date());
        }
        try {
            setLastModificationDate(toCalendar(jsonObject.optString("modifiedDate")).getTime());
        } catch (ParseException e1) {
            setLastModificationDate(new Date());
        }

        fn = jsonObject.optString("name");
        setFullpath(jsonObject.optString("id"));
        setDirectory(jsonObject.optString("kind").equals("FOLDER"));

        if (jsonObject.optString("kind").equals("FILE")) {
            JSONObject contentProperties = jsonObject.optJSONObject("contentProperties");
            // An empty content type makes the node name be passed in its place.
            if (contentProperties.optString("contentType").length() > 0) {
                setContentType(contentProperties.optString("contentType"));
            } else {
                setContentType(fn);
            }
            try {
                // A readable content date replaces createdDate; if it cannot be parsed, the
                // createdDate value set above stays.
                setCreationDate(toCalendar(contentProperties.optString("contentDate")).getTime());
            } catch (ParseException e) {

            }
            setLength(contentProperties.optLong("size"));
        }

        this.setServiceIdentifier(serviceIdentifier);

        // The file counts as new unless a file with this id and this service identifier was
        // received before (the received status kept by AppPreferences).
        this.setNew(RemoteFile.isNew(this));
    }

    /**
     * Rewrites a 'Z' suffix to an explicit +00:00 offset and cuts out the colon of the offset
     * before parsing.
     */
    private Calendar toCalendar(String theDate) throws ParseException {
        Calendar theCalendar = GregorianCalendar.getInstance();
        // Example: "2015-03-01T12:00:00.000Z" becomes "...000+00:00", and the next step drops the
        // third-to-last character, the colon, giving "...000+0000", which the Z pattern letter
        // accepts; an offset such as "+01:00" becomes "+0100" the same way.
        theDate = theDate.replace("Z", "+00:00");
        try {
            theDate = theDate.substring(0, theDate.length() - 3) + theDate.substring(theDate.length() - 2);
        } catch (IndexOutOfBoundsException e) {
            // A string too short to hold an offset after the rewrite is reported as a
            // ParseException, so callers use their fallback date.
            throw new ParseException("Invalid length", 0);
        }
        // SimpleDateFormat is not thread-safe, so a new one is made per call instead of sharing
        // one.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        theCalendar.setTime(dateFormat.parse(theDate));
        return theCalendar;
    }

    @Override
    public String getLine2Content() {
        return super.getLine2Content();
    }

    public String getFilename() {
        // A "filename" key in the JSON representation wins over the name read from the node.
        if (getJsonRepresentation() != null) {
            return getJsonRepresentation().optString("filename");
        } else {
            return fn;
        }
    }

    @Override
    public String toString() {
        return getFilename();
    }

    @Override
    public boolean createAllThumbnails(CoroutinesAsyncTask task) {
        // Folders have no thumbnails, so they count as done at once.
        if (isDirectory())
            return true;

        return this.createAllThumbnails(task, CloudDriveRESTClient.getInstance(PhotoSyncApp.getApp().getActiveServiceConfiguration()));
    }
}
