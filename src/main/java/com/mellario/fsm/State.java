/*
 * One state of the machine, called on the context's executor.
 */
package com.mellario.fsm;

public interface State {
    /**
     * true keeps the context; false ends it.
     */
    public boolean enter(FiniteStateMachine fsm, FSMContext ctx);
    public void leave(FiniteStateMachine fsm, FSMContext ctx);
    /**
     * Returns the next state's name; null ends the context, its own name stays.
     */
    public String acceptEvent(FiniteStateMachine fsm, FSMContext ctx, Object event);
}
