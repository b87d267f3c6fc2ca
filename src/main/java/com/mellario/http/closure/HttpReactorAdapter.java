/*
 * Adapts the generic Closure callback to an HttpReactor. execute looks for an HttpRequest stored
 * as a property of the input, under the name in httpRequestProperty, and hands it to impl. Any
 * input that does not implement Propertyable is ignored without a call.
 */
package com.mellario.http.closure;

import com.mellario.http.HttpReactor;
import com.mellario.util.Propertyable;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.collections.Closure;

/**
 * 
 * 本类的属性 {@link HttpReactorAdapter#impl}必须是一个实现了 接口{@link HttpReactor}的类的实例
 */
public class HttpReactorAdapter implements Closure {
	private HttpReactor impl;
	private String httpRequestProperty;

	public String getHttpRequestProperty() {
		return httpRequestProperty;
	}

	public void setHttpRequestProperty(String httpRequestProperty) {
		this.httpRequestProperty = httpRequestProperty;
	}

	public void execute(Object input) {
		if (input instanceof Propertyable) {
			Propertyable propertyable = (Propertyable) input;
			// The cast fails with ClassCastException if the property holds some other type. A
			// missing property reaches impl as null.
			HttpRequest req = (HttpRequest) propertyable
					.getProperty(httpRequestProperty);
			impl.onHttpRequest(req);
		}
	}

	public HttpReactor getImpl() {
		return impl;
	}

	public void setImpl(HttpReactor impl) {
		this.impl = impl;
	}

}
