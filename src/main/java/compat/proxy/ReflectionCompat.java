package compat.proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Helpers for reflective dynamic proxies that forward calls to an object,
 * resolving each method again through the target's class loader.
 */
public abstract class ReflectionCompat {

    /**
     * Creates a dynamic proxy that implements the provided interface type.
     *
     * @param type    interface to implement
     * @param handler invocation handler that will back the proxy
     * @param <T>     interface type
     * @return proxy instance or {@code null} if {@code handler} is {@code null}
     */
    public static <T> T createProxy(Class<T> type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        Class<?>[] interfaces = new Class<?>[]{type};
        // The proxy class is defined in this class's loader, so `type` must be visible from it.
        // Otherwise newProxyInstance throws IllegalArgumentException.
        ClassLoader loader = ReflectionCompat.class.getClassLoader();
        Object proxy = Proxy.newProxyInstance(loader, interfaces, handler);
        return type.cast(proxy);
    }

    /**
     * Returns an {@link InvocationHandler} that forwards reflective calls to an existing object,
     * or {@code null} if {@code target} is {@code null}.
     */
    public static InvocationHandler handlerFor(Object target) {
        if (target == null) {
            return null;
        }
        return new DelegatingHandler(target);
    }

    /**
     * Looks up the method with the same name and parameter types on the class of the same name
     * loaded by the given class loader.
     */
    public static Method resolveMethod(Method origin, ClassLoader loader)
            throws ClassNotFoundException, NoSuchMethodException {
        // The declaring class is reloaded by name through the given loader (initialize=true, so
        // static initializers run). Invoking the resulting Method on an object of that loader's
        // class then passes the receiver check even when the proxied interface came from another
        // loader.
        Class<?> owner = Class.forName(origin.getDeclaringClass().getName(), true, loader);
        Class<?>[] parameterTypes = origin.getParameterTypes();
        // getDeclaredMethod sees only methods declared directly on that class, not inherited ones.
        // Anything else raises NoSuchMethodException.
        return owner.getDeclaredMethod(origin.getName(), parameterTypes);
    }

    /**
     * The release "user" build type, and any other value, counts as non-debug.
     */
    private static boolean isDebugBuild() {
        String buildType = Build.TYPE;
        return "eng".equals(buildType) || "userdebug".equals(buildType);
    }

    // The ":dev" variant of an item only counts on eng/userdebug builds.
    public static boolean containsWithDev(Collection<String> values, String item) {
        return values.contains(item) || (isDebugBuild() && values.contains(item + ":dev"));
    }

    private static class DelegatingHandler implements InvocationHandler {
        private final Object target;

        DelegatingHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Methods are resolved per call through the target's own loader, not the proxy's.
            ClassLoader loader = target.getClass().getClassLoader();
            try {
                Method resolved = resolveMethod(method, loader);
                // There is no setAccessible call, so a non-public method fails with
                // IllegalAccessException and is wrapped below.
                return resolved.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrow the target's own exception so callers see it unwrapped, as if the call
                // were direct.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                // Lookup failures become unchecked because proxy methods cannot declare these
                // checked exceptions.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }
}
