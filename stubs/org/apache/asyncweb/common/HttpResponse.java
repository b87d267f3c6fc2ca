// Stand-in for AsyncWeb's HttpResponse, written for this project's callers.
package org.apache.asyncweb.common;

import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

public interface HttpResponse {
	boolean containsHeader(String name);

	// the getters below are what HttpCodecFactory's encoder writes out
	HttpResponseStatus getStatus();

	Map<String, List<String>> getHeaders();

	/** The body, or null. */
	IoBuffer getContent();
}
