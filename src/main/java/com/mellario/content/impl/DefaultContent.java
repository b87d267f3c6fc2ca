/*
 * Holds a named byte payload with its modification time and an MD5 digest of the bytes, computed
 * once when the data is set through initData. The getters hand out copies of the mutable date and
 * digest. The input stream reads from the stored copy of the bytes. toString gives a summary of
 * name, size, date and hex digest without dumping the data itself.
 */
package com.mellario.content.impl;

import com.mellario.content.MutableContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultContent implements MutableContent {
	private static final Logger logger = LoggerFactory
			.getLogger(DefaultContent.class);

	protected String name;

	protected byte[] data;

	protected Date lastModified;

	protected byte[] md5;

	/**
	 * The bytes are cloned before hashing, so later changes to the caller's array alter neither
	 * the stored content nor its digest. If MD5 is unavailable, the error is only logged and md5
	 * keeps its previous value, which is null if the digest was never set.
	 */
	public void initData(final byte[] bytes) {
		data = bytes.clone();
		try {
			final MessageDigest md5inst = MessageDigest.getInstance("MD5");
			md5inst.update(data);
			md5 = md5inst.digest();
		} catch (final NoSuchAlgorithmException e) {
			DefaultContent.logger.error("initData:", e);
		}
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setLastModified(final Date lastModified) {
		// A defensive copy is kept, so the caller can change its Date without effect here; a null
		// argument throws NullPointerException from getTime.
		this.lastModified = new Date(lastModified.getTime());
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public Date getLastModified() {
		return new Date(lastModified.getTime());
	}

	public byte[] getMd5() {
		// Requires a digest to exist, because cloning a null md5 throws NullPointerException;
		// getMd5AsString is the form that tolerates null.
		return md5.clone();
	}

	public String getMd5AsString() {
		if (null == md5) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();

		for (final byte b : md5) {
			// A negative byte is formatted as its unsigned value, so the bytes {0x0a, -1} give
			// "0aff" and a 16-byte digest gives 32 hex characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return data.length;
	}

	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this,
				ToStringStyle.MULTI_LINE_STYLE);
		// The size falls back to 0 when no data has been set, so toString also works before
		// initData.
		return builder.append("name", name).append("size",
				(null != data ? data.length : 0)).append("lastModified",
				lastModified).append("md5", getMd5AsString()).toString();
	}
}
