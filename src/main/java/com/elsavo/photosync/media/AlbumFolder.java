/*
 * A File subclass that keeps every File constructor and overrides only toString, which returns the
 * last path element instead of the full path, so code that prints or lists these objects shows
 * just the folder name.
 */
package com.elsavo.photosync.media;

import java.io.File;
import java.net.URI;

//extension to File to add toString method
public class AlbumFolder extends File {
    private static final long serialVersionUID = 1L;

    public AlbumFolder(File parent, String child) {
        super(parent, child);
    }

    public AlbumFolder(String parent, String child) {
        super(parent, child);
    }

    public AlbumFolder(String pathname) {
        super(pathname);
    }

    public AlbumFolder(URI uri) {
        super(uri);
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
