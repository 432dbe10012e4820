/*
 * Runs the inventory plugin's database setup as an automatic setup wizard step. hasPendingTasks
 * reports work in four cases: DatabaseVersionChecker reports a structure change, no "HDS" database
 * configuration exists, the inventory probe table is missing, or the check itself fails. execute
 * applies the plugin's schema update through DBUpdateBackdoor, forwarding job names as progress,
 * and then records the structure marker. Afterwards it seeds sample types, a vendor, SLAs, a
 * license and assets when no asset type exists. When the plugin was never migrated or was last
 * migrated before 23.10, it also converts the legacy grouping column setting and widens inventory
 * read permission to the full inventory permission.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeGroupEntry;
import com.inet.helpdesk.plugins.inventory.client.handler.LoadTreeGroupingSettings;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicense;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.license.AssetLicenseManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendor;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendorManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Step to migrate the database to a new structure
 */
public class InventoryDatabaseStep extends AutoSetupStep
{

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey( )
  {
    return new StepKey( "InventoryDatabase" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName( )
  {
    return AssetManager.MSG.getMsg( "setup.database.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> AssetManager.MSG.getMsg( "setup.database.displayname" );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks( )
  {
    // A reported structure change makes the step pending at once, without checking the database
    // configuration or the table.
    if( new DatabaseVersionChecker().isDatabaseStructureChanged( InventoryServerPlugin.class ) )
    {
      return true;
    }

    // All database configurations are stored as one JSON string under DB_CONFIGS. A null or empty
    // value still counts as pending work, so the step stays offered before any database is
    // configured.
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    if( dbConfigs == null || dbConfigs.isEmpty() )
    {
      return true;
    }
    DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
    // Only the entry registered as "HDS" is considered here, and execute updates that same entry.
    DatabaseConfigInfo dbInfo = list.get( "HDS" );
    if( dbInfo == null )
    {
      return true;
    }

    try
    {
      // The table tblGeraeteBestand is probed through the shared DatabaseConnectionFactory
      // instance. Its presence, with no structure change flagged, is the only case in which
      // nothing is pending.
      if( !HdDatabaseCheck.tableExists( ServerPluginManager.getInstance().getSingleInstance( DatabaseConnectionFactory.class ), "tblGeraeteBestand" ) )
      {
        return true;
      }
      return false;
    }
    catch( SQLException t )
    {
      // SQL failures are logged only at debug level while any other throwable is logged as an
      // error. Both return true, so a failed check never causes the migration to be skipped.
      SetupLogger.LOGGER.debug( t );
      return true;
    }
    catch( Throwable e )
    {
      SetupLogger.LOGGER.error( e );
      return true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Unlike hasPendingTasks, this does no null or empty checks, so it relies on the DB_CONFIGS
    // value and its "HDS" entry being present.
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
    DatabaseConfigInfo dbInfo = list.get( "HDS" );

    try
    {
      DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance( DBUpdateBackdoor.class );
      // The two null arguments are passed through unchanged. The progress lambda wraps the job
      // name in a message getter, so the name is resolved in the thread's client locale only when
      // the wizard reads the message.
      dbUpdater.updateDB( dbInfo, InventoryServerPlugin.class, null, null, event ->
      {
        getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 5, () -> event.getCurrentJobName( ClientLocale.getThreadLocale() ) ) );
      } );
      // The marker is recorded only after updateDB returns normally. Any throwable from the update
      // is wrapped in StepExecutionException, which skips this marker and every follow-up task
      // below.
      new DatabaseVersionChecker().markDatabaseStructureChanged( InventoryServerPlugin.class );
    }
    catch( Throwable t )
    {
      throw new StepExecutionException( t );
    }

    // tasks for older versions (should be only run exactly once or a upgrade from older versions)
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    SetupLogger.LOGGER.info( "[Inventory] last version is " + lastMigratedVersionOfThisPlugin );
    // Sample data is added only while no asset type exists, so a rerun after the types were
    // created adds nothing.
    if( inventoryIsEmpty() )
    {
      createSampleAssets();
    }
    // A null version means this plugin has no recorded migration. Otherwise the legacy tasks run
    // only when 23.10 is higher than the recorded version: a recorded 22.10 triggers them, while
    // 23.10 or later does not.
    if( lastMigratedVersionOfThisPlugin == null || new Version( "23.10" ).isHigherThan( lastMigratedVersionOfThisPlugin ) )
    {
      // The grouping conversion runs before the permission grant. An invalid legacy value only
      // logs a warning and does not stop the grant.
      migrateOldCustomGroupingColumn();
      grantInventoryALLToUsersWithInventoryAccess();
    }
  }

  /**
   * Test if the inventory is empty
   * 
   * @return true if empty
   */
  private boolean inventoryIsEmpty( )
  {
    AssetTypeManager typeManager = AssetTypeManager.getInstance();
    // Emptiness is judged by the asset types returned by getAll(false), not by the assets, so an
    // inventory that has types but no assets counts as non-empty.
    return typeManager.getAll( false ).isEmpty();
  }

  /**
   * Grants the inventory/all permission to all non-administrator users and all groups which have the inventory read permission
   */
  private void grantInventoryALLToUsersWithInventoryAccess( )
  {
    // first handle all users with directly assigned permission
    Set<GUID> users = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( new SearchExpression[] { new SearchCondition( "permissions",
                                                                                                                        SearchCondition.SearchTermOperator.Equals,
                                                                                                                        InventoryServerPlugin.INVENTORY_READ.getKey() ) } ) );
    // The search matches users whose permissions field equals the INVENTORY_READ key. Group-held
    // permissions are covered by the group loop below.
    SetupLogger.LOGGER.info( "[Inventory] found " + users.size() + " users to update" );
    for( GUID iserId : users )
    {
      UserAccount userAccount = UserManager.getInstance().getUserAccount( iserId );
      // IDs that no longer resolve to an account are skipped, as are administrator accounts. All
      // other matched users get INVENTORY_ALL in the first permission set and an empty second set.
      if( userAccount != null && userAccount.getAccountType() != UserAccountType.Administrator )
      {
        UserManager.getInstance().updateUserPermissions( iserId, Set.of( InventoryServerPlugin.INVENTORY_ALL ), Set.of() );
      }
    }

    // afterwards handle assigned inventory to groups
    for( UserGroupInfo groupInfo : UserGroupManager.getInstance().getAllGroups() )
    {
      // Each group's full permission set is checked, and administrator status plays no part for
      // groups: every group holding INVENTORY_READ receives INVENTORY_ALL the same way users do.
      if( groupInfo.getPermissions().contains( InventoryServerPlugin.INVENTORY_READ ) )
      {
        UserGroupManager.getInstance().updateGroupPermissions( groupInfo.getID(), Set.of( InventoryServerPlugin.INVENTORY_ALL ), Set.of() );
      }
    }
  }

  /**
   * Convert the old custom grouping column setting to an {@link InventoryTreeGroupEntry}
   */
  private void migrateOldCustomGroupingColumn( )
  {
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();
    // A null or empty AdditionalDeviceColumn means no legacy column was configured, and the
    // grouping setting is left untouched.
    String extraColumn = configuration.get( "AdditionalDeviceColumn" );
    if( StringFunctions.isEmpty( extraColumn ) )
    {
      return;
    }
    try
    {
      // Everything after the first six characters is parsed as the custom field number; a suffix
      // of "3" yields 3. A value of six characters leaves an empty suffix and throws
      // NumberFormatException. A shorter value throws an IndexOutOfBoundsException subclass. Both
      // are caught below and only logged.
      int i = Integer.valueOf( extraColumn.substring( 6 ) );
      // Field number 1 produces no grouping entry, and the method ends without writing the
      // setting.
      if( i != 1 )
      {
        // The list from GROUPING_LIST gets one new entry appended, and the whole list is then
        // written back as JSON under CONFIGKEY_GROUPING. For number 3, the entry is labelled
        // "Benutzerdefiniertes Feld 3" and grouped by the key "custom3".
        List<InventoryTreeGroupEntry> list = LoadTreeGroupingSettings.GROUPING_LIST.get();
        InventoryTreeGroupEntry groupEntry = new InventoryTreeGroupEntry( "Benutzerdefiniertes Feld " + i );
        groupEntry.setGroupingKeys( List.of( "custom" + i ) );
        list.add( groupEntry );
        configuration.put( InventoryServerPlugin.CONFIGKEY_GROUPING, new Json().toJson( list ) );
      }
    }
    catch( NumberFormatException | IndexOutOfBoundsException ex )
    {
      SetupLogger.LOGGER.warn( "[Inventory] Cannot migrate AdditionalDeviceColumn. Invalid value:" + extraColumn );
    }
  }

  /**
   * Writes some initial sample data into inventory
   * 
   * @throws StepExecutionException if something failed
   */
  private void createSampleAssets( ) throws StepExecutionException
  {
    AssetTypeManager typeManager = AssetTypeManager.getInstance();
    // This repeats the test of inventoryIsEmpty, so the method also refuses to seed data when it
    // is called without that check.
    if( !typeManager.getAll( false ).isEmpty() )
    {
      SetupLogger.LOGGER.info( "Do not create inventory sample data because there are alredy assets in database." );
      return;
    }

    // Every insert runs in a privileged UserAccountScope. Try-with-resources closes the scope even
    // when an insert throws, and the inserts already made stay in place.
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      // Only the IDs of types that the sample assets refer to are kept. The values returned by add
      // become the FIELD_TYPE values below, so these types must be created before the assets.
      int typeComputer = typeManager.add( new AssetTypeVO( "Computer", "computer.gif" ) );
      int typeDrucker = typeManager.add( new AssetTypeVO( "Drucker", "drucken.gif" ) );
      int typeTFT = typeManager.add( new AssetTypeVO( "TFT-Display", "monitor.gif" ) );
      typeManager.add( new AssetTypeVO( "Smartphone", "smartphone.gif" ) );
      typeManager.add( new AssetTypeVO( "Fax", "fax.gif" ) );
      typeManager.add( new AssetTypeVO( "Switch", "switch.gif" ) );
      typeManager.add( new AssetTypeVO( "DVD Brenner", "brenner.gif" ) );
      typeManager.add( new AssetTypeVO( "Scanner", "scanner.gif" ) );
      typeManager.add( new AssetTypeVO( "Kopierer", "scanner.gif" ) );
      typeManager.add( new AssetTypeVO( "Netbook", "laptop.gif" ) );
      int typeNotebook = typeManager.add( new AssetTypeVO( "Notebook", "laptop.gif" ) );
      int typeSoftware = typeManager.add( new AssetTypeVO( "Software", "software.gif" ) );
      typeManager.add( new AssetTypeVO( "USV", "usv.gif" ) );
      typeManager.add( new AssetTypeVO( "Router", "router.gif" ) );

      AssetVendorManager vendorManager = AssetVendorManager.getInstance();
      // The vendor, each SLA and the license are built with -1 as their first argument. Later
      // fields use the value returned by add, not that argument.
      int vendor = vendorManager.add( new AssetVendor( -1, "Tech Data", "089/4700-0", "easy@techdata.de", "089/4700-3009",
                                                       "Tech Data GmbH & Co. OHG\r\nGeschäftsbereich Tech Data Deutschland\r\nKistlerhofstrasse 75 \r\n81379 München",
                                                       "So erhalten Sie Ihre automatisierte Retourenautorisierung über e-RMA:\r\nhttp://transfer.techdata.de/tools/media/erma_hilfe/eRMA_Hilfe.htm\r\n * falsche Lieferung oder Ware einfach zurückgeben\r\n * defekte Ware, Garantie- und Gewährleistungsfälle",
                                                       false ) );

      AssetSLAManager slaManager = AssetSLAManager.getInstance();
      // sla1 is used by the printer sample, and sla2 by the computer, display and notebook
      // samples. The other two SLAs are created but no sample refers to them.
      int sla1 = slaManager.add( new AssetSLA( -1, "Drucker Hauptverwaltung", "Alle Drucker in der Hauptverwaltung werden durch die Servicefirma DEBZ betreut.",
                                               null, false ) );
      int sla2 = slaManager.add( new AssetSLA( -1, "Hauptverwaltung", "In der Hauptverwaltung werden alle Geräte, außer den Druckern, durch unsere EDV Abteilung betreut.",
                                               null, false ) );

      slaManager.add( new AssetSLA( -1, "Zweigstelle",
                                    "In der Zweigstelle erfolgt die Betreuung durch den \"First Level Support\".\n\rAußer am Wochenende: Für dringende Fälle ist die Firma ZDV zuständig.",
                                    2, false ) );
      slaManager.add( new AssetSLA( -1, "Entwicklung", "Die Entwicklung wird durch die Firma DEBZ betreut.", null, false ) );

      AssetLicenseManager licenseManager = AssetLicenseManager.getInstance();
      // licenseId is used only by the software sample, which stores it in FIELD_LICENSE.
      int licenseId = licenseManager.add( new AssetLicense( -1, "Office Professional Plus 2013", "Open License (Open C)", "Office Professional Plus 2013",
                                                            "Volumenlizenzprogramm", new GregorianCalendar( 2015, 11, 15 ).getTimeInMillis(), 0, 0, false ) );

      //adding sample content
      MutableAssetData data = new MutableAssetData();
      data.put( AssetFields.FIELD_NAME, "Dell Desktop OptiPlex 7020 Micro" );
      data.put( AssetFields.FIELD_TYPE, typeComputer );
      // GregorianCalendar months count from zero, so month argument 11 is the last month of the
      // year. getTimeInMillis converts in the default time zone of the JVM.
      data.put( AssetFields.FIELD_PURCHASE_DATE, new GregorianCalendar( 2015, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_PRICE, 669D );
      data.put( AssetFields.FIELD_SERIAL_NUMBER, "X987Y65" );
      data.put( AssetFields.FIELD_ASSET_NUMBER, "003579" );
      data.put( AssetFields.FIELD_LOCATION, 0 );
      data.put( AssetFields.FIELD_SLA, sla2 );
      data.put( AssetFields.FIELD_WARRANTY, new GregorianCalendar( 2017, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_VENDOR, vendor );
      data.put( AssetFields.FIELD_COSTCENTER, "080" );
      data.put( AssetFields.getFieldFor( "custom1" ), "10.234.1.7" );
      // The computer's generated ID is kept because the next two samples store it as FIELD_PARENT.
      // The computer must therefore be created before them.
      GUID computerId = AssetManager.getInstance().createAsset( data ).getId();

      // A new MutableAssetData is built for each asset so that fields of the previous sample are
      // not carried over. The software sample, for instance, has no serial number or custom1.
      data = new MutableAssetData();
      data.put( AssetFields.FIELD_NAME, "Office Professional Plus 2013" );
      data.put( AssetFields.FIELD_TYPE, typeSoftware );
      data.put( AssetFields.FIELD_PURCHASE_DATE, new GregorianCalendar( 2015, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_PRICE, 0D );
      data.put( AssetFields.FIELD_LOCATION, 0 );
      data.put( AssetFields.FIELD_ROOM, "E.10" );
      data.put( AssetFields.FIELD_WARRANTY, new GregorianCalendar( 2017, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_VENDOR, vendor );
      data.put( AssetFields.FIELD_LICENSE, licenseId );
      data.put( AssetFields.FIELD_PARENT, computerId );
      AssetManager.getInstance().createAsset( data );

      data = new MutableAssetData();
      data.put( AssetFields.FIELD_NAME, "Dell UltraSharp 24 – U2415" );
      data.put( AssetFields.FIELD_TYPE, typeTFT );
      data.put( AssetFields.FIELD_PURCHASE_DATE, new GregorianCalendar( 2015, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_PRICE, 248D );
      data.put( AssetFields.FIELD_SERIAL_NUMBER, "CN-OY323G-74261-915-G4ES" );
      data.put( AssetFields.FIELD_ASSET_NUMBER, "006421" );
      data.put( AssetFields.FIELD_LOCATION, 0 );
      data.put( AssetFields.FIELD_ROOM, "E.10" );
      data.put( AssetFields.FIELD_SLA, sla2 );
      data.put( AssetFields.FIELD_WARRANTY, new GregorianCalendar( 2017, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_VENDOR, vendor );
      data.put( AssetFields.FIELD_COSTCENTER, "080" );
      data.put( AssetFields.FIELD_PARENT, computerId );
      AssetManager.getInstance().createAsset( data );

      data = new MutableAssetData();
      data.put( AssetFields.FIELD_NAME, "Dell Latitude 14 Ultrabook 7000" );
      data.put( AssetFields.FIELD_TYPE, typeNotebook );
      data.put( AssetFields.FIELD_PURCHASE_DATE, new GregorianCalendar( 2015, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_PRICE, 1163D );
      data.put( AssetFields.FIELD_SERIAL_NUMBER, "X987Y65" );
      data.put( AssetFields.FIELD_ASSET_NUMBER, "003579" );
      data.put( AssetFields.FIELD_LOCATION, 0 );
      data.put( AssetFields.FIELD_SLA, sla2 );
      data.put( AssetFields.FIELD_WARRANTY, new GregorianCalendar( 2017, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_VENDOR, vendor );
      data.put( AssetFields.FIELD_COSTCENTER, "080" );
      data.put( AssetFields.getFieldFor( "custom1" ), "10.234.1.39" );
      AssetManager.getInstance().createAsset( data );

      data = new MutableAssetData();
      data.put( AssetFields.FIELD_NAME, "Brother HL-4570CDW" );
      data.put( AssetFields.FIELD_TYPE, typeDrucker );
      data.put( AssetFields.FIELD_PURCHASE_DATE, new GregorianCalendar( 2015, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_PRICE, 399D );
      data.put( AssetFields.FIELD_SERIAL_NUMBER, "H15J987654" );
      data.put( AssetFields.FIELD_ASSET_NUMBER, "002345" );
      data.put( AssetFields.FIELD_LOCATION, 0 );
      data.put( AssetFields.FIELD_SLA, sla1 );
      data.put( AssetFields.FIELD_WARRANTY, new GregorianCalendar( 2017, 11, 30 ).getTimeInMillis() );
      data.put( AssetFields.FIELD_VENDOR, vendor );
      data.put( AssetFields.getFieldFor( "custom1" ), "080" );
      AssetManager.getInstance().createAsset( data );
    }
    catch( SQLException ex )
    {
      // Only SQLException is wrapped here. Runtime exceptions from the managers propagate
      // unchanged out of execute.
      throw new StepExecutionException( ex );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority( )
  {
    // Both inventory setup steps shown use nearby priority numbers: this step uses 5610 and
    // MigrateInheritableFieldsStep uses 5613.
    return new SetupStepPriority( 5610 );
  }

}
