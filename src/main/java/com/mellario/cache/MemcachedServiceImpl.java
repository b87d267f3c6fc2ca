/*
 * Read-through cache over a memcached client: a miss loads the value from the source and stores it
 * under the source's key.
 */
package com.mellario.cache;

import com.danga.MemCached.MemCachedClient;

import java.util.Date;

/**
 * 直接使用memcached的get/set操作实现缓存服务
 */
public class MemcachedServiceImpl implements CacheService {
	private MemCachedClient memcachedClient;

	public MemCachedClient getMemcachedClient() {
		return memcachedClient;
	}

	public void setMemcachedClient(MemCachedClient memcachedClient) {
		this.memcachedClient = memcachedClient;
	}

	@Override
	public Object getCacheable(CacheSource source) {
		String key = source.getKey();
		Object v = memcachedClient.get(key);
		if (null == v) {
			v = source.getValue();
			// A null from the source is returned but not stored, so it is loaded again on every
			// later call.
			if (null != v)
				memcachedClient.set(key, v);
		}
		return v;
	}

	@Override
	public Object getCacheable(CacheSource source, long expiry) {
		String key = source.getKey();
		Object v = memcachedClient.get(key);
		if (null == v) {
			// The expiry becomes an absolute time: an expiry of 60000 keeps the value until one
			// minute after now.
			v = source.getValue();
			if (null != v)
				memcachedClient.set(key, v, new Date(
						new Date().getTime() + expiry));
		}
		return v;
	}

}
