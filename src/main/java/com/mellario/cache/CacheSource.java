package com.mellario.cache;

/**
 * 缓存数据源
 * @description 缓存数据源
 * @file CacheSource.java
 */

public interface CacheSource {
	
	/**
	 * 返回缓存的数据
	 */
	public Object getValue() ;
	
	/**
	 * 获得该缓存数据key
	 */
	public String getKey() ;
}
