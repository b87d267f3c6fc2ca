package com.mellario.bean.kv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * binds a bean field to a key of a key-value map, see {@link com.mellario.bean.kv.KVDecoder}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyValueAttribute {

    /**
     * The exact, case-sensitive map key whose first value fills the field.
     */
    String key();
}
