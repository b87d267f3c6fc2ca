// Stand-in for AsyncWeb's MutableHttpRequest, written for this project's callers.
package org.apache.asyncweb.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

public interface MutableHttpRequest extends HttpRequest {
	void setProtocolVersion(HttpVersion protocolVersion);

	void setMethod(HttpMethod method);

	void setRequestUri(URI requestUri);

	void addHeader(String name, String value);

	void setHeader(String name, String value);

	boolean removeHeader(String name);

	void setHeaders(Map<String, List<String>> headers);

	void clearHeaders();

	void setContentType(String type);

	void setContent(IoBuffer content);

	void addCookie(Cookie cookie);

	boolean removeCookie(Cookie cookie);

	void setCookies(Collection<Cookie> cookies);

	/** Replaces the cookies with those of a Cookie header value ("a=1; b=2"). */
	void setCookies(String headerValue);

	void clearCookies();

	void addParameter(String name, String value);

	void setParameter(String name, String value);

	boolean removeParameter(String name);

	void setParameters(Map<String, List<String>> parameters);

	/** Replaces the parameters with those of a UTF-8 urlencoded string. */
	void setParameters(String queryString);

	void setParameters(String queryString, String encoding)
			throws UnsupportedEncodingException;

	void clearParameters();

	void setKeepAlive(boolean keepAlive);

	/**
	 * Derives parameters (query string plus a urlencoded body), cookies and
	 * keep-alive from the URI, headers and content.
	 */
	void normalize();
}
