// Stand-in for AsyncWeb's DefaultHttpRequest, written for this project's callers.
package org.apache.asyncweb.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.core.buffer.IoBuffer;

public class DefaultHttpRequest implements MutableHttpRequest {
	private static final String FORM = "application/x-www-form-urlencoded";

	private HttpVersion protocolVersion = HttpVersion.HTTP_1_1;
	private HttpMethod method = HttpMethod.GET;
	private URI requestUri;
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(
			String.CASE_INSENSITIVE_ORDER);
	private IoBuffer content = IoBuffer.allocate(0);
	private final Set<Cookie> cookies = new LinkedHashSet<Cookie>();
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private boolean keepAlive = true;

	public HttpVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(HttpVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public URI getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(URI requestUri) {
		this.requestUri = requestUri;
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		add(headers, name, value);
	}

	public void setHeader(String name, String value) {
		headers.remove(name);
		add(headers, name, value);
	}

	public boolean removeHeader(String name) {
		return headers.remove(name) != null;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers.clear();
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			this.headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
	}

	public void clearHeaders() {
		headers.clear();
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public IoBuffer getContent() {
		return content;
	}

	public void setContent(IoBuffer content) {
		this.content = content == null ? IoBuffer.allocate(0) : content;
	}

	public Set<Cookie> getCookies() {
		return cookies;
	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public boolean removeCookie(Cookie cookie) {
		return cookies.remove(cookie);
	}

	public void setCookies(Collection<Cookie> cookies) {
		this.cookies.clear();
		this.cookies.addAll(cookies);
	}

	public void setCookies(String headerValue) {
		cookies.clear();
		addCookies(headerValue);
	}

	private void addCookies(String headerValue) {
		for (String pair : headerValue.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				cookies.add(new Cookie(pair.substring(0, eq).trim(), value));
			}
		}
	}

	public void clearCookies() {
		cookies.clear();
	}

	public boolean containsParameter(String name) {
		return parameters.containsKey(name);
	}

	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Map<String, List<String>> getParameters() {
		return parameters;
	}

	public void addParameter(String name, String value) {
		add(parameters, name, value);
	}

	public void setParameter(String name, String value) {
		parameters.remove(name);
		add(parameters, name, value);
	}

	public boolean removeParameter(String name) {
		return parameters.remove(name) != null;
	}

	public void setParameters(Map<String, List<String>> parameters) {
		this.parameters.clear();
		for (Map.Entry<String, List<String>> e : parameters.entrySet()) {
			this.parameters.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
	}

	public void setParameters(String queryString) {
		try {
			setParameters(queryString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setParameters(String queryString, String encoding)
			throws UnsupportedEncodingException {
		parameters.clear();
		addParameters(queryString, encoding);
	}

	public void clearParameters() {
		parameters.clear();
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean requiresContinuationResponse() {
		return protocolVersion == HttpVersion.HTTP_1_1
				&& "100-continue".equalsIgnoreCase(getHeader("Expect"));
	}

	public void normalize() {
		parameters.clear();
		String charset = "UTF-8";
		String type = getContentType();
		if (type != null) {
			int i = type.toLowerCase().indexOf("charset=");
			if (i >= 0) {
				charset = type.substring(i + 8).split(";")[0].replace("\"", "").trim();
			}
		}
		try {
			if (requestUri != null) {
				addParameters(requestUri.getRawQuery(), charset);
			}
			if (type != null && type.toLowerCase().startsWith(FORM)) {
				byte[] body = new byte[content.remaining()];
				content.duplicate().get(body);
				addParameters(new String(body, charset), charset);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unsupported charset: " + charset);
		}
		cookies.clear();
		List<String> cookieHeaders = headers.get("Cookie");
		if (cookieHeaders != null) {
			for (String value : cookieHeaders) {
				addCookies(value);
			}
		}
		String connection = getHeader("Connection");
		keepAlive = protocolVersion == HttpVersion.HTTP_1_1 ? !"close".equalsIgnoreCase(connection)
				: "keep-alive".equalsIgnoreCase(connection);
	}

	private void addParameters(String query, String encoding)
			throws UnsupportedEncodingException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				add(parameters, decode(name, encoding), decode(value, encoding));
			}
		}
	}

	private static String decode(String s, String encoding)
			throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(s, encoding);
		} catch (IllegalArgumentException e) {
			return s; // malformed %-escape: keep it as it came
		}
	}

	private static void add(Map<String, List<String>> map, String name, String value) {
		List<String> values = map.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			map.put(name, values);
		}
		values.add(value);
	}
}
