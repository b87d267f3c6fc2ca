/*
 * Template for snapshot transformers: a subclass supplies a fresh BaseSnapshot through
 * createSnapshot, and transform fills in the FSMContext key as a string.
 */
package com.mellario.fsm.transformer;

import com.mellario.fsm.FSMContext;

import org.apache.commons.collections.Transformer;

public abstract class SpecialSnapshotFactory implements Transformer {

	protected abstract BaseSnapshot createSnapshot();

	public Object transform(Object input) {

		BaseSnapshot snapshot = createSnapshot();
		snapshot.setKey(((FSMContext) input).getKey().toString());
		return snapshot;

	}
}
