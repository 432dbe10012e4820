/*
 * Shows a modal dialog in which one or more tickets are finished or edited, and collects the
 * chosen action, an optional resource, the minutes spent, the required text and the mail option.
 * The constructor first counts the layout rows, then fills them top to bottom: a header row, then
 * the optional resource, action and plugin rows, then the editor. After that it sizes and
 * positions the window and binds its keys. When the dialog closes, actionPerformed leaves ok set
 * only if validation passed. Callers then read okOption, getFinishAction, getResource, getMinutes,
 * getEditor and mailOptionChanged.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.dialogs.AnfragenListe;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.helpdesk.util.WindowSizePersist;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog zur Abfrage von notwendigen Daten beim Bearbeiten
 */
public class FinishOrders extends JDialog implements ActionListener, EscapeSupport
{

  private static final long serialVersionUID = 1L;

  private static final String DLG_KEY = "Finish";

  /**
   * Three columns: labels, a stretching middle column, and a right column for the mail checkbox.
   * Wide rows span the middle and right columns.
   */
  static final double[] COLUMNS = {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED};

  /**
   * Set by actionPerformed and reset to false whenever validation fails, so it is true only after
   * an accepted OK.
   */
  private boolean ok;
  private HelpDeskClient instance;

  private SimpleEditor bearbeitungsText;

  private JComboBox aktionen;
  private Vector<ActionModel> actions;

  private JComboBox resourcen;

  private LayoutComponent minuteField;
  /**
   * Holds the validated minute value. It stays 0 when nothing was entered or when the minute field
   * does not exist.
   */
  private int minuten;

  private JCheckBox mailFinish;
  /**
   * The initial mail setting read from the instance property. mailOptionChanged compares the
   * checkbox against it.
   */
  private boolean mailFinishOption;

  public FinishOrders( HelpDeskClient instance,
                       HelpDeskDialog dlg, boolean resourceNeeded, String id,
                       Vector<ActionModel> actionen,
                       List<AdditionalComponentHandler> additinalPluginComponents,
                       String textBausteinKey, String titleKey )
  {
    super( SizesAndPositionFunctions.getFrame( dlg ),
           HelpDeskClient.getTranslation( titleKey ), true );
    setName( "FinishOrders" );
    this.instance = instance;
    this.actions = actionen;
    // The option is on only for the exact string "true". A missing property leaves it off.
    mailFinishOption = "true".equals( instance.getInstanceProperty( "mail.beenden.user" ) );

    // The four base rows are the header, the editor, an empty spacer row and the buttons. Example:
    // with a resource, no plugins and one action, there are 5 rows, indexed 0 header, 1 resource,
    // 2 editor, 3 spacer, 4 buttons.
    int rowCount = 4;
    if( resourceNeeded )
    {
      rowCount += 1;
    }
    if( additinalPluginComponents != null )
    {
      rowCount += additinalPluginComponents.size();
    }
    if( actionen.size() > 1 )
    {
      rowCount += 1;
    }
    double[] rows = new double[rowCount];
    Arrays.fill( rows, TableLayout.PREFERRED );
    // The editor row always sits third from the end, so it is the row that takes up extra height.
    // In the 5-row example that is index 2.
    rows[rows.length - 3] = TableLayout.FILL;

    // Das Layout erstellen
    JPanel pane = (JPanel)getContentPane();
    TableLayout tl = new TableLayout( COLUMNS, rows );
    tl.setHGap( 10 );
    tl.setVGap( 10 );
    pane.setLayout( tl );
    pane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    String labText = HelpDeskClient.getCombinedTranslation( titleKey + "Text", id );
    // When the combined lookup comes back as the unchanged key, the bare title key is shown as the
    // label instead.
    if( labText.equals( titleKey + "Text" ) )
      labText = titleKey;
    if( !( dlg instanceof AnfragenListe ) )
    {
      // Labels longer than 150 characters are split with <br> and wrapped in HTML, so the JLabel
      // breaks them over several lines.
      if( labText.length() > 150 )
        labText = "<html>" + AuftragsListe.splitString( labText, "<br>" ) + "</html>";
      pane.add( new JLabel( labText ), "0,0" );
      minuteField = new LayoutComponent( true, instance );
      // An id containing a comma gives the minute field the per-ticket label.
      if( id.indexOf( ',' ) > -1 )
        minuteField.setLabelText( HelpDeskClient.getTranslation( "minProTicket" ) + ':' );
      minuteField.add( Box.createHorizontalStrut( 10 ) );
      pane.add( minuteField, "1,0" );
      mailFinish = new JCheckBox( HelpDeskClient.getTranslation( "Automails" ),
                                            null, mailFinishOption );
      mailFinish.setEnabled( instance.isSmtpAvailable() );
      // actionen must hold at least one entry here. The checkbox is only added when the first
      // action's resulting status key is 300 or more. Otherwise it exists but stays hidden and
      // keeps its initial value.
      if( actionen.get( 0 ).getResultingStatus().getObjectKey() >= 300 )
        pane.add( mailFinish, "2,0" );
    }
    else
      pane.add( new JLabel( labText ), "0,0,2,0" );
    // Die Reihenfolge der rows muss mit den row-Variablen
    // der if's korrespondieren!!
    int row = 1;
    if( resourceNeeded )
    {
      // Ressourcen-Auswahl
      List<Resource> ressis = instance.getDataCache().getAllResources();
      Vector<ResourceModel> allResouces = new Vector<ResourceModel>();
      for( Resource resouce : ressis )
      {
        // Only resources that are not deleted and that pass isEditable with code 100 are offered.
        // Each of them must be a ResourceModel, or the cast fails.
        if( !resouce.isDeleted() &&
            instance.isEditable( 100, resouce.getResourceId() ) )
        {
          allResouces.add( (ResourceModel)resouce );
        }
      }
      pane.add( new JLabel( HelpDeskClient.getTranslation( "ResID" ) + ':' ), "0," + row );
      resourcen = new JComboBox<ResourceModel>( allResouces );
      pane.add( resourcen, "1," + row + ',' + 2 + ',' + row );
      row ++;
    }
    // The combo box is built only when there is a real choice. With a single action, aktionen
    // stays null and getFinishAction falls back to the first entry.
    if( actionen.size() > 1 )
    {
      // Aktions-Auswahl
      pane.add( new JLabel( HelpDeskClient.getTranslation( "AktBezeichnung" ) + ':' ), "0," + row );
      pane.add( aktionen = new JComboBox( actionen ), "1," + row + ',' + 2 + ',' + row );
      row ++;
    }
    if( additinalPluginComponents != null )
    {
      for( AdditionalComponentHandler handler : additinalPluginComponents )
      {
        pane.add( handler.getComponent(), "0," + row + ',' + 2 + ',' + row );
        row ++;
      }
    }

    // Benötigter Text
    bearbeitungsText = new SimpleEditor( instance, textBausteinKey,
                                              dlg );
    bearbeitungsText.setName( "AuftragEndeText" );
    UtilSpellAndEditor.setEditorDefaults( instance, bearbeitungsText );
    pane.add( bearbeitungsText, "0," + row + ',' + 2 + ',' + row );
    // This skips the spacer row, so the buttons land in the last row.
    row += 2;
    // Buttons
    ControllerButtonPanel cbp = new ControllerButtonPanel( 100, this );
    pane.add( cbp, "1," + row + ',' + 2 + ',' + row );

    pack();
    setResizable( true );
    SizesAndPositionFunctions.calcPreferredDialogSize( this, true );
    boolean sizeChanged = false;
    Dimension dim = null;
    // The fallback sizing runs only when no stored size could be applied.
    if( !WindowSizePersist.getLastDialogsSize( instance, this, DLG_KEY ) )
    {
      // If bit 1 of opt_UsePlaintext is clear, the preferred size is capped at 700x500; for
      // example 820x460 becomes 700x460. If the bit is set, the minimum size is used.
      if( ( instance.getSystemPropertyInt( "opt_UsePlaintext", 0 ) & 1 ) == 0 )
      {
        dim = getPreferredSize();
        if( dim.width > 700 )
        {
          dim.width = 700;
          sizeChanged = true;
        }
        if( dim.height > 500 )
        {
          dim.height = 500;
          sizeChanged = true;
        }
      }
      else
      {
        sizeChanged = true;
        dim = getMinimumSize();
      }
      if( sizeChanged )
      {
        setPreferredSize( dim );
        setSize( dim );
      }
    }
    SizesAndPositionFunctions.setRelativeLocation( dlg, this );

    // Auf Escape reagieren
    RegisterKeyFunctions.registerEscape( this );
    // Auf OK-Kommando reagieren
    RegisterKeyFunctions.registerOkCommand( rootPane, cbp.getButton( 4 ) );

    RegisterKeyFunctions.registerFocusChange( bearbeitungsText.getEditor(),
                                   cbp.getButton( 4 ) );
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
    close();
  }

  private void close()
  {
    setVisible( false );
    dispose();
  }

  /**
   * Liefert true, wenn der User ok gedrueckt hat
   */
  public boolean okOption()
  {
    return ok;
  }

  /**
   * Liefert die ausgesuchte Selektion
   */
  public ActionModel getFinishAction()
  {
    // Only one action was passed in, so no combo box was built and the single action is returned.
    if( aktionen == null )
      return actions.get( 0 );
    else
      return (ActionModel)aktionen.getSelectedItem();
  }

  /**
   * Liefert die ausgesuchte Selektion
   */
  public ResourceModel getResource()
  {
    return (ResourceModel)resourcen.getSelectedItem();
  }

  /**
   * Liefert den SimpleEditor
   */
  public SimpleEditor getEditor()
  {
    return bearbeitungsText;
  }

  /**
   * Liefert die eingegebenen Minuten
   */
  public int getMinutes()
  {
    return minuten;
  }

  /**
   * Gibt an, ob die E-Mail-Option geaendert wurde
   */
  public boolean mailOptionChanged()
  {
    // This is true only if the checkbox exists, is enabled because SMTP is available, and now
    // differs from the initial setting.
    return mailFinish != null && mailFinish.isEnabled()
           && mailFinish.isSelected() != mailFinishOption;
  }

  /**
   * Verarbeitet die Button-Aktionen des Dialogs
   */
  @Override
  public void actionPerformed( ActionEvent evt )
  {
    String acc = evt.getActionCommand();
    if( "BUTTON_HELP".equals( acc ) )
    {
      // Help leaves the dialog open and does not touch ok.
      instance.showHelp( "finishorders", this );
      return;
    }

    ok = "BUTTON_OK".equals( acc );
    if( ok )
    {
      Dimension dim = getSize();
      // The size is stored as "width;height" under SIZE plus the dialog key. This happens before
      // validation, so it is saved even when validation later keeps the dialog open.
      instance.setUserOption( "SIZE" + DLG_KEY, String.valueOf( dim.width ) + ';'
                         + String.valueOf( dim.height ) );
    }
    // Das normale Verhalten als modaler Dialog
    if( ok || "BUTTON_CANCEL".equals( acc ) )
    {
      // Validation runs only when the minute field exists, which is not the case for AnfragenListe
      // parents.
      if( ok && minuteField != null )
      {
        ActionModel akt = getFinishAction();
        Number num = (Number)( (JFormattedTextField)minuteField.getField() ).getValue();
        // An empty minute field is rejected only while option flag 8388608 is set.
        if( num == null && instance.isOptionSet( 8388608 ) == true )
        { // keine Minuten eingetragen...
          JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation(
                                         "msgLeerePflicht", HelpDeskClient.getTranslation( "min" ) ),
                                         HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                         JOptionPane.ERROR_MESSAGE );
          minuteField.getField().requestFocusInWindow();
          ok = false;
          return;
        }
        else if( num != null && num.intValue() < 0 )
        {
          JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "ungueltig" ),
                                         HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                         JOptionPane.ERROR_MESSAGE );
          minuteField.getField().requestFocusInWindow();
          ok = false;
          return;
        }
        // The editor must contain text only when the chosen action demands it.
        if( akt.isTextInputNeeded() && !UtilSpellAndEditor.containsText( bearbeitungsText ) )
        {
          // der Text muss aber gesetzt sein
          JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "PflichtTextMsg" ),
                                         HelpDeskClient.getTranslation( "PflichtText" ),
                                         JOptionPane.ERROR_MESSAGE );
          bearbeitungsText.requestFocus();
          ok = false;
          return;
        }
        // An empty field that was accepted leaves minuten at 0.
        if( num != null )
        {
          minuten = num.intValue();
        }
      }
      close();
    }
  }

}
