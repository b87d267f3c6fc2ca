/*
 * Records every incoming HTTP request as an event. It builds a LazyDynaBean holding the URI,
 * headers, parameters, body text and creation time, plus the values of the configured request
 * properties. It then fires that bean on the event bus under eventRecordRequest. No response is
 * sent and the request is not otherwise changed.
 */
package com.mellario.http.reactor;

import com.mellario.ebus.EventBus;
import com.mellario.http.HttpReactor;
import com.mellario.util.Propertyable;

import java.util.Date;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.beanutils.LazyDynaBean;

public class RawRequestRecorder implements HttpReactor {
	private EventBus eventBus;

	private String eventRecordRequest;

	/**
	 * Names of request properties copied into each record. This must be non-null before the first
	 * request, since the loop does not check it.
	 */
	private String[] copyedProperties;

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public String getEventRecordRequest() {
		return eventRecordRequest;
	}

	public void setEventRecordRequest(String eventRecordRequest) {
		this.eventRecordRequest = eventRecordRequest;
	}

	public String[] getCopyedProperties() {
		return copyedProperties;
	}

	/**
	 * The array is stored as given, so later changes to it by the caller affect which properties
	 * are recorded.
	 */
	public void setCopyedProperties(String[] copyedProperties) {
		this.copyedProperties = copyedProperties;
	}

	public void onHttpRequest(HttpRequest request) {
		LazyDynaBean status = new LazyDynaBean();
		status.set("requestUri", request.getRequestUri().toASCIIString());
		status.set("headers", request.getHeaders().toString());
		status.set("parameters", request.getParameters().toString());
		status.set("body", request.getContent().toString());
		status.set("createTime", new Date());

		// proxy from upper layer, copy the specified property into
		// the recorded request.
		Propertyable propertyable = (Propertyable) request;
		if (null != propertyable) {
			for (String propertyName : copyedProperties) {
				// A property the request does not have is recorded with whatever getProperty
				// returns for it.
				status.set(propertyName, propertyable.getProperty(propertyName));
			}
		}

		eventBus.fireEvent(eventRecordRequest, status);
	}

}
