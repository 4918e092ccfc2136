package de.zalteno.fs;

import java.io.IOException;
import java.util.Comparator;

/**
 * An entry of a {@link FsDirectory}. Directory entries can either be
 * plain files or directory themselves.
 *
 */
public interface FsDirectoryEntry extends FsObject {

    /**
     * Compares instances of this class by first comparing the types
     * (directories first), and then the name of the entry.
     */
    public static final Comparator<FsDirectoryEntry> DIRECTORY_ENTRY_COMPARATOR = new Comparator<FsDirectoryEntry>() {
        // Orders directories before files, then by name, so sorting a mixed list groups all
        // directories at the front. Example: directory "z" precedes file "a".
        public int compare(FsDirectoryEntry entry1, FsDirectoryEntry entry2) {
            if (entry2.isDirectory() == entry1.isDirectory()) {
                // Both are the same kind, so order is by String.compareTo. That is case-sensitive
                // and compares UTF-16 code units, so "B" sorts before "a". A null name throws
                // NullPointerException.
                return entry1.getName().compareTo(entry2.getName());
            }

            // The kinds differ here, so only one side is a directory. Returning 1 when entry2 is
            // the directory puts entry1, the file, after it.
            return entry2.isDirectory() ? 1 : -1;
        }
    };

    /**
     * Returns the name of this entry.
     *
     * @return the name of this entry
     */
    public String getName();

    /**
     * Sets the name of this entry.
     */
    public void setName(String newName) throws IOException;

    /**
     * Gets the time the contents of this entry was last modified. Use
     * {@link #getCreated()} or {@link #getLastAccessed()} to get the
     * other available timestamps.
     */
    public long getLastModified() throws IOException;

    /**
     * Sets the last modified time of this entry.
     */
    public void setLastModified(long lastModified) throws IOException;

    /**
     * Get the time this entry was created.
     */
    public long getCreated() throws IOException;

    /**
     * Gets the time this entry was last accessed for reading.
     */
    public long getLastAccessed() throws IOException;

    /**
     * Returns if this object represents a plain file.
     *
     * @return {@code true} if this is a plain file, {@code false}
     *      if this object represents a directory
     */
    public boolean isFile();

    /**
     * Returns if this object represents a directory.
     *
     * @return {@code true} if this is a directory, {@code false}
     *      if this is a plain file
     */
    public boolean isDirectory();

    /**
     * Returns if this directory entry has been modified.
     *
     * @return if this entry is in a modified, unwritten state
     */
    public boolean isDirty();

    /**
     * Returns this {@link FsDirectoryEntry} as a {@link FsFile}.
     *
     * @return this entry as a file
     * @throws IOException on read error
     * @throws UnsupportedOperationException if this entry is not a file
     */
    public FsFile getFile() throws IOException, UnsupportedOperationException;
    
    /**
     * Returns this {@link FsDirectoryEntry} as a {@link FsDirectory}.
     *
     * @return this entry as a directory
     * @throws IOException on read error
     * @throws UnsupportedOperationException if this entry is not a directory
     */
    public FsDirectory getDirectory() throws IOException, UnsupportedOperationException;

}
