/*
 * HTTP request that also carries arbitrary named properties through Propertyable.
 */
package com.mellario.http;

import com.mellario.util.Propertyable;

import org.apache.asyncweb.common.HttpRequest;

public interface HttpRequestExt extends HttpRequest, Propertyable {

}
