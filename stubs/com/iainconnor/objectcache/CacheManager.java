// Stand-in for the objectcache library's CacheManager (not served by the registries reached here),
// written from this app's calls: objects are stored as Gson JSON in a DiskCache, each with an
// expiry time.
package com.iainconnor.objectcache;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Type;

public class CacheManager {
    private static CacheManager instance;

    private final DiskCache diskCache;
    private final Gson gson = new Gson();

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        if (instance == null || instance.diskCache != diskCache) {
            instance = new CacheManager(diskCache);
        }
        return instance;
    }

    /**
     * Stores the object under the key for expirySeconds. With allowExpired, get still returns the
     * object after it has expired; otherwise an expired entry is removed when read.
     */
    public boolean put(String key, Object object, int expirySeconds, boolean allowExpired) {
        Entry entry = new Entry();
        entry.expiresAt = System.currentTimeMillis() + expirySeconds * 1000L;
        entry.allowExpired = allowExpired;
        entry.payload = gson.toJson(object);
        try {
            diskCache.setKeyValue(key, gson.toJson(entry));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The stored object read back as the given type, or null if missing, expired or unreadable. */
    public <T> T get(String key, Class<T> objectClass, Type objectType) {
        if (key == null) {
            return null;
        }
        try {
            String json = diskCache.getValue(key);
            if (json == null) {
                return null;
            }
            Entry entry = gson.fromJson(json, Entry.class);
            if (entry == null || entry.payload == null) {
                diskCache.remove(key);
                return null;
            }
            if (!entry.allowExpired && System.currentTimeMillis() > entry.expiresAt) {
                diskCache.remove(key);
                return null;
            }
            T value = gson.fromJson(entry.payload, objectType);
            return objectClass.isInstance(value) ? value : null;
        } catch (IOException | JsonSyntaxException e) {
            return null;
        }
    }

    public void unset(String key) {
        if (key != null) {
            diskCache.remove(key);
        }
    }

    private static class Entry {
        long expiresAt;
        boolean allowExpired;
        String payload;
    }

    public enum ExpiryTimes {
        ONE_MINUTE(60),
        ONE_DAY(24 * 60 * 60);

        private final int seconds;

        ExpiryTimes(int seconds) {
            this.seconds = seconds;
        }

        public int asSeconds() {
            return seconds;
        }
    }
}
