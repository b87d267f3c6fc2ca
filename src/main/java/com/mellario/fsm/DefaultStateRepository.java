/*
 * Maps each state's annotated name to its instance for lookup by the machine.
 */
package com.mellario.fsm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultStateRepository implements StateRepository {
    private Map<String, State> states = new HashMap<String, State>();

    /**
     * Replaces all states; two states with one name leave the later, and a state without the
     * annotation makes FSMUtils throw. The plain HashMap is read from every executor thread, so
     * fill it before start.
     */
    public void setStates(Collection<State> states) {
        this.states.clear();
        for (State state : states) {
            this.states.put(FSMUtils.getStateNameOfInstance(state), state);
        }
    }

    /**
     * Read-only view backed by the map, so it follows later setStates calls.
     */
    public Collection<State> getStates() {
        return Collections.unmodifiableCollection(states.values());
    }

    @Override
    public State find(String name) {
        // Returns null for an unknown name, which the machine handles by ending the context or
        // ignoring the transition.
        return states.get(name);
    }
}
