/*
 * Makes a container its own focus cycle root and installs a layout-based traversal policy. When
 * forward or backward focus traversal lands on a text field whose direct parent is a PopupComp,
 * that field's whole text is selected, so typing replaces it.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.popup.PopupComp;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;

public class PopupFocusBehaviourFix
{
    public static void setFocusBehaviour( Container component)
    {
        // As cycle root, the container's traversal goes through the policy set below.
        component.setFocusCycleRoot( true );
        component.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
         {
            @Override
            public Component getComponentAfter(Container aContainer, Component aComponent)
            {
                Component result = super.getComponentAfter(aContainer, aComponent);
                // Only text fields directly inside a PopupComp are changed; every other result is
                // returned as the superclass chose it.
                if(result instanceof JTextField && result.getParent() instanceof PopupComp)
                {
                    ((JTextField)result).selectAll();
                }
                return result;
            }
            @Override
            public Component getComponentBefore(Container aContainer, Component aComponent)
            {
                Component result = super.getComponentBefore(aContainer, aComponent);
                if(result instanceof JTextField && result.getParent() instanceof PopupComp)
                {
                    ((JTextField)result).selectAll();
                }
                return result;
            }
        });
    }
}
