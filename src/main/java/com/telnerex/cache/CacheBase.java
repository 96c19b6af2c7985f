package com.telnerex.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * In-memory object cache keyed by token strings. Entries expire ten minutes after they are added,
 * so an object changed behind the cache's back is reloaded at the latest then.
 */
public class CacheBase {

    private static final CacheBase CONFIG_INSTANCE = new CacheBase(10, TimeUnit.MINUTES);

    private final Cache<String, Object> cache;

    private CacheBase(long expiry, TimeUnit unit) {
        this.cache = CacheBuilder.newBuilder().expireAfterWrite(expiry, unit).maximumSize(10000).build();
    }

    /**
     * The cache of configuration objects (data sources).
     */
    public static CacheBase getConfigInstance() {
        return CONFIG_INSTANCE;
    }

    /**
     * String.format(format, args), e.g. ("DS_%s", "7") gives "DS_7".
     */
    public static String getCacheToken(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * The cached object, or null when absent or not of the given type.
     */
    public <T> T getCacheObject(String token, Class<T> type) {
        Object value = this.cache.getIfPresent(token);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Null values are ignored.
     */
    public void addToCache(String token, Object value) {
        if (value != null) {
            this.cache.put(token, value);
        }
    }

    public void removeFromCache(String token) {
        this.cache.invalidate(token);
    }
}
