/*
 * Creates a plain context for each new key, placed in the configured initial state name whatever
 * the event is.
 */
package com.mellario.fsm;

public class DefaultFSMContextFactory implements FSMContextFactory {
    private String initStateName;

    @Override
    public MutableFSMContext createFSMContext(FiniteStateMachine fsm, Object event) {
        MutableFSMContext ctx = new DefaultFSMContext(fsm);
        ctx.setCurrentState(initStateName);
        return ctx;
    }

    public String getInitStateName() {
        return initStateName;
    }

    /**
     * Must match a state's annotated name in the repository, or the machine removes each new
     * context as soon as it is created.
     */
    public void setInitStateName(String initStateName) {
        this.initStateName = initStateName;
    }
}
