/*
 * Handles one request bean per execute call: a service from createService turns the bean into a
 * response source, any transaction status it reports is published on the event bus, and the
 * response is built and written back to the client session. The HTTP request and the I/O session
 * are read from the bean by property name, so both name properties must match the bean's class.
 */
package com.mellario.business;

import com.mellario.ebus.EventBus;
import com.mellario.http.HttpResponseBuilder;
import com.mellario.http.HttpResponseSender;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponse;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.FunctorException;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultTransactionProcessor implements Closure {
	private static final Logger logger = LoggerFactory.getLogger(DefaultTransactionProcessor.class);
	private HttpResponseBuilder responseBuilder;
	private HttpResponseSender responseSender;
	private EventBus eventBus;
	private String eventTransactionStatus;
	private String propertyIoSession;
	private String propertyHttpRequest;
	
	public String getPropertyHttpRequest() {
		return propertyHttpRequest;
	}

	public void setPropertyHttpRequest(String propertyHttpRequest) {
		this.propertyHttpRequest = propertyHttpRequest;
	}

	public String getPropertyIoSession() {
		return propertyIoSession;
	}

	public void setPropertyIoSession(String propertyIoSession) {
		this.propertyIoSession = propertyIoSession;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void setResponseBuilder(HttpResponseBuilder responseBuilder) {
		this.responseBuilder = responseBuilder;
	}

	public void setResponseSender(HttpResponseSender responseSender) {
		this.responseSender = responseSender;
	}
	
	public String getEventTransactionStatus() {
		return eventTransactionStatus;
	}

	public void setEventTransactionStatus(String eventTransactionStatus) {
		this.eventTransactionStatus = eventTransactionStatus;
	}

	protected abstract TransactionService createService();

	@Override
	public void execute(Object requestBean) {
		try {
			// createService is called once per execute, and getTransactionStatus is read only
			// after transform has run on that same instance.
			TransactionService service = createService();
			Object respSource = service.transform(requestBean);
			Object status = service.getTransactionStatus();
			if(null != status){
				// A List status fires one event per element under the same event name, in list
				// order; any other non-null value fires a single event, and null fires nothing.
				if(status instanceof List){
					List<Object> statusList = (List<Object>)status;
					for(Object s : statusList){
						eventBus.fireEvent(eventTransactionStatus,s);
					}
				}else{
					eventBus.fireEvent(eventTransactionStatus,status);
				}
			}
			HttpRequest req = (HttpRequest)PropertyUtils.getProperty(requestBean, propertyHttpRequest);
			IoSession session = (IoSession)PropertyUtils.getProperty(requestBean, propertyIoSession);
			HttpResponse response = responseBuilder.build(req,respSource);
			responseSender.sendResponse(session, response);
		} catch (IllegalAccessException e) {
			logger.error("execute:",e);
			throw new FunctorException(e);
		} catch (InvocationTargetException e) {
			logger.error("execute:",e);
			throw new FunctorException(e);
		} catch (NoSuchMethodException e) {
			logger.error("execute:",e);
			throw new FunctorException(e);
		}
	}

}
