/*
 * Reads a state's name from the StateDescription annotation on its class or instance.
 */
package com.mellario.fsm;

import com.mellario.fsm.annotation.StateDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSMUtils {
    private final static Logger logger = LoggerFactory.getLogger(FSMUtils.class);    
    
    public static String getStateNameOfInstance(State state){
        StateDescription desc = state.getClass().getAnnotation(StateDescription.class);
        // A class without the annotation leaves desc null, so this throws NullPointerException.
        return desc.name();
    }
    
    public static String getStateNameOfType(Class<? extends State> stateType){
        StateDescription desc = stateType.getAnnotation(StateDescription.class);
        return desc.name();
    }
}
