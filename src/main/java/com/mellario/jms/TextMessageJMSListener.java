/*
 * Turns JMS text messages into objects and hands each one to a dispatch closure. The text goes
 * through str2kv into a map from keys to string lists, decoder turns that map into an object, and
 * messageDispatch.execute receives the result. All three collaborators must be set before messages
 * arrive, or a NullPointerException escapes to the JMS provider. Non-text messages are silently
 * ignored.
 */
package com.mellario.jms;

import com.mellario.bean.kv.KVDecoder;
import com.mellario.util.Transformer;

import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * for convert onMessage to execute
 */
public class TextMessageJMSListener implements MessageListener {
    private static final Logger         logger = LoggerFactory.getLogger (TextMessageJMSListener.class);

    /**
     * Turns the key/value map produced by str2kv into the object that is dispatched.
     */
    private KVDecoder                   decoder;
    private Transformer<String, Map<String, List<String>>> str2kv;
    private Closure                     messageDispatch;

    public Closure          getMessageDispatch () {
        return messageDispatch;
    }
    public void             setMessageDispatch (Closure messageDispatch) {
        this.messageDispatch = messageDispatch;
    }
    public KVDecoder        getDecoder () {
        return decoder;
    }
    public void             setDecoder (KVDecoder decoder) {
        this.decoder = decoder;
    }
    public Transformer<String, Map<String, List<String>>> getStr2kv () {
        return str2kv;
    }
    public void             setStr2kv (Transformer<String, Map<String, List<String>>> str2kv) {
        this.str2kv = str2kv;
    }

    @SuppressWarnings("unchecked")
    public void             onMessage (Message msg) {
        if (msg instanceof TextMessage) {
            try {
                // str2kv runs first and its map feeds decoder. Only JMSException from getText is
                // caught. Runtime exceptions from either transform or from the closure propagate
                // to the caller of onMessage.
                Object message = decoder.transform(str2kv.transform(((TextMessage)msg).getText ()));
                // Logs every decoded object at info level through its toString.
                logger.info ("onMessage:" + message);
                messageDispatch.execute (message);
            } catch (JMSException e) {
                logger.error ("onMessage:", e);
            }
        }
    }
}
