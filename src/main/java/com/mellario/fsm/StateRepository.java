/*
 * Looks up a state by name, giving null for unknown names.
 */
package com.mellario.fsm;

public interface StateRepository {
    public State find(String name);
}
