// Stand-in for AsyncWeb's HttpCodecFactory, written for this project's callers.
package org.apache.asyncweb.common.codec;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.asyncweb.common.DefaultHttpRequest;
import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpResponse;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.HttpVersion;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Decodes HTTP/1.x requests (body by Content-Length, no chunked bodies) into
 * DefaultHttpRequest, and encodes an HttpResponse as status line, headers and
 * body (adding Content-Length on the wire when the response has none).
 */
public class HttpCodecFactory implements ProtocolCodecFactory {
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final int MAX_HEADER_SIZE = 64 * 1024;
	private static final String CONTINUED = HttpCodecFactory.class.getName() + ".continued";

	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
				throws Exception {
			while (in.hasRemaining() && (in.get(in.position()) == '\r' || in.get(in.position()) == '\n')) {
				in.get(); // blank lines between requests
			}
			int start = in.position();
			int end = -1; // just past the empty line ending the header
			for (int i = start; i < in.limit() && end < 0; i++) {
				if (in.get(i) == '\n' && i + 1 < in.limit()) {
					if (in.get(i + 1) == '\n') {
						end = i + 2;
					} else if (in.get(i + 1) == '\r' && i + 2 < in.limit() && in.get(i + 2) == '\n') {
						end = i + 3;
					}
				}
			}
			if (end < 0) {
				if (in.remaining() > MAX_HEADER_SIZE) {
					throw new ProtocolDecoderException("request header too large");
				}
				return false;
			}
			byte[] head = new byte[end - start];
			in.get(head);
			DefaultHttpRequest req = parseHead(new String(head, LATIN1).split("\r?\n"));

			int length = 0;
			String contentLength = req.getHeader("Content-Length");
			try {
				length = contentLength == null ? 0 : Integer.parseInt(contentLength.trim());
			} catch (NumberFormatException e) {
				length = -1;
			}
			if (length < 0) {
				throw new ProtocolDecoderException("bad Content-Length: " + contentLength);
			}
			if (in.remaining() < length) {
				if (req.requiresContinuationResponse() && session.getAttribute(CONTINUED) == null) {
					session.setAttribute(CONTINUED, Boolean.TRUE);
					session.write(IoBuffer.wrap("HTTP/1.1 100 Continue\r\n\r\n".getBytes(LATIN1)));
				}
				in.position(start);
				return false; // wait for the rest of the body
			}
			session.removeAttribute(CONTINUED);
			byte[] body = new byte[length];
			in.get(body);
			req.setContent(IoBuffer.wrap(body));
			req.normalize();
			out.write(req);
			return true;
		}
	};

	private static DefaultHttpRequest parseHead(String[] lines) throws ProtocolDecoderException {
		DefaultHttpRequest req = new DefaultHttpRequest();
		String[] parts = lines[0].split(" ");
		HttpVersion version = null;
		for (HttpVersion v : HttpVersion.values()) {
			if (parts.length == 3 && v.toString().equalsIgnoreCase(parts[2])) {
				version = v;
			}
		}
		try {
			req.setMethod(HttpMethod.valueOf(parts[0]));
			req.setRequestUri(new URI(parts[1]));
		} catch (Exception e) {
			version = null;
		}
		if (version == null) {
			throw new ProtocolDecoderException("bad request line: " + lines[0]);
		}
		req.setProtocolVersion(version);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				req.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		// AsyncWeb's decoder reads chunked request bodies, but this stub rejects any request with
		// a Transfer-Encoding header.
		if (req.containsHeader("Transfer-Encoding")) {
			throw new ProtocolDecoderException("Transfer-Encoding (chunked) request bodies are not supported");
		}
		return req;
	}

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
				throws Exception {
			HttpResponse resp = (HttpResponse) message;
			HttpResponseStatus status = resp.getStatus() == null ? HttpResponseStatus.OK : resp.getStatus();
			// a duplicate, so a shared (constant) response can be sent again
			IoBuffer content = resp.getContent() == null ? IoBuffer.allocate(0) : resp.getContent().duplicate();
			StringBuilder sb = new StringBuilder("HTTP/1.1 ");
			sb.append(status.getCode()).append(' ').append(status.getDescription()).append("\r\n");
			for (Map.Entry<String, List<String>> e : resp.getHeaders().entrySet()) {
				for (String value : e.getValue()) {
					sb.append(e.getKey()).append(": ").append(value).append("\r\n");
				}
			}
			if (!resp.containsHeader("Content-Length")) {
				sb.append("Content-Length: ").append(content.remaining()).append("\r\n");
			}
			byte[] head = sb.append("\r\n").toString().getBytes("UTF-8");
			IoBuffer buf = IoBuffer.allocate(head.length + content.remaining());
			buf.put(head).put(content).flip();
			out.write(buf);
		}
	};

	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
