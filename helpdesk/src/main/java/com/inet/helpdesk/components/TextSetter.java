/*
 * Puts a full text into a field later on the event thread and selects the completed tail. The
 * listener is detached during the change, so the change does not notify it.
 */
package com.inet.helpdesk.components;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * <p>
 * Es werden neuer Text in die Textbox eingefuegt und ein Bereich selektiert
 * </p>
 */
public class TextSetter implements Runnable {

	String all, firstPart;

	JTextField tf;

	DocumentListener dl;

	public TextSetter ( String all, String firstPart, JTextField tf,
	                    DocumentListener dl ) {
		this.all = all;
		this.firstPart = firstPart;
		this.tf = tf;
		this.dl = dl;
		SwingUtilities.invokeLater( this );
	}

	@Override
    public void run () {
		tf.getDocument().removeDocumentListener( dl );
		tf.setText( all );
		// Selects the part after firstPart, e.g. all "Berlin" with firstPart "Ber" selects "lin";
		// with equal lengths nothing is selected.
		if ( firstPart.length() < all.length() )
			tf.select( firstPart.length(), all.length() );
		tf.getDocument().addDocumentListener( dl );
	}

}
