/*
 * Builds the Swing panel in which a user writes and sends a new request: a toolbar, a grid of
 * input fields, one row per plugin component and a text editor. preLoadingOperations must run
 * before initDialog, because initDialog sizes its layout rows from the plugin component list and
 * walks that list. Sending goes through speichern. It validates input, picks a resource from the
 * category or from a user-group fallback, and then runs a worker. The worker can let a database
 * trigger rewrite the values, creates the order, finishes plugin steps and reports status. Its
 * result either refreshes and clears the tab or closes the window. The inner RequestInputVerifier
 * reads a condition file in its own thread into the static configData, which isAvailable shares.
 * When the condition field changes, it shows extra fields, makes them mandatory and rebuilds the
 * field grid.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ConfigFileLoader;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.loader.TextBausteinHandler;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.InquiryComponentsExtension;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.html.handler.PasteFileHandler;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;

/**
 *  Implement the dialog for an new user request. This dialog allows all fields
 *  which are configured in the admin tool (depending on the category if the
 *  admin inserted the file with the correct content) and an editor for the
 *  request text. Like other dialogs is this one a JPanel and the MainTabPanel
 *  handels the fact that this dialog is actually shown in a JDialog window or
 *  the tabbed JTabedPanel of the MainTabPanel.
 */
public class Anfrage extends HelpDeskDialog
{

  private static final long serialVersionUID = 1L;

  public static final int SPECIAL_CUSTOMER_VALUES_COLUMN = 5;

  /**
   * Each entry is a table/column pair, which getFieldKey compares as element[0] and element[1].
   * The array order fixes the index of every entry in fields: the code reads fields[0] as
   * priority, fields[1] as category, fields[2] as class and the last entry as the title-like text
   * field.
   */
  static final String[][] DB_COLUMN_NAMES =
  { TBLAUF_PRIO, TBLAUF_KATEG, TBLAUF_KLA, TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_BUN5, TBLAUF_SPEZ, TBLAUF_SUBJ };

  /**
   * Action command of the toolbar send button; actionPerformed treats it the same as the dialog's
   * "BUTTON_OK".
   */
  private static final String SEND_COMMAND = "Senden";

  /**
   * Column widths of the field grid in TableLayout terms, where -2 is PREFERRED and -1 is FILL.
   * The columns are label, input, a 10-pixel gap, label, input, so produceLayout puts two fields
   * per row at columns 0/1 and 3/4.
   */
  static final double[] COLUMNS_V =
  { -2, -1, 10, -2, -1 };

  /**
   * Popup listing several text building blocks; it stays null when no block or only one is
   * available, and modifyTextbaustein relies on that null check.
   */
  private MenuButtonPopup textbPopup;

  private SimpleEditor bearbeitungsText;

  /**
   * Decides what a successful send does: in a tab the content is cleared for the next request,
   * otherwise the window is closed.
   */
  private boolean isInTab = false;

  /**
   * Input fields in the same order as DB_COLUMN_NAMES; the field panel, validation and the trigger
   * all address them by this index.
   */
  private DbFieldValues[] fields;
  
  private RequestInputVerifier controler;
  
  /**
   * Contents of the condition file, loaded lazily by whichever runs first, isAvailable or
   * RequestInputVerifier.run, and then kept for every instance of the dialog.
   */
  private static byte[] configData = null;
  
  /**
   * Text of the single automatically inserted building block, or empty; clearContent restores it,
   * and handleDialogClose treats an editor still equal to it as unchanged.
   */
  private String autoText = "";
  
  /**
   * Whether autoText was inserted as HTML, so that clearContent restores it in the same mode.
   */
  private boolean htmlFormatedAutoText;
  
  /**
   * Flag of the most recent trigger send. The single text-load listener reads this field on each
   * signal, so one listener serves every send.
   */
  private volatile AtomicBoolean triggerTextLoaded;
  
  /**
   * Plugin components created in preLoadingOperations; each gets its own layout row, and those
   * that edit steps take part in sending.
   */
  private List<AdditionalComponentHandler> additionalPluginComponents;
  
  public Anfrage( HelpDeskClient instanz, String dlgName )
  {
    // The default buttons are set before init and also become the possible actions;
    // dialogActionImpl applies them again later.
    setDefaultButtons( 64 );
    setPossibleActions(getDefaultButtons() );
    init( instanz, dlgName, false );
  }

  @Override
  public void preLoadingOperations()
  {
    // Injects this dialog as the DialogBase instance into every created plugin component;
    // initDialog needs this list to exist.
    additionalPluginComponents = getStartClass().createLazyComponentFactory( //
        new InjectableInstance[] { new InjectableInstance( "com.inet.helpdesk.core.components.DialogBase", this ) } )//
    .createInstances( InquiryComponentsExtension.class, AdditionalComponentHandler.class );
  }
  /**
   * If the parameter is true the dialog hase not to close the dialog if the
   * order is added (see speichern). If it is true the dialog will always be
   * visible for new requests.
   * 
   * @param inTab
   *          true if dialog is in the tab
   */
  public void setInTab( boolean inTab )
  {
    isInTab = inTab;
  }

  /**
   * Returns the dialogs icon.
   */
  public Icon getIcon()
  {
    return ResourceCache.getResourceImage( "autorisation_32.gif" );
  }

  /**
   * Init the dialgo. Add all fields and insert the editor. Then check if there
   * are textbausteine and either add the content to the editor (in case of onle
   * one baustien) or add a button with popup menue for the textbausteine
   */
  public void initDialog()
  {
    // Default visibility by DB_COLUMN_NAMES index: priority, category and the last field are
    // shown. readDlgSettings overwrites both arrays in place from instance properties.
    boolean fieldVisible[] = new boolean[]
    { true, true, false, false, false, false, false, false, false, true };
    boolean mandatoryField[] = new boolean[]
    { false, false, false, false, false, false, false, false, false, false };
    readDlgSettings( fieldVisible, mandatoryField );

    JToolBar toolbar = new JToolBar( "AnfrageToolBar" );

    ContextToolbarPanel toolPanel = new ContextToolbarPanel( toolbar );
    
    configAddonsForDialog( null, toolPanel, null );
    // Inserted at position 0 so the send button comes before any addon components that
    // configAddonsForDialog added.
    toolPanel.addComponent( HelpDeskClient.getToolBarImageButton( "email_24.gif", SEND_COMMAND, 10, this ), 0 );
    int tbCount = 0;

    // Rows are toolbar, field panel, one row per plugin component, editor and a final empty row;
    // only the editor row is FILL. Example: one plugin gives 5 rows, with the plugin in row 2 and
    // the editor in row 3.
    double[] rows =  new double[4 + additionalPluginComponents.size()];
    Arrays.fill(rows, 0, rows.length, TableLayout.PREFERRED);
    rows[rows.length - 2] = TableLayout.FILL;
    // order the LAyout
    TableLayout tl = new TableLayout( new double[]
    { 10, TableLayout.FILL, 10 },
        rows );

    tl.setVGap( 10 );
    setLayout( tl );
    TextBausteinHandler tbh;
    // The building block handler may not be ready yet, so the loop polls it with at most five 200
    // ms sleeps, about one second. If it is still null, tbCount stays 0 and no building blocks are
    // offered.
    for ( int maxLoops = 0; (tbh = getStartClass().getTextBaustein()) == null
        && maxLoops < 5; maxLoops++ )
    {
      try
      {
        Thread.sleep( 200 );
      }
      catch ( Exception exc )
      {
        // ignore, wait 200 msec more
      }
    }
    if ( tbh != null )
    {
      tbCount = tbh.textbausteineAvailable( getName() );
    }

    add( toolPanel, "0,0,2,0" );
    fields = new DbFieldValues[DB_COLUMN_NAMES.length];
    for( int i = 0; i < DB_COLUMN_NAMES.length; i++ )
    {
      if( DB_COLUMN_NAMES[i] == TBLAUF_KATEG )
      {
        // Only the category field is requested with different arguments; when client option 262144
        // is set, its popup expands all nodes.
        fields[i] = getStartClass().getMainTabPanel().getDataField( DB_COLUMN_NAMES[i], 64, 0, null );
        if( getStartClass().isOptionSet( 262144 ))
          ((PopupComp)fields[i].getRightComponent()).setExpandAll(true);
      }
      else
      {
        fields[i] = getStartClass().getMainTabPanel().getDataField( DB_COLUMN_NAMES[i], 1, 8, null );
      }
    }
    fields[0].setDefault( getStartClass().getDefaultPrio(), true );
    // The verifier lays out the fields by visibility and, when a condition file is configured,
    // starts reading it.
    controler = new RequestInputVerifier( this, fields, fieldVisible, mandatoryField);
    add( controler.getFieldPanel(), "1,1" );

    bearbeitungsText = new SimpleEditor( getStartClass(), "1", this );
    bearbeitungsText.setName( "AnfrageText" );
    UtilSpellAndEditor.setEditorDefaults( getStartClass(), bearbeitungsText );
    add( bearbeitungsText, "1," + (rows.length - 2) );
    setDefaultFocusableComponent( bearbeitungsText );

    // Plugin components take rows 2 onward in list order. A component that is also a
    // PasteFileHandler becomes the editor's paste handler; if there are several, the last one
    // wins.
    for( int i = 0; i < additionalPluginComponents.size(); i++ )
    {
      AdditionalComponentHandler handler = additionalPluginComponents.get( i );
      add( handler.getComponent(), "1," + (i+2) );
      if(handler instanceof PasteFileHandler )
      {
        bearbeitungsText.setCustomPasteHandler( (PasteFileHandler)handler );
      }
    }

    // Default mode for a later clearContent when no block is inserted; the single-block branch
    // reassigns it inside its setText calls.
    htmlFormatedAutoText = bearbeitungsText.isHtml();
    if ( tbCount > 0 )
    {
      // add the one and only to the editor
      if ( tbCount == 1 )
      {
        // Reached only when tbh was found, so the handler is not null here. textbPopup is still
        // null at this point, so modifyTextbaustein only applies the superclass change. The block
        // is converted to trimmed plain text when the editor is not in HTML mode.
        TextBausteinHandler.Textbaustein tb = getStartClass().getTextBaustein().getUserOneAndOnly();
        autoText = modifyTextbaustein( tb.getContentText() );
        if ( bearbeitungsText.isHtml() )
        {
          bearbeitungsText.setText( autoText, htmlFormatedAutoText = true );
        }
        else
        {
          bearbeitungsText.setText( HtmlConverter.html2text( autoText ).trim(), htmlFormatedAutoText = false );
        }
        // With client option 131072 the last field takes the block's display text;
        // modifyTextbaustein does the same for blocks picked from the popup.
        if ( getStartClass().isOptionSet( 131072 ) )
        {
          fields[fields.length - 1].setValue(tb.getDisplayText());
        }
      }
      else
      // add MenuButton with popup of text availables
      {
        // Two or more blocks get a menu button. Its popup is filled each time it opens through
        // popupMenuWillBecomeVisible, because this dialog listens to the popup.
        MenuButton mb = HelpDeskClient.getRollOverMenuButton( "autotext_24.gif", "150", 2 );
        mb.setEnabled( true );
        textbPopup = mb.getPopup();
        textbPopup.addPopupMenuListener( this );
        toolPanel.addComponent( mb );
      }
    }
    // The help button is only added when the dialog runs in its own window.
    if ( !isInTab )
    {
      toolPanel.addComponent( HelpDeskClient.getToolBarImageButton( "help_24.gif", "Hilfe", 2, this ) );
    }
    addonLoad( true );
  }

  /**
   * Return the "Kennung" value depending on the field name in the configuration
   * of the admin.
   * 
   * @param field
   *          Name as set by admin tool
   * @return the value for this field
   * @see com.inet.helpdesk.dialogs.HelpDeskDialog#getFieldValue(java.lang.String[])
   */
  public Object getFieldValue( String[] field )
  {
    // field[1] is used as the instance property name; an unset property yields an empty string.
    return getStartClass().getInstanceProperty( field[1], ""); //$NON-NLS-1$
  }

  /**
   * Save the this request an close the dialog if it is not activ as tab page.
   */
  private void speichern()
  {
    // first check if there is any value in the editor 
    if ( !UtilSpellAndEditor.containsText(bearbeitungsText) && fields[fields.length - 1].getStringValue( ).trim().length() < 1)
    {
      JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "msgLeereAnfSenden" ),
          HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ), JOptionPane.ERROR_MESSAGE );
      handleFocusation();
      return;
    }

    // next check mandatory fields
    StringBuffer buf = null;
    // The loop starts at index 1, so priority is never reported as a missing mandatory value. The
    // labels of all invalid mandatory fields are joined, for example "Category, Class", into one
    // message.
    boolean[] eintragPflicht = controler.getCurrentMandatoryValues();
    for( int i = 1; i < eintragPflicht.length; i++ )
    {
      if( eintragPflicht[i] && fields[i].hasInvalidValue() )
      {
        if( buf == null )
          buf = new StringBuffer( fields[i].getLabelText() );
        else
          buf.append( ", " ).append(fields[i].getLabelText() );
      }
    }
    if( buf != null )
    {
      JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "msgLeerePflicht", buf.toString() ), 
          HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ), JOptionPane.ERROR_MESSAGE );
      return;
    }

    // The resource comes from the third object of the selected category. It is kept only if cache
    // table 1 holds a valid entry for it. Example: a category resource 7 with no valid entry falls
    // back to 0.
    int ressource = 0;
    DataObject kategorie = (DataObject)fields[1].getValue();
    if( kategorie != null )
    {
      Number resVal = (Number)kategorie.getObjects()[2];
      if( resVal != null )
       ressource = resVal.intValue();
    }
    CachedDataDisposer cache = getStartClass().getDataCache();
    if( ressource > 0)
    {
      DataObject resDao = cache.getData(1,false).getDao(ressource);
      if(resDao == null || !resDao.isValid())
        ressource = 0;
    }
    // Fallback: the entry of the BgrID system property in cache table 6 supplies a resource in its
    // second object, which is again accepted only if it is valid in table 1.
    if( ressource == 0 )
    {
      DataObject bgData = cache.getData(6,false).getDao(getStartClass().getSystemPropertyInt("BgrID", -1));
      Number resVal = bgData != null ? (Number)bgData.getObjects()[1] : null;
      if( resVal != null && resVal.intValue() > 0 )
      {
        DataObject resDao = cache.getData(1,false).getDao(resVal.intValue());
        if( resDao != null && resDao.isValid() )
          ressource = resVal.intValue();
      }
    }
    String kennungName = getStartClass().getKennung();
    // The identifier is the value of the instance property whose name getKennung returns, or empty
    // when there is no such name.
    String kennung = kennungName != null ? getStartClass().getInstanceProperty(kennungName, "") : "";
    
    // Do all expensive operation like store this in the client server database in
    // a thread and add special handlers
    final int tempResource = ressource;
    // The int[] that call returns is what onSuccess receives; onFailure reports any exception that
    // call throws.
    LockPane.callInPool(Anfrage.this, new AsyncWorker<int[], int[]>()
    {
      @Override
      public int[] call() throws Exception
      {
        int processingResource = tempResource;
        CachedDataDisposer cache = getStartClass().getDataCache();
        int itilDefault = getStartClass().getSystemPropertyInt("opt_ItiID", 0);
        Object klas = fields[2].getValue();
        // A class or priority value that is not a DataObject is sent as key 0.
        int klaid = klas instanceof DataObject ? ((DataObject)klas).key : 0;
        Object pri = fields[0].getValue();
        int priid = pri instanceof DataObject ? ((DataObject)pri).key : 0;
        Integer katID = fields[1].getIntValue();

        String identifier = kennung;
        // check if request probably need to be modified
        if("true".equals(getStartClass().getInstanceProperty("NEW_TICKET_TRIGGER")))
        {
          CommandHandler.PreparedStatementWrapper pst = null;
          ResultSet rs = null;
          try
          {
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "ExecuteNewTrigger", 30, false);
            pst.setObject("KlaID", klaid);
            pst.setObject("ItiID", itilDefault);
            pst.setObject("ResID", processingResource);
            pst.setObject("PriID", priid);
            // The category value -333 is passed to the statement as SQL null.
            if( katID.intValue() != -333 )
              pst.setObject("KatID", katID);
            else
              pst.setObject("KatID", null);
            // Fields from index 3 onward are bound by their column name with their string value;
            // the column "spezFeld" gets the identifier instead of its field value.
            for( int i = 3; i < fields.length; i++ )
            {
              String columnName = fields[i].getColumnName();
              Object value = fields[i].getStringValue();
              if( "spezFeld".equals(columnName))
              {
                value = identifier;
              }
              pst.setObject(columnName, value);
            }
            pst.setObject("Auftrag", bearbeitungsText.getText());
            getStartClass().writeSetUserValues(pst);
            rs = pst.executeQuery();
            rs.next();
            klaid = rs.getInt("KlaID");
            itilDefault = rs.getInt("ItiID");
            processingResource = rs.getInt("ResID");
            // The priority is replaced only when it changed and the new id is valid in cache table
            // 2, so pri and priid always name the same entry.
            int testWert = rs.getInt("PriID");
            if(testWert != priid)
            {
              DataObject priDao = cache.getData(2,false).getDao(testWert);
              if(priDao != null && priDao.isValid())
              {
                pri = priDao;
                priid = testWert;
              }
            }
            // Only a numeric category replaces katID; a null column keeps the current category.
            Object category = rs.getObject("KatID");
            if (category instanceof Number)
            {
              katID = ((Number) category).intValue();
            }
            identifier = rs.getString("spezFeld");
            final AtomicBoolean textLoaded = new AtomicBoolean(false); 
            // The listener is registered once, before the first setText, and always signals the
            // flag of the latest send, so a load finishing inside setText is not missed.
            boolean listenerMissing = triggerTextLoaded == null;
            triggerTextLoaded = textLoaded;
            if( listenerMissing )
            bearbeitungsText.addTextLoadListener(doc -> {
              AtomicBoolean loaded = triggerTextLoaded;
              synchronized(loaded)
              {
                loaded.set(true);
                loaded.notifyAll();
              }
            });
            // Loading text into the editor finishes asynchronously and the order is created from
            // bearbeitungsText.getText(), so the worker must wait for the new text.
            bearbeitungsText.setText(rs.getString("Auftrag"), bearbeitungsText.isHtml());
            // The flag is checked again inside the monitor that the listener uses for set and
            // notifyAll, so a signal cannot slip in between the check and the wait. The wait gives
            // up after 10*1000 ms, that is 10 seconds, without an error.
            if(!textLoaded.get())
            {
              synchronized(textLoaded)
              {
                if(!textLoaded.get()) 
                  textLoaded.wait(10*1000);
              }
            }
            // reset the current field values to modified values set by trigger
            for( int i = 3; i < fields.length; i++ )
            {
              fields[i].setValue(rs.getString(fields[i].getColumnName()));
            }
          }
          catch( Exception ex )
          {
            HelpDeskClient.stacktraceOut( ex, "Trigger", getStartClass() );
          }
          finally
          {
            // Each close has its own guard, so a failing result set close still lets the statement
            // close. A null left by an earlier failure ends up in the empty catch.
            try
            {
              rs.close();
            }
            catch( Throwable th )
            {
            }
            try
            {
              pst.close();
            }
            catch( Throwable th )
            {
            }
          }

        }

        Date deadl = null;
        // A deadline is calculated only when a resource is assigned; otherwise null is passed.
        if( processingResource > 0 )
        {
          deadl = (Date)getStartClass().calculatDeadline( processingResource, priid, null );
        }
        // Step-editing plugins get stepCreation before the order exists and are collected so they
        // can be finished once the order keys are known.
        List<PluginStepEditing> finishedHandler = new ArrayList<>();
        for(AdditionalComponentHandler handler : additionalPluginComponents)
        {
          if(handler instanceof PluginStepEditing)
          {
            ((PluginStepEditing)handler).stepCreation(bearbeitungsText, true);
            finishedHandler.add((PluginStepEditing)handler);
          }
        }
        // now the main construction of inserting the Bündel
        int[] keys = getStartClass().getMainTabPanel().neuerAuftrag( getStartClass().getSessionOwner().getUsrId(), processingResource,
            processingResource == 0 ? 0 : 100, 4, fields[fields.length - 1].getStringValue(), bearbeitungsText.getText(),
            bearbeitungsText.isHtml(), katID, pri, identifier, klaid, itilDefault, fields[3].getStringValueIfVisible(), fields[4].getStringValueIfVisible(),
                fields[5].getStringValueIfVisible(), fields[6].getStringValueIfVisible(), fields[7].getStringValueIfVisible(), 
            "User_Ticket",
            deadl,
            -1, null, false, 0);
        // result holds the new key, the status (100 with a resource, 0 without) and the resource;
        // realiseOrderChange in onSuccess receives this array.
        int[] result = new int[3];
        result[0] = keys[0];
        // With a resource, the collected handlers are attached to a ReaStep and finished through
        // addRealisierung. Without one, each handler's stepFinished gets both returned keys
        // directly.
        if( processingResource > 0 )
        {
          ReaStep step = new ReaStep(getStartClass(), null, -1, null, null, false, false, false,
                                     cache.getAction(5), null, null, null, "HelpDesk", null, null, null, null, 0, null);
          step.setFinishedHandler(finishedHandler, null );
          getStartClass().getMainTabPanel().addRealisierung( Anfrage.this, keys[0], false, false, step);
        }
        else
        {
          for(PluginStepEditing handler : finishedHandler)
          {
            handler.stepFinished(keys[0], keys[1], this);
          }
        }
        if( processingResource > 0 )
        {
          getStartClass().setBuendelStatus( keys[0], 100, -2, 15 );
          result[1] = 100;
          result[2] = processingResource;
        }
        else
        {
          getStartClass().meldeChangeInOffenen( result[0], 0, 24 );
          result[1] = 0;
          result[2] = 0;
        }
        return result;
      }

      @Override
      public void onFailure( Throwable ex )
      {
        JOptionPane.showMessageDialog(Anfrage.this, //
            UtilFunctions.getMessageFromError( ex ), //
            HelpDeskClient.getTranslation( "Fehler" ), //
            JOptionPane.ERROR_MESSAGE );
        HelpDeskClient.stacktraceOut( ex, "Anfrage", getStartClass() );
      }

      @Override
      public void onSuccess( int[] result )
      {
        // In a tab, list dialog "2" is refreshed and shown, dialog "10" is refreshed if it exists,
        // and the form is cleared for the next request.
        if( isInTab )
        {
          // first refresh the users request tab page
          HelpDeskDialog anfragenListe = getStartClass().getMainTabPanel().getHDDialog( "2" );
          anfragenListe.neu();
          getStartClass().getMainTabPanel().showHDDialog( "2" );
          // same for the manager orders page if he has one
          anfragenListe = getStartClass().getMainTabPanel().getHDDialog( "10" );
          if( anfragenListe != null )
            anfragenListe.neu();
          // clear the current content for a new request
          clearContent();
        }
        else
        {
          // Normal realize an neuer Auftrag which will close the dialog
          getStartClass().getMainTabPanel().realiseOrderChange( result );
          getJDialogReferenz().closeWindow();
        }
      }
    });
  }

  /**
   * Clearfields an editor an ... for a complete new request
   */
  private void clearContent()
  {
    // Resets every field to its default and puts the automatic building block text back in its
    // original mode, so handleDialogClose treats the form as unchanged.
    for( DbFieldValues field: fields )
    {
      field.setDefault();
    }
    bearbeitungsText.setText( autoText, htmlFormatedAutoText );
  }

  /**
   * Handles the user interface on a buttonpress.
   */
  public void actionPerformed( ActionEvent evt )
  {
    // Toolbar commands and the dialog's own buttons map to the same actions; anything else is only
    // logged.
    String command = evt.getActionCommand();
    if( SEND_COMMAND.equals(command) || "BUTTON_OK".equals(command) )
    {
      speichern();
    }
    else if( "Hilfe".equals(command) || "BUTTON_HELP".equals(command) )
    {
      help();
    }
    else
    {
      HelpDeskClient.debugOut( this, "Unknown Command: " + command, true );
    }
  }

  @Override
  public boolean handleDialogClose( boolean cancel, boolean internAction )
  {
    // Returning true lets the dialog close. Text equal to autoText closes without a question.
    // Otherwise HTML is reduced to plain text, and only remaining non-blank text makes the user
    // confirm. Example: an HTML editor with empty markup converts to blank text and closes
    // silently.
    String text = bearbeitungsText.getText();
    // Text equal to the building block text closes without asking.
    if( text.equals( autoText ) )
    {
      return true;
    }
    else
    {
      boolean html = bearbeitungsText.isHtml();
      String test = html ? HtmlConverter.html2text( text ) : text;
      if( test.trim().length() > 0 )
      {
        // change -> ask user
        return JOptionPane.showConfirmDialog( getJDialogReferenz(), HelpDeskClient.getTranslation( "msgCloseReally" ), HelpDeskClient
            .getTranslation( "Schließen" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
      }
    }
    return true;
  }

  /**
   * This action is needed to change the setting of the toolbar after the correct ITIL
   * Option or standard dialogs ITIL option is set
   * 
   * @param typ
   *          of option
   */
  public void dialogActionImpl( int typ )
  {
    // Only type 0 reapplies the default buttons to the main tab panel.
    if( typ == 0 )
    {
      getStartClass().getMainTabPanel().setButtonState( getDefaultButtons() );
    }
  }

  public void firstVisibleCall()
  {
    // On first display the focus goes to the last field, not to the editor.
    fields[fields.length-1].requestFocus();
  }
  
  /**
   * Shows a help for the dialog which is absiant if there is no online help
   */
  public void help()
  {
    getStartClass().showHelp( "createnewrequest", this );
  }

  /**
   * This action is not allowed for this dialog.
   * 
   * @see com.inet.helpdesk.dialogs.HelpDeskDialog#neu()
   */
  public void neu()
  {
  };

  /**
   * This action is not allowed for this dialog.
   * 
   * @see com.inet.helpdesk.dialogs.HelpDeskDialog#save()
   */
  public void save()
  {
  };

  /**
   * This action is not allowed for this dialog.
   * 
   * @see com.inet.helpdesk.dialogs.HelpDeskDialog#delete()
   */
  public void delete()
  {
  };

  /**
   * This action is not allowed for this dialog.
   * 
   * @see com.inet.helpdesk.dialogs.HelpDeskDialog#print()
   */
  public void print()
  {
  };

  /**
   * This action is not allowed for this dialog.
   * 
   * @see com.inet.helpdesk.dialogs.HelpDeskDialog#handleReConnect()
   */
  public void handleReConnect()
  {
  };
  
  private void readDlgSettings( boolean[] fieldVisible, boolean[] mandatoryField  )
  {
    
    // ySety14 "1" hides priority. ySety15 "2" hides the category and "1" makes it mandatory.
    String str = getStartClass().getInstanceProperty( "ySety14", "" );
    if( str.equals( "1" ) ) fieldVisible[0] = false;

    str = getStartClass().getInstanceProperty( "ySety15", "" );
    if( str.equals( "0" ) ) { /* keine Änderung */ }
    else
    if( str.equals( "2" ) ) fieldVisible[1] = false;
    else
    if( str.equals( "1" ) ) mandatoryField[1] = true;

    // For ySety25 and, in the loop below, ySety17 to ySety20, every value except "0" shows the
    // field, and "2" also makes it mandatory. An unset property yields "" and therefore shows the
    // field.
    str = getStartClass().getInstanceProperty( "ySety25", "" );
    if( !str.equals( "0" ) )
    {
      fieldVisible[2] = true;
      if( str.equals( "2" ) )
        mandatoryField[2] = true;
    }

    // Produktfeld ...
    for( int i=3; i<7; i++ )
    {
      str = getStartClass().getInstanceProperty( "ySety" + (14+i), "" );
      if( !str.equals( "0" ) )
      {
        fieldVisible[i] = true;
        if( str.equals( "2" ) )
          mandatoryField[i] = true;
      }
    }
    
    int fieldCount = 0;
    for( boolean element : fieldVisible )
    {
      if( element )
        fieldCount++;
    }
  }

  /**
   * Returns the DB_COLUMN_NAMES pair itself for a table and column, or null; run uses it to swap
   * the condition field.
   */
  public static String[] getFieldKey( String dbTable, String dbField  )
  {
    for( String[] element : DB_COLUMN_NAMES )
    {
      if( element[0].equals( dbTable ) && element[1].equals( dbField ) )
        return element;
    }
    return null;
  }

  public String modifyTextbaustein( String in )
  {
    // Only popup selections are affected. With option 131072, the last field gets the display name
    // of the block whose content matches, if there is one; the superclass then changes the text.
    if( textbPopup != null && getStartClass().isOptionSet( 131072 ) )
    {
      String str = getStartClass().getTextBaustein().getTextbausteinDisplaynameForContent( in );
      if( str != null )
        fields[fields.length-1].setValue( str );
    }
    return super.modifyTextbaustein( in );
  }

  public void popupMenuWillBecomeVisible( PopupMenuEvent e )
  {
    // The popup is refilled with the blocks for this dialog's name each time it is about to open.
    if( e.getSource() == textbPopup )
      configTextBausteinPopup( textbPopup, bearbeitungsText, getName() );
  }

  /**
   * Reports whether searchedField, after getRealName, appears on the right side of any
   * "pattern:=a;b" line in the condition file. Example: the line "X*:=a;b" yields true for the
   * real names of a and b. No configured file, no match or any exception gives false.
   */
  public static boolean isAvailable( HelpDeskClient instanz, String searchedField )
  {
    String configFileName = instanz.getInstanceProperty( "requestConditionFile" );
    if( configFileName != null )
    {
      try
      {
        // The file is loaded only once and then served from the static cache shared with
        // RequestInputVerifier.
        if( configData == null )
        {
          configData = ConfigFileLoader.getFileData( instanz, configFileName );
        }
        // now read the data
        int lineCounter = 0;
        BufferedReader reader = new BufferedReader( new StringReader( new String( configData ) ) );
        String line;
        while( (line = reader.readLine()) != null )
        {
          // search for a condition token
          if( line.indexOf( ":=" ) > -1 && !line.startsWith( "//" ) )
          {
            int index = line.indexOf( ":=" );
            String fields = line.substring( index + 2 );
            StringTokenizer tok = new StringTokenizer( fields, ";" );
            while( tok.hasMoreTokens() )
            {
              String value = tok.nextToken().trim();
              String dbName = getRealName( value );
              if( searchedField.equals(dbName))
                return true;
            }
          }
          lineCounter++;
        }
        return false;
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        return false;
      }
    }
    return false;
  }

  /**
   * Return field name, fild values pairs. The data is taken from the users'
   * form so no value from particular request are returned here. Only the
   * current user is the one who request a ticket.
   * 
   * @return a Properties with field name, value
   */
  public Properties getAllFieldValues()
  {
    // Keys are "table.column" built from the TBLUSER pairs, and values come from the session
    // owner. Every value other than the user name has null replaced by "".
    Properties props = new Properties();
    UserModel user = getStartClass().getSessionOwner();

    props.setProperty(TBLUSER_NAME[0] + "." + TBLUSER_NAME[1], user.getUsername() );
    props.setProperty(TBLUSER_VOR[0] + "." + TBLUSER_VOR[1], user.getFirstname() != null ? user.getFirstname() : "" );
    props.setProperty(TBLUSER_GEB[0] + "." + TBLUSER_GEB[1], user.getCustomer() != null ? user.getCustomer().getName() : "" );
    props.setProperty(TBLUSER_BGR[0] + "." + TBLUSER_BGR[1], user.getUsergroup() != null ? user.getUsergroup().getName() : "" );
    props.setProperty(TBLUSER_TELE[0] + "." + TBLUSER_TELE[1], user.getTelefon() != null ? user.getTelefon() : "" );
    props.setProperty(TBLUSER_ZIMMER[0] + "." + TBLUSER_ZIMMER[1], user.getRoom() != null ? user.getRoom() : "" );
    props.setProperty(TBLUSER_ABT[0] + "." + TBLUSER_ABT[1], user.getDepartment() != null ? user.getDepartment() : "" );
    props.setProperty(TBLUSER_EMAIL[0] + "." + TBLUSER_EMAIL[1], user.getEmail() != null ? user.getEmail() : "" );
    props.setProperty(TBLUSER_SPR[0] + "." + TBLUSER_SPR[1], user.getLanguageKey() != null ? user.getLanguageKey() : "" );
    props.setProperty(TBLUSER_KST[0] + "." + TBLUSER_KST[1], user.getCostcenter() != null ? user.getCostcenter() : "" );
    props.setProperty(TBLUSER_FREI1[0] + "." + TBLUSER_FREI1[1], user.getCustomizationField1() != null ? user.getCustomizationField1() : "" );
    props.setProperty(TBLUSER_FREI2[0] + "." + TBLUSER_FREI2[1], user.getCustomizationField2() != null ? user.getCustomizationField2() : "" );
    props.setProperty(TBLUSER_FREI3[0] + "." + TBLUSER_FREI3[1], user.getCustomizationField3() != null ? user.getCustomizationField3() : "" );
    props.setProperty(TBLUSER_FREI4[0] + "." + TBLUSER_FREI4[1], user.getCustomizationField4() != null ? user.getCustomizationField4() : "" );
    props.setProperty(TBLUSER_FREI5[0] + "." + TBLUSER_FREI5[1], user.getCustomizationField5() != null ? user.getCustomizationField5() : "" );
    props.setProperty(TBLUSER_FREI6[0] + "." + TBLUSER_FREI6[1], user.getCustomizationField6() != null ? user.getCustomizationField6() : "" );
    props.setProperty(TBLUSER_NACH[0] + "." + TBLUSER_NACH[1], user.getSurname() != null ? user.getSurname() : "" );
    props.setProperty(TBLUSER_COMPI[0] + "." + TBLUSER_COMPI[1], user.getComputername() != null ? user.getComputername() : "" );

    return props;

  }
  /**
   * Holds the defined visibility and mandatory flags and a current copy of each, all indexed like
   * fields. Condition lines "pattern:=field;field" link values of the condition field to extra
   * fields. When the condition field changes, fieldValueChanged rebuilds the current flags from
   * the definition and the first matching pattern, and then relayouts the panel.
   */
  class RequestInputVerifier implements ChangePermission,Runnable
  {

    private Anfrage anzeigeDialog;

    private JPanel inputFieldPanel;
    
    private DbFieldValues[] fields;
    
    private boolean[] sichtbarkeitDefinition;

    private boolean[] sichtbarkeitCurrentState;

    private boolean[] pflichtEintragDefinition;

    private boolean[] pflichtEintragCurrentState;
    
    private HelpDeskClient instanz;

    private String fileName;
    
    /**
     * By default the category field drives the conditions; the first line of the condition file
     * can name a different field.
     */
    private String[] conditonField = TBLAUF_KATEG;
    
    /**
     * Upper-cased patterns in file order, parallel to fieldsForCondition, which holds the fields
     * each pattern shows.
     */
    private String[] conditions;

    private ArrayList<DbFieldValues[]> fieldsForCondition;
    
    /**
     * Arranges the input fields in a JPanel according to their visibility and
     * starts reading the condition file if one is configured.
     */
    public RequestInputVerifier(Anfrage anzeigeDialog, DbFieldValues[] fields, boolean[] sichtbarkeit,
                                boolean[] pflichtEintrag)
    {
      inputFieldPanel = new JPanel();
      this.fields = fields;
      this.anzeigeDialog = anzeigeDialog;
      sichtbarkeitDefinition = sichtbarkeit;
      pflichtEintragDefinition = pflichtEintrag;

      // Working copies, so that fieldValueChanged can change the current state and still reset
      // from the definitions.
      sichtbarkeitCurrentState = duplicate(sichtbarkeitDefinition);
      pflichtEintragCurrentState = duplicate(pflichtEintragDefinition);
      
      produceLayout( false);
      instanz = anzeigeDialog.getStartClass();
      fileName = instanz.getInstanceProperty("requestConditionFile");
      if(fileName != null)
      {
        // The file is read in its own thread. The change listener is only set at the end of run,
        // so fieldValueChanged never runs before conditions is filled.
        instanz.startThread(this);
      }
    }
    
    private void produceLayout(boolean triggerLayoutChange)
    {
      // rows
      int visibleComponents = 0;
      for( boolean element : sichtbarkeitCurrentState )
      {
        if( element )
          visibleComponents++;
      }
      // Two fields share a row and the last field gets a row of its own, hence visible/2 + 1 rows.
      // Example: priority, category and the last field visible gives 2 rows, with the first two in
      // row 0 and the last field spanning columns 1 to 4 in row 1.
      int rowCount = visibleComponents / 2 + 1;
      double[] rows =  new double[rowCount];
      for(int i = 0; i < rowCount; i++)
        rows[i] = TableLayout.PREFERRED;
      TableLayout tbl = new TableLayout(COLUMNS_V, rows);
      tbl.setHGap( 10 );
      tbl.setVGap( 10 );
      // The panel is emptied first, so repeated relayouts do not add components twice.
      inputFieldPanel.removeAll();
      inputFieldPanel.setLayout( tbl );
      int row = 0;
      int col = 0;
      for( int i = 0; i < sichtbarkeitCurrentState.length; i++)
      {
        // the last field always takes the whole last row
        if(i == sichtbarkeitCurrentState.length-1)
        {
          row = rowCount-1;
          inputFieldPanel.add(fields[i].getLeftComponent(), "0,"+row);
          inputFieldPanel.add(fields[i].getRightComponent(), "1,"+row+",4,"+row);
        }
        else if( sichtbarkeitCurrentState[i] )
        {
          // After a pair at columns 0/1 col is 3, after one at 3/4 it is 6, so a value above 4
          // starts the next row.
          if(col > 4)
          {
            col = 0;
            row ++;
          }
          inputFieldPanel.add(fields[i].getLeftComponent(), (col++) +","+row);
          inputFieldPanel.add(fields[i].getRightComponent(), col+","+row);
          col+=2;
        }
      }
      // Only relayouts caused by later changes revalidate the dialog; the first layout is built
      // before the panel is added.
      if(triggerLayoutChange)
        anzeigeDialog.revalidate();
    }
    
    public void run()
    {
      try
      {
        // now read the data
        int lineCounter = 0;
        ArrayList<String> validEntrys = new ArrayList<>();
        if(configData == null)
        {
          configData = ConfigFileLoader.getFileData(instanz,fileName);
        }
        BufferedReader reader = new BufferedReader( new StringReader( new String(configData)));
        String line;
        while( ( line = reader.readLine() ) != null )
        {
          // search for a condition token
          if(line.indexOf(":=") > -1 && !line.startsWith("//") )
            validEntrys.add(line);
          // check if the first entry is an other condition field save it
          else if(lineCounter == 0 && !line.startsWith("//") )
          {
            String dbName = getRealName(line);
            int index = dbName.indexOf('.');
            if( index > -1 )
            {
              String[] dummy = getFieldKey(dbName.substring(0,index), dbName.substring(index+1));
              if( dummy != null )
              {
                HelpDeskClient.debugOut( this, "Condition change: " + dummy[1], true );
                conditonField = dummy;
              }
            }
          }
          lineCounter++;
        }
        // ok move the entry to the Array 
        conditions = new String[validEntrys.size()];
        fieldsForCondition = new ArrayList<>();
        
        for(int i = 0; i < validEntrys.size(); i++)
        {
          String entry = (String)validEntrys.get(i);
          int index = entry.indexOf(":=");
          // The line is split at its first ":="; the pattern is upper-cased so getMatchingFields
          // can compare without regard to case.
          conditions[i] = entry.substring(0,index).toUpperCase();
          String fields = entry.substring(index + 2);
          fieldsForCondition.add(getFieldsFromString( fields) );
        }
        // set the listener
        for( DbFieldValues field : fields )
        {
          if(field.isDbField(conditonField))
          {
            System.out.println("Found and set the Listener " + conditonField[1]);
            field.setChangeListener( this );
          }
        }
      }
      catch(Exception ex)
      {
        HelpDeskClient.stacktraceOut( ex, "RequestInputVerifier", instanz );
        return;
      }
    }
    
    private DbFieldValues[] getFieldsFromString(String fields)
    {
      // The array has one slot per semicolon plus one. StringTokenizer skips empty tokens, so for
      // "a;;b" the last slot stays null, and names getField cannot resolve are also null.
      int itemCount = 1;
      for( int i = 0; i < fields.length(); i++ )
      {
        if( fields.charAt( i ) == ';' )
          itemCount++;
      }
      DbFieldValues[] theFields = new DbFieldValues[itemCount];
      // is there only one entry for that
      if( itemCount == 1 )
      {
        theFields[0] = getField(fields);
      }
      // there is more so tokenise
      else
      {
        int pos = 0;
        StringTokenizer tok = new StringTokenizer( fields, ";" );
        while( tok.hasMoreTokens() )
        {
          theFields[pos++] = getField(tok.nextToken());
        }
      }
      return theFields;
    }
    
    private DbFieldValues[] getMatchingFields( String eingabe)
    {
      // Patterns are tried in file order and the first match wins. A pattern without '*' must
      // equal the input; with one '*' the input must start with the part before it and end with
      // the part after it. Example: "PC*" matches "pc 12" after upper-casing.
      eingabe = eingabe.toUpperCase();
      for(int i = 0; i < conditions.length; i++)
      {
        String compare = conditions[i];
        int wildcardPos = compare.indexOf('*');
        if(wildcardPos != -1 )
        {
          // search for the second wildcard 
          int secondWildcard = compare.indexOf('*',wildcardPos + 1);
          if(secondWildcard > -1)
          {
            String beforeWC = compare.substring(0,wildcardPos);
            String betweenWC = compare.substring(wildcardPos+1,secondWildcard);
            String afterWC = compare.substring(secondWildcard+1);
            // The middle part is searched from the first '*' position, and its end must not pass
            // the start of the suffix in the input. Example: pattern "PC*LAN*" matches both
            // "PCLAN" and "PC XXXXLAN".
            int beetweenIndex = eingabe.indexOf(betweenWC,wildcardPos);
            // the text between the wildcards must be found and end before the suffix of the input
            if(beetweenIndex > -1
                && eingabe.startsWith(beforeWC) && eingabe.endsWith(afterWC)
                && beetweenIndex + betweenWC.length() <= eingabe.length() - afterWC.length())
            {
              return(DbFieldValues[])fieldsForCondition.get(i);
            }
          }
          // if there is no second wildcard it is simple to check
          else
          {
            String beforeWC = compare.substring(0,wildcardPos);
            String afterWC = compare.substring(wildcardPos+1);
            if(eingabe.startsWith(beforeWC) && eingabe.endsWith(afterWC))
            {
              return(DbFieldValues[])fieldsForCondition.get(i);
            }
          }
        }
        else
        {
          if(compare.equals(eingabe))
          {
            return(DbFieldValues[])fieldsForCondition.get(i);
          }
        }
      }
      return null;
    }
    
    /**
     * The name is trimmed and resolved by getRealName. If resolving changed it, the part after the
     * first '.' is taken as the column name, and that is matched against the field columns without
     * regard to case. An unknown name gives null.
     */
    private DbFieldValues getField(String field)
    {
      field = field.trim();
      String dbName = getRealName(field);
      if(!field.equals(dbName))
      {
        field = dbName.substring(dbName.indexOf('.')+1);
      }
      for(DbFieldValues field2 : fields)
      {
        if(field.equalsIgnoreCase(field2.getColumnName()))
        {
          return field2;
        }
      }
      System.out.println("Feld nicht gefunden: "+field);
      return null;
    }
    /**
     * Returns the Panel with the complete entryfields.
     */
    public JPanel getFieldPanel()
    {
      return inputFieldPanel;
    }

    private boolean[] duplicate( boolean[] in )
    {
      boolean[] out = new boolean[in.length];
      System.arraycopy( in, 0, out, 0, in.length );
      return out;
    }

    /**
     * Assumes both arrays have the same length, as all flag arrays here are indexed like fields.
     */
    private boolean compareEqual( boolean[] first, boolean[] second )
    {
      for( int i = 0; i < first.length; i++ )
      {
        if( first[i] != second[i] )
          return false;
      }
      return true;
    }

    /**
     * Every change is allowed and notices are ignored; only fieldValueChanged reacts.
     */
    public boolean isAllowed( int changeTyp ) { return true; }

    public void notice( int changeTyp, Object source ) { }

    /**
     * speichern reads this array when validating; fieldValueChanged replaces it on every change of
     * the condition field.
     */
    public boolean[] getCurrentMandatoryValues() { return pflichtEintragCurrentState; }

    public void fieldValueChanged( Changeable changed )
    {
      DbFieldValues field = changed.getField();
      String currentValue = field.getStringValue();
      // Mandatory flags are reset to the definition on each change, so fields required by an
      // earlier value stop being mandatory.
      pflichtEintragCurrentState = duplicate( pflichtEintragDefinition );
      // first check if the current value is empty
      if(currentValue.length() == 0)
      {
        // An empty value or one without a matching pattern restores the defined visibility; the
        // panel is rebuilt only if the visibility actually differs.
        if(!compareEqual(sichtbarkeitDefinition, sichtbarkeitCurrentState))
        {
          sichtbarkeitCurrentState = duplicate( sichtbarkeitDefinition );
          produceLayout(true);
        }
      }
      else
      {
        DbFieldValues[] requestedFields = getMatchingFields( currentValue );
        // ok check if we have to change the layout
        if(requestedFields == null)
        {
          if(!compareEqual(sichtbarkeitDefinition, sichtbarkeitCurrentState))
          {
            sichtbarkeitCurrentState = duplicate( sichtbarkeitDefinition );
            produceLayout(true);
          }
        }
        else
        {
          // ok create the new layouting data
          boolean[] arrayTest = duplicate( sichtbarkeitDefinition );
          for(int i = 0; i < requestedFields.length; i++)
          {
            // search for the right position 
            for(int n = 0; n < fields.length; n++)
            {
              if(requestedFields[i] == fields[n])
              {
                // make visible
                arrayTest[n] = true;
                // mandatory
                pflichtEintragCurrentState[n] = true;
                break;
              }
            }
          }
          if(!compareEqual(arrayTest, sichtbarkeitCurrentState))
          {
            // something changed
            sichtbarkeitCurrentState = arrayTest;
            produceLayout( true );
          }
        }
      }
    }
  }
}
