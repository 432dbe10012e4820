package com.inet.helpdesk.components;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.helpdesk.db.NumberRange;
import com.inet.helpdesk.util.ComponentAdjustment;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.text.Format;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * An easy kit to use one Label with any component in one place.<br>
 * This Box can have an optional field wich is supposed to display dynamic
 * information for the Label. And it can have an optional Button on the left
 * side. There is an easy way to work with <code>TableLayout</code> format.
 * It has a <code>getFormat</code> method.
 */
public class LayoutComponent extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * This blank image is shared by all instances and is the fallback icon for setIcon.
   */
  private static ImageIcon leerImage = ResourceCache.getResourceImage( "leer16x16.gif" );

  private JTextField field;

  private AbstractButton button;

  private JLabel label;

  private JLabel imageLabel;

  private boolean workAsPanel = true;

  private Format format;

  /**
   * Creates a new <code>LayoutComponent</code> with a button, a label and a
   * text field. The button have to have an ActionListener.
   * 
   * @param imageName the image name of the button
   * @param labelText the label text, if Text need a key then have to be register in the
   *          Translation, if the Text is write directly then it will displayed directly
   * @param acCommand the action command of the button
   * @param acl the <code>ActionListener</code> of the button
   */
  public LayoutComponent( String imageName, String labelText, String acCommand, ActionListener acl ) {
    // Left-aligned with no gaps; the strut below provides the only spacing.
    super( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

    add( button = HelpDeskClient.getToolBarImageButton( imageName,
                                                        HelpDeskClient.getTranslation( "Auswahl" ),
                                                        1,
                                                        acCommand,
                                                        acl ) );
    add( Box.createHorizontalStrut( 10 ) );

    // The helper is built without a component and then given its own text field. Only its label
    // goes into this panel; the field is kept for addComponentsToTableLayOut to place.
    DbFieldValues dbf = DbFieldValuesFactory.createDbFieldValues( labelText, (JComponent)null, 1, null );
    dbf.setComponent( 1, dbf.getTextField() );
    add( label = dbf.getJLabel() );
    field = dbf.getTextField();
  }

  /**
   * Creates a new <code>LayoutComponent</code> with special format. The field
   * length is sized for the formatted value 2000.
   * 
   * @param asPanel tells whether the Object should work like an <code>JPanel</code> or like a
   *          transparent Box of a Label an the text field
   * @param instance the current <code>HelpDeskClient</code> object
   */
  public LayoutComponent( boolean asPanel, HelpDeskClient instance ) {
    // With asPanel false, nothing is added to this panel. The label and field must be placed via
    // addComponentsToTableLayOut.
    workAsPanel = asPanel;

    format = HelpDeskClient.getFormatInstance( 12 );
    field = new JFormattedTextField( format );
    field.setName( "Bearbeitungszeit" );
    new RealtimeValidationPopup( instance, field, null );
    FormatInputVerifier inputVerifier = new FormatInputVerifier( instance );
    // The range has a lower bound of 0 and a null upper bound; the verifier is checked when the
    // field loses focus.
    inputVerifier.setRange( new NumberRange( 0, null ) );
    field.setInputVerifier( inputVerifier );

    // The field width is computed from the formatted text of 2000, so it fits values up to that
    // size; longer values still fit in the model but may not be fully visible.
    ComponentAdjustment.setFieldLength( field, format.format( new Integer( 2000 ) ) );
    label = new JLabel( HelpDeskClient.getTranslation( "min" ) + ':' );

    if( workAsPanel ) {
      setLayout( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
      add( label );
      add( Box.createHorizontalStrut( 10 ) );
      add( field );
    }
  }

  /**
   * Creates a new <code>LayoutComponent</code> from tow <code>JComponent</code>s.
   * At least the first parameter should be a <code>TextField</code> to allow
   * access it from the constructor instance, so as a <code>Label</code> as the
   * second parameter. But these are not necessary essential, any JComponent
   * could be used.
   * 
   * @param compo1 any kind of <code>JComponent</code> which will be display in the left
   *          column
   * @param compo2 any kind of <code>JComponent</code> which will be display in the right
   *          column
   */
  public LayoutComponent( JComponent compo1, JComponent compo2 ) {
    // There are three columns: compo1 fills the spare width, a fixed 10 pixel gap follows, and
    // compo2 keeps its preferred width. Cells are addressed as "column,row".
    double cols[] = { TableLayout.FILL, 10, TableLayout.PREFERRED };
    double row[] = { TableLayout.PREFERRED };

    setLayout( new TableLayout( cols, row ) );

    // field is only set when compo1 is a text field; otherwise getField returns null.
    if( compo1 instanceof JTextField ) {
      field = (JTextField)compo1;
    }

    add( compo1, "0,0" );
    add( compo2, "2,0" );
  }

  /**
   * Creates a new <code>LayoutComponent</code> with <code>BorderLayout</code>.
   * At least the first parameter should be a <code>TextField</code> to allow
   * access it from the constructor instance, so as a <code>Label</code> as the
   * second parameter. But these are not necessary essential, any JComponent
   * could be used.
   * 
   * @param compo1 any kind of <code>JComponent</code> which will be display in the left
   *          column
   * @param compo2 any kind of <code>JComponent</code> which will be display in the center,
   *          if it is a <code>JLabel</code> it is used as the label
   * @param intern if it is true, only the first component is placed followed by a spacer,
   *          otherwise the first component is wrapped in such an inner component
   * @see #LayoutComponent(boolean, HelpDeskClient)
   */
  public LayoutComponent( JComponent compo1, JComponent compo2, boolean intern ) {
    setLayout( new BorderLayout() );
    if( compo1 instanceof JTextField ) {
      field = (JTextField)compo1;
    }
    if( compo2 instanceof JLabel ) {
      label = (JLabel)compo2;
    }
    // With intern true, compo2 is never added to the layout; it is only kept as the label when it
    // is a JLabel.
    if( intern ) {
      add( BorderLayout.WEST, compo1 );
      add( BorderLayout.CENTER, Box.createHorizontalStrut( 10 ) );
    } else {
      // The inner component is built with intern true, so the recursion stops after one level.
      // compo1 moves into that inner panel, and field still points to it.
      add( BorderLayout.WEST, new LayoutComponent( compo1, null, true ) );
      add( BorderLayout.CENTER, compo2 );
    }
  }

  /**
   * Creates a new <code>LayoutComponent</code> from a <code>AbstractButton</code>
   *  and a <code>JLabel</code>.Tis components would be placed at the edge
   * of a border layout.
   * 
   * @param lab the Label
   * @param butn the Button
   */
  public LayoutComponent( JLabel lab, AbstractButton butn ) {
    super( new BorderLayout() );
    label = lab;
    add( BorderLayout.WEST, lab );
    add( BorderLayout.CENTER, Box.createHorizontalStrut( 10 ) );
    button = butn;
    add( BorderLayout.EAST, butn );
  }

  /**
   * Creates a new <code>LayoutComponent</code> from a <code>JLabel</code> and
   * an image label.
   * 
   * @param lab the Label
   */
  public LayoutComponent( JLabel lab ) {
    super( new BorderLayout() );
    label = lab;
    add( BorderLayout.WEST, lab );
    add( BorderLayout.CENTER, Box.createHorizontalStrut( 10 ) );
    // Only this constructor creates imageLabel. setIcon and getIcon throw a NullPointerException
    // on instances built any other way.
    add( BorderLayout.EAST, imageLabel = new JLabel( leerImage ) );
  }

  /**
   * Set the text of the Label if a {@link JLabel} was specified or a standard
   * component with a Label
   * 
   * @param newText new text for the Label
   */
  public void setLabelText( String newText ) {
    // label is set only by the constructors that receive or create a JLabel. On the others it is
    // null and this call throws.
    label.setText( newText );
  }

  /**
   * if label was initialized as JLabel then this method would be able to set a image
   * 
   * @param ico set the icon of the JLabel
   */
  public void setIcon( Icon ico ) {
    // A null icon is replaced by the blank placeholder, so the image label never loses its icon.
    imageLabel.setIcon( ico != null ? ico : leerImage );
  }

  /**
   * @return the image Icon from a JLabel if it was initialized as JLabel in the Constructor
   */
  public Icon getIcon() {
    return imageLabel.getIcon();
  }

  /**
   * Simple Method to access the <code>JTextField</code>
   * 
   * @return the <code>JTextField</code> of the <code>LayoutComponent</code> or
   *         {@code null}
   */
  public JTextField getField() {
    return field;
  }

  /**
   * Simple Method to access the <code>Format</code> of the TextField
   * 
   * @return the <code>Format</code> of the <code>LayoutComponent</code> or
   *         {@code null}
   */
  public Format getFormat() {
    return format;
  }

  /**
   * Simple Method to access the <code>JButton</code>
   * 
   * @return the <code>JButton</code> of the <code>LayoutComponent</code> or
   *         {@code null}
   * @see #LayoutComponent(String, String, String, ActionListener)
   */
  public AbstractButton getButton() {
    return button;
  }

  /**
   * Sets the <code>LayoutComponent</code> to the given position of a TableLayout
   * 
   * @param col The column
   * @param row the row
   * @param panel the box to set the <code>LayoutComponent</code>
   * @see #LayoutComponent(boolean, HelpDeskClient)
   */
  public void addComponentsToTableLayOut( int col, int row, JPanel panel ) {
    addComponentsToTableLayOut( col, row, panel, 2 );
  }
  
  /**
   * Sets the <code>LayoutComponent</code> to the given position of a TableLayout
   *
   * @param col The column
   * @param row the row
   * @param panel the box to set the <code>LayoutComponent</code>
   * @param deltaX the distance of the field
   * @see #LayoutComponent(boolean, HelpDeskClient)
   */
  public void addComponentsToTableLayOut( int col, int row, JPanel panel, int deltaX ) {
    if( workAsPanel ) {
      // This also adds any field this panel already holds, and Swing moves it out of this panel,
      // because a component can have only one parent; the field then sits in its own cell.
      panel.add( this, col + "," + row );
    } else {
      // In box mode nothing was added to this panel, so the label and field are placed straight
      // into the caller's TableLayout.
      panel.add( label, col + "," + row );
    }
    if( field != null ) {
      // The constraint is "column,row". With the default deltaX of 2 and col 0, the field lands in
      // column 2, leaving column 1 free.
      panel.add( field, (col + deltaX) + "," + row );
    }
  }

  /**
   * @see java.awt.Component#setVisible(boolean)
   */
  public void setVisible( boolean aFlag ) {
    // The label and field may sit directly in another container rather than in this panel, so they
    // are shown or hidden explicitly.
    super.setVisible( aFlag );

    if( label != null ) {
      label.setVisible( aFlag );
    }
    if( field != null ) {
      field.setVisible( aFlag );
    }
  }

  /**
   * @see java.awt.Component#setEnabled(boolean)
   */
  public void setEnabled( boolean aFlag ) {
    // Only the children change state; the panel's own enabled flag is left as it is.
    if( button != null ) {
      button.setEnabled( aFlag );
    }
    if( label != null ) {
      label.setEnabled( aFlag );
    }
    if( field != null ) {
      field.setEnabled( aFlag );
    }
  }

  /**
   * Removes the components out of the given JComponent.
   * 
   * @param c the component which contains the <code>LayoutComponent</code>
   */
  public void removeComponentsFrom( JComponent c ) {
    // This is the counterpart to addComponentsToTableLayOut in box mode, where the children were
    // added straight to c. This panel itself is not removed.
    if( button != null ) {
      c.remove( button );
    }
    if( label != null ) {
      c.remove( label );
    }
    if( field != null ) {
      c.remove( field );
    }
  }
}
