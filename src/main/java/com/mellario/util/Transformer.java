/*
 * Converts one value of type FROM into a value of type TO.
 */
package com.mellario.util;

public interface Transformer<FROM, TO> {

    TO transform(FROM from);
}
