package com.mellario.http;

import java.io.InputStream;

import org.apache.asyncweb.common.HttpResponseStatus;

/**
 * a encapsulation of the response source
 */
public interface ResponseSource {

    String getContentType();

    int getContentLength();

    /**
     * return the file's input stream
     */
    InputStream getContent();

    HttpResponseStatus getStatus();

    /**
     * Content-Range header value, for example 'bytes 0-99/1000'.
     */
    String getContentRange();

    String getDate();
}
