/*
 * Turns the request's parameters into a bean through the configured KVDecoder, which must be set
 * before transform is called.
 */
package com.mellario.http.transformer;

import com.mellario.bean.kv.KVDecoder;
import com.mellario.http.HttpRequestTransformer;

import org.apache.asyncweb.common.HttpRequest;

public class UrlencodedTransformer implements HttpRequestTransformer {

    private KVDecoder decoder;

    public void setDecoder(KVDecoder decoder) {

        this.decoder = decoder;
    }

    @Override
    public Object transform(HttpRequest request) {
        return decoder.transform(request.getParameters());
    }

}
