/*
 * Owns one ZooKeeper client and publishes its session state on the event bus. It sends the client
 * together with the latest state whenever that state changes, or when fireZooKeeperState is called
 * directly.
 */
package com.mellario.distributed;

import com.mellario.ebus.EventBus;

import java.io.IOException;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZooKeeperWrapper {
    private ZooKeeper zk;
    private String connectString;
    private int sessionTimeout;
    
    private String eventZooKeeperStateChanged;
    
    private EventBus eventBus;
    /**
     * Stays null until the first session event arrives, so calling fireZooKeeperState before that
     * sends a null state.
     */
    private Watcher.Event.KeeperState lastState = null;
    
    
    public String getEventZooKeeperStateChanged() {
        return eventZooKeeperStateChanged;
    }

    public void setEventZooKeeperStateChanged(String eventZooKeeperStateChanged) {
        this.eventZooKeeperStateChanged = eventZooKeeperStateChanged;
    }


    public String getConnectString() {
        return connectString;
    }

    public void setConnectString(String connectString) {
        this.connectString = connectString;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public synchronized void start() throws IOException {
        // The watcher may run before the constructor returns. fireZooKeeperState shares this
        // method's monitor, so it waits until zk is assigned.
        zk = new ZooKeeper(connectString, sessionTimeout, new Watcher() {
            public void process(WatchedEvent event) {
                // Only session events (type None) count, and node events are ignored. A state
                // equal to the last one is not sent again.
                if(event.getType().equals(Watcher.Event.EventType.None)) {
                    System.out.println(event);
                    if(null == lastState || !lastState.equals(event.getState())) {
                        lastState = event.getState();
                        fireZooKeeperState();
                    }
                }
            }
        });
    }
    
    public void stop() throws InterruptedException {
        zk.close();
    }
    
    public synchronized void fireZooKeeperState() {
        eventBus.fireEvent(eventZooKeeperStateChanged, zk, lastState);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }
}
