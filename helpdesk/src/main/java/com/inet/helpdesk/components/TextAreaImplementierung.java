package com.inet.helpdesk.components;

import com.inet.helpdesk.db.FixLengthDocument;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

/**
 *
 *         <p>
 * Besteht aus einem ScrollPane in dem eine TextArea enthalten ist. Der Inhalt
 *         wird mit #setText geaendert.
 *         </p>
 *
 */
@SuppressWarnings("serial")
public class TextAreaImplementierung extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private JTextArea                   ta;

	/**
	 * Eine Textarea die Zeilenumbrueche sein selbst macht indem es die Zeilenlaengen beachtet
	 * @param max von FixLengthDocument
	 */
	public TextAreaImplementierung ( int max  ) {
		// A max of zero or less creates a plain JTextArea without a FixLengthDocument.
		super(	max > 0
					? new JTextArea( new FixLengthDocument( max ), null, 0, 0 )
					: new JTextArea(),
	            VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER );
		// The area is taken back from the viewport because it cannot be stored in the field before
		// super returns.
		ta = (JTextArea) getViewport().getView();

		// Word wrapping keeps every line within the view, which is why the horizontal scrollbar is
		// never shown.
		ta.setLineWrap( true );
		ta.setWrapStyleWord( true );
	}

	public void addDocumentListener ( DocumentListener listener ) {
		ta.getDocument().addDocumentListener( listener );
	}

	/**
	 * diese methode entspricht der aus JTextComponent
	 */
    public void setText ( String str ) {
		ta.setText( str );
		try {
			// Moving the caret to 0 scrolls the view back to the start of the new text.
			ta.setCaretPosition( 0 ); // damit es anzeigt, ab den anfang der Zeichenkette
		} catch ( NullPointerException e ) {
			// wenn noch null, dann spielt es auch keine
			// Rolle ob der Cursor veraendert wird
		}
	}



	/**
	 * liefert den Text der TextArea zurück
	 */
	public String getText () {
		return ta.getText();
	}

	/**
	 * setzt alles vorgaenge in der TextArea auf true bzw. false
	 */
	@Override
    public void setEnabled ( boolean state ) {
		super.setEnabled( state );
		ta.setEnabled( state );
	}

	public void setEditable ( boolean state ) {
		ta.setEditable( state );
	}

	public boolean isEditable () {
		return ta.isEditable();
	}

	/**
	 * liefert die JTextArea zurück, welches diesem Container dient
	 *
	 * @return {@link JTextArea}
	 */
	public JTextArea getComponent () {
		return ta;
	}

}
