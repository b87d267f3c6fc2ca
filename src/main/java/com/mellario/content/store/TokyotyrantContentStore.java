/*
 * Stores byte content through a memcached-protocol client bound to the named pool, with
 * compression switched off so the bytes are sent as given. store relies on add, which only writes
 * when the key is absent. On a clash it re-reads the stored value to tell a harmless duplicate
 * from a conflicting one.
 */
package com.mellario.content.store;

import com.danga.MemCached.MemCachedClient;
import com.mellario.content.ContentStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokyotyrantContentStore implements ContentStore {
	private static final Logger logger = LoggerFactory
			.getLogger(TokyotyrantContentStore.class);

	private MemCachedClient mc;

	public TokyotyrantContentStore(String poolname){
		mc = new MemCachedClient(poolname);
		mc.setCompressEnable(false);
	}
	
	public boolean contains(String key) {
		return mc.keyExists(key);
	}

	public byte[] fetch(String key) {
		return (byte[])mc.get(key);
	}

	public boolean remove(String key) {
		return false;
	}

	public String store(byte[] content) {
		String key = ContentStoreUtils.content2key(content);
		boolean ret = mc.add(key, content);
		if (ret) {
			return key;
		} else {
			// add failed, so the key is taken. Equal stored bytes give back the same key.
			// Different bytes, or a null read, lead to a null return.
			byte[] old = (byte[])mc.get(key);

			if (Arrays.equals(content, old)) {
				logger.info("content for key [" + key + "] already exist. just ingore");
				return key;
			} else {
				logger.error("key [" + key + "] already exist. but content mismatch, maybe internal error?");
				return null;
			}
		}
	}

	public List<String> getKeys() {
		return new ArrayList<String>();
	}

}
