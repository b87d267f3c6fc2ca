// Stand-in for AsyncWeb's HttpVersion, written for this project's callers.
package org.apache.asyncweb.common;

public enum HttpVersion {
	HTTP_1_0("HTTP/1.0"), HTTP_1_1("HTTP/1.1");

	private final String text;

	private HttpVersion(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
