/*
 * Checks the request-to-bean transformers on requests that the asyncweb codec decodes from raw
 * HTTP text, as req() builds them. Q is filled from query parameters by KVDecoder, and T from a
 * TLV body by BeanTLVDecoder. The dispatch transformers pick a delegate by path code and content
 * type, while the wrapper transformers chain around url to enforce required fields and add
 * properties.
 */
package com.mellario.http.transformer;

import static org.junit.Assert.*;

import com.mellario.bean.Required;
import com.mellario.bean.kv.KVDecoder;
import com.mellario.bean.kv.annotation.KeyValueAttribute;
import com.mellario.bean.tlv.annotation.TLVAttribute;
import com.mellario.bean.tlv.decode.decoders.BeanTLVDecoder;
import com.mellario.http.request.DefaultHttpRequestExt;
import com.mellario.util.DefaultPropertiesSupport;
import java.nio.*;
import java.util.Arrays;
import org.apache.asyncweb.common.MutableHttpRequest;
import org.apache.asyncweb.common.codec.HttpCodecFactory;
import org.apache.commons.beanutils.DynaBean;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class TransformersTest {
	public static class Q {
		@Required @KeyValueAttribute(key = "id") String id;
		/**
		 * Stays -1 when the query has no n.
		 */
		@KeyValueAttribute(key = "n") int n = -1;
	}

	public static class T {
		@TLVAttribute(tag = 1) int i;
		@TLVAttribute(tag = 2) String s;
		@TLVAttribute(tag = 3) byte[] b;
		@TLVAttribute(tag = 4) T t;
	}

	UrlencodedTransformer url = new UrlencodedTransformer();
	TLVTransformer tlv = new TLVTransformer();
	{
		url.setDecoder(new KVDecoder(Q.class));
		tlv.setDecoder(new BeanTLVDecoder());
		tlv.setTargetType(T.class);
	}

	// as HttpInbound hands a request on
	static DefaultHttpRequestExt req(String head, byte... body) throws Exception {
		ProtocolCodecSession s = new ProtocolCodecSession();
		// Adds the protocol to the first line and ends the head: "POST /t\nContent-Length: 5"
		// becomes "POST /t HTTP/1.1\nContent-Length: 5\n\n".
		byte[] h = (head + "\n\n").replaceFirst("\n", " HTTP/1.1\n").getBytes();
		// The buffer starts at 9 bytes and grows as needed; the decoded request lands in the
		// session's output queue.
		new HttpCodecFactory().getDecoder(s).decode(s, IoBuffer.allocate(9).setAutoExpand(true).put(h).put(body).flip(), s.getDecoderOutput());
		return new DefaultHttpRequestExt((MutableHttpRequest) s.getDecoderOutputQueue().poll());
	}

	/**
	 * Writes each tag and value pair as a 4-byte tag, a 4-byte length and then the value bytes,
	 * big-endian by ByteBuffer default; tlv(1, {3}) gives 9 bytes. The 99-byte buffer bounds the
	 * total size.
	 */
	static byte[] tlv(Object... p) {
		ByteBuffer b = ByteBuffer.allocate(99);
		for (int k = 0; k < p.length; k += 2) {
			byte[] v = (byte[]) p[k + 1];
			b.putInt((Integer) p[k]).putInt(v.length).put(v);
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	public void urlencoded() throws Exception {
		Q q = (Q) url.transform(req("GET /q?id=x&n=42"));
		assertEquals("x", q.id);
		assertEquals(42, q.n);
		assertEquals(-1, ((Q) url.transform(req("GET /q?id=y"))).n);
	}

	@Test
	public void tlv() throws Exception {
		// Bytes {1, 0} read big-endian give 256. Tag 9 is not in T and must be skipped, and tag 4
		// nests a T whose i is 3.
		byte[] body = tlv(1, new byte[] {1, 0}, 9, new byte[] {5}, 2, "hi".getBytes(), 3, new byte[] {7}, 4, tlv(1, new byte[] {3}));
		T t = (T) tlv.transform(req("POST /t\nContent-Length: " + body.length, body));
		assertEquals(256, t.i);
		assertEquals("hi", t.s);
		assertArrayEquals(new byte[] {7}, t.b);
		assertEquals(3, t.t.i);
		assertNull(tlv.transform(req("GET /t")));
		// Raising Content-Length to 2 over a one-byte body makes the decoder read past its end.
		DefaultHttpRequestExt r = req("POST /t\nContent-Length: 1", "x".getBytes());
		r.setHeader("Content-Length", "2");
		assertThrows(BufferUnderflowException.class, () -> tlv.transform(r));
	}

	@Test
	public void dispatchOnCodeThenContentType() throws Exception {
		ContentTypeDispatchTransformer ct = new ContentTypeDispatchTransformer();
		ct.addTransformer("x/tlv", tlv);
		CodeDispatchTransformer code = new CodeDispatchTransformer();
		code.addTransformer("q", ct);
		// The code is q from the path, not the /z in the query; Content-Length 10 is 4 + 4 + 2 for
		// tlv(2, "hi").
		assertEquals("hi", ((T) code.transform(req("POST /a/q?p=/z\nContent-Type: x/tlv\nContent-Length: 10", tlv(2, "hi".getBytes())))).s);
		// No transformer is registered for code z, and the request for q with no Content-Type has
		// no default yet, so both give null.
		assertNull(code.transform(req("GET /a/z")));
		assertNull(code.transform(req("GET /a/q?id=x")));
		ct.setDefaultTransformer(url);
		assertEquals("x", ((Q) code.transform(req("GET /a/q?id=x"))).id);
	}

	@Test
	public void checkSetConstantCopyChained() throws Exception {
		// The chain is c, then k, then check, then url. c copies property s and stores the request
		// under r, k sets k to K, and check enforces @Required.
		CheckRequiredTransformer check = new CheckRequiredTransformer();
		check.setImpl(url);
		SetConstantPropertyTransformer k = new SetConstantPropertyTransformer();
		k.setImpl(check);
		k.setPropertyName("k");
		k.setPropertyValue("K");
		CopyRequestPropertyTransformer c = new CopyRequestPropertyTransformer();
		c.setImpl(k);
		c.setCopyedProperties(Arrays.asList("s"));
		c.setPropertyHttpRequest("r");
		DefaultHttpRequestExt r = req("GET /q?id=x");
		r.setProperty("s", "v");
		DynaBean d = (DynaBean) c.transform(r);
		assertEquals("K", d.get("k"));
		assertEquals("v", d.get("s"));
		assertSame(r, d.get("r"));
		assertThrows(IllegalArgumentException.class, () -> c.transform(req("GET /q?n=1")));
		DefaultPropertiesSupport p = new DefaultPropertiesSupport();
		// Even a bean from another delegate gets the copied and request properties.
		c.setImpl(x -> p);
		assertSame(p, c.transform(r));
		assertEquals("v", p.getProperty("s"));
		assertSame(r, p.getProperty("r"));
	}
}
