/*
 * Creates the DecodeContext for each nested bean that BeanTLVDecoder decodes.
 */
package com.mellario.bean.tlv.decode;

public class DecodeContextFactory {

    public DecodeContext createDecodeContext(Class<?> type, DecodeContext parent) {
        return new DecodeContext(type, parent);
    }
}
