package com.mellario.bean.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * binds a bean field to a TLV tag, see
 * {@link com.mellario.bean.tlv.decode.decoders.BeanTLVDecoder}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TLVAttribute {

    /**
     * Matched against the 4-byte tag of each record. For a duplicate tag in one hierarchy, the
     * subclass field wins.
     */
    int tag();
}
