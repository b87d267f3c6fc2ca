/*
 * Converts each HTTP request into a bean and publishes it on an event bus. The event name is read
 * from a property of the bean itself. When conversion yields null, an error response is first
 * built and sent on the request's IO session. Then a "bad request" event is fired carrying a
 * LazyDynaBean snapshot of the URI, headers, parameters, body and time. Configured properties of
 * the request are copied into that snapshot as well.
 */
package com.mellario.http.reactor;

import com.mellario.ebus.EventBus;
import com.mellario.http.HttpReactor;
import com.mellario.http.HttpRequestTransformer;
import com.mellario.http.HttpResponseBuilder;
import com.mellario.http.HttpResponseSender;
import com.mellario.http.HttpUtils;
import com.mellario.util.Propertyable;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.LazyDynaBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRequest2BeanReactor implements HttpReactor {
	private static final Logger logger = LoggerFactory
			.getLogger(DefaultRequest2BeanReactor.class);

	private EventBus eventBus;
	private HttpRequestTransformer req2bean;
	private HttpResponseBuilder onErrorResponseBuilder;
	private HttpResponseSender onErrorResponseSender;

	/**
	 * Event name used for requests that could not be turned into a bean.
	 */
	private String eventBadRequest;
	/**
	 * Name of the bean property whose value becomes the event name for a successfully converted
	 * request.
	 */
	private String eventPropertyReqbean;

	/**
	 * Request property names copied into the bad-request snapshot. This must be set before a
	 * failed conversion occurs, because the loop reads it without a null check.
	 */
	private String[] copyedPropertiesOnBadRequest;

	/**
	 * Property name under which the request carries its IO session, which is passed to HttpUtils
	 * to locate where the error response is written.
	 */
	private String propertyIoSession;

	public String getPropertyIoSession() {
		return propertyIoSession;
	}

	public void setPropertyIoSession(String propertyIoSession) {
		this.propertyIoSession = propertyIoSession;
	}

	public void setCopyedPropertiesOnBadRequest(List<String> propertyNames) {
		// Stored as an array copy of the list, so later changes to the caller's list are not seen.
		// The getter returns a fixed-size list view backed by this array.
		this.copyedPropertiesOnBadRequest = propertyNames.toArray(new String[0]);
	}

	public List<String> getCopyedPropertiesOnBadRequest() {
		return Arrays.asList(copyedPropertiesOnBadRequest);
	}

	public String getEventBadRequest() {
		return eventBadRequest;
	}

	public void setEventBadRequest(String eventBadRequest) {
		this.eventBadRequest = eventBadRequest;
	}

	public void setOnErrorResponseBuilder(
			HttpResponseBuilder onErrorResponseBuilder) {
		this.onErrorResponseBuilder = onErrorResponseBuilder;
	}

	public void setTransformer(HttpRequestTransformer transformer) {
		req2bean = transformer;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void onHttpRequest(HttpRequest request) {
		// Unlike DecodeToBeanReactor, exceptions from the transformer are not caught here and
		// propagate to the caller.
		Object reqbean = req2bean.transform(request);
		if (null == reqbean) {
			// invalid business protocol or internal error
			onErrorResponseSender.sendResponse(HttpUtils
					.getIoSessionFromRequest(propertyIoSession, request),
					onErrorResponseBuilder.build(request, null));

			LazyDynaBean status = new LazyDynaBean();
			status.set("requestUri", request.getRequestUri().toASCIIString());
			status.set("headers", request.getHeaders().toString());
			status.set("parameters", request.getParameters().toString());
			// The body is recorded as the IoBuffer's toString text, not as a decoded payload.
			status.set("body", request.getContent().toString());
			status.set("createTime", new Date());

			// proxy from upper layer, copy the specified property into
			// BadRequest.
			Propertyable propertyable = (Propertyable) request;
			if (null != propertyable) {
				for (String propertyName : copyedPropertiesOnBadRequest) {
					status.set(propertyName, propertyable
							.getProperty(propertyName));
				}
			}

			eventBus.fireEvent(eventBadRequest, status);

		} else {
			try {
				// Example: with eventPropertyReqbean "type" and a bean whose type property is
				// "order", this fires event "order" with the bean as payload. Reflection failures
				// are logged and no event is fired.
				eventBus.fireEvent(BeanUtils.getProperty(reqbean,
						eventPropertyReqbean), reqbean);
			} catch (IllegalAccessException e) {
				logger.error("onHttpRequest:", e);
			} catch (InvocationTargetException e) {
				logger.error("onHttpRequest:", e);
			} catch (NoSuchMethodException e) {
				logger.error("onHttpRequest:", e);
			}
		}
	}

	public void setOnErrorResponseSender(
			HttpResponseSender onErrorResponseSender) {
		this.onErrorResponseSender = onErrorResponseSender;
	}

	public String getEventPropertyReqbean() {
		return eventPropertyReqbean;
	}

	public void setEventPropertyReqbean(String eventPropertyReqbean) {
		this.eventPropertyReqbean = eventPropertyReqbean;
	}
}
