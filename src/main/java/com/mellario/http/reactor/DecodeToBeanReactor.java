/*
 * Decodes an HTTP request into a bean and routes the outcome. On success the bean goes to
 * beanClosure. If decoding fails, the original request goes to errorHandler, or is only logged
 * when no errorHandler is set.
 */
package com.mellario.http.reactor;

import com.mellario.http.HttpReactor;
import com.mellario.http.HttpRequestTransformer;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecodeToBeanReactor implements HttpReactor {
	private static final Logger logger = LoggerFactory
			.getLogger(DecodeToBeanReactor.class);

	/**
	 * Turns the request into a bean. A null result or a thrown exception both count as failure.
	 */
	private HttpRequestTransformer reqTransformer;

	private Closure beanClosure;

	/**
	 * Optional. When it is null, failed requests are only logged.
	 */
	private HttpReactor errorHandler;

	public Closure getBeanClosure() {
		return beanClosure;
	}

	public void setBeanClosure(Closure beanClosure) {
		this.beanClosure = beanClosure;
	}

	public HttpReactor getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(HttpReactor errorHandler) {
		this.errorHandler = errorHandler;
	}

	public HttpRequestTransformer getReqTransformer() {
		return reqTransformer;
	}

	public void setReqTransformer(HttpRequestTransformer reqTransformer) {
		this.reqTransformer = reqTransformer;
	}

	public void onHttpRequest(HttpRequest request) {
		Object bean = null;
		try {
			// Exceptions are caught and logged so that a throwing transformer follows the same
			// null-bean path as one that returns null.
			bean = reqTransformer.transform(request);
		} catch (Exception e) {
			logger.error("req transform to bean:", e);
		}

		if (null == bean) {
			if (null != errorHandler) {
				errorHandler.onHttpRequest(request);
			} else {
				logger.warn("Can not transform bean for req [" + request
						+ "], and missing errorHandler.");
			}
		} else {
			// beanClosure must be set before the first successful decode, or this call fails.
			beanClosure.execute(bean);
		}
	}

}
