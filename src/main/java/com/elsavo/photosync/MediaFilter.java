/*
 * Accepts a file name when its lowercased ending matches one of eight image or video extensions.
 * Only the suffix is tested, so no dot is needed before it, and the directory argument is ignored.
 */
package com.elsavo.photosync;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class MediaFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return  (name.toLowerCase().endsWith("jpg")) || 
                (name.toLowerCase().endsWith("jpeg")) || 
                (name.toLowerCase().endsWith("png")) || 
                (name.toLowerCase(Locale.ROOT).endsWith("gif")) || 
                (name.toLowerCase().endsWith("mov")) || 
                (name.toLowerCase().endsWith("mp4")) ||
                (name.toLowerCase().endsWith("m4v")) ||
                (name.toLowerCase(Locale.ROOT).endsWith("avi"));
    }
}
