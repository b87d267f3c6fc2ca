/*
 * Holds one key's run: its state name, key, pinned executor, snapshot, end reason, timestamps and
 * a timer stamp, plus free-form properties inherited from DefaultPropertiesSupport. The stamp ties
 * timeout events to the latest startTimer: each start and cancel moves it on, and isTimeoutActive
 * accepts only an event carrying the current value, so a state can ignore a timeout that arrives
 * after being replaced or cancelled.
 */
package com.mellario.fsm;

import com.mellario.fsm.event.TimeoutEvent;
import com.mellario.util.DefaultPropertiesSupport;

import java.util.concurrent.ExecutorService;

public class DefaultFSMContext extends DefaultPropertiesSupport implements MutableFSMContext {
    /**
     * createTime is fixed at construction; lastModify moves on every setCurrentState and on
     * destroy, so the machine's detail listing shows how long a context sat in its state.
     */
    private final long createTime = System.currentTimeMillis();
    private long lastModify = System.currentTimeMillis();

    private FiniteStateMachine fsm;

    // keep state name
    private String currentStateName;
    // keep end reason
    private Object reason;
    // keep context key
    private Object key;

    private Object snapshot;
    
    // general using
    private int stamp;
    private ExecutorService service;
    
    // timer
    private Runnable canceler;
    
    public DefaultFSMContext(FiniteStateMachine fsm) {
        this.fsm = fsm;
    }

    // ///////////////////////////////////
    // accesser

    @Override
    public String getCurrentState() {
        return currentStateName;
    }

    @Override
    public void setCurrentState(String stateName) {
        currentStateName = stateName;
        lastModify = System.currentTimeMillis();
    }

    @Override
    public void destroy() {
        // Clears state, end reason, key, snapshot, stamp and executor; the timer canceler and
        // properties are left as they are.
        currentStateName = null;
        reason = null;
        key = null;
        snapshot = null;
        stamp = 0;
        service = null;
        
        lastModify = System.currentTimeMillis();
    }
    
    @Override
    public Object getEndReason() {
        return reason;
    }

    @Override
    public void setEndReason(Object reason) {
        this.reason = reason;
    }
    
    @Override
    public void setKey(Object key) {
        this.key = key;
    }
    
    @Override
    public void setService(ExecutorService service) {
        this.service = service;
    }

    @Override
    public void setSnapshot(Object snapshot) {
        this.snapshot = snapshot;
    }
    
    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public ExecutorService getService() {
        return service;
    }

    @Override
    public Object getSnapshot() {
        return snapshot;
    }

    public Runnable getTimerCanceler() {
        return canceler;
    }

    public void setTimerCanceler(Runnable canceler) {
        this.canceler = canceler;
    }

    // ///////////////////////////////////
    // Timer support
    @Override
    public void cancelTimer() {
        // Running the canceler only queues removal on the timer thread; bumping the stamp, even
        // with no canceler, is what turns away a timeout already in flight. Example: startTimer
        // gives the event stamp 3, cancelTimer makes the context's stamp 4, and the late event's 3
        // no longer matches.
        if (null != canceler) {
            canceler.run();
            canceler = null;
        }
        ++stamp;
    }

    @Override
    public void startTimer(TimeoutEvent event, long delay) {
        // A second startTimer without cancelTimer overwrites the stored canceler, and only the
        // newer event passes isTimeoutActive.
        event.setStamp(++stamp);
        canceler = fsm.scheduleTimeout(event, delay);
    }

    @Override
    public boolean isTimeoutActive(TimeoutEvent event) {
        return event.getStamp() == stamp;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastModify() {
        return lastModify;
    }
}
