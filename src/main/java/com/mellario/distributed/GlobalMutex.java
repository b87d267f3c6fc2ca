/*
 * Callers must call setZk and then start, which creates the root node. acquireLock creates the
 * resource node if it is missing, plus an ephemeral sequential child, and hands that child to
 * checkLock. checkLock sorts the children, reports lockAcquired when its node is first and
 * lockBlocked once otherwise, and sets a data watch on the predecessor. When that watch fires,
 * checkLock runs again on the ZooKeeper event thread. An error during acquisition deletes the node
 * and reaches exceptionCaught; releaseLock deletes the node and retries on connection loss.
 */
package com.mellario.distributed;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于zookeeper的分布式互斥锁：每个资源在root下有一个持久节点，
 * 每个竞争者在资源节点下创建一个临时顺序节点，序号最小的持有锁，
 * 其余的监视排在自己前面的那个节点，等前面的节点都删除后获得锁。
 */
public class GlobalMutex {
    private static final Logger logger = LoggerFactory.getLogger(GlobalMutex.class);
    
    private static final String LOCK_PREFIX = "lock-";
    private static final byte[] EMPTY = new byte[0];
    
    private String root;
    /**
     * Must be set before start. Every lock call shares this one session, and the ephemeral nodes
     * live only as long as it does.
     */
    private ZooKeeper zk;
    
    /**
     * Methods are called on the caller's thread for the first check and on the ZooKeeper event
     * thread after a watch fires.
     */
    public interface LockCallback {
        void exceptionCaught(Throwable e);
        void lockAcquired(String lockedId);
        void lockBlocked(String lockedId);
    }
    
    public GlobalMutex(String root) {
        this.root = root;
    }
    
    public void setZk(ZooKeeper zk) {
        this.zk = zk;
    }
    
    public void start() throws KeeperException, InterruptedException {
        // create does not make parents, so the parent of root must already exist.
        ensureNode(root);
    }
    
    /**
     * 申请资源resName的锁，结果通过cb通知；lockedId为本次申请所建节点的完整路径，
     * 释放（或放弃等待）时传给releaseLock
     */
    public void acquireLock(String resName, LockCallback cb) {
        String lockedId = null;
        try {
            // Works with or without a trailing slash: root "/locks" or "/locks/" with resName "db"
            // both give "/locks/db".
            String resPath = root.endsWith("/") ? root + resName : root + "/" + resName;
            ensureNode(resPath);
            // ZooKeeper appends a zero-padded 10-digit counter, e.g. "/locks/db/lock-0000000003".
            // The padding makes name order match creation order.
            lockedId = zk.create(resPath + "/" + LOCK_PREFIX, EMPTY,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
            checkLock(resPath, lockedId, cb, true);
        } catch(Exception e) {
            logger.error("acquireLock:", e);
            if(null != lockedId) {
                // The node is deleted so that it does not sit in the queue and block other waiters
                // for the rest of the session.
                releaseLock(lockedId);
            }
            cb.exceptionCaught(e);
        }
    }
    
    public void releaseLock(String lockedId) {
        // The loop repeats only on connection loss. Any other exception, including the node
        // already being gone, is logged and ends the attempt.
        while(true) {
            try {
                zk.delete(lockedId, -1);
                return;
            } catch(KeeperException.ConnectionLossException e) {
                // 连接断开时删除未必执行，重连后再删；会话过期时节点随之删除
                logger.error("releaseLock:", e);
            } catch(Exception e) {
                logger.error("releaseLock:", e);
                return;
            }
        }
    }
    
    private void ensureNode(String path) throws KeeperException, InterruptedException {
        // The exists-then-create sequence can race with other creators. The swallowed
        // NodeExistsException lets every racer proceed.
        if(null == zk.exists(path, false)) {
            try {
                zk.create(path, EMPTY, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch(KeeperException.NodeExistsException e) {
                // 其他竞争者刚刚创建了
            }
        }
    }
    
    private void checkLock(final String resPath, final String lockedId, final LockCallback cb, boolean first)
            throws KeeperException, InterruptedException {
        // Strips the resource path and slash, e.g. "/locks/db/lock-0000000003" becomes
        // "lock-0000000003", to match getChildren names.
        String nodeName = lockedId.substring(resPath.length() + 1);
        while(true) {
            List<String> children = zk.getChildren(resPath, false);
            // Every child shares the prefix, so sorting by name orders by sequence number.
            Collections.sort(children);
            int index = children.indexOf(nodeName);
            if(index < 0) {
                // 节点已被releaseLock删除（放弃等待），不再通知
                logger.debug("lock node {} is gone", lockedId);
                return;
            }
            if(index == 0) {
                cb.lockAcquired(lockedId);
                return;
            }
            // first ensures lockBlocked is reported once per acquisition, even across repeated
            // watch firings.
            if(first) {
                cb.lockBlocked(lockedId);
                first = false;
            }
            Watcher watcher = new Watcher() {
                public void process(WatchedEvent event) {
                    // Session events carry type None. Only expiry is reported; a disconnect does
                    // not trigger a re-check.
                    if(event.getType().equals(Watcher.Event.EventType.None)) {
                        if(event.getState().equals(Watcher.Event.KeeperState.Expired)) {
                            cb.exceptionCaught(new KeeperException.SessionExpiredException());
                        }
                        return;
                    }
                    try {
                        checkLock(resPath, lockedId, cb, false);
                    } catch(Exception e) {
                        logger.error("process:", e);
                        releaseLock(lockedId);
                        cb.exceptionCaught(e);
                    }
                }
            };
            try {
                // 用getData而不用exists监视：节点不存在时getData不会留下监视
                zk.getData(resPath + "/" + children.get(index - 1), watcher, null);
                return;
            } catch(KeeperException.NoNodeException e) {
                // 前一个节点刚好被删除，重新检查
            }
        }
    }
}
