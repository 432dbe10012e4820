package com.inet.helpdesk.plugin;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

/**
 * AbstractAction implementation. This class is not designed to used for external use.
 */
public class LazyAction extends AbstractAction implements PropertyChangeListener {

    /**
     * Shared with every LazyAction made for the same action class, so enabled state and execution
     * are common to all of them.
     */
    private ActionImplProxy actionImpl;

    /**
     * Create the action for a ActionProxy.
     * @param actionImpl the action load dynamically
     * @param text the text to display
     */
    LazyAction( ActionImplProxy actionImpl, String text ) {
        super( text );
        this.actionImpl = actionImpl;
        // Receives values the proxy mirrors from the real action.
        actionImpl.addPropertyChangeListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent ev ) {
        // May create the real action first; a creation failure surfaces as an Error.
        actionImpl.actionPerformed( ev );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        putValue( evt.getPropertyName(), evt.getNewValue() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        return actionImpl.isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        actionImpl.setEnabled( enabled );
    }

    /**
     * Create the implementation action if not created yet.
     */
    public void checkActionImpl() {
        actionImpl.checkActionImpl();
    }

}
