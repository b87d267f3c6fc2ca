/*
 * Picks a transformer by the request's content type and falls back to a default transformer, then
 * to null. As with the code dispatcher, setTransformers replaces the table and skips null values.
 */
package com.mellario.http.transformer;

import com.mellario.http.HttpRequestTransformer;

import java.util.HashMap;
import java.util.Map;

import org.apache.asyncweb.common.HttpRequest;

public class ContentTypeDispatchTransformer implements HttpRequestTransformer {

	private Map<String, HttpRequestTransformer> dispatch = new HashMap<String, HttpRequestTransformer>();
	private HttpRequestTransformer defaultTransformer;

	public ContentTypeDispatchTransformer() {
	}

	public HttpRequestTransformer getDefaultTransformer() {
		return defaultTransformer;
	}

	public void setDefaultTransformer(HttpRequestTransformer defaultTransformer) {
		this.defaultTransformer = defaultTransformer;
	}

	public void addTransformer(String code, HttpRequestTransformer transformer) {

		dispatch.put(code, transformer);
	}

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
		String contentType = request.getContentType();
		// HashMap lookup is an exact string match; a null content type finds the entry stored
		// under a null key, if there is one.
		HttpRequestTransformer trans = dispatch.get(contentType);
		if (null != trans) {
			return trans.transform(request);
		}
		// With no default set, an unmatched content type returns null.
		if (null != defaultTransformer) {
			return defaultTransformer.transform(request);
		}
		return null;
	}

}
