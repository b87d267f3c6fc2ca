/*
 * Routes each request to a transformer chosen by the code that RequestCodeGetter takes from the
 * request; a code with no entry yields null.
 */
package com.mellario.http.transformer;

import com.mellario.http.HttpRequestTransformer;

import java.util.HashMap;
import java.util.Map;

import org.apache.asyncweb.common.HttpRequest;

public class CodeDispatchTransformer implements HttpRequestTransformer {
	private RequestCodeGetter codeGetter = new RequestCodeGetter();
	private Map<String, HttpRequestTransformer> dispatch = new HashMap<String, HttpRequestTransformer>();

	public CodeDispatchTransformer() {
	}

	public void addTransformer(String code, HttpRequestTransformer transformer) {

		dispatch.put(code, transformer);
	}

	/**
	 * Replaces the whole table. Entries with a null transformer are dropped, so a null value acts
	 * the same as a missing code.
	 */
	public void setTransformers(Map<String, HttpRequestTransformer> transformers) {
		dispatch.clear();
		for (Map.Entry<String, HttpRequestTransformer> entry : transformers
				.entrySet()) {
			if (null != entry.getValue()) {
				dispatch.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public Object transform(HttpRequest request) {
		String code = codeGetter.transform(request);
		HttpRequestTransformer trans = dispatch.get(code);
		if (null != trans) {
			return trans.transform(request);
		}
		return null;
	}

}
