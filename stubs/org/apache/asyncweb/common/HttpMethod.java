// Stand-in for AsyncWeb's HttpMethod, written for this project's callers.
package org.apache.asyncweb.common;

public enum HttpMethod {
	GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, CONNECT
}
