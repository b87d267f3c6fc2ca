package com.mellario.http.transformer;

import com.mellario.util.Transformer;

import org.apache.asyncweb.common.HttpRequest;

/**
 * gives the code of a request: the last segment of its URI's path
 */
public class RequestCodeGetter implements Transformer<HttpRequest, String> {

	@Override
	public String transform(HttpRequest request) {
		String path = request.getRequestUri().getPath();
		// "/api/order/create" gives "create". A path ending in "/" gives "", and a path with no
		// "/" is returned whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
