/*
 * Wraps a MutableHttpRequest and adds a map of named properties to it. Every HTTP accessor and
 * mutator is forwarded unchanged to the wrapped request. Property calls go to a
 * DefaultPropertiesSupport. Reactors use these properties to reach side data such as the IO
 * session, or values copied into recorded events.
 */
package com.mellario.http.request;

import com.mellario.util.DefaultPropertiesSupport;
import com.mellario.util.MutablePropertyable;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asyncweb.common.Cookie;
import org.apache.asyncweb.common.DefaultHttpRequest;
import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpVersion;
import org.apache.asyncweb.common.MutableHttpRequest;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.mina.core.buffer.IoBuffer;

public class DefaultHttpRequestExt implements MutablePropertyable,
		MutableHttpRequest, Cloneable {
	private static final long serialVersionUID = -658382755486687996L;

	/**
	 * The wrapped request. Every HTTP method in this class reads or writes through it.
	 */
	private MutableHttpRequest request;

	@Override
	public DefaultHttpRequestExt clone() throws CloneNotSupportedException {
		// The clone wraps the same request object, so header, parameter and content changes made
		// through either copy are seen by both. Only the property store is cloned.
		DefaultHttpRequestExt o = new DefaultHttpRequestExt(request);
		o.propertiesSupport = this.propertiesSupport.clone();
		return o;
	}

	/**
	 * Created at construction for every instance; clone replaces it with a clone of the source's
	 * store.
	 */
	private DefaultPropertiesSupport propertiesSupport = new DefaultPropertiesSupport();

	public DefaultHttpRequestExt() {
		// With no argument, a fresh empty DefaultHttpRequest is wrapped.
		this.request = new DefaultHttpRequest();
	}

	public DefaultHttpRequestExt(MutableHttpRequest request) {
		// The given request is wrapped as is, not copied, so changes through either reference
		// affect the same data.
		this.request = request;
	}

	public Map<String, Object> getProperties() {
		return propertiesSupport.getProperties();
	}

	public void setProperties(Map<String, Object> properties) {
		// Delegates to the property store; whether the map is copied or kept is up to
		// DefaultPropertiesSupport.
		propertiesSupport.setProperties(properties);
	}

	public void setProperty(String key, Object value) {
		propertiesSupport.setProperty(key, value);
	}

	public Object getProperty(String key) {
		return propertiesSupport.getProperty(key);
	}

	// below are the proxy methods to org.apache.asyncweb.common.MutableHttpRequest;
	public boolean containsParameter(String name) {
		return request.containsParameter(name);
	}

	public HttpMethod getMethod() {
		return request.getMethod();
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public Map<String, List<String>> getParameters() {
		return request.getParameters();
	}

	public URI getRequestUri() {
		return request.getRequestUri();
	}

	public boolean isKeepAlive() {
		return request.isKeepAlive();
	}

	public boolean requiresContinuationResponse() {
		return request.requiresContinuationResponse();
	}

	public boolean containsHeader(String name) {
		return request.containsHeader(name);
	}

	public IoBuffer getContent() {
		return request.getContent();
	}

	public String getContentType() {
		return request.getContentType();
	}

	public Set<Cookie> getCookies() {
		return request.getCookies();
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public Map<String, List<String>> getHeaders() {
		return request.getHeaders();
	}

	public HttpVersion getProtocolVersion() {
		return request.getProtocolVersion();
	}

	public void addParameter(String name, String value) {
		request.addParameter(name, value);
	}

	public void clearParameters() {
		request.clearParameters();
	}

	public void normalize() {
		request.normalize();
	}

	public boolean removeParameter(String name) {
		return request.removeParameter(name);
	}

	public void setCookies(String headerValue) {
		request.setCookies(headerValue);
	}

	public void setMethod(HttpMethod method) {
		request.setMethod(method);
	}

	public void setParameter(String name, String value) {
		request.setParameter(name, value);
	}

	public void setParameters(Map<String, List<String>> parameters) {
		request.setParameters(parameters);
	}

	public void setParameters(String queryString) {
		request.setParameters(queryString);
	}

	public void setParameters(String queryString, String encoding)
			throws UnsupportedEncodingException {
		// An UnsupportedEncodingException for an unknown encoding name is passed up from the
		// wrapped request.
		request.setParameters(queryString, encoding);
	}

	public void setRequestUri(URI requestUri) {
		request.setRequestUri(requestUri);
	}

	public void addCookie(Cookie cookie) {
		request.addCookie(cookie);
	}

	public void addHeader(String name, String value) {
		request.addHeader(name, value);
	}

	public void clearCookies() {
		request.clearCookies();
	}

	public void clearHeaders() {
		request.clearHeaders();
	}

	public boolean removeCookie(Cookie cookie) {
		return request.removeCookie(cookie);
	}

	public boolean removeHeader(String name) {
		return request.removeHeader(name);
	}

	public void setContent(IoBuffer content) {
		request.setContent(content);
	}

	public void setContentType(String type) {
		request.setContentType(type);
	}

	public void setCookies(Collection<Cookie> cookies) {
		request.setCookies(cookies);
	}

	public void setHeader(String name, String value) {
		request.setHeader(name, value);
	}

	public void setHeaders(Map<String, List<String>> headers) {
		request.setHeaders(headers);
	}

	public void setKeepAlive(boolean keepAlive) {
		request.setKeepAlive(keepAlive);
	}

	public void setProtocolVersion(HttpVersion protocolVersion) {
		request.setProtocolVersion(protocolVersion);
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		// The wrapped request is rendered by reflection over its fields, and the property store
		// through its own toString, inside one short-prefix string.
		return builder.append("request", ToStringBuilder.reflectionToString(request, ToStringStyle.SHORT_PREFIX_STYLE))
			.append("properties", propertiesSupport).toString();
	}
	
	
}
