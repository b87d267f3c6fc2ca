/*
 * Adds the setters the machine uses when creating, pinning and moving a context; states receive
 * only FSMContext.
 */
package com.mellario.fsm;

import java.util.concurrent.ExecutorService;

public interface MutableFSMContext extends FSMContext {
    public void setCurrentState(String stateName);
    public void setKey(Object key);
    public void setSnapshot(Object snapshot);
    public void setService(ExecutorService service);
}
