/*
 * The util Transformer, parameterised with HttpRequest and Object, given its own name.
 */
package com.mellario.http;

import com.mellario.util.Transformer;

import org.apache.asyncweb.common.HttpRequest;

public interface HttpRequestTransformer extends Transformer<HttpRequest
        , Object> {

}
