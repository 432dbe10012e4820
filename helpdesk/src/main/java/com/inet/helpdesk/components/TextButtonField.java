/*
 * Combines a text field (centre) and a button (east) in one panel. The button uses the given icon
 * or, when it is null, the default image. Both children are named after the field, and setEnabled
 * switches them together.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.provider.ResourceCache;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 *         <p>
 * Instanzen dieser Klasse sind eine Zusammansetzung der JTextField und JButton
 *         Klasse
 *         </p>
 *
 */
@SuppressWarnings("serial")
public class TextButtonField extends JPanel{

	private static final long serialVersionUID = 1L;

	private JTextField field;

	private JButton button;

@SuppressWarnings("boxing")
	public TextButtonField ( JTextField field, ImageIcon icon ) {
		this.field = field;
		setLayout( new BorderLayout() );
		add( "Center", field );
		add( "East",
		        button =
		                icon != null
		                            ? new JButton( icon )
		                            : new JButton(
		                                           ResourceCache.getResourceImage("threepoints_16.gif") ) );
		// Names are built from the field's name, so that name must be set before construction;
		// otherwise they end in "null".
		setName( "paneTextButton_" + field.getName() );
		button.setName( "btnTextButton_" + field.getName() );
	}

	public JButton getButton () {
		return this.button;
	}

	public JTextField getField () {
		return this.field;
	}

	@Override
    public void setEnabled ( boolean state ) {
		// The super call is left out, so only the two children change state, not the panel itself.
		button.setEnabled( state );
		field.setEnabled( state );
	}

}
