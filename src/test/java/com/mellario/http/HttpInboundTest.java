/*
 * Starts an HttpInbound on a free loopback port with various reactors, then checks through raw
 * sockets what comes back and which events reach the bus. on() subscribes a queue to a bus event,
 * and start() wires the bus, the session property, the copied remote address, the idle time and
 * the reactor before starting. Other tests drive the response builders, DecodeToBeanReactor and
 * the HttpUtils Range parsing directly, without a server.
 */
package com.mellario.http;

import static org.junit.Assert.*;

import com.mellario.ebus.DefaultEventBus;
import com.mellario.ebus.actors.DefaultEventActor;
import com.mellario.http.closure.HttpReactorAdapter;
import com.mellario.http.reactor.*;
import com.mellario.http.request.DefaultHttpRequestExt;
import com.mellario.http.response.*;
import com.mellario.util.DefaultPropertiesSupport;
import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import javax.management.ObjectName;
import org.apache.asyncweb.common.*;
import org.apache.commons.beanutils.DynaBean;
import org.apache.mina.core.session.IoSession;
import org.junit.*;

public class HttpInboundTest {
	DefaultEventBus bus = new DefaultEventBus();
	HttpInbound in = new HttpInbound();
	int port;

	/**
	 * The actor calls the queue's put method with each payload posted on the event.
	 */
	BlockingQueue<Object> on(String event) {
		DefaultEventActor a = new DefaultEventActor(bus, event);
		BlockingQueue<Object> q = new LinkedBlockingQueue<>();
		a.setEvent(event);
		a.setTarget(q);
		a.setMethod("put");
		a.start();
		return q;
	}

	Object next(BlockingQueue<Object> q) throws InterruptedException {
		// Returns null after five seconds, so the caller's assertion or cast fails instead of
		// hanging.
		return q.poll(5, TimeUnit.SECONDS);
	}

	void start(HttpReactor r, int idle) throws Exception {
		// Binding port 0 yields a free port, which is released again so the inbound can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		in.setAcceptIp("127.0.0.1");
		in.setAcceptPort(port);
		in.setEventBus(bus);
		// The session is stored under request property s, where
		// HttpUtils.getIoSessionFromRequest("s", req) finds it.
		in.setPropertyIoSession("s");
		// Copies the session's remoteAddress into request property remote, as the first test
		// checks.
		in.setCopyProperties(Collections.singletonMap("remote", "remoteAddress"));
		in.setIdleTime(idle);
		in.setReactor(r);
		in.start();
	}

	// the whole reply, up to the server closing the connection
	String talk(String req) throws Exception {
		// readAllBytes returns only once the server closes the connection; the five-second socket
		// timeout turns a hang into a failure.
		try (Socket c = new Socket("127.0.0.1", port)) {
			c.setSoTimeout(5000);
			c.getOutputStream().write(req.getBytes());
			return new String(c.getInputStream().readAllBytes());
		}
	}

	@After
	public void stop() {
		in.stop();
	}

	@Test
	public void inboundHandsOnFirstRequestFiresEventsClosesIdleAndReleasesPort() throws Exception {
		BlockingQueue<Object> reqs = new LinkedBlockingQueue<>(), opened = on("o"), arrived = on("a"), closed = on("c");
		in.setEventHttpSessionOpened("o");
		in.setEventHttpRequestArrived("a");
		in.setEventHttpSessionClosed("c");
		String mbean = "com.mellario:type=HttpInboundTest";
		in.setAcceptorMBeanName(mbean);
		// The reactor only collects requests and writes nothing, so the reply is empty and the
		// connection ends through the one-unit idle time.
		start(reqs::add, 1);
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(mbean)));

		// Two requests are pipelined on one connection. Without multi-transaction, only /1 reaches
		// the reactor, and reqs is empty afterwards.
		assertEquals("", talk("GET /1 HTTP/1.1\r\n\r\nGET /2 HTTP/1.1\r\n\r\n"));
		DefaultHttpRequestExt req = (DefaultHttpRequestExt) next(reqs);
		IoSession session = (IoSession) next(opened);
		assertEquals("/1", req.getRequestUri().toString());
		// The same request object goes to the reactor and to the arrived event.
		assertSame(req, next(arrived));
		assertSame(session, HttpUtils.getIoSessionFromRequest("s", req));
		assertEquals(session.getRemoteAddress(), req.getProperty("remote"));
		assertSame(session, next(closed));
		assertTrue(reqs.isEmpty());

		in.stop();
		// Retries the bind every 10 ms and rethrows on the 101st BindException; a successful bind
		// breaks out of the loop at once.
		for (int i = 0;; Thread.sleep(10)) { // the port is let go a moment later
			try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
				break;
			} catch (BindException e) {
				if (++i > 100) throw e;
			}
		}
	}

	@Test
	public void builtResponsesKeepTheConnectionForMoreTransactions() throws Exception {
		// The adapter takes the request from bean property req, which the decode transformer below
		// sets.
		HttpReactorAdapter adapter = new HttpReactorAdapter();
		adapter.setHttpRequestProperty("req");
		adapter.setImpl(q -> {
			// The body is the path, so /a gives two bytes: Content-Length 2 and range bytes 0-1/2.
			byte[] b = q.getRequestUri().getPath().getBytes();
			DefaultResponseSource src = new DefaultResponseSource();
			src.setStatus(HttpResponseStatus.OK);
			src.setContentType("text/plain");
			src.setContent(new ByteArrayInputStream(b));
			src.setContentLength(b.length);
			src.setContentRange(HttpUtils.genContentRange(0, b.length - 1, b.length));
			// A fixed Date value keeps the expected text exact.
			src.setDate("D");
			new DefaultHttpResponseSender().sendResponse(HttpUtils.getIoSessionFromRequest("s", q),
					new DefaultHttpResponseBuilder().build(q, src));
		});
		DecodeToBeanReactor decode = new DecodeToBeanReactor();
		decode.setReqTransformer(q -> {
			DefaultPropertiesSupport bean = new DefaultPropertiesSupport();
			bean.setProperty("req", q);
			return bean;
		});
		decode.setBeanClosure(adapter);
		// Lets both pipelined requests be answered on one connection.
		in.setMultiTransaction(true);
		start(decode, 1);

		// The expected headers are in name order, not in the order they were set.
		String one = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nContent-Range: bytes 0-1/2\r\nContent-Type: text/plain\r\nDate: D\r\n\r\n/";
		assertEquals(one + "a" + one + "b", talk("GET /a HTTP/1.1\r\n\r\nGET /b HTTP/1.1\r\n\r\n"));
		// A source with nothing set yields no headers, and build takes a null request.
		assertEquals(Collections.emptyMap(), new DefaultHttpResponseBuilder().build(null, new DefaultResponseSource()).getHeaders());
	}

	@Test
	public void builtResponseClosesTheContent() {
		boolean[] closed = {false};
		DefaultResponseSource src = new DefaultResponseSource();
		// The stream records its close, so the test proves that build closes the content itself.
		src.setContent(new ByteArrayInputStream(new byte[1]) {
			public void close() {
				closed[0] = true;
			}
		});
		new DefaultHttpResponseBuilder().build(null, src);
		assertTrue(closed[0]);
	}

	@Test
	public void sendbackAnswers200NobodyClosesAndRecordsTheRequest() throws Exception {
		// Runs after the sendback reactor and posts a DynaBean on rec, copying request property
		// remote.
		RawRequestRecorder recorder = new RawRequestRecorder();
		recorder.setEventBus(bus);
		recorder.setEventRecordRequest("rec");
		recorder.setCopyedProperties(new String[] { "remote" });
		SendbackResponseReactor r = new SendbackResponseReactor();
		r.setPropertyIoSession("s");
		r.setResponseBuilder(new ConstantResponseBuilder(ConstantResponse.get200NobodyResponse()));
		r.setResponseSender(new DefaultHttpResponseSender());
		r.setNextReactor(recorder);
		BlockingQueue<Object> rec = on("rec");
		start(r, 0);

		// The bean holds parameters and headers as the text of their maps, with each value held in
		// a list.
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n", talk("POST /r?x=1 HTTP/1.1\r\nContent-Length: 2\r\n\r\nhi"));
		DynaBean bean = (DynaBean) next(rec);
		assertEquals("/r?x=1", bean.get("requestUri"));
		assertEquals("{x=[1]}", bean.get("parameters"));
		assertEquals("{Content-Length=[2]}", bean.get("headers"));
		assertNotNull(bean.get("remote"));
		assertNotNull(bean.get("createTime"));
	}

	@Test
	public void request2BeanFiresBeansAndAnswersBadRequests() throws Exception {
		DefaultRequest2BeanReactor r = new DefaultRequest2BeanReactor();
		r.setEventBus(bus);
		// Returns a map only when parameter ev exists, and null marks a bad request. Bean property
		// ev names the event, so {ev=hi} is posted on event hi.
		r.setTransformer(q -> q.containsParameter("ev") ? Collections.singletonMap("ev", q.getParameter("ev")) : null);
		r.setEventPropertyReqbean("ev");
		r.setEventBadRequest("bad");
		r.setCopyedPropertiesOnBadRequest(Arrays.asList("remote"));
		r.setPropertyIoSession("s");
		r.setOnErrorResponseBuilder(new ConstantResponseBuilder(ConstantResponse.get200NobodyResponse()));
		r.setOnErrorResponseSender(new DefaultHttpResponseSender());
		BlockingQueue<Object> hi = on("hi"), bad = on("bad");
		start(r, 0);

		try (Socket c = new Socket("127.0.0.1", port)) {
			c.getOutputStream().write("GET /?ev=hi HTTP/1.1\r\n\r\n".getBytes());
			assertEquals(Collections.singletonMap("ev", "hi"), next(hi));
		}
		// A request without ev gets the error response and posts a bean on bad.
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n", talk("GET /x?n=1 HTTP/1.1\r\n\r\n"));
		DynaBean b = (DynaBean) next(bad);
		assertEquals("/x?n=1", b.get("requestUri"));
		assertEquals("{n=[1]}", b.get("parameters"));
		assertNotNull(b.get("remote"));
		assertNotNull(b.get("createTime"));
	}

	@Test
	public void undecodableRequestsGoToTheErrorHandler() {
		List<Object> got = new ArrayList<>();
		DecodeToBeanReactor r = new DecodeToBeanReactor();
		// Beans and errors collect in the same list, so only the count and identity of the entries
		// show which path ran.
		r.setBeanClosure(got::add);
		r.setErrorHandler(got::add);
		HttpRequest req = new DefaultHttpRequestExt();
		// A null result sends the request to the error handler, and so does a thrown exception.
		// With no error handler set, the third call adds nothing and does not throw, giving [req,
		// req].
		r.setReqTransformer(q -> null);
		r.onHttpRequest(req);
		r.setReqTransformer(q -> {
			throw new IllegalStateException("undecodable");
		});
		r.onHttpRequest(req);
		r.setErrorHandler(null);
		r.onHttpRequest(req);
		assertEquals(Arrays.asList(req, req), got);
	}

	@Test
	public void rangeHeader() {
		DefaultHttpRequestExt req = new DefaultHttpRequestExt();
		// A missing Range header, a missing start ("bytes=-9") and a missing end ("bytes=5-") each
		// give -1, while non-numeric text throws.
		assertEquals(-1, HttpUtils.getRequestRangeBegin(req));
		req.setHeader("Range", "bytes=5-9");
		assertEquals(5, HttpUtils.getRequestRangeBegin(req));
		assertEquals(9, HttpUtils.getRequestRangeEnd(req));
		req.setHeader("Range", "bytes=-9");
		assertEquals(-1, HttpUtils.getRequestRangeBegin(req));
		req.setHeader("Range", "bytes=5-");
		assertEquals(-1, HttpUtils.getRequestRangeEnd(req));
		req.setHeader("Range", "bytes=x-9");
		try {
			HttpUtils.getRequestRangeBegin(req);
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
