/*
 * Sends a text message through an in-VM ActiveMQ queue to a TextMessageJMSListener and expects a
 * decoded Order at the dispatch; a bytes message must dispatch nothing.
 */
package com.mellario.jms;

import static org.junit.Assert.*;

import com.mellario.bean.kv.KVDecoder;
import com.mellario.bean.kv.annotation.KeyValueAttribute;
import java.util.*;
import java.util.concurrent.*;
import javax.jms.*;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class TextMessageJMSListenerTest {
    public static class Order {
        @KeyValueAttribute(key = "id") int id;
        @KeyValueAttribute(key = "item") String item;
    }

    @Test
    public void textGoesToDispatchAsBeanOthersAreIgnored() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        TextMessageJMSListener l = new TextMessageJMSListener();
        l.setDecoder(new KVDecoder(Order.class));
        // "id=7&item=pen" becomes {id=[7], item=[pen]}; each pair needs an = with text after it,
        // or indexing fails.
        l.setStr2kv(s -> {
            Map<String, List<String>> kv = new HashMap<>();
            for (String p : s.split("&")) kv.put(p.split("=")[0], Arrays.asList(p.split("=")[1]));
            return kv;
        });
        l.setMessageDispatch(got::add);
        Connection c = new ActiveMQConnectionFactory("vm://jms11?broker.persistent=false&broker.useJmx=false").createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination q = s.createQueue("orders");
            s.createConsumer(q).setMessageListener(l);
            c.start();
            MessageProducer p = s.createProducer(q);
            p.send(s.createTextMessage("id=7&item=pen"));
            // KVDecoder turns the text 7 into the int field.
            Order o = (Order) got.poll(10, TimeUnit.SECONDS);
            assertEquals(7, o.id);
            assertEquals("pen", o.item);
            // Called directly on the test thread, so the check right after it needs no waiting.
            l.onMessage(s.createBytesMessage());
            assertTrue(got.isEmpty());
        } finally {
            c.close();
        }
    }
}
