/*
 * Base for transaction services that look up content for a bean through a configured transformer
 * and can blank out a configured set of bean properties; subclasses supply transform and
 * getTransactionStatus.
 */
package com.mellario.business;

import com.mellario.util.Transformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTransactionService implements TransactionService {
	private static final Logger logger = LoggerFactory.getLogger(AbstractTransactionService.class);
	protected Transformer<Object,Object> bean2content;
	protected List<String> statusIgnoredProperties = new ArrayList<String>();

	public Transformer<Object, Object> getBean2content() {
		return bean2content;
	}

	public void setBean2content(Transformer<Object, Object> bean2content) {
		this.bean2content = bean2content;
	}

	protected Object findContent(Object bean){
		// Delegates entirely to bean2content, so the setter must have been called first.
		return bean2content.transform(bean);
	}

	protected void removeAllIgnoredProperties(Object bean){
		for(String property : statusIgnoredProperties){
			try {
				// A failure is logged and skipped, so one bad property name does not stop the
				// remaining properties from being cleared.
				PropertyUtils.setProperty(bean, property, null);
			} catch (Exception e) {
				logger.error("removeAllIgnoredProperties",e);
			}
		}
	}

	@Override
	public abstract Object transform(Object bean);

	@Override
	public abstract Object getTransactionStatus();

	public List<String> getStatusIgnoredProperties() {
		return Collections.unmodifiableList(statusIgnoredProperties);
	}

	public void setStatusIgnoredProperties(List<String> statusIgnoredProperties) {
		// Copies the entries into the owned list rather than keeping the caller's list, so later
		// changes to the argument have no effect here.
		this.statusIgnoredProperties.clear();
		this.statusIgnoredProperties.addAll(statusIgnoredProperties);
	}
}
