/*
 * Decodes TLV bytes into beans by reflection. The public decode checks the length against the
 * array. The private decode then creates the context's type, maps tags to fields across its class
 * hierarchy and walks the records, checking each header and length before reading. decodeValue
 * turns a value into UTF-8 text, a copied byte array or a big-endian integer according to the
 * field type. Any other type recurses into decode with a child context whose parent is the current
 * one. Malformed input throws IllegalArgumentException; instantiation and field-setting failures
 * are logged, and a failed instantiation yields null.
 */
package com.mellario.bean.tlv.decode.decoders;

import com.mellario.bean.tlv.annotation.TLVAttribute;
import com.mellario.bean.tlv.decode.DecodeContext;
import com.mellario.bean.tlv.decode.DecodeContextFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * decodes a run of TLV records (4-byte tag, 4-byte length, value; big-endian)
 * into a new instance of the context's type. Each record goes to the field
 * marked {@link TLVAttribute} with the same tag; unknown tags are skipped.
 */
public class BeanTLVDecoder {

    private static final Logger logger = LoggerFactory.getLogger(BeanTLVDecoder.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int HEADER_SIZE = 8;

    /**
     * Replaceable through the setter; it is asked for a context at every nested bean.
     */
    private DecodeContextFactory decodeContextFactory = new DecodeContextFactory();

    public DecodeContextFactory getDecodeContextFactory() {
        return decodeContextFactory;
    }

    public void setDecodeContextFactory(DecodeContextFactory decodeContextFactory) {
        this.decodeContextFactory = decodeContextFactory;
    }

    public Object decode(int length, byte[] bytes, DecodeContext ctx) {
        // length counts bytes from offset 0, so with a 20-byte array and length 12 only the first
        // 12 bytes are read. A negative length or one past the array throws before any parsing.
        if (length < 0 || length > bytes.length) {
            throw new IllegalArgumentException("invalid TLV length " + length
                    + ", bytes available " + bytes.length);
        }
        return decode(bytes, 0, length, ctx);
    }

    private Object decode(byte[] bytes, int offset, int length, DecodeContext ctx) {
        Class<?> type = ctx.getType();
        Object bean;
        try {
            bean = type.newInstance();
        } catch (InstantiationException e) {
            logger.error("decode:", e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error("decode:", e);
            return null;
        }

        Map<Integer, Field> fields = getTaggedFields(type);
        int pos = offset;
        // end is exclusive. Nested calls pass the value's offset and len, so a nested bean can
        // never read beyond its parent record.
        int end = offset + length;
        while (pos < end) {
            // Trailing bytes too few for a header fail here. For example, 3 leftover bytes throw
            // rather than being ignored.
            if (end - pos < HEADER_SIZE) {
                throw new IllegalArgumentException("truncated TLV header at " + pos);
            }
            // Tag and length are 4 bytes each, big-endian, so 00 00 00 07 gives 7. A length of ff
            // ff ff ff casts to -1 and is rejected at 355.
            int tag = (int) toLong(bytes, pos, 4);
            int len = (int) toLong(bytes, pos + 4, 4);
            pos += HEADER_SIZE;
            // Comparing against end - pos avoids the int overflow that pos + len could hit. With
            // pos 8, end 12 and len 10, the record is rejected.
            if (len < 0 || len > end - pos) {
                throw new IllegalArgumentException("invalid length " + len
                        + " for tag " + tag + " at " + (pos - HEADER_SIZE));
            }

            Field field = fields.get(tag);
            if (null == field) {
                if (logger.isDebugEnabled()) {
                    logger.debug("skip unknown tag " + tag + " for " + type.getName());
                }
            } else {
                Object value = decodeValue(field.getType(), bytes, pos, len, ctx);
                try {
                    // A set failure is logged and the record is skipped without aborting the rest
                    // of the decode.
                    field.set(bean, value);
                } catch (IllegalAccessException e) {
                    logger.error("decode:", e);
                } catch (IllegalArgumentException e) {
                    logger.error("decode:", e);
                }
            }
            // pos advances past the value whether or not the tag is known, which is how unknown
            // tags are skipped. A repeated tag is written again, so the last record wins.
            pos += len;
        }
        return bean;
    }

    private Object decodeValue(Class<?> fieldType, byte[] bytes, int offset, int len,
            DecodeContext ctx) {
        if (String.class == fieldType) {
            // A zero-length value gives the empty string.
            return new String(bytes, offset, len, UTF8);
        }
        if (byte[].class == fieldType) {
            byte[] value = new byte[len];
            System.arraycopy(bytes, offset, value, 0, len);
            return value;
        }
        if (int.class == fieldType || Integer.class == fieldType) {
            // The record's bytes are read big-endian and then narrowed. For example, 01 00 gives
            // 256, and a zero-length value gives 0.
            return Integer.valueOf((int) toLong(bytes, offset, len));
        }
        if (long.class == fieldType || Long.class == fieldType) {
            return Long.valueOf(toLong(bytes, offset, len));
        }
        if (short.class == fieldType || Short.class == fieldType) {
            return Short.valueOf((short) toLong(bytes, offset, len));
        }
        if (byte.class == fieldType || Byte.class == fieldType) {
            return Byte.valueOf((byte) toLong(bytes, offset, len));
        }
        // any other type is a nested bean
        return decode(bytes, offset, len,
                decodeContextFactory.createDecodeContext(fieldType, ctx));
    }

    /**
     * Shifts in one byte at a time, masking with 0xff so bytes of 0x80 and above do not
     * sign-extend. For example, {0x01, 0x02} gives 0x0102, which is 258. Beyond 8 bytes, the
     * earliest bytes shift out.
     */
    private static long toLong(byte[] bytes, int offset, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    private static Map<Integer, Field> getTaggedFields(Class<?> type) {
        Map<Integer, Field> fields = new HashMap<Integer, Field>();
        Class<?> cls = type;
        while (null != cls && Object.class != cls) {
            for (Field field : cls.getDeclaredFields()) {
                TLVAttribute attr = field.getAnnotation(TLVAttribute.class);
                // Static fields are skipped because only instance fields receive decoded values.
                if (null == attr || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // The first field seen for a tag wins. The subclass is visited before its
                // superclass, so a subclass field shadows a superclass field with the same tag.
                if (!fields.containsKey(attr.tag())) {
                    // Making the field accessible once here lets field.set in decode write private
                    // fields.
                    field.setAccessible(true);
                    fields.put(attr.tag(), field);
                }
            }
            cls = cls.getSuperclass();
        }
        return fields;
    }
}
