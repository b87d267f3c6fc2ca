/*
 * Reactor that answers a request right away and then optionally forwards it along a chain. It
 * builds a response with responseBuilder and writes it to the IO session found under
 * propertyIoSession. After that it passes the same request to nextReactor, if one is configured.
 * Chaining several of these sends several responses for one request.
 */
package com.mellario.http.reactor;

import com.mellario.http.HttpReactor;
import com.mellario.http.HttpResponseBuilder;
import com.mellario.http.HttpResponseSender;
import com.mellario.http.HttpUtils;

import org.apache.asyncweb.common.HttpRequest;

public class SendbackResponseReactor implements HttpReactor {
	/**
	 * The end of the chain is marked by null, which is the default.
	 */
	private HttpReactor nextReactor = null;
	private HttpResponseBuilder responseBuilder;
	private HttpResponseSender responseSender;

	/**
	 * Name of the request property that holds the IO session the response is written to.
	 */
	private String propertyIoSession;

	public HttpResponseBuilder getResponseBuilder() {
		return responseBuilder;
	}

	public void setResponseBuilder(HttpResponseBuilder responseBuilder) {
		this.responseBuilder = responseBuilder;
	}

	public HttpResponseSender getResponseSender() {
		return responseSender;
	}

	public void setResponseSender(HttpResponseSender responseSender) {
		this.responseSender = responseSender;
	}

	public String getPropertyIoSession() {
		return propertyIoSession;
	}

	public void setPropertyIoSession(String propertyIoSession) {
		this.propertyIoSession = propertyIoSession;
	}

	public HttpReactor getNextReactor() {
		return nextReactor;
	}

	public void setNextReactor(HttpReactor nextReactor) {
		this.nextReactor = nextReactor;
	}

	public void onHttpRequest(HttpRequest request) {
		// send response back
		responseSender.sendResponse(HttpUtils.getIoSessionFromRequest(
				propertyIoSession, request), responseBuilder.build(request,
				null));

		// next reactor in the chain
		if (null != nextReactor) {
			nextReactor.onHttpRequest(request);
		}
	}

}
