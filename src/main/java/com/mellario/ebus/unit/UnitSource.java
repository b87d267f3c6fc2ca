/*
 * Named content readable as a stream, with a last-modified time.
 */
package com.mellario.ebus.unit;

import java.io.InputStream;

public interface UnitSource {
	public String getName();

	public InputStream getInputStream();
	
	public long lastModified();
}
