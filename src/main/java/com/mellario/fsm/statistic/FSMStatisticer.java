/*
 * Callbacks counting transactions per event name and state id: bypassed ones, handled starts, and
 * handled ends with consumed time.
 */
package com.mellario.fsm.statistic;

public interface FSMStatisticer {

    public void incBypassTransaction(String eventName, int stateId);

    public void incHandledTransactionStart(String eventName, int stateId);

    public void incHandledTransactionEnd(String eventName, int stateId,
            Object consumedTime);
}
