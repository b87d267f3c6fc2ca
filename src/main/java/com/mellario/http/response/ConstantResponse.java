/*
 * Holds one shared response with status OK and no body, built once when the class loads.
 */
package com.mellario.http.response;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpResponse;
import org.apache.asyncweb.common.HttpResponseStatus;

public class ConstantResponse {

	private ConstantResponse() {
	}

	public final static DefaultHttpResponse RESPONSE_200_NOBODY = new DefaultHttpResponse();

	static {
		RESPONSE_200_NOBODY.setStatus(HttpResponseStatus.OK);
	}

	/**
	 * Every call returns the same instance, so a change any caller makes to it is seen by all
	 * later callers.
	 */
	public static HttpResponse get200NobodyResponse() {
		return RESPONSE_200_NOBODY;
	}

}
