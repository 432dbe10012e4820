package com.inet.helpdesk.plugin;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Proxy for content delayed initialization. This class is not designed to used for external use.
 */
public class ActionImplProxy extends AbstractAction implements PropertyChangeListener {

    private Action                 realAction;
    private final String           className;
    private final InjectingFactory factory;

    /**
     * Create a proxy representation.
     * 
     * @param factory the instance factory
     * @param className the name of the real action
     */
    ActionImplProxy( InjectingFactory factory, String className ) {
        this.factory = factory;
        this.className = className;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent ev ) {
        // The real action is created on the first invocation, not when the proxy is built.
        checkActionImpl();
        realAction.actionPerformed( ev );
    }

    /**
     * Create the implementation action if not created yet.
     */
    public void checkActionImpl() {
        if( realAction == null ) {
            try {
                realAction = (Action)factory.createAndInjectInstance( className );
                realAction.addPropertyChangeListener( this );
            } catch( Exception ex ) {
                // Any creation failure, including a result that is not an Action, is rethrown as
                // an Error that keeps the original cause, so handlers catching Exception do not
                // see it.
                NoClassDefFoundError error = new NoClassDefFoundError( className );
                error.initCause( ex );
                throw error;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // Until the real action exists, the proxy's own flag answers.
        return realAction != null ? realAction.isEnabled() : super.isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        if( realAction != null ) {
            realAction.setEnabled( enabled );
        } else {
            super.setEnabled( enabled );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Mirrors the real action's property changes into this proxy, which in turn notifies its
        // own listeners.
        putValue( evt.getPropertyName(), evt.getNewValue() );
    }

}
