/*
 * Contract for sources that produce a string identifier on each call.
 */
package com.mellario.util;

public interface IdGenerator {

    String generateId();
}
