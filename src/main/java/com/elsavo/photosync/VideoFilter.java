/*
 * Accepts a file name ending, in any case, with one of four video extensions. It checks only the
 * suffix, with no dot required, and ignores the directory.
 */
package com.elsavo.photosync;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class VideoFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return  (name.toLowerCase().endsWith("mov")) || 
                (name.toLowerCase().endsWith("mp4")) ||
                (name.toLowerCase().endsWith("m4v")) ||
                (name.toLowerCase(Locale.ROOT).endsWith("avi"));
    }
}
