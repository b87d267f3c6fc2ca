// Stand-in for AsyncWeb's Cookie, written for this project's callers.
package org.apache.asyncweb.common;

/** A request cookie: a name and a value; equal when the names are equal. */
public class Cookie {
	private final String name;
	private final String value;

	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Cookie && name.equals(((Cookie) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
