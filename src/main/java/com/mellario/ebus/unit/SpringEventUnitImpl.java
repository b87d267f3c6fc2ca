/*
 * Builds a Spring unit whose bean definitions come from the source's own XML. A parent context
 * from parentCfg.xml, optionally under a root context, gets the event bus through its proxy
 * builder bean. A GenericApplicationContext child then reads the source stream and is refreshed.
 * destroy closes the child, then the parent.
 */
package com.mellario.ebus.unit;

import com.mellario.ebus.EventBus;
import com.mellario.util.ProxyBuilder;

import java.io.InputStream;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.InputStreamResource;

public class SpringEventUnitImpl implements EventUnit {

	private UnitSource source;
	private ApplicationContext root;
	private GenericApplicationContext ctx;

	private static class InputStreamResourceHack extends InputStreamResource {

		public InputStreamResourceHack(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public String getFilename() {
			return "InputStreamResourceHasNoFilename";
		}

	}

	public SpringEventUnitImpl(UnitSource source, ApplicationContext root) {
		this.source = source;
		this.root = root;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object init(EventBus eventBus) {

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
		
		ctx = new GenericApplicationContext(topCtx);

		try {
			XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
			// Set explicitly because Spring cannot auto-detect the validation mode from an open
			// stream resource, so the source XML must validate against its DTD.
			xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_DTD);
			xmlReader.loadBeanDefinitions(new InputStreamResourceHack(source
					.getInputStream()));
			// Bean creation happens here, so errors in the source's beans surface as
			// RuntimeExceptions caught below.
			ctx.refresh();
		} catch (RuntimeException e) {
			// Closes the parent on failure so it is not left open; the exception still reaches the
			// caller.
			topCtx.close();
			throw e;
		}

		return ctx;
	}

	@Override
	public void destroy(Object ctx) {
		if (null != this.ctx) {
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
