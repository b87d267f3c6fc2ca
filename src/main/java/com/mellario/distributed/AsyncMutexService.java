/*
 * Exposes the global mutex over the event bus. Acquire and release requests arrive as events, and
 * each outcome is fired back as a result event tagged with the requester's UUID and resource name.
 * start subscribes the handlers and requests the current ZooKeeper state, and the mutex is started
 * only once a connected ZooKeeper instance is reported. destroy runs the cancel action of every
 * subscription made in start.
 */
package com.mellario.distributed;

import com.mellario.distributed.event.LockResult;
import com.mellario.distributed.event.UUIDLockResult;
import com.mellario.ebus.EventBus;
import com.mellario.ebus.actors.AbstractEventActor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于zookeeper实现的分布式互斥服务实现，可以跨VM进行同一个资源的互斥排他访问
 */
public class AsyncMutexService extends AbstractEventActor {
    private static final Logger logger = LoggerFactory.getLogger(AsyncMutexService.class);
    
    private GlobalMutex mutex;
    
    private String eventLockResult;
    private String eventLockAcquire;
    private String eventLockRelease;
    private String eventZKStateChanged;
    
    private String eventQueryZooKeeperState;
    
    private ZooKeeper zk = null;
    
    /**
     * Holds the cancel actions returned by registerObserver, which destroy runs to unsubscribe.
     */
    private List<Runnable> dtors = new ArrayList<Runnable>();
    
    /**
     * One instance is made per acquire request and carries the caller's UUID, so the result event
     * can be matched to the request.
     */
    private class Callback implements GlobalMutex.LockCallback {
        private UUID id;
        private String resName;
        private boolean acquired = false;
        
        public Callback(UUID id, String resName) {
            this.id = id;
            this.resName = resName;
        }

        /**
         * This method is not synchronized and not gated by acquired, so a failure is reported even
         * after a grant.
         */
        @Override
        public void exceptionCaught(Throwable e) {
            UUIDLockResult rslt = new UUIDLockResult();
            rslt.setResName(resName)
                    .setException(e)
                    .setResult(LockResult.LOCK_FAILED)
                    .setIdentification(id);
            getEventBus().fireEvent(eventLockResult, rslt);
        }
        
        @Override
        public synchronized void lockAcquired(String lockedId) {
            UUIDLockResult rslt = new UUIDLockResult();
            rslt.setResName(resName)
                .setResult(LockResult.LOCK_ACQUIRED)
                .setLockedId(lockedId)
                .setIdentification(id);
            getEventBus().fireEvent(eventLockResult, rslt);
            acquired = true;
        }
        
        @Override
        public synchronized void lockBlocked(String lockedId) {
            // Once the lock is granted, later blocked notices for this request are dropped, so the
            // requester never sees BLOCKED after ACQUIRED.
            if(!acquired) {
                UUIDLockResult rslt = new UUIDLockResult();
                rslt.setResName(resName)
                    .setResult(LockResult.LOCK_BLOCKED)
                    .setLockedId(lockedId)
                    .setIdentification(id);
                getEventBus().fireEvent(eventLockResult, rslt);
            }
        }
    }

    public AsyncMutexService(EventBus eventBus, String name, String root) {
        super(eventBus, name);
        mutex = new GlobalMutex(root);
    }
    
    /**
     * These handlers are reached only through the method names given to registerObserver in start.
     */
    @SuppressWarnings("unused")
    private void onZooKeeperStateChanged(ZooKeeper zk, Watcher.Event.KeeperState state) throws KeeperException, InterruptedException {
        // Acts only on a ZooKeeper instance that differs from the current one and reports
        // SyncConnected, so repeated reports for the same instance never restart the mutex.
        // this.zk is set last, so if setZk or start throws, a later report for that instance tries
        // again.
        if(zk != this.zk && null != zk && null != state) {
            if(state.equals(Watcher.Event.KeeperState.SyncConnected)) {
                mutex.setZk(zk);
                mutex.start();
                this.zk = zk;
            }
        }
    }
    
    @SuppressWarnings("unused")
    private void acquireLock(UUID id, String resName) {
        mutex.acquireLock(resName, new Callback(id, resName));
    }
    
    @SuppressWarnings("unused")
    private void releaseLock(String lockedId) {
        mutex.releaseLock(lockedId);
    }
    
    public void start() {
        dtors.add(registerObserver(eventLockAcquire, this, "acquireLock"));
        dtors.add(registerObserver(eventLockRelease, this, "releaseLock"));
        dtors.add(registerObserver(eventZKStateChanged, this, "onZooKeeperStateChanged"));
        
        // Requests a state report, so a connection made before these subscriptions can still reach
        // onZooKeeperStateChanged.
        getEventBus().fireEvent(eventQueryZooKeeperState);
    }
    
    @Override
    public void destroy() {
        // Each cancel action runs on its own; a failure is logged and the rest still run.
        for(Runnable canceler : dtors) {
            try {
                canceler.run();
            } catch(Exception e) {
                logger.error("destroy:", e);
            }
        }
        dtors.clear();
        super.destroy();
    }
    
    public String getEventQueryZooKeeperState() {
        return eventQueryZooKeeperState;
    }

    public void setEventQueryZooKeeperState(String eventQueryZooKeeperState) {
        this.eventQueryZooKeeperState = eventQueryZooKeeperState;
    }

    public String getEventLockResult() {
        return eventLockResult;
    }

    public void setEventLockResult(String eventLockResult) {
        this.eventLockResult = eventLockResult;
    }

    public String getEventLockAcquire() {
        return eventLockAcquire;
    }

    public void setEventLockAcquire(String eventLockAcquire) {
        this.eventLockAcquire = eventLockAcquire;
    }

    public String getEventLockRelease() {
        return eventLockRelease;
    }

    public void setEventLockRelease(String eventLockRelease) {
        this.eventLockRelease = eventLockRelease;
    }

    public String getEventZKStateChanged() {
        return eventZKStateChanged;
    }

    public void setEventZKStateChanged(String eventZKStateChanged) {
        this.eventZKStateChanged = eventZKStateChanged;
    }
}
