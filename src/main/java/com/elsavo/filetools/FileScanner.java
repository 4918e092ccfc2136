/*
 * Collects, per folder, the files under a root that match a bit mask of options, walking
 * java.io.File trees or USB file trees depending on the root's runtime type. The constructor or
 * setScannerParams sets the mask and clears results, startScanning runs the walk on a new thread,
 * and the two getters read what it stored. The worker and callers share the results map and the
 * volatile flags. Map writes and the getters lock the scanner, and the cancel flag is checked
 * between steps so a walk can stop early.
 */
package com.elsavo.filetools;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileScanner<T> {

    public static final int SCAN_FLAT      = 0;
    public static final int SCAN_RECURSIVE = 1;
    public static final int SCAN_PHOTO     = 2;
    public static final int SCAN_VIDEO     = 4;
    public static final int SCAN_AUDIO     = 8;
    public static final int SCAN_DOCUMENT  = 16;
    /**
     * A mask counts as scan-everything only when every bit of this value is set in it, tested as
     * (options & SCAN_ALL) == SCAN_ALL; a mask with only some of those bits falls through to the
     * per-type checks.
     */
    public static final int SCAN_ALL       = 254;

    private volatile boolean scanning = false;
    private volatile boolean scanRecursive = false;
    private volatile int scanOptions = 0;
    private volatile T rootFolder = null;
    /**
     * Set by stopScanning and cleared only when startScanning launches a walk, so after
     * setScannerParams any walk in flight stops at its next check.
     */
    private volatile boolean cancel = false;
    private static FileScanner scanner;

    public interface FileScannerListener {
        /**
         * Runs on the worker thread, and also runs after a walk that threw or was cancelled,
         * receiving whatever folders were stored by then.
         */
        void onScanFinished(ArrayList foundFolders);
    }

    // Container for the files we found during scans
    private HashMap<T, HashMap<String, T>> scannedFolders = new HashMap<>();

    public FileScanner(T root, int option) {
        setScannerParams(option);
        setRootFolder(root);
    }

    public T getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(T rootFolder) {
        this.rootFolder = rootFolder;
    }

    public boolean isScanRecursive() {
        return scanRecursive;
    }

    public void setScanRecursive(boolean scanRecursive) {
        this.scanRecursive = scanRecursive;
    }

    public int getScanOptions() {
        return scanOptions;
    }

    public void setScanOptions(int scanOptions) {
        this.scanOptions = scanOptions;
    }

    /**
     * This method locks the scanner and sets cancel before swapping in the empty map, so a running
     * walk cannot store into the new map afterward. Example: SCAN_RECURSIVE | SCAN_PHOTO is 3,
     * which gives a recursive photo-only scan.
     */
    public synchronized void setScannerParams(int mask) {
        if ((mask & SCAN_RECURSIVE) > 0) {
            scanRecursive = true;
        } else {
            scanRecursive = false;
        }
        stopScanning();
        scanOptions = mask;
        // drop the results of earlier scans
        scannedFolders = new HashMap<T, HashMap<String, T>>();
    }

    // Start the scanning in a different thread
    public void startScanning(final FileScannerListener listener) {
        // Results from earlier walks stay unless setScannerParams ran in between, so a repeat scan
        // replaces entries for folders it finds again and keeps the rest.
        if (!scanning) {
            cancel = false;
            scanning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A root that is neither UsbFile nor File fails the cast below; the exception
                    // is caught and the listener is still called.
                    if (rootFolder instanceof UsbFile) {
                        try {
                            UsbFile rootFolderObj = (UsbFile)rootFolder;
                            if (rootFolderObj.isDirectory() || rootFolderObj.listFiles().length > 0) {
                                if (!cancel)
                                    scanFilesInUsbFolder(rootFolderObj);
                            }
                        } catch (Exception ex) {

                        }
                        if (listener != null)
                            listener.onScanFinished(getFoundDirectories());
                    } else {
                        try {
                            File rootFolderObj = (File)rootFolder;
                            if (rootFolderObj.exists() && rootFolderObj.isDirectory()) {
                                if (!cancel)
                                    scanFilesInFolder(rootFolderObj);
                            }

                        } catch (Exception ex) {

                        }
                        if (listener != null)
                            listener.onScanFinished(getFoundDirectories());
                    }
                    // Cleared only after the callback returns, so a startScanning call made from
                    // inside onScanFinished is ignored.
                    scanning = false;
                }
            }).start();
        }
    }

    public synchronized ArrayList<T> getFoundDirectories() {
        return new ArrayList<T>(scannedFolders.keySet());
    }

    /**
     * Gives null for a folder that was not scanned or had no matching files, since only folders
     * with at least one match are stored; inner keys are absolute paths.
     */
    public synchronized HashMap<String, T> getScannedFilesInDirectory(T folder) {
        return scannedFolders.get(folder);
    }

    private void scanFilesInFolder(File folder) {

        if (cancel)
            return;

        // With a full mask the filter keeps every non-directory; otherwise it keeps names that
        // FileUtils classes as image or video, for whichever of those bits are set.
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname1) {

                boolean valid = false;

                if ((scanOptions & SCAN_ALL) == SCAN_ALL) {
                    valid = !pathname1.isDirectory();
                } else {

                    if ((scanOptions & SCAN_PHOTO) > 0) {
                        if (FileUtils.isImage(pathname1.getName())) {
                            valid = true;
                        }
                    }

                    if ((scanOptions & SCAN_VIDEO) > 0) {
                        if (FileUtils.isVideo(pathname1.getName())) {
                            valid = true;
                        }
                    }
                }

                return valid;
            }
        });

        // listFiles gives null for an unreadable folder, which ends this branch with nothing
        // stored.
        if (cancel || files == null)
            return;

        // collect files in this folder
        if (files.length > 0) {
            HashMap<String, T> filesDict = new HashMap<String, T>();
            for (File file : files) {
                filesDict.put(file.getAbsolutePath(), (T) file);
            }
            synchronized (this) {
                if (!cancel)
                    scannedFolders.put((T) folder, filesDict);
            }
        }

        if (cancel)
            return;

        // Scan recursively if supposed to
        if (scanRecursive) {
            File[] folders = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            if (folders.length > 0) {
                for (File subfolder : folders) {

                    if (cancel)
                        return;

                    scanFilesInFolder(subfolder);
                }
            }
        }

    }


    private void scanFilesInUsbFolder(UsbFile folder) {

        if (cancel)
            return;

        UsbFile[] files;
        try {
            files = folder.listFiles();
        } catch (IOException e) {
            return;
        }

        // One listing serves both needs: directories are set aside for recursion and other entries
        // go through the type checks. The checks are not exclusive, so a file may enter fileList
        // more than once; keying the map by absolute path stores it only once.
        ArrayList<UsbFile> folders = new ArrayList<>();
        ArrayList<UsbFile> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                folders.add(files[i]);
            else {

                if ((scanOptions & SCAN_ALL) == SCAN_ALL) {
                    fileList.add(files[i]);
                }

                if ((scanOptions & SCAN_PHOTO) > 0) {
                    if (FileUtils.isImage(files[i].getName())) {
                        fileList.add(files[i]);
                    }
                }

                if ((scanOptions & SCAN_VIDEO) > 0) {
                    if (FileUtils.isVideo(files[i].getName())) {
                        fileList.add(files[i]);
                    }
                }
            }
        }

        if (cancel)
            return;

        // collect files in this folder
        if (fileList.size() > 0) {
            HashMap<String, T> filesDict = new HashMap<String, T>();
            for (UsbFile file : fileList) {
                filesDict.put(file.getAbsolutePath(), (T) file);
            }
            synchronized (this) {
                if (!cancel)
                    scannedFolders.put((T) folder, filesDict);
            }
        }

        if (cancel)
            return;

        // Scan recursively if enabled
        if (scanRecursive) {

            // This loop has no cancel check, but each call checks cancel on entry, so after
            // cancelling the remaining subfolders return without being listed.
            if (folders.size() > 0) {
                for (UsbFile subfolder : folders) {
                    scanFilesInUsbFolder(subfolder);
                }
            }
        }

    }


    private void stopScanning() {
        cancel = true;
    }

}
