package ru.cn.api.provider;

import android.os.SystemClock;

import java.util.EnumMap;
import java.util.Map;

/** When each cached part of the provider's data must be loaded again. */
public class CacheUtils {

    /** The cached parts, each with its lifetime in seconds. */
    public enum CacheName {
        channels(60 * 60),
        user_data(15 * 60);

        final long lifetimeSeconds;

        CacheName(long lifetimeSeconds) {
            this.lifetimeSeconds = lifetimeSeconds;
        }
    }

    private final Map<CacheName, Long> expireTimes = new EnumMap<>(CacheName.class);

    /** True until the part is loaded, and again once its lifetime has passed. */
    public synchronized boolean isCacheExpire(CacheName name) {
        Long expireTime = expireTimes.get(name);
        return expireTime == null || SystemClock.elapsedRealtime() >= expireTime;
    }

    /** The part was just loaded. */
    public synchronized void updateCacheExpireTime(CacheName name) {
        expireTimes.put(name, SystemClock.elapsedRealtime() + name.lifetimeSeconds * 1000);
    }

    public synchronized void deleteCacheExpireTime(CacheName name) {
        expireTimes.remove(name);
    }
}
