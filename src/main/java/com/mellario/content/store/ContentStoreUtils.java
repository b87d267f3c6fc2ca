package com.mellario.content.store;

import com.mellario.content.impl.DefaultContent;

public class ContentStoreUtils {

	/**
	 * the key of a content: the lower-case hex MD5 of its bytes
	 */
	public static String content2key(byte[] content) {
		// The DefaultContent is built only to compute the digest and is then dropped.
		DefaultContent c = new DefaultContent();
		c.initData(content);
		return c.getMd5AsString();
	}
}
