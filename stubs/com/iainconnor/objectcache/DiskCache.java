// Stand-in for the objectcache library's DiskCache (not served by the registries reached here),
// written from this app's calls: a directory of text entries, one file per key, kept under a size
// limit and emptied when the app version changes.
package com.iainconnor.objectcache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DiskCache {
    private static final String VERSION_FILE = "cache.version";
    private static final String ENTRY_SUFFIX = ".entry";

    private final File directory;
    private final int maxSize;

    public DiskCache(File directory, int appVersion, int maxSize) throws IOException {
        this.directory = directory;
        this.maxSize = maxSize;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        File versionFile = new File(directory, VERSION_FILE);
        String stored = versionFile.exists()
                ? new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim() : null;
        if (!String.valueOf(appVersion).equals(stored)) {
            // Entries written by another app version are dropped.
            clear();
            Files.write(versionFile.toPath(), String.valueOf(appVersion).getBytes(StandardCharsets.UTF_8));
        }
    }

    synchronized String getValue(String key) throws IOException {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    synchronized void setKeyValue(String key, String value) throws IOException {
        File file = fileFor(key);
        File tmp = new File(directory, file.getName() + ".tmp");
        Files.write(tmp.toPath(), value.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Cannot write cache entry " + file);
            }
        }
        trimToSize();
    }

    synchronized void remove(String key) {
        fileFor(key).delete();
    }

    synchronized void clear() {
        for (File f : entries()) {
            f.delete();
        }
    }

    /** Deletes the least recently written entries until the total size is within the limit. */
    private void trimToSize() {
        List<File> files = entries();
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= maxSize) {
            return;
        }
        // Eviction here goes by each file's last write time, so reading an entry through getValue
        // never protects it from removal; the library's DiskCache is built on DiskLruCache, which
        // orders entries by last access, so a recently read entry outlives older ones there.
        files.sort(Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (total <= maxSize) {
                break;
            }
            long len = f.length();
            if (f.delete()) {
                total -= len;
            }
        }
    }

    private List<File> entries() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(ENTRY_SUFFIX));
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(directory, name + ENTRY_SUFFIX);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
