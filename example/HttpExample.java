/*
 * Wires an HTTP listener to an event bus. The inbound server hands each request to a reactor. The
 * reactor's transformer decodes the url-encoded parameters with a KVDecoder for Hello and carries
 * the request and its session along as properties. The reactor's closure then fires the result as
 * a "hello" event, and the greeter actor passes it to Greeter.greet, which writes a text/plain
 * reply on the session. The property names must agree across the wiring: "ioSession" is set by the
 * inbound, copied by the transformer and read in greet, and "request" likewise.
 */
import com.mellario.bean.kv.KVDecoder;
import com.mellario.bean.kv.annotation.KeyValueAttribute;
import com.mellario.ebus.DefaultEventBus;
import com.mellario.ebus.actors.DefaultEventActor;
import com.mellario.http.HttpInbound;
import com.mellario.http.reactor.DecodeToBeanReactor;
import com.mellario.http.response.DefaultHttpResponseBuilder;
import com.mellario.http.response.DefaultHttpResponseSender;
import com.mellario.http.response.DefaultResponseSource;
import com.mellario.http.transformer.CopyRequestPropertyTransformer;
import com.mellario.http.transformer.UrlencodedTransformer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.commons.beanutils.DynaBean;
import org.apache.mina.core.session.IoSession;

/** An HTTP service on 127.0.0.1 that answers GET /hello?name=... with a greeting. */
public class HttpExample {

    /** the request's parameters, decoded */
    public static class Hello {
        /**
         * KVDecoder fills this from the first value of the name parameter, so ?name=a&name=b gives
         * "a". The field stays null when the query has no name.
         */
        @KeyValueAttribute(key = "name")
        private String name;

        public String getName() {
            return name;
        }
    }

    /** answers a decoded request on the actor's thread */
    public static class Greeter {
        public void greet(DynaBean bean) {
            // getBytes uses the platform default charset. The length at 43 is taken from this
            // array rather than the string, so it stays right for non-ASCII names.
            byte[] body = ("Hello, " + bean.get("name") + "!\n").getBytes();
            DefaultResponseSource source = new DefaultResponseSource();
            source.setStatus(HttpResponseStatus.OK);
            source.setContentType("text/plain");
            source.setContent(new ByteArrayInputStream(body));
            source.setContentLength(body.length);
            // These property names must match setPropertyIoSession, setCopyedProperties and
            // setPropertyHttpRequest in main.
            new DefaultHttpResponseSender().sendResponse((IoSession) bean.get("ioSession"),
                    new DefaultHttpResponseBuilder().build((HttpRequest) bean.get("request"), source));
        }
    }

    public static void main(String[] args) throws Exception {
        // The variable is final so the lambda at 63 can capture it. The reactor closure, the actor
        // and the inbound must all share this one bus.
        final DefaultEventBus eventBus = new DefaultEventBus();

        // request -> Hello, carrying the request and its session along
        UrlencodedTransformer urlencoded = new UrlencodedTransformer();
        urlencoded.setDecoder(new KVDecoder(Hello.class));
        CopyRequestPropertyTransformer transformer = new CopyRequestPropertyTransformer();
        transformer.setImpl(urlencoded);
        transformer.setCopyedProperties(Arrays.asList("ioSession"));
        transformer.setPropertyHttpRequest("request");

        // the reactor fires each decoded request on the "hello" event
        DecodeToBeanReactor reactor = new DecodeToBeanReactor();
        reactor.setReqTransformer(transformer);
        // fireEvent only queues the call on each observer's executor, so the request thread does
        // not run greet itself.
        reactor.setBeanClosure(bean -> eventBus.fireEvent("hello", bean));

        // an actor observes "hello" and calls Greeter.greet
        DefaultEventActor greeter = new DefaultEventActor(eventBus, "greeter");
        greeter.setEvent("hello");
        greeter.setTarget(new Greeter());
        greeter.setMethod("greet");
        // The actor is started before the inbound because DefaultEventBus.fireEvent silently drops
        // an event that has no observer list yet.
        greeter.start();

        HttpInbound inbound = new HttpInbound();
        inbound.setAcceptIp("127.0.0.1");
        // A non-numeric first argument throws NumberFormatException before anything listens.
        inbound.setAcceptPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        inbound.setEventBus(eventBus);
        inbound.setPropertyIoSession("ioSession");
        inbound.setReactor(reactor);
        inbound.start();
        System.out.println("listening on 127.0.0.1:" + inbound.getAcceptPort());
    }
}
