/*
 * Shows a modal dialog listing fields that still need values and holds the OK button until their
 * values are valid. The fields are either clones (working copies) or the caller's own fields. OK
 * copies the working values back, and Cancel restores the values captured when the dialog opened.
 * init builds the whole dialog and ends with setVisible(true), so each constructor returns only
 * after the dialog has closed. Callers then ask allValuesSet. Edits reach fieldValueChanged
 * through the change listener or a SpecialListener, which turns the OK state on or off.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MandatoryFieldPanel extends JDialog implements ActionListener, ChangePermission, EscapeSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * Static, so it is measured once from the first text field's font and then reused by every later
   * dialog.
   */
  private static int MIN_WIDTH = 0;

  /**
   * Becomes true only through the OK button. allValuesSet reports it.
   */
  private boolean allSet = false;

  static final double[] COLUMNS = {TableLayout.PREFERRED, 10, TableLayout.FILL};

  /**
   * This is either the same list as problemFields, when editing in place, or a separate list of
   * clones in the same order.
   */
  private ArrayList<DbFieldValues> workingCopyFields;

  private ArrayList<DbFieldValues> problemFields;

  /**
   * Values of the original fields taken at open time, matched by index. resetChanges writes them
   * back on Cancel.
   */
  private Object[] initialValues;

  private ControllerButtonPanel cbp;

  private boolean orderListAsParent = false;

  /**
   * When false, no mandatory flags, change listeners or SpecialListeners are attached, and OK is
   * never disabled.
   */
  private boolean listeners = true;

  public MandatoryFieldPanel( JDialog owner, Component parentDlg, ArrayList<DbFieldValues> problemFields )
  {
    // Owned by a dialog, this variant always works on clones.
    super( owner, HelpDeskClient.getTranslation( "Pflichtfelder" ), true );
    init( problemFields, parentDlg );
  }

  public MandatoryFieldPanel( Frame owner, Component parentDlg, ArrayList<DbFieldValues> problemFields,
                              boolean orderList )
  {
    super( owner, HelpDeskClient.getTranslation( "Pflichtfelder" ), true );
    orderListAsParent = orderList;
    init( problemFields, parentDlg );
  }

  public MandatoryFieldPanel( Frame owner, Component parentDlg, ArrayList<DbFieldValues> problemFields )
  {
    super( owner, HelpDeskClient.getTranslation( "WorkFlowDataChangeTit" ), true );
    // This variant edits the fields in place without validation listeners and uses the workflow
    // title.
    orderListAsParent = true;
    listeners = false;
    init( problemFields, parentDlg );
  }

  /**
   * @param problemFields die auszugebenden Felder.
   * @param parent Dialog, in welchem das FieldDlg sich mittig positionieren soll.
   */
  private void init( ArrayList<DbFieldValues> problemFields, Component parent )
  {
    this.problemFields = problemFields;
    initialValues = new Object[problemFields.size()];

    // Das Layout erstellen
    double[] rows = new double[problemFields.size() * 2 + 1];
    // Each field gets a content row and a 10-pixel gap row, plus one final row for the buttons.
    for( int i = 0; i < problemFields.size(); i++ )
    {
      int pos = i * 2;
      rows[pos] = TableLayout.PREFERRED;
      rows[pos + 1] = 10;
    }
    // The last gap widens to 20 before the button row. Example: 2 fields give [P,10,P,20,P]. The
    // list must be non-empty, because this index needs at least two rows.
    rows[rows.length - 2] = 20;
    rows[rows.length - 1] = TableLayout.PREFERRED;
    JPanel pane = (JPanel)getContentPane();
    pane.setLayout( new TableLayout( COLUMNS, rows ) );
    pane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

    // In order-list mode the original list is used directly as the working list, so edits go
    // straight to the caller's fields.
    workingCopyFields = orderListAsParent ? problemFields : new ArrayList<DbFieldValues>();
    Component componentToFocus = null;
    for( int i = 0; i < problemFields.size(); i++ )
    {
      // Original values are captured for resetting on cancel.
      initialValues[i] = problemFields.get( i ).getInternValue();
      DbFieldValues field = orderListAsParent
                                             ? problemFields.get( i )
                                             : problemFields.get( i ).clone();
      // Hidden fields are shown, since every listed field must be filled in here.
      if( !field.isVisible() )
      {
        field.setVisible( true );
      }
      // the copy of the ticket's user field adds a new user through the asking dialog, as the field itself does
      if( !orderListAsParent && field.isDbField( HelpDeskDialog.TBLAUF_USER ) && parent instanceof DbFieldValuesUserSearchPanelController.NewUserCreator )
        ( (DbFieldValuesUserSearchPanelController)( (DbFieldPanelAdapter)field ).getInternalController() )
          .setNewUserCreator( (DbFieldValuesUserSearchPanelController.NewUserCreator)parent );
      if( listeners )
      {
        // A document listener is added for fields without a data provider or with bit 1 of the
        // field type set. Such fields need a text field, and their OK state is re-checked on every
        // keystroke.
        if( field.getDataProvider() == null
            || ( field.getFieldTyp() & 1 ) != 0 )
        {
          new SpecialListener( field );
        }
        field.setMandatoryFlag( true );
        field.setChangeListener( this );
      }

      int row = i * 2;
      if( field.getTextField() != null )
      {
        JTextField tf = field.getTextField();
        // The width is computed from a fixed sample string in the text field's font. Every text
        // field's preferred width is then forced to that value.
        if( MIN_WIDTH == 0 )
        {
          FontMetrics fm = tf.getFontMetrics( tf.getFont() );
          MIN_WIDTH = fm.stringWidth( "Frau Dr. Leutheuser Schnarrenberger" );
        }
        Dimension size = tf.getPreferredSize();
        size.width = MIN_WIDTH;
        tf.setPreferredSize( size );
      }
      pane.add( field.getLeftComponent(), "0," + row );
      pane.add( field.getRightComponent(), "2," + row );
      // The first field's text field, or else its right component, receives the initial focus.
      if( i == 0 )
        componentToFocus = field.getTextField() != null
                                              ? field.getTextField()
                                              : field.getRightComponent();
      if( !orderListAsParent )
        workingCopyFields.add( field );
    }

    cbp = new ControllerButtonPanel( 36, this );
    // With listeners on, OK starts disabled. It is enabled only when fieldValueChanged finds no
    // invalid value.
    if( listeners )
      cbp.setSaveButtonState( 0 );
    pane.add( cbp, "0," + ( rows.length - 1 ) + ',' + 2 + ',' + ( rows.length - 1 ) );

    pack();
    SizesAndPositionFunctions.setRelativeLocation( parent, this );

    // Auf Escape reagieren
    RegisterKeyFunctions.registerEscape( this );
    // Auf OK-Kommando reagieren
    InputMap inputMap = rootPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" );
    ActionMap actionMap = rootPane.getActionMap();
    AbstractAction action1 = new AbstractAction()
    {
      private static final long serialVersionUID = 0L;

      @Override
      public void actionPerformed( ActionEvent e )
      {
        // Enter presses OK only while the save state allows it, so it cannot get around a disabled
        // button.
        if( cbp.getSaveButtonState() )
          cbp.getButton( 4 ).doClick();
      }
    };
    actionMap.put( "enter", action1 );

    ComponentFocusator.assureFocusation( this, componentToFocus );
    setName( "MandatoryFieldDialog" );
    // Because the dialog is modal, this call blocks until the dialog closes, and so does the
    // constructor.
    setVisible( true );
  }

  /**
   * Liefert die Component, bei der die Tasten registriert werden
   * sollen
   */
  public JComponent getRegistrationComponent()
  {
    return rootPane;
  }

  /**
   * Wird durch Escape ausgeloest
   */
  public void escape()
  {
    // Escape closes without resetChanges and leaves allSet false.
    setVisible( false );
    dispose();
  }

  /**
   * Kann verwendet werden, um die Feldtexte zu uebertragen
   */
  @Override
  public void actionPerformed( ActionEvent evt )
  {
    String actionCommand = evt.getActionCommand();
    if( "BUTTON_OK".equals( actionCommand ) )
    {
      allSet = true;
      // Working copies are written back to the originals by index. When they are the same list,
      // the values are already in place.
      if( workingCopyFields != problemFields )
      {
        for( int i = 0; i < problemFields.size(); i++ )
        {
          Object value = workingCopyFields.get( i ).getValue();
          problemFields.get( i ).setInternValue( value, true );
        }
      }
      close();
    }
    else if( "BUTTON_CANCEL".equals( actionCommand ) )
    {
      // Originals are restored to their open-time values. This also undoes edits made in place in
      // order-list mode.
      resetChanges();
      close();
    }
  }

  private void resetChanges()
  {
    for( int i = 0; i < problemFields.size(); i++ )
    {
      problemFields.get( i ).setInternValue( initialValues[i], true );
    }
  }

  private void close()
  {
    setVisible( false );
    dispose();
  }

  public boolean allValuesSet()
  {
    // Closes each working field before reporting the result. The working list and problemFields
    // are the same size.
    for( int i = 0; i < problemFields.size(); i++ )
      workingCopyFields.get( i ).close();
    return allSet;
  }

  public boolean isAllowed( int changeType )
  {
    return true;
  }

  public void notice( int changeType, Object source )
  {
  }

  public void fieldValueChanged( Changeable field )
  {
    // 4 enables the save button and 0 disables it. One invalid working field is enough to disable
    // OK.
    int state = 4;
    DbFieldValues resField = null;
    for( int i = 0; i < workingCopyFields.size(); i++ )
    {
      DbFieldValues copyField = workingCopyFields.get( i ).getField();
      if( copyField != null )
      {
        if( copyField.hasInvalidValue() )
        {
          state = 0;
        }
        if( copyField.isDbField( HelpDeskDialog.TBLAUF_RES ) )
        {
          resField = copyField;
        }
      }
    }
    // After a category change, the resource field found among the working fields is checked
    // against the new category.
    if( field.isDbField( HelpDeskDialog.TBLAUF_KATEG ) && resField != null )
    {
      FieldUtilFunctions.checkResourceForCategory( field.getField(),
                                                   resField );
    }
    cbp.setSaveButtonState( state );
  }

  /**
   * Sends every insert, remove or attribute change in a field's text document to
   * fieldValueChanged, so the OK state follows typing.
   */
  private class SpecialListener implements DocumentListener
  {

    private DbFieldValues field;

    private SpecialListener( DbFieldValues field )
    {
      this.field = field;
      // The listener registers itself, so creating it is all that is needed. No reference is kept
      // elsewhere.
      field.getTextField().getDocument().addDocumentListener( this );
    }

    @Override
    public void insertUpdate( DocumentEvent e )
    {
      checkText();
    }

    @Override
    public void changedUpdate( DocumentEvent e )
    {
      checkText();
    }

    @Override
    public void removeUpdate( DocumentEvent e )
    {
      checkText();
    }

    private void checkText()
    {
      fieldValueChanged( field );
    }

  }

}
