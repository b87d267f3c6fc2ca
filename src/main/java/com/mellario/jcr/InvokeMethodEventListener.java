/*
 * A JCR observation listener that, on each batch of events, calls one fixed public no-argument
 * method on a configured target object and ignores what the events contain. setTarget and
 * setMethod each try to resolve the Method by reflection, and the lookup only runs once both
 * values are present, so the two setters may be called in either order. Until a method is
 * resolved, onEvent does nothing. Failures during the call are logged and not rethrown.
 */
package com.mellario.jcr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeMethodEventListener implements EventListener {
    private static final Logger logger = LoggerFactory.getLogger (InvokeMethodEventListener.class);
    
    private Object              target;
    private String              methodName;
    private Method              method = null;
    
    /**
     * Class.getMethod finds only public methods, inherited ones included, and here only those with
     * no parameters. An unknown name becomes a RuntimeException, so a bad setMethod call fails at
     * once. A SecurityException is only logged and leaves the field as it was.
     */
    private void            genMethod () {
        if (null != target && null != methodName) {             // method without params
            try {
                method = target.getClass ().getMethod (methodName);
                if (null == method) {
                    logger.error("genMethod: can't get method for [" + target + "]." + methodName);
                    throw new RuntimeException("can't get method for [" + target + "]." + methodName);
                }
            } catch (SecurityException e) {
                logger.error ("genMethod:", e);
            } catch (NoSuchMethodException e) {
                logger.error ("genMethod:", e);
                throw new RuntimeException("can't get method for [" + target + "]." + methodName, e);
            }
        }
    }
    /**
     * The events iterator is never read. Any exception thrown by the target method arrives wrapped
     * in InvocationTargetException and is logged, so it does not reach the observation dispatcher.
     */
    public void             onEvent (EventIterator events) {
        if (null != method) {
            try {
                if (logger.isDebugEnabled ()) {
                    logger.debug ("onEvent: before invoke " + method);
                }
                // Passes no arguments, which matches the zero-parameter lookup in genMethod.
                method.invoke (target);
                if (logger.isDebugEnabled ()) {
                    logger.debug ("onEvent: after invoke " + method);
                }
            } catch (IllegalArgumentException e) {
                logger.error ("onEvent:", e);
            } catch (IllegalAccessException e) {
                logger.error ("onEvent:", e);
            } catch (InvocationTargetException e) {
                logger.error ("onEvent:", e);
            }
        }
    }
    public Object           getTarget () {
        return target;
    }
    public void             setTarget (Object bean) {
        this.target = bean;
        genMethod ();
    }
    public String           getMethod () {
        return this.methodName;
    }
    public void             setMethod (String methodName) {
        this.methodName = methodName;
        genMethod ();
    }
}
