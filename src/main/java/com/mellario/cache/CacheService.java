package com.mellario.cache;

/**
 * 缓存服务
 * @description 缓存服务
 * @file CacheService.java
 */
public interface CacheService {
	
	/**
	 * 获得可缓存的数据
	 * @param source
	 */
	public Object getCacheable(CacheSource source) ;
	
	/**
	 * 获得可缓存的数据
	 * @param source
	 * @param expiry millisecond
	 */
	public Object getCacheable(CacheSource source, long expiry) ;
}
