package com.inet.helpdesk.plugin;

import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The factory that knows how to create classes from a ClassLoader and how to inject available instances into
 * a constructor.
 *
 */
public class InjectingFactory {

    /**
     * Keyed by class name. With a parent set, registrations are forwarded to it.
     */
    private final Map<String, Object> predefinedSingletons = new HashMap<>();

    private InjectingFactory parent;


    /**
     * Register an already created singleton under the given class name. It is returned instead of a new
     * instance and inserted into constructors that require it.
     *
     * @param className the name of the class
     * @param obj the instance
     */
    public void setupSingletonInstance(String className, Object obj) {
        if (parent != null) {
            parent.setupSingletonInstance(className, obj);
            return;
        }
        predefinedSingletons.put(className, obj);
    }

    /**
     * Register an already created singleton under the name of the given type. It is returned instead of a new
     * instance and inserted into constructors that require it.
     *
     * @param interfaceType an interface the instance implements
     * @param obj the instance
     */
    public void setupSingletonInstance(Class<?> interfaceType, Object obj) {
        setupSingletonInstance(interfaceType.getName(), obj);
    }

    /**
     * Register an already created singleton under the name of its class. It is returned instead of a new
     * instance and inserted into constructors that require it.
     *
     * @param obj the instance
     */
    public void setupSingletonInstance(Object obj) {
        if (parent != null) {
            parent.setupSingletonInstance(obj);
            return;
        }
        predefinedSingletons.put(obj.getClass().getName(), obj);
    }

    /**
     * Create an instance of a class and its dependencies.
     *
     * @param className the name of class to instantiate
     * @return the instance
     * @throws InjectException thrown if the injection or the creation process failed
     */
    public Object createAndInjectInstance(String className) throws InjectException {

        try {
            Object value = null;
            if (parent != null) {
                // The parent's singletons take precedence over this factory's own.
                value = parent.predefinedSingletons.get(className);
                if (value != null) {
                    return value;
                }
            }
            value = predefinedSingletons.get(className);
            if (value != null) {
                return value;
            }
            Class<?> c = null;
            try {
                // The context class loader is tried first; the factory's own loader only when it
                // differs, otherwise the lookup failure is final. Loading also runs static
                // initialization.
                c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                if (this.getClass().getClassLoader() == Thread.currentThread().getContextClassLoader()) {
                    throw e;
                } else {
                    c = Class.forName(className, true, this.getClass().getClassLoader());
                }
            }
            // Public constructors only. All are checked before anything is built, so a class with
            // two @Inject constructors fails without creating dependencies.
            Constructor<?>[] constructors = c.getConstructors();
            boolean foundOne = false;
            for (Constructor<?> constructor : constructors) {
                if (constructor.getAnnotation(Inject.class) != null) {
                    if (foundOne) {
                        throw new IllegalArgumentException("Cannot instantiate illegal class with two or more @Inject annotations: " + className);
                    } else {
                        foundOne = true;
                    }
                }
            }
            for (Constructor<?> constructor : constructors) {
                if (constructor.getAnnotation(Inject.class) != null) {
                    Class<?>[] params = constructor.getParameterTypes();
                    Object[] paramObjs = new Object[params.length];
                    for (int i = 0; i < params.length; i++) {
                        // Each parameter is resolved by its type's class name, recursively; an
                        // interface or abstract type works only when registered as a singleton.
                        paramObjs[i] = createAndInjectInstance(params[i].getName());
                    }
                    Object newInstance = constructor.newInstance(paramObjs);
                    // A @Singleton class is registered under its runtime class name, so later
                    // requests for that name reuse this instance.
                    checkForSingleton(newInstance);
                    return newInstance;
                }
            }
            // Without @Inject a public no-argument constructor is needed.
            Object newInstance = c.newInstance();
            checkForSingleton(newInstance);
            return newInstance;
        } catch (ClassNotFoundException e) {
            throw new InjectException(e);
        } catch (IllegalArgumentException e) {
            throw new InjectException(e);
        } catch (InstantiationException e) {
            throw new InjectException(e);
        } catch (IllegalAccessException e) {
            throw new InjectException(e);
        } catch (InvocationTargetException e) {
            throw new InjectException(e);
        }
    }

    private void checkForSingleton(Object obj) {
        if (obj == null) {
            return;
        }
        if (obj.getClass().getAnnotation( Singleton.class ) != null) {
            setupSingletonInstance(obj);
        }
    }

    /**
     * Set the parent factory instance. This factory will use the <code>singletons</code> of the parent.
     *
     * @param parent the parent factory
     */
    public void setParent( InjectingFactory parent ) {
        // Not set by default; without a parent only this factory's singletons are used.
        this.parent = parent;
    }

}
