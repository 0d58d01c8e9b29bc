package cz.pelsatra.android.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/**
 * Makes an implementation of an interface whose calls run on an executor. The calls return at
 * once, so the interface's methods must return nothing.
 */
public final class ExecutorProxy {

    private ExecutorProxy() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(final T target, Class<T> iface, final Executor executor) {
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    // equals, hashCode and toString are answered at once on the caller's thread.
                    String name = method.getName();
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    }
                    if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return String.valueOf(target);
                }
                method.setAccessible(true);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(target, args);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        } catch (InvocationTargetException e) {
                            // Thrown on the executor's thread, as a direct call would have thrown.
                            throw new RuntimeException(e.getCause());
                        }
                    }
                });
                return null;
            }
        });
    }
}
