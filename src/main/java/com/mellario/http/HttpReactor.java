/*
 * Callback that receives each HTTP request dispatched by HttpInbound's session handler.
 */
package com.mellario.http;

import org.apache.asyncweb.common.HttpRequest;

public interface HttpReactor {

    void onHttpRequest(HttpRequest req);
}
