/*
 * Builds a Spring unit from a source. A parent context from parentCfg.xml, optionally under a root
 * context, receives the event bus and the source's stream through two proxy builder beans. A
 * classpath XML chosen from the source name is then loaded as its child. destroy closes the child,
 * then the parent.
 */
package com.mellario.ebus.unit;

import com.mellario.ebus.EventBus;
import com.mellario.util.ProxyBuilder;

import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;

public class PropertiesEventUnitImpl implements EventUnit {

	private UnitSource source;
	private ApplicationContext root;
	private AbstractApplicationContext ctx;
	private String xmlPath;


	/**
	 * Gives the stream resource a fixed filename; like any InputStreamResource, it can be read
	 * only once.
	 */
	private static class InputStreamResourceHack extends InputStreamResource {

		public InputStreamResourceHack(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public String getFilename() {
			return "InputStreamResourceHasNoFilename";
		}

	}
	

	public PropertiesEventUnitImpl(UnitSource source, ApplicationContext root, String xmlPath) {
		this.source = source;
		this.root = root;
		this.xmlPath = xmlPath;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object init(EventBus eventBus) {

		// Example: "orders.timer.cfg" gives base "orders.timer", then the text after the last dot,
		// "timer", so xmlPath + "timer.xml" is loaded; "orders.cfg" gives "orders.xml".
		String springXml = FilenameUtils.getBaseName(source.getName());
		int idx = springXml.lastIndexOf(".");
		if (-1 != idx) {
			springXml = springXml.substring(idx + 1);
		}
		springXml += ".xml";
		
		AbstractApplicationContext topCtx = null;
		if (null != root) {
			topCtx = new ClassPathXmlApplicationContext(new String[] {
					"com/mellario/ebus/spring/parentCfg.xml" }, root);
		} else {
			topCtx = new ClassPathXmlApplicationContext(
					"com/mellario/ebus/spring/parentCfg.xml");
		}
		ProxyBuilder<EventBus> eventBusProxyBuilder = (ProxyBuilder<EventBus>) topCtx
				.getBean("eventBusProxyBuilder");
		eventBusProxyBuilder.setImpl(eventBus);

		ProxyBuilder<Resource> resourceProxyBuilder = (ProxyBuilder<Resource>) topCtx
				.getBean("resourceProxyBuilder");
		// A new stream is taken from the source on each init.
		resourceProxyBuilder.setImpl(new InputStreamResourceHack(
				source.getInputStream()));
		
		try {
			ctx = new ClassPathXmlApplicationContext(
					new String[]{ xmlPath + springXml}, topCtx);
		} catch (RuntimeException e) {
			// Closes the parent when the child fails, so the parent built above is not left open;
			// the exception still reaches the caller.
			topCtx.close();
			throw e;
		}
		
		return ctx;
	}

	@Override
	public void destroy(Object ctx) {
		if (null != this.ctx) {
			// The child closes first, then its parent, the one built in init.
			this.ctx.close();
			((AbstractApplicationContext) this.ctx.getParent()).close();
			this.ctx = null;
		}
	}
	@Override
	public String getDescription() {
		return source.getName();
	}

}
