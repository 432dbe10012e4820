package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.inventory.DeviceDataNotification;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.LicenseDataTab;
import com.inet.helpdesk.dialogs.subdlgs.SLADataTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.VendorDataTab;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;
import inet.HelpDeskClient;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener,
                                                                     DbFieldValuesUserSearchPanelController.NewUserCreator{

	/**
    * Datenbankspalten, die nicht als zusätzliche Spalte im Gerätebaum angezeigt werden dürfen
    */
   private static final String[] DB_DISALLOWEDFIELDS = { "Username", "ParentID", "GerID", "GerBezeichnung", "GTyID",
         "Anlagennummer", "GerFeld1", "Beschreibung"};

   /**
    * Die Knopfleiste unterhalb der Reiter
    */
   private ControllerButtonPanel buttonPanel;

   /**
    * der Knopf, über den der Filterdialog aufgerufen wird
    */
   private AbstractButton buttonSearch;

   /**
    * der Knopf, über den der Baum neu geladen wird
    */

   private AbstractButton buttonRefresh;

   /**
    * der Menüpunkt, über den die Geräte-Suche gelöscht wird
    */
   private JMenuItem menuClearSearch;

   /**
    * Die Reiter, in denen die einzelnen Datenkomponenten eingebracht werden
    */
   private JTabbedPane tab;

   private JPanel gerTab;
   private UserDataTab userTab;
   private TicketUserDataTab ticketUserDataTab;
   private LicenseDataTab licenseTab;
   private VendorDataTab vendorTab;
   private SLADataTab slaTab;

   private FieldContainer gerAttribute;

   private DataEditHandler userDataHandler;
   private DataEditHandler licenseDataHandler;
   private DataEditHandler vendorDataHandler;
   private DataEditHandler slaDataHandler;

   /**
    * Für gefundene Geräte den entsprechenden Knoten speichern
    */
   private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();

   /**
    * aktuelle Filter
    */
   private Vector<Integer> filterIds = new Vector<Integer>();

   /**
    * die aktuell gültigen Benutzer, nach Benutzer-ID
    */
   private HashMap<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();

   /**
    * Speichert die aktuelle Where-Clause der Gerätesuche
    */
   private String currentWhereClause = null;

   /**
    * Aktuell bearbeiteter Knoten
    */
   private SorterTreeNode currentNode = null;

   /**
    * Implementierte Baumstruktur
    */
   private ITreeStructure treeStructur;

   private String additionalColumn = "";

   /**
    * Es wurden Datenänderungen vorgenommen, die noch gespeichert werden müßen.
    */
   private boolean dataSaveable = true;

   /**
    * der Timer, der den Knopf blinken lässt
    */
   private Timer blinkTimer;

   /**
    * der Thread, der die Daten lädt
    */
   private Thread loadingthread;

   /**
    * hält ggf. die zu selektierende GerID
    */
   private int rememberedgerid = -1;

   /**
    * Sind alle Komponenten vollständig angemeldet? Erst dann darf der Ladethread auf sie zugreifen.
    */
   private boolean componentsReady = false;

   /**
    * Cache für Benutzer- und Gerätedaten
    */
   private CachedDataDisposer cache;

   private boolean dataChanged = false;

   private List<DataPanelController> additionalPluginTabs;

   /**
    * Builds the tab panel with the button bar below it and connects the device handler, the user
    * handler and the license, vendor and SLA sub handlers. Tab changes refresh the action buttons.
    */
   public JPanel getTabPanel(){
      GridBagLayout gbl = new GridBagLayout();
      JPanel pan = new JPanel( gbl );
      tab = new JTabbedPane();
      tab.setName("geraetebestandTabbedPane");
      tab.addChangeListener( new ChangeListener(){

         @Override
         public void stateChanged( ChangeEvent e ){
            updateActionButtons();
         }
      } );
      UtilFunctions.insertComponent( tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, 1, 1.0, 1.0, 10 );

      /*
       * Buttons
       */
      buttonPanel = new ControllerButtonPanel( 83, this );
      UtilFunctions.insertComponent( buttonPanel, pan, gbl, 0, 1, 1, 1, UtilFunctions.WITHOUT_TOP,
                                     GridBagConstraints.HORIZONTAL, 1.0, 0.0, 10 );

      // -----------------------------------------------------
      // 1. Reiter: Geräteattribute
      boolean updateable = (getStartClass().getPrivileges() & 0x100) == 0;
      DeviceDataNotification notifier = new DeviceDataNotification( updateable );
      notifier.addDataChangeListener( this );

      gerAttribute = new FieldContainer( this );
      gerAttribute.setFillColumnsInLastRow( true );
      gerAttribute.setStates( getOptions(DB_COLUMNNAMES.length, updateable), "DeviceViewOption",
                              1 );
      gerAttribute.initDataFields( getStartClass(), DB_COLUMNNAMES, 0 );

      /*
       * Beschreibung
       */
      DbFieldValues descriptionField = DbFieldValuesFactory.createDbFieldValues( updateable
            ? 0 : 16, TBLGER_DESC, getStartClass(),
                                                                               null, this );

      gerTab = UtilFunctions.getWrappingPanel( new JComponent[]{gerAttribute, descriptionField.getRightComponent()},
                                               new double[]{0f, 1f} );
      tab.addTab( HelpDeskClient.getTranslation( "GerDaten" ), null, gerTab, null );
      setInternDataHandler( new DataEditHandler(getStartClass(), TBLGER_MAIN_KEY, this, notifier));
      gerAttribute.setFieldHandler( getInternDataHandler() );
      // zur Übergabe an den DIalog Manager hinzufügen
      getInternDataHandler().addValueField( descriptionField );
      // Ausführung der Slaves soll in einem seperaten Thread gestartet werden
      getInternDataHandler().setThreadExecutionForSubData( true );

      // -----------------------------------------------------
      // 2. Reiter: Benutzerdaten
      userTab = new UserDataTab( getStartClass(), this );
      userTab.initDataFields( getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0 );

      // The user tab is locked when devices are read-only, or when option 32768 is set without
      // privilege 8.
      if( !updateable || (getStartClass().isOptionSet( 32768 ) && !getStartClass().hasPrivilege( 8 ))){
         userTab.setComponentsState( 32 );
      }

      ticketUserDataTab = new TicketUserDataTab(userTab, new AbstractAction(){
         @Override
         public void actionPerformed(ActionEvent actionEvent){
            Object uservalue = userDataHandler.getField( "UsrID" ).getValue();
            // A missing user ID becomes -1; the user dialog opens only if the cache returns a
            // user.
            int userID = uservalue != null ? ((Number)uservalue).intValue() : -1;
            UserModel user = cache.getUser( userID );
            if(user != null)
               getStartClass().showOptionDialog( "OPTIONS_USERMANAGER_LITE", SizesAndPositionFunctions.getFrame(Geraetebestand.this),
                                                 new String[] { "201.5" }, user );
         }});
      boolean stammdatenEnabled = true;
      if(getStartClass().isOptionSet(32768)) {// - Option:"Stammdaten der Benutzer" aktiv
        stammdatenEnabled = getStartClass().hasPrivilege( 8 );// - Recht zum Ändern der Stammdaten prüfen
      }
      ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);

      tab.addTab( HelpDeskClient.getTranslation( "Benutzerdaten" ), null, ticketUserDataTab, null );

      // -----------------------------------------------------
      // 3. Reiter: Lizenzen
      licenseTab = new LicenseDataTab( getStartClass(), this, updateable );
      tab.addTab( HelpDeskClient.getTranslation( "LizID" ), null, licenseTab, null );
      vendorTab = new VendorDataTab( getStartClass(), this, updateable );
      tab.addTab( HelpDeskClient.getTranslation( "Verk" ), null, vendorTab, null );
      slaTab = new SLADataTab( getStartClass(), this, updateable );
      tab.addTab( HelpDeskClient.getTranslation( "SLA" ), null, slaTab, null );

      // -----------------------------------------------------
      for (int i = 0; i < additionalPluginTabs.size(); i++) {
         tab.insertTab(
               additionalPluginTabs.get(i).getPanelDescription(),
               null,
               additionalPluginTabs.get(i).getPanel(),
               null,
               additionalPluginTabs.get(i).getPanelPosition());
         if(additionalPluginTabs.get(i) instanceof DataChangeListener){
            notifier.addDataChangeListener( (DataChangeListener)additionalPluginTabs.get(i) );
         }
      }

      // -----------------------------------------------------
      // Sub-Handler für die weiteren Reiter:
      userDataHandler = new DataEditHandler( getStartClass(), "User_ID", this, notifier );
      userTab.setFieldHandler( userDataHandler );

      licenseDataHandler = new DataEditHandler( getStartClass(), TBLLIZENZEN_MAIN_KEY, this, null );
      licenseTab.setFieldHandler( licenseDataHandler );
      // The first value field of the license handler is moved into the device handler, so the key
      // is saved with the device record, with 0 as default. The dependent link and the slave
      // registration let the sub handler follow that key. Vendor and SLA below repeat the same
      // four steps.
      DbFieldValues dbf = licenseDataHandler.removeValueField( 0 );
      getInternDataHandler().addValueField(dbf); // add field to dialog manager
      dbf.setDefault( 0 );
      dbf.setDependentHandler( licenseDataHandler );
      getInternDataHandler().addSlave( licenseDataHandler );

      vendorDataHandler = new DataEditHandler( getStartClass(), TBLVERKAEUFER_MAIN_KEY, this, null );
      vendorTab.setFieldHandler( vendorDataHandler );
      dbf = vendorDataHandler.removeValueField( 0 );
      getInternDataHandler().addValueField( dbf );
      dbf.setDefault( 0 );
      dbf.setDependentHandler( vendorDataHandler );
      getInternDataHandler().addSlave( vendorDataHandler );

      slaDataHandler = new DataEditHandler( getStartClass(), TBLSLA_MAIN_KEY, this, null );
      slaTab.setFieldHandler( slaDataHandler );
      dbf = slaDataHandler.removeValueField( 0 );
      getInternDataHandler().addValueField( dbf );
      dbf.setDefault( 0 );
      dbf.setDependentHandler( slaDataHandler );
      getInternDataHandler().addSlave( slaDataHandler );

      // The current-date key is registered only on components that exist and have the expected
      // type: the description, the purchase and warranty date fields, and the user free-text
      // field.
      JComponent descComponent = descriptionField.getRightComponent();
      if( descComponent != null && descComponent instanceof TextAreaImplementierung ){
         ComponentAdjustment.registerCurrentDateKey( ((TextAreaImplementierung)descComponent).getComponent() );
      }
      DbFieldValues feld = getInternDataHandler().getField( TBLGER_KAUF );
      if( feld != null ){
         ComponentAdjustment.registerCurrentDateKey( feld.getTextField() );
      }
      feld = getInternDataHandler().getField( TBLGER_GEWAEHR );
      if( feld != null ){
         ComponentAdjustment.registerCurrentDateKey( feld.getTextField() );
      }
      feld = userDataHandler.getField( HelpDeskDialog.TBLUSER_FREI6 );
      if( feld != null ){
         descComponent = feld.getRightComponent();
         if( descComponent != null && descComponent instanceof TextAreaImplementierung ){
            ComponentAdjustment.registerCurrentDateKey( ((TextAreaImplementierung)descComponent).getComponent() );
         }
      }
      return pan;
   }

   @Override
   public void dataChanged( DataChangeEvent evt ){
      if( evt.getKey() != null ){
         // ansonsten ist das Feld nicht veränderbar und es findet keine
         // Änderung statt
         dataSaveable = true;
      }
   }

   @Override
   public boolean isUserChangeable(){
      return true;
   }

   /**
    * Läd den Baum neu
    */
   private void loadTreeData(){
      // If checkForChanges returns false the reload is abandoned and the tree and navigation stay
      // as they are.
      if( !checkForChanges( null ) ){
         return;
      }
      setNavigation( false );
      // Daten im Hintergrund laden
      loadingthread = new Thread( new Runnable(){
         @Override
         public void run(){
            boolean everyThingReady = componentsReady;
            if( everyThingReady ){
               setWaitCursor();
               blinkTimer.stop();
               buttonRefresh.setIcon( ResourceCache.getResourceImage( "refresh_24.gif" ) );
               updateActionButtons();
            }
            // A collection and a 750 ms pause come before the load starts.
            System.runFinalization();
            System.gc();
            // Dem Garbage Collector etwas Zeit geben
            try{
               Thread.sleep( 750 );
            }
            catch( InterruptedException _ie ){}
            // Expanded states are captured only when the components were ready at thread start;
            // otherwise this stays null and the restore in the Swing callback is skipped.
            final ArrayList<SorterTreeNode> saveExpandedStates = everyThingReady ? saveExpandedStates( (SorterTreeNode)getTree().getModel().getRoot()) : null;
            // The edited node is cleared during the load and kept locally so it can be selected
            // again afterwards.
            SorterTreeNode rememberedNode = currentNode;
            currentNode = null;

            // The node map is copied before it is cleared below. Each device returned by the query
            // is removed from this copy, so after the loop the copy holds only devices that are no
            // longer in the result, and those are removed from the tree further down.
            final TypespecificIntMap<SorterTreeNode> copymapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();
            int[] ckeys = mapOfDevicesNodes.getAllKeys();
            for( int k : ckeys ){
               copymapOfDevicesNodes.put( k, mapOfDevicesNodes.get( k ) );
            }
            DefaultTreeModel model = null;
            JJResultSet rs = null;
            CommandHandler.PreparedStatementWrapper pst = null;
            try {
               // Benutzerdaten abrufen
               List<UserModel> usersList = cache.getValidUsersList();// nur gültige Benutzer nutzbar
               /*
                * Gerätedaten aus dem Cache holen
                */
               DataHandler gerData = cache.getData(9, true );
               /*
                * Zusätzliche Spalte prüfen
                */
               for(String forbiddenfield : DB_DISALLOWEDFIELDS) {
                  // A column on the disallowed list is reset to empty, as is one the device
                  // handler has no field for. This happens before the query, so the statement and
                  // the later rs.getObject use the same column name.
                  if( forbiddenfield.equalsIgnoreCase( additionalColumn ) ){
                     additionalColumn = "";
                  }
               }
               if( additionalColumn.length() > 0 ){
                  DbFieldValues field = getInternDataHandler().getField( additionalColumn );
                  if( field == null ){
                     additionalColumn = "";
                  }
               }
               /*
                * Gerätedaten inklusive der zusätzlichen Spalte abfragen
                */
               pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "GeraeteBestandTest",
                                                                               1, false );
               // A set column is prefixed with a comma so it extends the select list, e.g. "X"
               // becomes ", X". An empty value leaves the query unchanged.
               pst.setObject( "Column", (additionalColumn.length() > 0 ? ", " + additionalColumn : additionalColumn ) );
               rs = pst.executeQuery();
               // The live map is rebuilt row by row from the query; the old nodes survive only in
               // the copy made above.
               mapOfDevicesNodes.clear();
               existingUsers.clear(); // Aktualisierung nötig
               for( UserModel user : usersList ){
                  existingUsers.put( user.getUsrId(), user );
               }
               /*
                * Lese das Suchergebnis der DB
                */
               try {
                  while( rs.next() ){
                     // Components can become ready while rows are being read. The wait cursor and
                     // button reset then run once, and setting everyThingReady keeps them from
                     // running again.
                     if( !everyThingReady && componentsReady ){
                        setWaitCursor();
                        blinkTimer.stop();
                        buttonRefresh.setIcon( ResourceCache.getResourceImage( "refresh_24.gif" ) );
                        updateActionButtons();
                        everyThingReady = true;
                     }
                     // Prüfe: Ist das Gerät bereits als Treeobject vorhanden?
                     int gerID = rs.getInt( "GerID" );
                     DeviceObject deviceobj = null;
                     DefaultTreeModel defaultTreeModel = (DefaultTreeModel)getTree().getModel();
                     // This is remove, not get, on purpose: a device must leave the copy once
                     // seen, or it would be deleted from the tree at the end.
                     SorterTreeNode streenode = copymapOfDevicesNodes.remove( gerID );
                     if( streenode != null ){
                        // Vorhanden, nur die Daten aktualisieren
                        deviceobj = treeStructur.getDeviceObject( streenode );
                        String caption = deviceobj.toString();
                        DeviceObject.updateDeviceData( deviceobj, rs, gerData, null );
                        // The tree is notified only when the caption text changes, so unchanged
                        // rows cause no redraw.
                        if( !UtilFunctions.objectsEqual(caption, deviceobj.toString()) ){
                           defaultTreeModel.nodeChanged( streenode );
                        }
                     } else {
                        // Gerät generieren, noch nicht vorhanden
                        deviceobj = DeviceObject.createDeviceObject( gerID, rs, gerData );
                        // mache daraus einen knoten
                        streenode = new SorterTreeNode( deviceobj );
                        if( treeStructur != null ){
                           SorterTreeNode highestNewNode = treeStructur.insertNode( streenode, mapOfDevicesNodes, true, true );
                           // wurden neue Knoten erzeugt, so führe entsprechende Meldung durch!
                           SorterTreeNode parent = (SorterTreeNode)highestNewNode.getParent();
                           // New devices can create new intermediate nodes. The parent of the
                           // highest new node is re-sorted and its whole structure reported to the
                           // model.
                           parent.sortChildren( true );
                           defaultTreeModel.nodeStructureChanged( parent );
                        }
                        // existingUsers is rebuilt before the rows are read. A device counts as
                        // belonging to a deleted user when its user is missing from the valid-user
                        // list or is marked deleted.
                        UserModel user = existingUsers.get( deviceobj.getUserID() );
                        deviceobj.setDeviceOfDeletedUser( user == null || user.isDeleted() );
                     }
                     {
                        // Zusätzliche Gerätedetails ermitteln:
                        String displayString = null;
                        Object additionalColumnfeld = null;
                        if( additionalColumn.length() > 0 ){
                           additionalColumnfeld = rs.getObject( additionalColumn );
                        }
                        if( additionalColumnfeld != null ){
                           // An Integer value is taken as a key into the field's data provider and
                           // shown by its display string; any other type is shown via toString.
                           if( additionalColumnfeld instanceof Integer ){
                              displayString = getInternDataHandler().getField( additionalColumn ).getDataProvider().getDataObject( ((Number)additionalColumnfeld).intValue() ).getDisplayString();
                           } else {
                              displayString = additionalColumnfeld.toString();
                           }
                        }
                        // 2 Werte in dieser Kombination, 1.zum selbstständigen Anzeigen, 2. zum Formatierten Anzeigen
                        deviceobj.setSpecialField( new Object[]{ additionalColumnfeld, displayString } );
                     }
                     // erfasse alle Geräte
                     mapOfDevicesNodes.put( deviceobj.getGerID(), streenode );

                     /*
                      * Versuche Ressourcen frei zu machen damit Programm nicht in Endlosschleife läuft, sondern event.
                      * kontrolliert beendet werden kann...
                      */
                     Runtime runtime = Runtime.getRuntime();
                     // The memory check only applies when the heap has grown to its maximum and
                     // free memory is under the fixed threshold. One collection and a 1.5 s pause
                     // are tried first; if memory is still short, the OutOfMemoryError thrown here
                     // ends the row loop.
                     if( (runtime.freeMemory() < 4242880L)
                         && runtime.maxMemory() == runtime.totalMemory() ){
                        System.runFinalization();
                        System.gc();
                        // Dem Garbage Collector etwas Zeit geben
                        try{
                           Thread.sleep( 1500 );
                        }
                        catch( InterruptedException _ie ){}
                        if( (runtime.freeMemory() < 4242880L)
                            && runtime.maxMemory() == runtime.totalMemory() ){
                           throw new OutOfMemoryError( HelpDeskClient.getTranslation( "msgOutOfMemoryGer" ) );
                        }
                     }
                  }
               }
               catch( OutOfMemoryError oome ){
                  HelpDeskClient.stacktraceOut( new Exception( oome.getMessage() ), "Geraetebestand",
                                                getStartClass() );
                  JOptionPane.showMessageDialog( Geraetebestand.this, UtilFunctions.getMessageFromError( oome ),
                                                HelpDeskClient.getTranslation( "msgOutOfMemoryGerTit") , JOptionPane.ERROR_MESSAGE );
                  // After a memory failure the partly filled device map is emptied, so no partial
                  // device set is kept.
                  mapOfDevicesNodes.clear();
               }
               controllDataSet();
            }
            catch( Exception e ){
               HelpDeskClient.stacktraceOut( e, "Geraetebestand", getStartClass() );

            }
            finally{
               try{
                  // rs or pst may still be null if the query failed before assignment. The
                  // Throwable catch absorbs that as well as any close failure.
                  rs.close();
               }
               catch( Throwable t ){}
               try{
                  pst.close();
               }
               catch( Throwable t ){}
            }
            /*
             * Warten, bis alle Komponenten bereit sind
             */
            while( !componentsReady ){
               try{
                  Thread.sleep( 100 );
               }
               catch( InterruptedException ignore ){}
            }

            // An active search is shown through loadSearchResult, unless a device ID waits to be
            // selected; in that case the full tree is built so the device can be found.
            if( currentWhereClause != null && currentWhereClause.length() > 0 && rememberedgerid < 0 ){
               // Bei einer Where-Clause den Baum strukturieren
               loadSearchResult( false, saveExpandedStates, rememberedNode, true );
               saveExpandedStates.clear();
            } else {
               /*
                * Baummodell aus den geladenen Geräten neu aufbauen
                */
               model = buildTreeModel(false);
               try{
                  boolean updateNeeded = false;
                  TreeModel tempmodel = getTree().getModel();
                  if( tempmodel != null ){
                     DefaultMutableTreeNode temproot = (DefaultMutableTreeNode)tempmodel.getRoot();
                     if( temproot != null ){
                        // updateNodeStructure is run only when the old root had no children, i.e.
                        // when the tree is filled for the first time.
                        updateNeeded = temproot.getChildCount() == 0;
                     }
                  }
                  tempmodel = null;
                  getTree().setModel( model );
                  if( updateNeeded ){
                     updateNodeStructure( (SorterTreeNode)model.getRoot() );
                  }
               }
               catch( OutOfMemoryError oome ){
                  // If installing the new model runs out of memory, the root is dropped and the
                  // tree stays empty.
                  model.setRoot( null );
               }
               if( rememberedgerid >= 0 ){
                  // Soll Gerät übergeben werden, so ermittle den Knoten
                  SorterTreeNode findNodeForGerID = findNodeForGerID( rememberedgerid );
                  // The remembered ID is used once and reset. If no node is found for it, the
                  // previous selection is kept.
                  rememberedgerid = -1;
                  if( findNodeForGerID != null ){
                     rememberedNode = findNodeForGerID;
                  }
               }
               if( rememberedNode != null ){
                  setTreeSelection( new TreePath( rememberedNode.getPath() ) );
               }
               updateMoveButtonState();
               updateActionButtons();
               // The search button and the clear-search menu item show whether filters are active.
               buttonSearch.setSelected( filterIds.size() > 0 );
               menuClearSearch.setEnabled( filterIds.size() > 0 );
               resetWaitCursor();
            }

            // nicht mehr vorhandene Geräte aus dem Baum entfernen
            for( int ckey : copymapOfDevicesNodes.getAllKeys() ){
               treeStructur.removeNode( copymapOfDevicesNodes.get( ckey ), copymapOfDevicesNodes, true, false );
            }
            copymapOfDevicesNodes.clear();

            // Baum und Auswahl im Event-Thread aktualisieren
            SwingUtilities.invokeLater( new Runnable(){
               @Override
               public void run(){
                  getTree().validate();
                  setNavigation( true );
                  if( saveExpandedStates != null ){
                     restoreExpandedState( saveExpandedStates );
                  }
                  TreePath path = getTree().getLeadSelectionPath();
                  if( path != null && getTree().getModel().getRoot() == path.getLastPathComponent() ){
                     // Ist die Wurzel selektiert, den Benutzerdaten-Handler benachrichtigen
                     try{
                        userDataHandler.postChange( false );
                     }
                     catch( Exception e2 ){}
                  }
                  // Alle Felder diese Knotens auch tatsächlich aktualisieren
                  refreshAccordingToSelection( path );
                  updateActionButtons();
               }
            } );
         }
      } );
      loadingthread.start();
   }
}
