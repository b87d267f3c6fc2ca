/*
 * Ignores the request and the bean and returns the response given at construction, so every call
 * yields that same object.
 */
package com.mellario.http.response;

import com.mellario.http.HttpResponseBuilder;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponse;

public class ConstantResponseBuilder implements HttpResponseBuilder {

    public final HttpResponse response;

    public ConstantResponseBuilder(HttpResponse response) {
        this.response = response;
    }

    @Override
    public HttpResponse build(HttpRequest req, Object bean) {
        return response;
    }

}
