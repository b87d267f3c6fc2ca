/*
 * Mutable holder for the parts of a response: status, content type, content stream, length, range
 * and date. Its getter names match the properties DefaultHttpResponseBuilder reads, so an instance
 * can be passed to it as the source; the stream is read there under the property name content.
 */
package com.mellario.http.response;

import com.mellario.http.ResponseSource;

import java.io.InputStream;

import org.apache.asyncweb.common.HttpResponseStatus;

public class DefaultResponseSource implements ResponseSource {

    private String contentType;
    private HttpResponseStatus status;
    private InputStream inputStream;
    /**
     * Defaults to 0, which the builder treats as no length, so it sends no Content-Length header.
     */
    private int length;
    private String contentRange;
    private String date;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = status;
    }

    /**
     * The stream is handed out as is; the builder reads it to the end and closes it, so one build
     * uses it up.
     */
    @Override
    public InputStream getContent() {
        return inputStream;
    }

    public int getContentLength() {
        return length;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    public HttpResponseStatus getStatus() {
        return status;
    }

    public void setContent(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setContentLength(int length) {
        this.length = length;
    }

	public void setContentRange(String contentRange) {
		this.contentRange = contentRange;
		
	}

	public String getContentRange() {
		return contentRange;
	}

	public void setDate(String date) {
		this.date=date;
		
	}

	public String getDate() {
		return date;
	}

}
