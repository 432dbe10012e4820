package com.inet.helpdesk.plugin;

/**
 * A definition of a instance that maybe injected into an class instance.
 *
 */
public class InjectableInstance {

    private String  refName;

    private Object  instance;

    private boolean includeInterfaces;

    /**
     * Create a instance with a definition of the object how to access from reflection.
     *
     * @param instance the instance
     */
    public InjectableInstance( Object instance ) {
        // The instance must not be null: its runtime class name becomes refName, and interfaces
        // are included.
        this.instance = instance;
        this.includeInterfaces = true;
        this.refName = instance.getClass().getName();
    }

    /**
     * Create a instance with a definition of the object how to access from reflection.
     *
     * @param instance the instance
     * @param includeInterfaces true, if all the interface should be involved into the instance definition, fale if not
     */
    public InjectableInstance( Object instance, boolean includeInterfaces ) {
        this.instance = instance;
        // Like the single-argument form, but the caller decides on interfaces.
        this.includeInterfaces = includeInterfaces;
        this.refName = instance.getClass().getName();
    }

    /**
     * Create a instance with the specific reflections name.
     *
     * @param refName the name for reflections
     * @param instance the instance
     */
    public InjectableInstance( String refName, Object instance ) {
        // The only constructor that does not touch the instance, so the name can differ from its
        // class and interfaces are excluded.
        this.instance = instance;
        this.refName = refName;
        this.includeInterfaces = false;
    }

    /**
     * @return the refName
     */
    public String getRefName() {
        return refName;
    }

    /**
     * @return the instance
     */
    public Object getInstance() {
        return instance;
    }

    /**
     * @return the includeInterfaces
     */
    public boolean isIncludeInterfaces() {
        return includeInterfaces;
    }

}
