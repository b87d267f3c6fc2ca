/*
 * Drives per-key contexts through named states by feeding them events on a fixed set of
 * single-thread executors. acceptEvent picks an executor round-robin and queues doAcceptEvent
 * there, which maps the event to a key. An unknown key may create a context, pinned to that
 * executor and registered in contextHolder, which initContext enters and hands the same event; a
 * known key has the event run by dispatchEvent on the context's own executor, so each key's events
 * are handled one at a time. Timeouts sit in a deadline map used only by the timer thread, which
 * polls it and feeds expired events back through acceptEvent. start must run before events or
 * timeouts arrive, and pool size and poll interval must be set before it.
 */
package com.mellario.fsm;

import com.mellario.ebus.EventBus;
import com.mellario.fsm.event.TimeoutEvent;
import com.mellario.fsm.statistic.FSMStatisticer;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFSM implements FiniteStateMachine {
    private final static Logger logger = LoggerFactory
            .getLogger(DefaultFSM.class);

    /**
     * One live context per key, read and written from every executor thread; entries are added
     * with putIfAbsent, so a key never holds two contexts at once.
     */
    private Map<Object, MutableFSMContext> contextHolder = new ConcurrentHashMap<Object, MutableFSMContext>();
    private String name;
    private int fsmId;
    private Transformer keyFactory;
    private Predicate initeventAcceptor;
    private FSMContextFactory contextFactory;
    private StateRepository stateRepository;

    /**
     * Built by start and set to null by stop; while it is null, acceptEvent and
     * getPendingTaskCount fail with a NullPointerException.
     */
    private ExecutorService[] execServices = null;
    /**
     * Read only in start, so a change takes effect on the next start.
     */
    private int executorPoolSize = 1;
    private AtomicInteger serviceIdx = new AtomicInteger(0);

    private EventBus eventBus;
    private String eventStateChanged;
    private boolean logStateChanged = true;

    public Transformer getSnapshotFactory() {
        return snapshotFactory;
    }

    public void setSnapshotFactory(Transformer snapshotFactory) {
        this.snapshotFactory = snapshotFactory;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public String getEventStateChanged() {
        return eventStateChanged;
    }

    public void setEventStateChanged(String eventStateChanged) {
        this.eventStateChanged = eventStateChanged;
    }

    /**
     * Tracks the size of contextHolder: raised only after a successful putIfAbsent, lowered only
     * when remove actually found the key, and read by the busy check.
     */
    private AtomicInteger ctxCount = new AtomicInteger(0);
    /**
     * With checkBusy on, a new context is refused once busyThreshold contexts are live; existing
     * contexts still get their events.
     */
    private boolean checkBusy = true;
    private int busyThreshold = 1000;
    private Closure busyHandler = null;
    /**
     * Builds a snapshot object from a context; while it is null, contexts carry no snapshot and no
     * state change events are fired.
     */
    private Transformer snapshotFactory = null;

    /**
     * Local totals of created contexts and of events dropped by the busy check, kept even when no
     * statisticer is set.
     */
    private AtomicInteger handledTransactionCount = new AtomicInteger(0);
    private AtomicInteger bypassTransactionCount = new AtomicInteger(0);

    private FSMStatisticer statisticer;

    public String getName() {
        return name;
    }

    /**
     * name prefixes worker thread names and log lines; id is passed to the statisticer on every
     * report.
     */
    public DefaultFSM(String name, int id) {
        super();
        this.name = name;
        this.fsmId = id;
    }

    /**
     * One thread per executor, named name-idx, so its tasks run in submission order and never
     * overlap.
     */
    private ExecutorService createServiceOf(final int idx) {
        return Executors.newFixedThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + idx);
            }
        });
    }

    /**
     * The timer executor also has a single thread, which makes it the only thread that touches
     * timerEvents; the first poll is armed here.
     */
    public void start() {
        execServices = new ExecutorService[executorPoolSize];
        for (int idx = 0; idx < executorPoolSize; ++idx) {
            execServices[idx] = createServiceOf(idx);
        }

        timerExecService = new ScheduledThreadPoolExecutor(1,
                new ThreadFactory() {

                    public Thread newThread(Runnable r) {
                        return new Thread(r, name + "-timer");
                    }
                });
        scheduleCheckTimeoutEvents();
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, so pending events and timeouts
     * are lost.
     */
    public void stop() {
        timerExecService.shutdownNow();

        for (ExecutorService service : execServices) {
            service.shutdownNow();
        }

        execServices = null;
    }

    public int getExecutorPoolSize() {
        return executorPoolSize;
    }

    public void setExecutorPoolSize(int poolSize) {
        this.executorPoolSize = poolSize;
    }

    public StateRepository getStateRepository() {
        return stateRepository;
    }

    public void setStateRepository(StateRepository stateRepository) {
        this.stateRepository = stateRepository;
    }

    public FSMContextFactory getContextFactory() {
        return contextFactory;
    }

    public void setContextFactory(FSMContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    public Transformer getKeyFactory() {
        return keyFactory;
    }

    public void setKeyFactory(Transformer keyFactory) {
        this.keyFactory = keyFactory;
    }

    public int getContextCount() {
        return ctxCount.get();
    }

    /**
     * Each line reads key:[state]create:time/last:time with times as yyMMdd-HH:mm:ss.SSS; the live
     * map is walked, so contexts added or removed meanwhile may or may not appear.
     */
    public String[] getPendingContextDetail() {
        Set<Map.Entry<Object, MutableFSMContext>> ctxs = contextHolder.entrySet();
        List<String> ret = new ArrayList<String>();
        SimpleDateFormat formater = new SimpleDateFormat("yyMMdd-HH:mm:ss.SSS");
        for (Map.Entry<Object, MutableFSMContext> entry : ctxs) {
            StringBuilder sb = new StringBuilder();
            sb.append(entry.getKey().toString());
            sb.append(":[");
            FSMContext ctx = entry.getValue();
            sb.append(ctx.getCurrentState());
            sb.append("]create:");
            sb.append(formater.format(new Date(ctx.getCreateTime())));
            sb.append("/last:");
            sb.append(formater.format(new Date(ctx.getLastModify())));
            ret.add(sb.toString());
        }

        return ret.toArray(new String[0]);
    }

    /**
     * Masking the sign bit keeps the index non-negative after the counter wraps: Integer.MIN_VALUE
     * gives 0, and -1 gives Integer.MAX_VALUE, which with 4 executors yields 3.
     */
    private int getAndIncServiceIndex() {
        return (serviceIdx.getAndIncrement() & Integer.MAX_VALUE) % execServices.length;
    }

    private ExecutorService selectService() {
        return execServices[getAndIncServiceIndex()];
    }

    /**
     * Reports the end reason, unregisters, then destroys; the key is read before destroy because
     * destroy clears it, and the count drops only if the key was still registered, so a second
     * removal is not counted.
     */
    private void removeContext(MutableFSMContext ctx) {

        if (null != statisticer) {
            try {
                statisticer.incHandledTransactionEnd(name, fsmId, ctx.getEndReason());
            } catch (Exception e) {
                logger.error("[" + name + "]incHandledTransactionEnd:", e);
            }
        }

        Object key = ctx.getKey();

        if (null != contextHolder.remove(key)) {
            ctxCount.decrementAndGet();
        }

        try {
            ctx.destroy();
        } catch (Exception e) {
            logger.error("[" + name + "]removeContext:", e);
        }
    }

    private State getStateOf(String stateName) {
        return stateRepository.find(stateName);
    }

    /**
     * Fires nothing unless logStateChanged is on, a bus and event name are set and the context has
     * a snapshot; an empty fromState marks a new context and an empty toState an ending one.
     */
    private void fireStateChanged(FSMContext ctx, String fromState,
            String toState, Object event) {

        if (!logStateChanged) {
            return;
        }

        if (null == eventBus) {
            return;
        }

        if (null == eventStateChanged) {
            return;
        }

        Object snapshot = ctx.getSnapshot();
        if (null == snapshot) {
            return;
        }

        // A failing property is logged and the remaining ones are skipped, but the event still
        // fires with the snapshot as far as it got.
        try {
            PropertyUtils.setProperty(snapshot, "fsm", name);
            PropertyUtils.setProperty(snapshot, "fromState", fromState);
            PropertyUtils.setProperty(snapshot, "toState", toState);
            PropertyUtils.setProperty(snapshot, "eventRecved",
                    null != event ? event.toString() : "");
            PropertyUtils.setProperty(snapshot, "time", new Date());
        } catch (IllegalAccessException e) {
            logger.error("fireStateChanged:", e);
        } catch (InvocationTargetException e) {
            logger.error("fireStateChanged:", e);
        } catch (NoSuchMethodException e) {
            logger.error("fireStateChanged:", e);
        }

        eventBus.fireEvent(eventStateChanged, snapshot);
    }

    /**
     * Called after each fired change, so the next change fills a fresh object rather than the one
     * already handed to the bus; a factory exception leaves the old snapshot in place.
     */
    private void initSnapshot(MutableFSMContext ctx) {
        if (!logStateChanged) {
            return;
        }
        if (null == snapshotFactory) {
            return;
        }
        try {
            ctx.setSnapshot(snapshotFactory.transform(ctx));
        } catch (Exception e) {
            logger.error("[" + name + "]initSnapshot:", e);
        }
    }

    /**
     * Runs once, on the executor that created the context, with the triggering event. An unknown
     * initial state, or an enter that returns false or throws, ends the context with no state
     * change event; otherwise the change from "" to the initial state is fired and the same event
     * is then dispatched to the initial state.
     */
    private void initContext(MutableFSMContext ctx, Object event) {
        State state = getStateOf(ctx.getCurrentState());
        if (null == state) {
            logger.warn("Can not found valid state for ["
                    + ctx.getCurrentState() + "] , remove context [" + ctx
                    + "]");
            removeContext(ctx);
            return;
        }

        initSnapshot(ctx);

        boolean ret = false;
        try {
            ret = state.enter(this, ctx);
        } catch (Exception e) {
            logger.error(ctx.getCurrentState() + ".enter:", e);
        }

        if (!ret) {
            if (logger.isDebugEnabled()) {
                logger.debug("enter return false, ctx [" + ctx
                        + "] will end normally.");
            }

            removeContext(ctx);

            return;
        }

        fireStateChanged(ctx, "", ctx.getCurrentState(), event);

        initSnapshot(ctx);

        dispatchEvent(ctx, event);
    }

    /**
     * Asks the current state for the next state name. null, which is also the result when
     * acceptEvent throws, leaves and ends the context; the current name keeps it unchanged with no
     * leave, enter or event; an unknown name is logged and the context stays put; any other name
     * leaves, switches, enters and fires the change.
     */
    private void dispatchEvent(MutableFSMContext ctx, Object event) {

        State currentState = getStateOf(ctx.getCurrentState());
        if (null == currentState) {
            logger.error("Internal Error: Can not found valid state for ["
                    + ctx.getCurrentState() + "] , remove context [" + ctx
                    + "]");
            removeContext(ctx);
            return;
        }

        String nextStateName = null;
        try {
            nextStateName = currentState.acceptEvent(this, ctx, event);
        } catch (Exception e) {
            logger.error(ctx.getCurrentState() + ".acceptEvent:", e);
        }

        if (null == nextStateName) {
            try {
                currentState.leave(this, ctx);
            } catch (Exception e) {
                logger.error(ctx.getCurrentState() + ".leave:", e);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("ctx [" + ctx + "] will end normally.");
            }

            // Fired before removeContext because destroy clears the state name and snapshot.
            fireStateChanged(ctx, ctx.getCurrentState(), "", event);

            removeContext(ctx);
        } else if (!nextStateName.equals(ctx.getCurrentState())) {
            State nextState = getStateOf(nextStateName);

            if (null == nextState) {
                logger.error("Internal Error: Can not found valid state for ["
                        + nextStateName + "] , just ignore");
            } else {
                // A throwing leave is only logged; the switch goes ahead.
                try {
                    currentState.leave(this, ctx);
                } catch (Exception e) {
                    logger.error(ctx.getCurrentState() + ".leave:", e);
                }

                String prevStateName = ctx.getCurrentState();
                ctx.setCurrentState(nextStateName);

                // A throwing enter counts as false; the change is fired even then, and the context
                // is removed without a further change to "".
                boolean ret = false;
                try {
                    ret = nextState.enter(this, ctx);
                } catch (Exception e) {
                    logger.error(ctx.getCurrentState() + ".enter:", e);
                }
                fireStateChanged(ctx, prevStateName, ctx.getCurrentState(),
                        event);

                initSnapshot(ctx);

                if (!ret) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("enter return false, ctx [" + ctx
                                + "] will end normally.");
                    }

                    removeContext(ctx);

                    return;
                }
            }
        }

    }

    /**
     * Statisticer failures are only logged, so reporting never stops event handling.
     */
    private void incBypassTransaction() {
        bypassTransactionCount.incrementAndGet();
        if (null != statisticer) {
            try {
                statisticer.incBypassTransaction(name, fsmId);
            } catch (Exception e) {
                logger.error("[" + name + "]incBypassTransaction:", e);
            }
        }
    }

    private void incHandledTransactionStart() {
        handledTransactionCount.incrementAndGet();
        if (null != statisticer) {
            try {
                statisticer.incHandledTransactionStart(name, fsmId);
            } catch (Exception e) {
                logger.error("[" + name + "]incHandledTransactionStart:", e);
            }
        }
    }

    /**
     * Returns true when the event must be dropped. Example: with busyThreshold 1000 and 1000 live
     * contexts, a new key's event is counted as bypassed and passed to busyHandler; with 999 it
     * goes on.
     */
    private boolean handleMorethanLimit(Object event) {
        if (!checkBusy) {
            return false;
        }
        if (getContextCount() >= busyThreshold) {
            incBypassTransaction();
            if (null != busyHandler) {
                try {
                    busyHandler.execute(event);
                } catch (Exception e) {
                    logger.error(busyHandler.toString() + ".execute:", e);
                }
            } else {
                logger.error("reach ctx limit, and missing BusyHandler.");
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor chosen by acceptEvent; events whose key is null, and new-key events
     * rejected by initeventAcceptor, are dropped with only a log line.
     */
    private void doAcceptEvent(final Object event,
            final ExecutorService service) {

        Object key = keyFactory.transform(event);
        if (null == key) {
            logger.warn("event " + event + " can not transform key, just ignore");
            return;
        }

        final MutableFSMContext ctx = contextHolder.get(key);
        if (null == ctx) {
            if (!initeventAcceptor.evaluate(event)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("event [" + event
                            + "] not acceptable, just ignore");
                }
                return;
            }

            if (handleMorethanLimit(event)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("FSM[" + name + "] busy, event[" + event
                            + "] has been dropped.");
                }
                return;
            }

            MutableFSMContext initCtx = contextFactory.createFSMContext(this,
                    event);

            if (null == initCtx) {
                logger.warn("Can not create context for event " + event
                        + " , just ignore");
                return;
            }

            // Pins the context to this executor; every later event for the key runs there.
            initCtx.setService(service);
            initCtx.setKey(key);

            // Registered before initContext so events for the same key arriving meanwhile find it
            // and queue on its executor. If another thread registered the key first, the call
            // repeats and now finds that context, while initCtx is dropped uncounted and without
            // destroy.
            if (null != contextHolder.putIfAbsent(key, initCtx)) {
                doAcceptEvent(event, service);
                return;
            }
            ctxCount.incrementAndGet();
            incHandledTransactionStart();

            initContext(initCtx, event);
        } else {
            // Events that reached another executor are re-queued on the context's own, so all of a
            // key's events run on one thread.
            if (service == ctx.getService()) {
                dispatchEvent(ctx, event);
            } else {
                ctx.getService().submit(new Runnable() {
                    public void run() {
                        dispatchEvent(ctx, event);
                    }
                });
            }
        }
    }

    /**
     * Callable from any thread; it only queues the work and returns, so outcomes show up only in
     * logs, callbacks and counters.
     */
    public void acceptEvent(final Object event) {
        final ExecutorService service = selectService();
        if (null == service) {
            throw new RuntimeException(
                    "Internal Error: can not select a valid executor service.");
        }

        service.submit(new Runnable() {
            public void run() {
                doAcceptEvent(event, service);
            }
        });
    }

    // //////////////////////////////////////////////////////
    // Timer

    private Map<TimeoutEvent, Long> timerEvents = new HashMap<TimeoutEvent, Long>();
    /**
     * Single timer thread; it alone runs the tasks that read and change timerEvents, which maps
     * each pending timeout event to its absolute deadline in milliseconds.
     */
    private ScheduledExecutorService timerExecService = null;

    /**
     * Milliseconds between polls, so a timeout can fire up to this long after its deadline: with
     * delay 300 and interval 1000, it is seen at the first poll after 300 ms, which can be nearly
     * 1000 ms after scheduling.
     */
    private long timerEventCheckInterval = 1000L;

    /**
     * The deadline is now plus delay; scheduling an event equal to a pending one replaces its
     * deadline.
     */
    private void doScheduleTimeout(final TimeoutEvent event, final long delay) {
        timerEvents.put(event, System.currentTimeMillis() + delay);
    }

    /**
     * Finding nothing means the event already fired or was never registered; only a warning
     * results.
     */
    private void doCancelTimeout(final TimeoutEvent event) {
        if (null == timerEvents.remove(event)) {
            if (logger.isWarnEnabled()) {
                logger.warn("Can not found matched timeout event[" + event
                        + "], maybe has been emited.");
            }
        }
    }

    /**
     * A one-shot task re-armed at the end of each poll, so polls run a fixed delay apart and never
     * overlap.
     */
    private void scheduleCheckTimeoutEvents() {
        timerExecService.schedule(new Runnable() {
            public void run() {
                doCheckTimeoutEvents();
            }
        }, timerEventCheckInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Expired entries are removed through the iterator before going to acceptEvent, so each fires
     * once; the event then passes through the key factory like any other and must map to its
     * context's key. The finally keeps polling alive after an exception.
     */
    private void doCheckTimeoutEvents() {
        long now = System.currentTimeMillis();
        try {
            Set<Map.Entry<TimeoutEvent, Long>> entrySet = timerEvents.entrySet();
            Iterator<Map.Entry<TimeoutEvent, Long>> iter = entrySet.iterator();
            while (iter.hasNext()) {
                Map.Entry<TimeoutEvent, Long> entry = iter.next();
                if (entry.getValue() <= now) {
                    iter.remove();
                    acceptEvent(entry.getKey());
                }
            }
        } catch (Exception e) {
            logger.error("doCheckTimeoutEvents:", e);
        } finally {
            scheduleCheckTimeoutEvents();
        }
    }

    /**
     * Registration and cancel both run as tasks on the single timer thread, so a cancel queued
     * after its schedule runs after it. The cancel is still asynchronous, and a timeout already
     * expired may reach its context anyway, which the context's stamp check is there to catch.
     */
    public Runnable scheduleTimeout(final TimeoutEvent event, final long delay) {
        timerExecService.submit(new Runnable() {
            public void run() {
                doScheduleTimeout(event, delay);
            }
        });

        return new Runnable() {
            public void run() {
                timerExecService.submit(new Runnable() {
                    public void run() {
                        doCancelTimeout(event);
                    }
                });
            }
        };
    }

    /**
     * Executors.newFixedThreadPool yields a ThreadPoolExecutor, so this returns tasks queued but
     * not yet started.
     */
    private int getPendingTaskCountOf(ExecutorService exec) {
        if (exec instanceof ThreadPoolExecutor) {
            BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) exec)
                    .getQueue();
            return queue.size();
        }

        throw new RuntimeException(
                "Internal Error-EventReactor : exec is !NOT! ScheduledThreadPoolExecutor class");
    }

    /**
     * One count per executor, in index order.
     */
    public int[] getPendingTaskCount() {
        int[] ret = new int[execServices.length];
        int idx = 0;
        for (ExecutorService exec : execServices) {
            ret[idx++] = getPendingTaskCountOf(exec);
        }

        return ret;
    }

    public Predicate getIniteventAcceptor() {
        return initeventAcceptor;
    }

    public void setIniteventAcceptor(Predicate initeventAcceptor) {
        this.initeventAcceptor = initeventAcceptor;
    }

    public Closure getBusyHandler() {
        return busyHandler;
    }

    public void setBusyHandler(Closure busyHandler) {
        this.busyHandler = busyHandler;
    }

    public boolean isLogStateChanged() {
        return logStateChanged;
    }

    public void setLogStateChanged(boolean logStateChanged) {
        this.logStateChanged = logStateChanged;
    }

    public boolean isCheckBusy() {
        return checkBusy;
    }

    public void setCheckBusy(boolean checkBusy) {
        this.checkBusy = checkBusy;
    }

    public int getBusyThreshold() {
        return busyThreshold;
    }

    public void setBusyThreshold(int busyThreshold) {
        this.busyThreshold = busyThreshold;
    }

    public int getHandledTransactionCount() {
        return handledTransactionCount.get();
    }

    public int getBypassTransactionCount() {
        return bypassTransactionCount.get();
    }

    public FSMStatisticer getStatisticer() {
        return statisticer;
    }

    public void setStatisticer(FSMStatisticer statisticer) {
        this.statisticer = statisticer;
    }

    public int getFsmId() {
        return fsmId;
    }

    public long getTimerEventCheckInterval() {
        return timerEventCheckInterval;
    }

    public void setTimerEventCheckInterval(long timerEventCheckInterval) {
        this.timerEventCheckInterval = timerEventCheckInterval;
    }

    /**
     * Counts timeouts registered and not yet fired or cancelled; registrations and cancels still
     * queued on the timer thread are not reflected.
     */
    public int getPendingTimeoutEvent() {
        return timerEvents.size();
    }

    /**
     * Includes the next scheduled poll task, not only queued registrations and cancels.
     */
    public int getPendingTimerTaskCount() {
        if (timerExecService instanceof ScheduledThreadPoolExecutor) {
            BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) timerExecService)
                    .getQueue();
            return queue.size();
        }

        throw new RuntimeException(
                "Internal Error-EventReactor : timerExecService is !NOT! ScheduledThreadPoolExecutor class");
    }

    @Override
    public String toString() {
        return name;
    }
}
