// Stand-in for AsyncWeb's HttpResponseStatus, written for this project's callers.
package org.apache.asyncweb.common;

public class HttpResponseStatus {
	/**
	 * Only OK exists here, while AsyncWeb defines the standard HTTP statuses.
	 */
	public static final HttpResponseStatus OK = new HttpResponseStatus(200, "OK");

	private final int code;
	private final String description;

	private HttpResponseStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return code + " " + description;
	}
}
