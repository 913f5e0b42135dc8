// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: reflection helpers.
package unnamed;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ReflectionUtils {
    /** The value of the named field, declared on the target's class or a superclass. */
    static Object getField(Object target, String name) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Whether the caller runs inside an Application's onCreate (too early to start the SDK). */
    static boolean isApplicationClass() throws ClassNotFoundException {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if ("onCreate".equals(frame.getMethodName())
                    && Application.class.isAssignableFrom(Class.forName(frame.getClassName(), false,
                    ReflectionUtils.class.getClassLoader()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the named method, declared on the target's class or a superclass, that takes
     * parameterCount parameters (args.length when null).
     */
    static Object invokeMethod(Object target, String name, Integer parameterCount, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        int count = parameterCount != null ? parameterCount : args.length;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == count) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
