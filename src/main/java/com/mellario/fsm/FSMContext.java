/*
 * Per-key view of a run as states see it: current state, times, end reason, timers, the executor
 * it runs on and its properties. A reason set through setEndReason goes to the statisticer when
 * the context ends, and startTimer, cancelTimer and isTimeoutActive together let a state discard
 * stale timeouts.
 */
package com.mellario.fsm;

import com.mellario.fsm.event.TimeoutEvent;
import com.mellario.util.MutablePropertyable;

import java.util.concurrent.ExecutorService;

public interface FSMContext extends MutablePropertyable {
    public String getCurrentState();

    public long getCreateTime();

    public long getLastModify();

    public Object getEndReason();

    public void setEndReason(Object reason);

    /**
     * delay is in milliseconds, added to the current time by the machine.
     */
    public void startTimer(TimeoutEvent event, long delay);

    public void cancelTimer();

    public boolean isTimeoutActive(TimeoutEvent event);

    public Object getKey();

    public Object getSnapshot();

    public ExecutorService getService();

    public void destroy();
}
