/*
 * Wraps another transformer and sets one fixed string property on each bean it produces, with the
 * name and value taken from configuration. The bean is first wrapped in a lazy dyna bean unless
 * useLazyBean is turned off. Unlike the request-copying transformer, a failed set is logged and
 * rethrown as IllegalArgumentException.
 */
package com.mellario.http.transformer;

import com.mellario.http.HttpRequestTransformer;
import com.mellario.util.DynaBeanUtils;

import java.lang.reflect.InvocationTargetException;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetConstantPropertyTransformer implements HttpRequestTransformer {

    private static final Logger logger = LoggerFactory.getLogger(SetConstantPropertyTransformer.class);

    private HttpRequestTransformer impl;
    private String propertyValue;
    private String propertyName;
    private boolean useLazyBean = true;

    @Override
    public Object transform(HttpRequest request) {
        Object bean = impl.transform(request);
        // A null bean from the inner transformer is passed on as null and nothing is set.
        if (null == bean) {
            return null;
        }
        if (useLazyBean) {
            // With the default of true, the property is set on the wrapper, and the wrapper is
            // returned. When this is off, the bean itself needs a writable property with that
            // name, or NoSuchMethodException ends the call.
            bean = DynaBeanUtils.wrapLazyDynaBean(bean);
        }
        try {
            PropertyUtils.setProperty(bean, propertyName, propertyValue);
        } catch (IllegalAccessException e) {
            logger.error("set const property:", e);
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            logger.error("set const property:", e);
            throw new IllegalArgumentException(e);
        } catch (NoSuchMethodException e) {
            logger.error("set const property:", e);
            throw new IllegalArgumentException(e);
        }
        return bean;
    }

    public void setImpl(HttpRequestTransformer impl) {

        this.impl = impl;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {

        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isUseLazyBean() {
        return useLazyBean;
    }

    public void setUseLazyBean(boolean useLazyBean) {
        this.useLazyBean = useLazyBean;
    }
}
