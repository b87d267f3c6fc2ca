// Stand-in for AsyncWeb's DefaultHttpResponse, written for this project's callers.
package org.apache.asyncweb.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Unlike AsyncWeb's class, this stub has no addHeader, cookie or other mutable-response methods.
 */
public class DefaultHttpResponse implements HttpResponse {
	private HttpResponseStatus status = HttpResponseStatus.OK;
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(
			String.CASE_INSENSITIVE_ORDER);
	private IoBuffer content;

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeader(String name, String value) {
		List<String> values = new ArrayList<String>();
		values.add(value);
		headers.put(name, values);
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public IoBuffer getContent() {
		return content;
	}

	public void setContent(IoBuffer content) {
		this.content = content;
	}
}
