/*
 * Turns a bean into an HTTP response by reading its properties through reflection: status, content
 * type, a content stream, length, range and date. Optional values that come back null are skipped.
 * Reflection and stream failures are logged and rethrown as IllegalStateException, so the caller
 * gets either a filled response or an exception.
 */
package com.mellario.http.response;

import com.mellario.http.HttpResponseBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponse;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpResponseBuilder implements HttpResponseBuilder {

	private static final Logger logger = LoggerFactory.getLogger(DefaultHttpResponseBuilder.class);

	@Override
	public HttpResponse build(HttpRequest req, Object source) {
		DefaultHttpResponse resp = new DefaultHttpResponse();
		try {
			// The source must have a readable status property of type HttpResponseStatus; a
			// missing getter surfaces as NoSuchMethodException, handled below.
			resp.setStatus((HttpResponseStatus) PropertyUtils.getProperty(source, "status"));
			String contentType = BeanUtils.getProperty(source, "contentType");
			if (null != contentType) {
				resp.setContentType(contentType);
			}
			InputStream is = (InputStream) PropertyUtils.getProperty(source, "content");
			if (null != is) {
				try {
					// The whole stream is read into memory and wrapped, and the stream is closed
					// afterwards even when reading fails.
					resp.setContent(IoBuffer.wrap(IOUtils.toByteArray(is)));
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
			String contentLength = BeanUtils.getProperty(source, "contentLength");
			// BeanUtils returns the value as a string, so an int length of 0 arrives as "0" and
			// sets no header, while 512 sets Content-Length to "512"; without the header
			// DefaultHttpResponseSender closes the connection after writing.
			if (null != contentLength&& ! contentLength.equals("0")) {
					resp.setHeader("Content-Length",contentLength);
			}
			String contentRange = BeanUtils.getProperty(source, "contentRange");
			if (null != contentRange) {
				resp.setHeader("Content-Range", contentRange);
			}
			String date = BeanUtils.getProperty(source, "date");
			if (null != date) {
				resp.setHeader("Date", date);
			}
		} catch (IllegalAccessException e) {
			logger.error("build:", e);
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			logger.error("build:", e);
			throw new IllegalStateException(e);
		} catch (NoSuchMethodException e) {
			logger.error("build:", e);
			throw new IllegalStateException(e);
		} catch (IOException e) {
			logger.error("build:", e);
			throw new IllegalStateException(e);
		}
		return resp;
	}
}
