/*
 * Writes the response to the MINA session. When there is no Content-Length header, the session is
 * closed once the write completes, so the connection's close marks the end of the body.
 */
package com.mellario.http.response;

import com.mellario.http.HttpResponseSender;

import org.apache.asyncweb.common.HttpResponse;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class DefaultHttpResponseSender implements HttpResponseSender {
    @Override
    public void sendResponse(IoSession session, HttpResponse response) {
        WriteFuture future = session.write(response);
        if (!response.containsHeader("Content-Length")) {
            future.addListener(IoFutureListener.CLOSE);
        }
    }
}
