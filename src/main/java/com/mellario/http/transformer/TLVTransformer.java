/*
 * Decodes a request body in TLV form into a bean of the configured target type, reading exactly
 * the number of bytes the Content-Length header gives. A missing or unparsable header is logged
 * and counted as 0. A length of 0 or less yields null, and a body shorter than the header's length
 * raises BufferUnderflowException.
 */
package com.mellario.http.transformer;

import com.mellario.bean.tlv.decode.decoders.BeanTLVDecoder;
import com.mellario.http.HttpRequestTransformer;
import com.mellario.util.ByteUtils;

import java.nio.BufferUnderflowException;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLVTransformer implements HttpRequestTransformer {

    private static final Logger logger = LoggerFactory.getLogger(TLVTransformer.class);
    private BeanTLVDecoder decoder;
    private Class<?> targetType;
    private int dumpBytes = 1024;

    public Class<?> getTargetType() {
        return targetType;
    }

    public void setTargetType(Class<?> targetType) {
        this.targetType = targetType;
    }

    public BeanTLVDecoder getDecoder() {
        return decoder;
    }

    public void setDecoder(BeanTLVDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public Object transform(HttpRequest request) {
        int contentLength = 0;
        try {
            String value = request.getHeader("Content-Length");
            contentLength = Integer.parseInt(value);
        } catch (Exception e) {

            logger.error("transform", e);
        }

        if (contentLength > 0) {

            IoBuffer content = request.getContent();
            if (contentLength > content.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] bytes = new byte[contentLength];
            // Reads from the buffer's current position and moves it forward by contentLength; for
            // a length of 10 with 15 bytes remaining, the last 5 bytes stay unread.
            content.get(bytes);
            if (logger.isDebugEnabled()) {
                logger.debug("decode TLV's raw bytes -->");
                logger.debug(ByteUtils.bytesAsHexString(bytes, dumpBytes));
            }
            // Each call creates a new decode context for targetType and passes it to the decoder
            // with the byte count and the array.
            return decoder.decode(contentLength, bytes,decoder.getDecodeContextFactory().createDecodeContext(targetType, null));
        } else {
            return null;
        }

    }

    public int getDumpBytes() {
        return dumpBytes;
    }

    public void setDumpBytes(int dumpBytes) {
        this.dumpBytes = dumpBytes;
    }

}
