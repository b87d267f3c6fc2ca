/*
 * Writes a built HttpResponse on the given IoSession.
 */
package com.mellario.http;

import org.apache.asyncweb.common.HttpResponse;
import org.apache.mina.core.session.IoSession;

public interface HttpResponseSender {

    void sendResponse(IoSession ioSession, HttpResponse resp);
}
