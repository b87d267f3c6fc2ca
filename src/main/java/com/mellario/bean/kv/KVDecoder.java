/*
 * Builds a bean from a map of keys to value lists. It creates targetType through its no-argument
 * constructor, then walks that class and its superclasses. Each field annotated KeyValueAttribute
 * is set from the first value under its key, converted to the field's type by commons-beanutils
 * ConvertUtils. Failures are logged, not thrown: no targetType or no usable constructor returns
 * null, and a field that cannot be set keeps its default while the others are still filled.
 */
package com.mellario.bean.kv;

import com.mellario.bean.kv.annotation.KeyValueAttribute;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * decodes a key-value map (e.g. url-encoded parameters) into a new instance of
 * targetType, setting each field marked {@link KeyValueAttribute} from the
 * first value under its key.
 */
public class KVDecoder {

    private static final Logger logger = LoggerFactory.getLogger(KVDecoder.class);

    /**
     * Must be set, through the constructor or the setter, before transform is called.
     */
    private Class<?> targetType;

    public KVDecoder() {
    }

    public KVDecoder(Class<?> targetType) {
        this.targetType = targetType;
    }

    public Class<?> getTargetType() {
        return targetType;
    }

    public void setTargetType(Class<?> targetType) {
        this.targetType = targetType;
    }

    public Object transform(Map<String, List<String>> kv) {
        if (null == targetType) {
            logger.error("transform: missing targetType");
            return null;
        }
        Object bean;
        try {
            bean = targetType.newInstance();
        } catch (InstantiationException e) {
            logger.error("transform:", e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error("transform:", e);
            return null;
        }
        // A null map gives a fresh bean with every field at its default.
        if (null == kv) {
            return bean;
        }

        Class<?> cls = targetType;
        while (null != cls && Object.class != cls) {
            for (Field field : cls.getDeclaredFields()) {
                KeyValueAttribute attr = field.getAnnotation(KeyValueAttribute.class);
                if (null == attr) {
                    continue;
                }
                List<String> values = kv.get(attr.key());
                // A missing or empty list leaves the field untouched. For example, {"age":
                // ["7","9"]} sets an age field from "7" only.
                if (null == values || values.isEmpty()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // The value is converted from text to the field type, e.g. "42" into an int
                    // field becomes 42.
                    field.set(bean, ConvertUtils.convert(values.get(0), field.getType()));
                } catch (IllegalAccessException e) {
                    logger.error("transform:", e);
                } catch (IllegalArgumentException e) {
                    logger.error("transform:", e);
                }
            }
            // Superclass fields are decoded as well, and there is no de-duplication, so a subclass
            // field and a superclass field with the same key are both set.
            cls = cls.getSuperclass();
        }
        return bean;
    }
}
