/*
 * Wraps another transformer and passes any non-null bean it produces to BeanUtils.checkRequired
 * before returning it; a null result passes through unchecked. The impl must be set before
 * transform is called.
 */
package com.mellario.http.transformer;

import com.mellario.bean.BeanUtils;
import com.mellario.http.HttpRequestTransformer;

import org.apache.asyncweb.common.HttpRequest;

public class CheckRequiredTransformer implements HttpRequestTransformer {

	private HttpRequestTransformer impl;

	public HttpRequestTransformer getImpl() {
		return impl;
	}

	public void setImpl(HttpRequestTransformer impl) {
		this.impl = impl;
	}

	@Override
	public Object transform(HttpRequest from) {
		Object bean = impl.transform(from);
		if (null != bean) {
			BeanUtils.checkRequired(bean);
		}
		return bean;
	}

}
