/*
 * Turns an FSMContext into a LazyDynaBean whose one property, "key", holds the context key's
 * string form; other input types fail the cast.
 */
package com.mellario.fsm.transformer;

import com.mellario.fsm.FSMContext;

import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.collections.Transformer;

public class DefaultSnapshotFactory implements Transformer {

	public Object transform(Object input) {
		LazyDynaBean bean = new LazyDynaBean();
		bean.set("key", ((FSMContext) input).getKey().toString());

		return bean;
	}
}
