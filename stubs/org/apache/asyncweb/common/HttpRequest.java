// Stand-in for AsyncWeb's HttpRequest, written for this project's callers.
package org.apache.asyncweb.common;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

public interface HttpRequest {
	HttpVersion getProtocolVersion();

	HttpMethod getMethod();

	URI getRequestUri();

	/** Header lookup ignores case; getHeader returns the first value or null. */
	boolean containsHeader(String name);

	String getHeader(String name);

	Map<String, List<String>> getHeaders();

	/** The Content-Type header, or null. */
	String getContentType();

	/** The body, never null (empty when there is none). */
	IoBuffer getContent();

	Set<Cookie> getCookies();

	boolean containsParameter(String name);

	/** The first value of the parameter, or null. */
	String getParameter(String name);

	Map<String, List<String>> getParameters();

	boolean isKeepAlive();

	/** True when the client sent "Expect: 100-continue". */
	boolean requiresContinuationResponse();
}
