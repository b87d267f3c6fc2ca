/*
 * Builds an HttpResponse from a request and a result object.
 */
package com.mellario.http;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponse;

public interface HttpResponseBuilder {

    HttpResponse build(HttpRequest req, Object result);
}
