package com.elsavo.photosync;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage devices the app can write to: the primary storage and each removable volume, found
 * from the app's external files folders (one per mounted volume).
 */
public class Environment4 {

    public static class Device {
        private final String name;
        private final File file;
        private final boolean removable;

        Device(String name, File file, boolean removable) {
            this.name = name;
            this.file = file;
            this.removable = removable;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return file.getAbsolutePath();
        }

        public File getFile() {
            return file;
        }

        public boolean isRemovable() {
            return removable;
        }
    }

    /** The mounted storage devices, primary first; null when none is mounted. */
    public static Device[] getDevices(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ArrayList<Device> devices = new ArrayList<>();
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            // The files folder lies at <volume root>/Android/data/<package>/files.
            String path = dir.getAbsolutePath();
            int appData = path.indexOf("/Android/data/");
            File root = appData > 0 ? new File(path.substring(0, appData)) : dir;
            StorageVolume volume = storageManager != null ? storageManager.getStorageVolume(dir) : null;
            String name = volume != null ? volume.getDescription(context) : root.getName();
            boolean removable = volume != null && volume.isRemovable();
            devices.add(new Device(name, root, removable));
        }
        return devices.isEmpty() ? null : devices.toArray(new Device[0]);
    }

    /** The root of the first removable volume (SD card), or null when there is none. */
    public static File getExternalSDCard(Context context) {
        Device[] devices = getDevices(context);
        if (devices != null) {
            for (Device device : devices) {
                if (device.isRemovable()) {
                    return device.getFile();
                }
            }
        }
        return null;
    }
}
