/*
 * Immutable frame of a nested decode: the type being built and the enclosing frame, which is null
 * at the top.
 */
package com.mellario.bean.tlv.decode;

public class DecodeContext {

    private final Class<?> type;
    private final DecodeContext parent;

    public DecodeContext(Class<?> type, DecodeContext parent) {
        this.type = type;
        this.parent = parent;
    }

    public Class<?> getType() {
        return type;
    }

    public DecodeContext getParent() {
        return parent;
    }
}
