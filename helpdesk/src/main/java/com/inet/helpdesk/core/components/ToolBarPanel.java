package com.inet.helpdesk.core.components;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * A panel holding the components of a toolbar.
 */
public interface ToolBarPanel {

    /**
     * Add a simple component like a button.
     * @param component will add to the panel
     */
    public void addComponent( Component component );

    /**
     * Add a simple component like a button at the given pos.
     * @param component will add to the panel
     * @param position insert component into the constrained pos.
     */
    public void addComponent( Component component, int position );

    /**
     * Add a component to fixed position.
     * @param component will add to the panel
     * @param constraint the place where the component is added
     */
    public void addComponent( Component component, char constraint );

    /**
     * Add a component to fixed position.
     * @param component will add to the panel
     * @param position insert component into the constrained pos.
     * @param constraint the place where the component is added
     */
    public void addComponent( Component component, int position, char constraint );

    /**
     * Get the button at index posBtn.
     * @param posBtn
     * @return the button at the specified position
     */
    public AbstractButton getButton( int posBtn );
}
