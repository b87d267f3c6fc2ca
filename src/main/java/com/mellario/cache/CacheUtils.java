package com.mellario.cache;

public class CacheUtils {
	/**
	 * Generate cache key.
	 * @param type  the type for this cache.
	 * @param keys The keys to construct cache key.
	 * @return The cache key,like MESSAGE-userId-messageId,MESSAGE-userId.
	 */
	public static String genCacheKey(String type, Object... keys){
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		// Each key adds '-' and its text, and a null key adds "(null)". For example,
		// genCacheKey("MESSAGE", 7, null) gives "MESSAGE-7-(null)".
		for(Object k : keys){
			sb.append('-');
			if(null!=k)
				sb.append(k.toString());
			else
				sb.append("(null)");
		}
		return sb.toString();
	}
}
