package com.inet.helpdesk.util;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class RegisterKeyFunctions {

	/**
	 * Add the ESC key stroke to the registration component of the target, that calls the escape action of the target.
	 * 
	 * @param target
	 * @return the registered action
	 */
	public static AbstractAction registerEscape(final EscapeSupport target) {
		JComponent component = target.getRegistrationComponent();

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires the key while any component inside the
		// registration component has focus.
		InputMap inputMap = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Bound without modifiers. A later registration under "escape" on the same component
		// replaces this action.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		ActionMap actionMap = component.getActionMap();
		AbstractAction action = new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent e) {
				target.escape();
			}
		};
		actionMap.put("escape", action);
		return action;

	}

	/**
	 * Add a key stroke to a component, that the target (button) perform the do click action. <br>
	 * This code overrides any previous added key stroke!
	 * 
	 * @param component
	 * @param target
	 * @return the registered action
	 */
    public static AbstractAction registerOkCommand( JComponent component, final AbstractButton target )
    {

        InputMap inputMap = component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        // Enter with the platform menu shortcut modifier (Ctrl on Windows and Linux, Command on
        // macOS), so plain Enter still reaches the focused component.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                "ok_command" );
        ActionMap actionMap = component.getActionMap();
        AbstractAction action = new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed( ActionEvent e )
            {
                // doClick presses the button visibly and fires its action listeners, as a mouse
                // click would.
                target.doClick();
            }
        };
        actionMap.put( "ok_command", action );
        return action;

    }

    /**
     * Add a key stroke to a text component, that moves the focus to the focusableComponent if it is enabled.
     * <br>
     * This code overrides any previous added key stroke!
     * 
     * @param component
     * @param focusableComponent
     * @return the registered action
     */
    public static AbstractAction registerFocusChange( JTextComponent component, final JComponent focusableComponent )
    {

        InputMap inputMap = component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        // Tab with the platform menu shortcut modifier.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                "focus_change" );
        ActionMap actionMap = component.getActionMap();
        AbstractAction action = new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed( ActionEvent e )
            {
                // A disabled target is skipped, and focus stays where it is.
                if( focusableComponent.isEnabled() )
                {
                    focusableComponent.requestFocus();
                }
            }
        };
        actionMap.put( "focus_change", action );
        return action;

    }

}
