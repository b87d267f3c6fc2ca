/*
 * Checks by reflection that every field marked Required, in the bean's class and each superclass
 * below Object, holds a non-null value. It stops at the first null, and a null bean passes.
 */
package com.mellario.bean;

import java.lang.reflect.Field;

public class BeanUtils {

    private BeanUtils() {
    }

    /**
     * walks the fields of the bean's class and its superclasses, and throws
     * IllegalArgumentException naming the first field marked {@link Required}
     * whose value is null.
     */
    public static void checkRequired(Object bean) {
        if (null == bean) {
            return;
        }
        Class<?> cls = bean.getClass();
        // getDeclaredFields is called on each level, so private fields of superclasses are checked
        // too.
        while (null != cls && Object.class != cls) {
            for (Field field : cls.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Required.class)) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    // field.get boxes primitives, which are never null, so Required on a primitive
                    // field never fails.
                    value = field.get(bean);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("can not read required field ["
                            + cls.getName() + "." + field.getName() + "]", e);
                }
                if (null == value) {
                    throw new IllegalArgumentException("missing required field ["
                            + cls.getName() + "." + field.getName() + "]");
                }
            }
            cls = cls.getSuperclass();
        }
    }
}
