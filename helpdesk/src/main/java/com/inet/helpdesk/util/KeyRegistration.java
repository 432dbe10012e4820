package com.inet.helpdesk.util;

import javax.swing.JComponent;

/**
 * A target for key strokes registered on a component.
 */
public interface KeyRegistration {

	/**
	 * @return the component on which the key strokes are registered
	 */
	public JComponent getRegistrationComponent();
}
