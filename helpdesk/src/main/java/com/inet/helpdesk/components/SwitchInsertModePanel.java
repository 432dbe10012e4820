/*
 * Lets a field switch between its own component from DbFieldValues, plus an optional extra
 * component, and a free text field limited to 75 characters. The button shows "<" in list mode and
 * ">" in text mode. Whether compo is visible is the mode state that actionPerformed, getValue and
 * isNotEmpty read. Each switch, text edit and combo selection is passed on to the outer listener.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FixLengthDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class SwitchInsertModePanel extends JPanel implements ActionListener,
                                                    DocumentListener {

	private static final long serialVersionUID = 1L;

	public static final String COMMAND_SWITCH = "COMMAND_SWITCH";

	private JTextField textEingabe;
	private JComponent compo, additional;
	private DbFieldValues dbFeld;
	private JButton switchButton;
	/**
	 * Outer listener; may be null, in which case nothing is forwarded.
	 */
	private ActionListener superAcl;

	/**
	 * One event reused for every text or selection change; it carries COMMAND_SWITCH, so the outer
	 * listener gets the same command as for a switch.
	 */
	private ActionEvent oneEvent = new ActionEvent( this, 0, COMMAND_SWITCH );

	public SwitchInsertModePanel ( DbFieldValues dbFeld, JComponent additional,
	                               ActionListener acl ) {
		super( new GridBagLayout() );
		this.superAcl = acl;
		this.dbFeld = dbFeld;
		this.additional = additional;
		this.compo = dbFeld.getRightComponent();
		boolean switchState = false;
		// A text field component is made read-only. If the data provider has no valid items, the
		// panel starts in text mode. Any other component type always starts in list mode.
		if ( compo instanceof JTextField ) {
			( (JTextField) compo ).setEditable( false );
			if ( dbFeld.getDataProvider().getCountOfValidItems() == 0 ) {
				switchState = true;
			}
		}
		compo.setVisible( !switchState );
		// the choice of an entry is reported like a text change
		if ( compo instanceof JComboBox ) {
			( (JComboBox) compo ).addActionListener( evt -> postChange() );
		}
		// 0
		add( compo, new GridBagConstraints( 0, 0, 1, 1, 0.5, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
		                0, 0, 0, 0 ), 0, 0 ) );
		// 1
		if ( additional != null )
		{
			// Column 1 of the grid: compo is 0, the button 2 and the text field 3;
			// setAdditionalComponent reuses this cell.
			add( additional, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.5,
			        GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0,
			                0, 0, 0 ), 0, 0 ) );
			additional.setVisible( !switchState );
		}
		// 2
		switchButton = new JButton( "<" );
		switchButton.setActionCommand( COMMAND_SWITCH );
		switchButton.setName( COMMAND_SWITCH );
		// With no valid items the button shows ">" and has no listener, so the panel can never
		// switch back.
		if ( switchState ) {
			switchButton.setText( ">" );
			switchButton.setEnabled( false );
		} else {
			switchButton.addActionListener( this );
		}
		add( switchButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.5,
		        GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0,
		                0, 0, 0 ), 0, 0 ) );
		// 3
		textEingabe = new JTextField( new FixLengthDocument(75), null, 0);
		textEingabe.setName("textInput");
		textEingabe.setVisible( switchState );
		textEingabe.getDocument().addDocumentListener( this );
		add( textEingabe, new GridBagConstraints( 3, 0, 1, 1, 0.5, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
		                0, 0, 0, 0 ), 0, 0 ) );
	}

	@Override
    public void actionPerformed ( ActionEvent evt ) {
		// Toggles on compo's visibility and then forwards the event in both directions, so the
		// outer listener can re-validate.
		if ( COMMAND_SWITCH.equals( evt.getActionCommand() ) ) {
			if ( compo.isVisible() ) {
				compo.setVisible( false );
				if ( additional != null )
					additional.setVisible( false );
				switchButton.setText( ">" );
				textEingabe.setVisible( true );
				textEingabe.requestFocus();
			} else {
				compo.setVisible( true );
				if ( additional != null )
					additional.setVisible( true );
				switchButton.setText( "<" );
				textEingabe.setVisible( false );
			}
			if ( superAcl != null )
				superAcl.actionPerformed( evt );
		}
	}

	public boolean isNotEmpty () {
		// In text mode, input of at most one character after trimming counts as empty, e.g. " a "
		// gives false. In list mode an entry must be chosen.
		if ( !compo.isVisible()
		        && textEingabe.getText().trim().length() <= 1 )
			return false;
		return !compo.isVisible() || dbFeld.getValue() != null;
	}

	/**
	 * Liefert den Wert der sichtbaren Komponente. Im Texteingabemodus wird ein
	 * passender Eintrag der ComboBox oder sonst der eingegebene Text geliefert.
	 * 
	 * @return Object
	 */
	public Object getValue () {
		// List mode returns the field's value. Text mode first looks for a combo item equal to the
		// text ignoring case, e.g. typed "open" returns the item shown as "Open"; otherwise it
		// returns the raw text.
		if ( compo.isVisible() ) {
            return dbFeld.getValue();
		}
		String text = textEingabe.getText();
		if ( compo instanceof JComboBox ) {
			JComboBox cob = (JComboBox) compo;
			for ( int i = 0; i < cob.getItemCount(); i++ ) {
				if ( text.equalsIgnoreCase( cob.getItemAt( i ).toString() ) ) {
					return cob.getItemAt( i );
				}
			}
		}
		return text;
	}

	private void postChange () {
		if ( superAcl != null )
			superAcl.actionPerformed( oneEvent );
	}

	@Override
    public void insertUpdate ( DocumentEvent e ) {
		postChange();
	}

	@Override
    public void removeUpdate ( DocumentEvent e ) {
		postChange();
	}

	@Override
    public void changedUpdate ( DocumentEvent e ) {
		postChange();
	}

	/**
	 * Replaces the column-1 component; its visibility follows compo, so it shows only in list
	 * mode.
	 */
	public void setAdditionalComponent ( JComponent personalButton ) {
		if ( additional != null ) {
			remove( additional );
		}
		this.additional = personalButton;
		add( personalButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.5,
		        GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0,
		                0, 0, 0 ), 0, 0 ) );
		personalButton.setVisible( compo.isVisible() );
	}

}
