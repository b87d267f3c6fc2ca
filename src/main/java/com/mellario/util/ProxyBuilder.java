/*
 * Hands out a proxy for an interface before its implementation exists and forwards calls to
 * whatever implementation is set later. All proxies from one builder share one handler and one
 * reference, so setImpl retargets them all, and calls made before it throw NullPointerException.
 */
package com.mellario.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 用于生成代理对象的Helper类。
 * 代理对象可以在真正的实现类被设置前生成并返回。
 * 调用setImpl()设置实现后，调用才被转发给实现；在此之前调用会抛出NullPointerException
 */
public class ProxyBuilder<T> {
    /**
     * Atomic so that an implementation set on one thread is visible to calls on other threads.
     */
    private AtomicReference<T> ref = new AtomicReference<T>();

    private Class<T> intf;

    private class Handler implements InvocationHandler {

        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {

            T impl = ref.get();
            if (null != impl) {
                try {
                    return method.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so callers see the implementation's own
                    // exception.
                    throw e.getTargetException();
                }
            } else {
                throw new NullPointerException();
            }
        }
    }

    private Handler handler = new Handler();

    public ProxyBuilder(Class<T> intf) {
        this.intf = intf;
    }

    public T buildProxy() {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { intf }, handler);
    }

    public void setImpl(T impl) {
        ref.set(impl);
    }
}
