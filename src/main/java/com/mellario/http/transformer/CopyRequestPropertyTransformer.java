/*
 * Wraps another transformer and adds request data to the bean it returns: the request itself is
 * stored under a configured property name, and each listed request property is copied onto the
 * bean. A bean that implements MutablePropertyable takes these through its own setProperty. Any
 * other bean may first be wrapped in a lazy dyna bean and is then set through reflection, with
 * failures only logged. A null bean from the inner transformer makes the result null.
 */
package com.mellario.http.transformer;

import com.mellario.http.HttpRequestTransformer;
import com.mellario.util.DynaBeanUtils;
import com.mellario.util.MutablePropertyable;
import com.mellario.util.Propertyable;
import com.mellario.util.PropertyableUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyRequestPropertyTransformer implements HttpRequestTransformer {

    private static final Logger logger = LoggerFactory.getLogger(CopyRequestPropertyTransformer.class);

    private HttpRequestTransformer impl;
    /**
     * Stays null until setCopyedProperties is called, and transform iterates over it, so it must
     * be set first.
     */
    private String[] copyedProperties;
    private String propertyHttpRequest;
    private boolean useLazyBean = true;

    public boolean isUseLazyBean() {
        return useLazyBean;
    }

    public void setUseLazyBean(boolean useLazyBean) {
        this.useLazyBean = useLazyBean;
    }

    public String getPropertyHttpRequest() {

        return propertyHttpRequest;
    }

    public void setPropertyHttpRequest(String propertyHttpRequest) {
        this.propertyHttpRequest = propertyHttpRequest;
    }

    public void setImpl(HttpRequestTransformer impl) {
        this.impl = impl;
    }

    public void setCopyedProperties(List<String> propertyNames) {

        // The names are copied into a new array, so later changes to the list passed in are not
        // seen.
        copyedProperties = propertyNames.toArray(new String[] {});
    }

    public List<String> getCopyedProperties() {

        return Arrays.asList(copyedProperties);
    }

    @Override
    public Object transform(HttpRequest request) {
        Object bean = impl.transform(request);
        if (null == bean) {
            return null;
        }
        if (bean instanceof MutablePropertyable) {
            // The request is stored after the copy, so it replaces a copied property with the same
            // name.
            PropertyableUtils.copyProperties((Propertyable) request, (MutablePropertyable) bean, copyedProperties);
            ((MutablePropertyable) bean).setProperty(propertyHttpRequest, request);
        } else {

            if (useLazyBean) {
                // The wrapper can replace the bean produced by impl, and it is what gets filled
                // and returned.
                bean = DynaBeanUtils.wrapLazyDynaBean(bean);
            }
            try {
                PropertyUtils.setProperty(bean, propertyHttpRequest, request);
            } catch (IllegalAccessException e) {
                logger.error("copy property:", e);
            } catch (InvocationTargetException e) {
                logger.error("copy property:", e);
            } catch (NoSuchMethodException e) {
                logger.error("copy property:", e);
            }

            Propertyable propertyable = (Propertyable) request;

            if (null != propertyable) {
                for (String name : copyedProperties) {
                    try {
                        // Each name is set on its own, so a failure is logged and the remaining
                        // properties are still copied.
                        PropertyUtils.setProperty(bean, name, propertyable.getProperty(name));
                    } catch (IllegalAccessException e) {
                        logger.error("copy property:", e);
                    } catch (InvocationTargetException e) {
                        logger.error("copy property:", e);
                    } catch (NoSuchMethodException e) {
                        logger.error("copy property:", e);
                    }
                }
            }
        }
        return bean;
    }

}
