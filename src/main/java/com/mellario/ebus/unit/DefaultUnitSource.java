/*
 * In-memory UnitSource holding a name, bytes and a modification time. Each getInputStream call
 * returns a fresh stream over the same array, so the content can be read repeatedly once set.
 */
package com.mellario.ebus.unit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DefaultUnitSource implements UnitSource {

	private String name;
	private byte[] content;
	private long lastModified;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public long lastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
