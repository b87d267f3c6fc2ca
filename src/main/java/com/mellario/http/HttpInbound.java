/*
 * Runs a MINA NIO HTTP listener. start() builds an acceptor with an HTTP codec filter, binds it,
 * retries on BindException, and can register it as a JMX MBean; stop() disposes it and unregisters
 * the bean. The inner handler wraps each decoded request in a DefaultHttpRequestExt, copies
 * configured IoSession properties into it and attaches the session itself. It then fires an
 * EventBus event and calls the HttpReactor, each only if one is configured. The handler reads the
 * outer fields at every callback, so later setter calls affect later sessions; the bind address
 * and port are read only in start().
 */
package com.mellario.http;

import com.mellario.ebus.EventBus;
import com.mellario.http.request.DefaultHttpRequestExt;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.asyncweb.common.MutableHttpRequest;
import org.apache.asyncweb.common.codec.HttpCodecFactory;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoServiceStatistics;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.integration.jmx.IoServiceMBean;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpInbound {
    private static final Logger logger = LoggerFactory
            .getLogger(HttpInbound.class);

    /**
     * Up to 20 bind attempts, 30 seconds apart, so start() can block for 19 × 30 s = 9.5 minutes
     * before it gives up.
     */
    private static final int MAX_RETRY = 20;
    private static final long RETRY_TIMEOUT = 30000;

    /**
     * Session attribute that counts the requests seen on a session while multiTransaction is off;
     * if it is absent, no request has arrived yet.
     */
    private static final String REQUEST_RECVD = "request.received";

    /**
     * One instance serves every session of the acceptor and shares the outer fields.
     */
    private final class InnerHandler implements IoHandler {

        /**
         * IOExceptions are not logged, but every exception closes the session.
         */
        public void exceptionCaught(IoSession session, Throwable cause)
                throws Exception {
            if (!(cause instanceof IOException)) {
                logger.error("exceptionCaught: ", cause);
            }
            // in any case, just close the session
            session.close();
        }

        public void messageReceived(IoSession session, Object message)
                throws Exception {

            // The cast relies on the codec filter added in start() producing MutableHttpRequest
            // messages.
            DefaultHttpRequestExt req = new DefaultHttpRequestExt(
                    (MutableHttpRequest) message);

            // unless multiTransaction is set, only the first request of a session is handled
            if (!multiTransaction) {
                // The first request stores 1. Each later request on the same session raises the
                // count, is logged and is dropped without an event or reactor call; for example, a
                // third request moves the count from 2 to 3.
                Integer count = (Integer) session
                        .getAttribute(REQUEST_RECVD);

                if (null != count) {
                    count++;
                    session.setAttribute(REQUEST_RECVD, count);
                    logger.error("session [" + session + "] have mutli-request[" + count + "], just ignore.");
                    return;
                }
                session.setAttribute(REQUEST_RECVD, new Integer(1));
            }
            
            // Each entry maps a request property name to a bean property path read from the
            // IoSession, so "remote" -> "remoteAddress" copies session.getRemoteAddress(). A
            // failing lookup throws and the request is not dispatched.
            for (Map.Entry<String, String> property : copyProperties
                    .entrySet()) {
                req.setProperty(property.getKey(), PropertyUtils
                        .getProperty(session, property.getValue()));
            }

            // put the session to the http request properties
            HttpUtils.setIoSessionToRequest(req, propertyIoSession, session);

            // Event and reactor run independently: either, both or neither may run, with the event
            // first. Both receive the request after the IoSession has been stored under
            // propertyIoSession.
            if (null != eventHttpRequestArrived) {
                eventBus.fireEvent(eventHttpRequestArrived, req);
            }
            if (null != reactor) {
                reactor.onHttpRequest(req);
            }
        }

        public void messageSent(IoSession session, Object message)
                throws Exception {
        }

        /**
         * The close event carries the IoSession itself as its payload.
         */
        public void sessionClosed(IoSession session) throws Exception {
            if (logger.isDebugEnabled()) {
                logger.debug("sessionClosed: [" + session.getId() + "]");
            }
            if (null != eventHttpSessionClosed) {
                eventBus.fireEvent(eventHttpSessionClosed, session);
            }
        }

        public void sessionCreated(IoSession session) throws Exception {
        }

        /**
         * Idle detection is switched on per session only in sessionOpened, and only when idleTime
         * is non-zero; any idle status closes the session.
         */
        public void sessionIdle(IoSession session, IdleStatus status)
                throws Exception {
            if (logger.isInfoEnabled()) {
                logger.info("sessionIdle: " + status + ", for " + idleTime
                        + "seconds, close session[" + session.getId() + "]");
            }
            session.close();
        }

        public void sessionOpened(IoSession session) throws Exception {
            // idleTime is in seconds and counts inactivity in both directions; 0 leaves the
            // session's existing idle setting unchanged.
            if (0 != idleTime) {
                session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
            }
            if (null != eventHttpSessionOpened) {
                eventBus.fireEvent(eventHttpSessionOpened, session);
            }
        }
    }

    /**
     * Non-null only from a successful bind until stop(); start() also uses null as its retry-loop
     * condition.
     */
    private SocketAcceptor acceptor = null;
    private String acceptIp = "0.0.0.0";
    private int acceptPort = 8080;
    private int dumpSaipBytes = 256;
    /**
     * When false, only the first request on each session is dispatched.
     */
    private boolean multiTransaction = false;
    private int idleTime = 0;

    private HttpReactor reactor;
    private EventBus eventBus;
    /**
     * Maps a request property name to an IoSession bean property path; it holds only non-null
     * paths, see setCopyProperties.
     */
    private Map<String, String> copyProperties = new HashMap<String, String>();

    /**
     * EventBus event names; null means the event is not fired. They stay null until set, and their
     * setters throw NullPointerException on null because they trim.
     */
    private String eventHttpRequestArrived;
    private String eventHttpSessionOpened;
    private String eventHttpSessionClosed;

    /**
     * Request property key under which each request carries its IoSession.
     */
    private String propertyIoSession;

    /**
     * JMX ObjectName string; when it is null, no MBean is registered or unregistered.
     */
    private String acceptorMBeanName;

    /**
     * You should sure setAcceptIp()/setAcceptPort() are invoked before start() 
     * 
     * @throws IOException
     */
    public void start() throws IOException {

        // Each attempt builds a fresh acceptor because a failed one is disposed; the loop ends
        // once bind leaves acceptor non-null.
        int retryCount = 0;
        do {
            try {
                acceptor = new NioSocketAcceptor();

                acceptor.getFilterChain().addLast("codec",
                        new ProtocolCodecFilter(new HttpCodecFactory()));
                // Address reuse on the listening socket and on accepted sessions lets a restart
                // rebind a port still in TIME_WAIT.
                acceptor.setReuseAddress(true);
                acceptor.getSessionConfig().setReuseAddress(true);
                // we can define the BUFFER SIZE here
                acceptor.getSessionConfig().setReceiveBufferSize(1024);
                acceptor.getSessionConfig().setSendBufferSize(1024);
                // Disables Nagle so small responses go out without delay.
                acceptor.getSessionConfig().setTcpNoDelay(true);
                // -1 leaves SO_LINGER off, so closing does not block.
                acceptor.getSessionConfig().setSoLinger(-1);
                // Queue of up to 10 × 1024 = 10240 pending connections.
                acceptor.setBacklog(10 * 1024);
                acceptor.setHandler(new InnerHandler());
                // A BindException leads to a retry; other IOExceptions leave start() at once.
                acceptor.bind(new InetSocketAddress(acceptIp, acceptPort));

            } catch (BindException be) {
                logger.warn("start failed : " + be + ", and retry...");
                // Disposing frees the failed acceptor, and null keeps the loop going. When the
                // port is held, attempts 1 to 19 each sleep 30 s, and attempt 20 rethrows without
                // sleeping.
                acceptor.dispose();
                acceptor = null;
                retryCount++;
                if (retryCount >= MAX_RETRY) {
                    throw be;
                }
                // waiting for a while...
                try {
                    // An interrupt only cuts this wait short; the retry loop carries on.
                    Thread.sleep(RETRY_TIMEOUT);
                } catch (InterruptedException ie) {
                    // ignore interrupt...
                }
            } catch (IOException ie) {
                throw ie;
            }
        } while (null == acceptor);

        // Registration is optional: every error is logged, and start() still returns normally with
        // the acceptor bound.
        if (null != acceptorMBeanName) {
            MBeanServer mBeanServer = ManagementFactory
                    .getPlatformMBeanServer();
            IoServiceMBean acceptorMBean = new IoServiceMBean(acceptor);
            try {
                ObjectName acceptorName = new ObjectName(acceptorMBeanName);
                mBeanServer.registerMBean(acceptorMBean, acceptorName);
            } catch (MalformedObjectNameException e) {
                logger.error("enable http inbound jmx", e);
            } catch (NullPointerException e) {
                logger.error("enable http inbound jmx", e);
            } catch (InstanceAlreadyExistsException e) {
                logger.error("enable http inbound jmx", e);
            } catch (MBeanRegistrationException e) {
                logger.error("enable http inbound jmx", e);
            } catch (NotCompliantMBeanException e) {
                logger.error("enable http inbound jmx", e);
            }
        }
    }

    /**
     * A repeated call only clears the reactor again, because acceptor is already null.
     */
    public void stop() {
        if (null != acceptor) {
            acceptor.dispose();
            acceptor = null;
            // If registration had failed, unregistering throws a JMException, which is only
            // logged.
            if (null != acceptorMBeanName) {
                try {
                    ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(acceptorMBeanName));
                } catch (JMException e) {
                    logger.error("stop:", e);
                }
            }
        }

        // The reactor is cleared even when nothing was running, so setReactor must be called again
        // before a restart can dispatch requests.
        reactor = null;
    }

    public void setAcceptPort(int acceptPort) {
        this.acceptPort = acceptPort;
    }

    public void setAcceptIp(String acceptIp) {
        this.acceptIp = acceptIp;
    }

    public void setDumpSaipBytes(int dumpSaipBytes) {
        this.dumpSaipBytes = dumpSaipBytes;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public String getAcceptIp() {
        return acceptIp;
    }

    public int getAcceptPort() {
        return acceptPort;
    }

    public int getDumpSaipBytes() {
        return dumpSaipBytes;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setReactor(HttpReactor reactor) {
        this.reactor = reactor;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public Map<String, String> getCopyProperties() {
        // A read-only view backed by the live map, so later setCopyProperties calls show through
        // it.
        return Collections.unmodifiableMap(copyProperties);
    }

    /**
     * Replaces rather than merges: old entries are cleared and entries with null paths are
     * dropped, so messageReceived never passes a null path to PropertyUtils.
     */
    public void setCopyProperties(Map<String, String> copyProperties) {
        this.copyProperties.clear();
        for (Map.Entry<String, String> entry : copyProperties.entrySet()) {
            if (null != entry.getValue()) {
                this.copyProperties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getEventHttpRequestArrived() {
        return eventHttpRequestArrived;
    }

    public void setEventHttpRequestArrived(String eventHttpRequestArrived) {
        // " arrived " is stored as "arrived".
        this.eventHttpRequestArrived = eventHttpRequestArrived.trim();
    }

    public String getEventHttpSessionOpened() {
        return eventHttpSessionOpened;
    }

    public void setEventHttpSessionOpened(String eventSessionOpend) {
        this.eventHttpSessionOpened = eventSessionOpend.trim();
    }

    public String getEventHttpSessionClosed() {
        return eventHttpSessionClosed;
    }

    public void setEventHttpSessionClosed(String eventSessionClosed) {
        this.eventHttpSessionClosed = eventSessionClosed.trim();
    }

    public String getPropertyIoSession() {
        return propertyIoSession;
    }

    public void setPropertyIoSession(String propertyIoSession) {
        this.propertyIoSession = propertyIoSession;
    }

    public boolean isMultiTransaction() {
        return multiTransaction;
    }

    public void setMultiTransaction(boolean multiTransaction) {
        this.multiTransaction = multiTransaction;
    }

    public String getAcceptorMBeanName() {
        return acceptorMBeanName;
    }

    public void setAcceptorMBeanName(String acceptorMBeanName) {
        this.acceptorMBeanName = acceptorMBeanName;
    }
    
    /**
     * Before start() or after stop(), acceptor is null and this throws NullPointerException.
     */
    public IoServiceStatistics getStatistics() {
        return acceptor.getStatistics();
    }
}
