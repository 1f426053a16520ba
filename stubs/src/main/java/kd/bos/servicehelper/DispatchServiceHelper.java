package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the host platform's micro-service dispatcher: calls the service class
 * kd.[app].[cloud].mservice.[service] and fails loudly for a service nobody wrote.
 */
public class DispatchServiceHelper {

    /**
     * The call runs in-process by reflection, reaching the first public method whose name and
     * argument count match; nothing is dispatched remotely.
     */
    public static Object invokeBizService(String app, String cloud, String service, String method, Object... args) {
        String name = "kd." + app + "." + cloud + ".mservice." + service;
        try {
            Object target = Class.forName(name).getDeclaredConstructor().newInstance();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalStateException("service " + name + " has no method " + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + name, e);
        }
    }
}
