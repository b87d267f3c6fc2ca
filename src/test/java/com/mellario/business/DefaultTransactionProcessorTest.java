/*
 * Runs one HTTP request path end to end. HttpInbound reads a raw socket request.
 * CopyRequestPropertyTransformer wraps UrlencodedTransformer, which decodes the query into a B
 * bean, and copies the session property "s" across. The processor's service then finds content for
 * the bean through the bean-to-path and path-to-content transformers and builds the response. Each
 * transaction status goes out on the bus as event "st" and lands in the fired queue, so the test
 * checks both the response body and which statuses are fired, or none.
 */
package com.mellario.business;

import static org.junit.Assert.*;

import com.mellario.bean.kv.KVDecoder;
import com.mellario.bean.kv.annotation.KeyValueAttribute;
import com.mellario.content.Content;
import com.mellario.content.impl.DefaultContent;
import com.mellario.content.transformer.*;
import com.mellario.ebus.DefaultEventBus;
import com.mellario.http.*;
import com.mellario.http.response.*;
import com.mellario.http.transformer.*;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.*;
import org.apache.commons.beanutils.DynaBean;
import org.junit.Test;

public class DefaultTransactionProcessorTest {
	/**
	 * Bean the KV decoder fills from the query string; each field takes the parameter named by its
	 * annotation key.
	 */
	public static class B {
		@KeyValueAttribute(key = "id") String id;
		@KeyValueAttribute(key = "n") String n;
		public String getId() { return id; }
		public String getN() { return n; }
	}

	@Test
	public void resultSentAndStatusesFired() throws Exception {
		DefaultContent h = new DefaultContent();
		h.initData("hello".getBytes());
		assertEquals("5d41402abc4b2a76b9719d911017c592", h.getMd5AsString());
		DefaultPath2ContentTransformer p2c = new DefaultPath2ContentTransformer();
		p2c.addContent("/h", h);
		DefaultBean2PathTransformer b2p = new DefaultBean2PathTransformer();
		b2p.setPropertyNames(Arrays.asList("id", "n"));
		// The property order set above makes this row key the id and n values joined, so a bean
		// with id a and n 1 maps to "/h"; a bean with id a alone has no row.
		b2p.addRow("a:1", "/h");
		DefaultBean2ContentTransformer b2c = new DefaultBean2ContentTransformer();
		b2c.setBean2path(b2p);
		b2c.setPath2content(p2c);
		DefaultEventBus bus = new DefaultEventBus();
		BlockingQueue<Object> fired = new LinkedBlockingQueue<>();
		// The observer runs inline on the firing thread (Runnable::run) and calls fired.add with
		// the status.
		bus.registerObserver(Runnable::run, "st", fired, "add");
		DefaultTransactionProcessor p = new DefaultTransactionProcessor() {
			protected TransactionService createService() {
				AbstractTransactionService s = new AbstractTransactionService() {
					Object st;
					public Object transform(Object bean) {
						Content c = (Content) findContent(bean);
						// This must come after findContent, because the row key uses n; stripping
						// n first would make the id=a&n=1 request miss its content.
						removeAllIgnoredProperties(bean);
						// Status choice: found content gives the bean itself (n already removed);
						// id "l" with no content gives the list [1, 2]; anything else gives null.
						// For id=a&n=1 the first case holds, for id=l the second, for id=a alone
						// the third.
						st = c != null ? bean : "l".equals(((DynaBean) bean).get("id")) ? Arrays.asList(1, 2) : null;
						DefaultResponseSource r = new DefaultResponseSource();
						r.setContent(c == null ? null : c.getInputStream());
						return r;
					}

					public Object getTransactionStatus() { return st; }
				};
				s.setBean2content(b2c);
				s.setStatusIgnoredProperties(Arrays.asList("n"));
				return s;
			}
		};
		p.setEventBus(bus);
		p.setEventTransactionStatus("st");
		p.setPropertyIoSession("s");
		p.setPropertyHttpRequest("r");
		p.setResponseBuilder(new DefaultHttpResponseBuilder());
		p.setResponseSender(new DefaultHttpResponseSender());
		UrlencodedTransformer u = new UrlencodedTransformer();
		u.setDecoder(new KVDecoder(B.class));
		CopyRequestPropertyTransformer c = new CopyRequestPropertyTransformer();
		c.setImpl(u);
		c.setCopyedProperties(Arrays.asList("s"));
		c.setPropertyHttpRequest("r");
		HttpInbound in = new HttpInbound();
		// Binding port 0 and closing at once yields a free port number, which HttpInbound then
		// binds itself.
		try (ServerSocket ss = new ServerSocket(0)) {
			in.setAcceptPort(ss.getLocalPort());
		}
		in.setPropertyIoSession("s");
		// Each request object is run through the copying transformer first, so the processor sees
		// the decoded bean with the session property.
		in.setReactor(r -> p.execute(c.transform(r)));
		in.start();
		try {
			assertTrue(get(in, "id=a&n=1").endsWith("\nhello"));
			// The status bean arrives with n removed by the status-ignored properties, although n
			// was used for the lookup.
			assertNull(((DynaBean) fired.poll(5, TimeUnit.SECONDS)).get("n"));
			get(in, "id=l");
			// The test expects a list status to arrive as one event per element, in list order.
			assertEquals(1, fired.poll(5, TimeUnit.SECONDS));
			assertEquals(2, fired.poll(5, TimeUnit.SECONDS));
			get(in, "id=a");
			// For id=a alone no content and no "l" match, so the status is null and nothing is
			// expected to be fired.
			assertTrue(fired.isEmpty());
		} finally {
			in.stop();
		}
	}

	/**
	 * Sends a bare HTTP/1.1 GET ended by "\n\n" and reads until the server closes, returning
	 * headers and body together; the 5 s read timeout makes a silent server fail the test rather
	 * than hang it.
	 */
	static String get(HttpInbound in, String q) throws Exception {
		try (Socket s = new Socket("127.0.0.1", in.getAcceptPort())) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(("GET /t?" + q + " HTTP/1.1\n\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}
}
