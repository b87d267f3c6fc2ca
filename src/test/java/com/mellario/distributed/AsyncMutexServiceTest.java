/*
 * Runs an embedded ZooKeeper server in a temporary directory on a loopback port for each test. It
 * drives ZooKeeperWrapper, AsyncMutexService and GlobalMutex through that server. The wrapper
 * fires each connection state on "zk" with its handle, and an actor on "query" makes it fire the
 * current state again. A service takes lock requests as (UUID, resource) on its own event name and
 * releases on "release" plus its name, and it publishes a UUIDLockResult on "res". The last two
 * tests use GlobalMutex directly on a handle rigged to throw a connection loss once.
 */
package com.mellario.distributed;

import static com.mellario.distributed.event.LockResult.*;
import static org.apache.zookeeper.Watcher.Event.KeeperState.*;
import static org.junit.Assert.*;

import com.mellario.distributed.event.UUIDLockResult;
import com.mellario.ebus.DefaultEventBus;
import com.mellario.ebus.actors.DefaultEventActor;
import com.mellario.util.ClosureEx;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncMutexServiceTest {
    /**
     * Queues each event's arguments; next waits up to 9 s and returns null on timeout, so the
     * index that usually follows fails the test.
     */
    static class Q extends LinkedBlockingQueue<Object[]> implements ClosureEx {
        public void execute(Object... a) { add(a); }
        public void setCanceled(boolean c) {}
        Object[] next() throws InterruptedException { return poll(9, TimeUnit.SECONDS); }
    }

    File dir;
    ZooKeeperServer zs;
    ServerCnxnFactory f;
    DefaultEventBus bus = new DefaultEventBus();
    ZooKeeperWrapper w = new ZooKeeperWrapper();
    Q states = new Q(), results = new Q();

    /**
     * The same data directory on every call lets a restart on the old port serve the same tree;
     * 2000 is the tick time, and 9 caps client connections.
     */
    void serve(int port) throws Exception {
        zs = new ZooKeeperServer(dir, dir, 2000);
        f = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 9);
        f.startup(zs);
    }

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("zk").toFile();
        serve(0);
        w.setConnectString("127.0.0.1:" + f.getLocalPort());
        w.setSessionTimeout(5000);
        w.setEventBus(bus);
        w.setEventZooKeeperStateChanged("zk");
        bus.registerObserver(Runnable::run, "zk", states);
        bus.registerObserver(Runnable::run, "res", results);
        // The wrapper fires its state again on "query", which is how services learn the current
        // state after start.
        DefaultEventActor query = new DefaultEventActor(bus, "query");
        query.setEvent("query");
        query.setTarget(w);
        query.setMethod("fireZooKeeperState");
        query.start();
    }

    @After
    public void tearDown() throws Exception {
        // fz is set only by mutex(), so only those tests close it; clients go down before the
        // server.
        w.stop();
        if (fz != null) fz.close();
        f.shutdown();
        zs.shutdown();
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void wrapperFiresEachStateOnce() throws Exception {
        w.start();
        Object[] s = states.next();
        ZooKeeper zk = (ZooKeeper) s[0];
        assertEquals(SyncConnected, s[1]);
        // A query fires the same handle and state pair again.
        w.fireZooKeeperState();
        assertArrayEquals(s, states.next());
        int port = f.getLocalPort();
        // Shutting the server down must fire Disconnected with the same handle, and serving again
        // on the saved port must bring SyncConnected back on it.
        f.shutdown();
        zs.shutdown();
        assertArrayEquals(new Object[] {zk, Disconnected}, states.next());
        serve(port);
        assertArrayEquals(s, states.next());
        w.stop();
        assertArrayEquals(new Object[] {zk, Closed}, states.next());
    }

    @Test
    public void servicesLockThroughZooKeeper() throws Exception {
        w.start();
        ZooKeeper zk = (ZooKeeper) states.next()[0];
        AsyncMutexService a = service("a"), b = service("b");
        UUID[] id = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        // A holds r, a second request on r from a blocks, b blocks behind them on r, b takes
        // "other" freely, and a name with a slash fails with its exception attached.
        UUIDLockResult held = lock("a", id[0], "r", LOCK_ACQUIRED);
        UUIDLockResult waiting = lock("a", id[1], "r", LOCK_BLOCKED);
        lock("b", id[2], "r", LOCK_BLOCKED);
        lock("b", id[3], "other", LOCK_ACQUIRED);
        assertNotNull(lock("a", id[3], "x/y", LOCK_FAILED).getException());
        // The blocked waiter is released before the holder, so the next one in line, b's id[2], is
        // the one that acquires.
        bus.fireEvent("releasea", waiting.getLockedId());
        bus.fireEvent("releasea", held.getLockedId());
        result(id[2], "r", LOCK_ACQUIRED);
        CountDownLatch synced = new CountDownLatch(1);
        zk.sync("/", (rc, path, ctx) -> synced.countDown(), null); // after the released waiter's watcher
        synced.await(9, TimeUnit.SECONDS);
        // Neither the released waiter nor anyone else may get a late result.
        assertTrue(results.isEmpty());
        a.destroy();
        b.destroy();
        bus.fireEvent("a", id[0], "r"); // after destroy: unbound, no error
    }

    @Test
    public void serviceTakesNewHandle() throws Exception {
        w.start();
        states.next();
        AsyncMutexService a = service("a");
        Q ready = new Q();
        a.registerObserver("zk", ready);
        w.stop();
        // A restarted wrapper fires on a new handle; after SyncConnected the lock must succeed,
        // showing the service took the new handle.
        w.start();
        while (ready.next()[1] != SyncConnected);
        lock("a", UUID.randomUUID(), "r", LOCK_ACQUIRED);
    }

    @Test
    public void failedLockLeavesNoNode() throws Exception {
        // The first getChildren fails, and acquireLock must not leave its node under /locks/r.
        lose.add("get");
        mutex().acquireLock("r", cb);
        assertEquals(0, fz.exists("/locks/r", false).getNumChildren());
    }

    @Test
    public void releaseOutlastsConnectionLoss() throws Exception {
        GlobalMutex m = mutex();
        m.acquireLock("r", cb);
        lose.add("delete");
        // The first delete fails with connection loss, and the node must still be gone afterwards.
        m.releaseLock("/locks/r/" + fz.getChildren("/locks/r", false).get(0));
        assertEquals(0, fz.exists("/locks/r", false).getNumChildren());
    }

    /**
     * Names of calls to fail; remove makes each entry fail one call only.
     */
    Set<String> lose = new HashSet<>();
    ZooKeeper fz;
    /**
     * Callbacks are ignored; these tests check the znodes directly.
     */
    GlobalMutex.LockCallback cb = new GlobalMutex.LockCallback() {
        public void exceptionCaught(Throwable e) {}
        public void lockAcquired(String id) {}
        public void lockBlocked(String id) {}
    };

    /**
     * Opens the rigged handle fz on the wrapper's server; tearDown closes it.
     */
    GlobalMutex mutex() throws Exception {
        w.start();
        fz = new ZooKeeper(w.getConnectString(), 5000, e -> {}) {
            public List<String> getChildren(String p, boolean x) throws KeeperException, InterruptedException {
                if (lose.remove("get")) throw new KeeperException.ConnectionLossException();
                return super.getChildren(p, x);
            }
            public void delete(String p, int v) throws KeeperException, InterruptedException {
                if (lose.remove("delete")) throw new KeeperException.ConnectionLossException();
                super.delete(p, v);
            }
        };
        GlobalMutex m = new GlobalMutex("/locks");
        m.setZk(fz);
        m.start();
        return m;
    }

    /**
     * After start, fires "query" until its own observer sees SyncConnected, so lock requests sent
     * after return find the service connected; the returned Runnable unbinds that observer.
     */
    AsyncMutexService service(String n) throws Exception {
        AsyncMutexService s = new AsyncMutexService(bus, n, "/locks");
        s.setEventLockAcquire(n);
        s.setEventLockRelease("release" + n);
        s.setEventLockResult("res");
        s.setEventZKStateChanged("zk");
        s.setEventQueryZooKeeperState("query");
        s.start();
        Q ready = new Q();
        Runnable unbind = s.registerObserver("zk", ready);
        do bus.fireEvent("query"); while (ready.next()[1] != SyncConnected);
        unbind.run();
        return s;
    }

    /**
     * Fires a lock request and waits for its result, asserting id, resource and result code;
     * results must arrive in request order.
     */
    UUIDLockResult lock(String service, UUID id, String res, int result) throws Exception {
        bus.fireEvent(service, id, res);
        return result(id, res, result);
    }

    UUIDLockResult result(UUID id, String res, int result) throws Exception {
        UUIDLockResult r = (UUIDLockResult) results.next()[0];
        assertEquals(id, r.getIdentification());
        assertEquals(res, r.getResourceName());
        assertEquals(result, r.getResult());
        return r;
    }
}
