// Stand-in for the platform's class loading helpers, written from the program's calls; not the maker's code.
package com.inet.classloader;

/**
 * Class loading helpers.
 */
public class LoaderUtils {

    /**
     * Loads a class with the class loader of the caller, falling back to the context class loader.
     * @param <T> the expected type
     * @param className the name of the class
     * @param caller the object whose class loader is asked first
     * @return the class
     * @throws ClassNotFoundException if no loader finds it
     */
    @SuppressWarnings( "unchecked" )
    public static <T> Class<T> classForName( String className, Object caller ) throws ClassNotFoundException {
        ClassLoader loader = caller == null ? null : ( caller instanceof Class ? (Class<?>)caller : caller.getClass() ).getClassLoader();
        try {
            return (Class<T>)Class.forName( className, true, loader != null ? loader : getUpdateableClassLoader() );
        } catch( ClassNotFoundException e ) {
            return (Class<T>)Class.forName( className, true, getUpdateableClassLoader() );
        }
    }

    /**
     * @return the class loader that sees the classes of all plugins
     */
    public static ClassLoader getUpdateableClassLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : LoaderUtils.class.getClassLoader();
    }
}
