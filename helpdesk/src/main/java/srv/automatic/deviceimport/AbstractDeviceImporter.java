package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLA;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.sla.AssetSLAManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendor;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor.AssetVendorManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.chart.format.DateTimeFormat;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AbstractDeviceImporter
{
  /** the number of device that have been imported */
  protected int newImports;

  /** the number of devices that have been updated */
  protected int updates;

  /** the number of available data records */
  protected int available;

  protected final Logger logger = LogManager.getLogger( "Data Import" );

  private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources",
                                                            AbstractDeviceImporter.class );

  /**
   * import the data into the system depending on the concrete subclass implementation
   *
   * @param dataImportJob the current {@link DataImportJob} for which callbacks should be performed
   * @param hmUser maps a object xy in the import data file to a Inventory user
   * @param dic the configuration for this import job
   * @param schemata the schemata defining the columns, including the actually mapped columns
   * @param fileData the text data
   * @param keyColumn the id of the key column that user matching should be based on
   * @param keyValue the column that defines the actual value that should be used
   * @param mappingHandler the mapping handler used
   * @param columnSeparator the column separator
   * @param firstRowIsTitleRow the flag whether the first row is the title row
   * @param rowAddedListener the listener used to notify when a new row has been added, or <code>null</code>. The
   *          listener may also abort the import operation
   * @return a list of entries that helps create a summary about the import procesing
   * @throws Exception
   */
  public abstract List<Map<String, String>> doImport( DataImportJob dataImportJob,
                                                      HashMap<String, Integer> hmUser,
                                                      DeviceImportConfigInfo dic,
                                                      String schemata,
                                                      String fileData,
                                                      int keyColumn,
                                                      int keyValue,
                                                      MappingHandler mappingHandler,
                                                      String columnSeparator,
                                                      boolean firstRowIsTitleRow,
                                                      RowAddedListener rowAddedListener )
    throws Exception;

  /**
   * replaces a mapping of a member key (userid of external source) with a new one
   *
   * @param keyMap the mapping that holds old and new entries
   * @param oldUserID the old mapping of the member key
   * @param newUserID the desired mapping of the member key
   * @param keyColumn the key column id. Must be the same column as used for the import
   * @param keyValue the key value column. Must be the same column as used for the import
   * @return the changed key map
   * @throws DeviceImportingException
   */
  public abstract HashMap<String, Integer> replaceOwnKey( HashMap<String, Integer> keyMap,
                                                          String oldUserID,
                                                          String newUserID,
                                                          String keyColumn,
                                                          String keyValue )
    throws DeviceImportingException;

  /**
   * Puts the mapping of a foreign key to a user id into the map.
   *
   * @param aHm the map of foreign keys to user ids
   * @param fremdKey the foreign key
   * @param userid the user id
   * @throws IllegalStateException if the foreign key is already mapped to a different user id
   */
  protected void putKontrolle( HashMap<String, Integer> aHm, String fremdKey, Integer userid )
    throws IllegalStateException
  {
    // The same key mapped again to the same user id is accepted; only a conflicting id throws, and
    // then the map is left unchanged.
    Integer test = aHm.get( fremdKey );
    if ( test != null && !test.equals( userid ) )
    {
      throw new IllegalStateException( MSG.getMsg( "dataImport.userImport.userMappingNotUnique", new Object[0] ) );
    }
    aHm.put( fremdKey, userid );
  }

  /**
   * Removes all space characters from the given string.
   *
   * @param instr the string to process
   * @return the string without spaces
   */
  protected static String removeBlanks( String instr )
  {
    // Only the plain space character is removed; tabs and other whitespace stay. Without a space,
    // the same string instance is returned.
    if ( instr.indexOf( ' ' ) > -1 )
    {
      StringBuffer strbuf = new StringBuffer();
      for ( int i = 0; i < instr.length(); i++ )
      {
        char c = instr.charAt( i );
        if ( c != ' ' )
        {
          strbuf.append( c );
        }
      }
      instr = strbuf.toString();
    }
    return instr;
  }

  /**
   * cleans up all of this objects internal states
   */
  public abstract void cleanup();

  /**
   * Returns the statistic info about the import status. The method setEntriesAdded() and setEntriesUpdated() is set on
   * the given job
   *
   * @param dataImportJob the job that may also be used to set statistic data
   * @return detailed string about the possible results of this import
   */
  public String getResultStatisticMessage( DataImportJob dataImportJob )
  {
    // This writes the counters into the job as well as building the text, so calling it has side
    // effects on dataImportJob.
    dataImportJob.setEntriesAdded( newImports );
    dataImportJob.setEntriesUpdated( updates );
    // The counters are those the subclass set during doImport; the text is not localized.
    return "Imports: " + newImports + "  Updates: " + updates + "  Anzahl-Datens\u00e4tze: " + available;
  }

  /**
   * Creates example entries for the given data base. The buffered and split data entries and the involved columns are
   * used for this.
   *
   * @param exampleBuffer the buffered and columnSplitter example data
   * @param requiredDataColumns the data columns to display
   * @return the key-value data of the required columns for each of the given entries
   */
  protected List<Map<String, String>> createEntrys( List<Map<String, String>> exampleBuffer,
                                                    ArrayList<MappingHandler.MappedColumn> requiredDataColumns )
  {
    // All three formats use the request thread's locale, so the example values match the client's
    // language.
    DateFormat shortFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
    DateFormat longFormat = DateTimeFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT,
                                                                ClientLocale.getThreadLocale() );
    DateFormat timeFormat = DateFormat.getTimeInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() );
    List<Map<String, String>> result = new ArrayList<>();
    for ( Map<String, String> data : exampleBuffer )
    {
      Map<String, String> entry = new HashMap<>();
      for ( MappingHandler.MappedColumn mappedColumn : requiredDataColumns )
      {
        // Empty and missing values are skipped, so the entry has no key for that column rather
        // than a blank one.
        String value = data.get( mappedColumn.getInternalColumnName() );
        if ( value == null || value.isEmpty() )
        {
          continue;
        }

        AssetFieldDefinition fieldDefinitionFor = AssetFields.getFieldDefinitionFor( mappedColumn.getInternalColumnName() );
        if ( fieldDefinitionFor != null && fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_DATE )
        {
          try
          {
            // Date values are expected as epoch milliseconds; text that is not a number drops the
            // column from this entry instead of failing the whole preview.
            value = shortFormat.format( new Date( Long.valueOf( value.trim() ) ) );
          }
          catch ( NumberFormatException nfe )
          {
            HDLogger.debug( nfe );
            continue;
          }
        }
        else if ( fieldDefinitionFor != null && fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_DATE_TIME )
        {
          try
          {
            value = longFormat.format( new Date( Long.valueOf( value.trim() ) ) );
          }
          catch ( NumberFormatException nfe )
          {
            HDLogger.debug( nfe );
            continue;
          }
        }
        else if ( fieldDefinitionFor != null && fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_TIME )
        {
          try
          {
            value = timeFormat.format( new Date( Long.valueOf( value.trim() ) ) );
          }
          catch ( NumberFormatException nfe )
          {
            HDLogger.debug( nfe );
            continue;
          }
        }
        // Known asset fields are keyed by their display label, and other columns by their internal
        // name.
        entry.put( fieldDefinitionFor == null ? mappedColumn.getInternalColumnName()
                                              : fieldDefinitionFor.getLabel(),
                   value );
      }
      // An entry is added even when it is empty, so the result has exactly one entry per buffered
      // row, in the same order.
      result.add( entry );
    }
    return result;
  }

  /**
   * compares the old and the new values. The values from the database start at index 2.
   *
   * @param hdValues the values from database
   * @param importData the values that should be updated
   * @return true if the hdValues and importDate are the same, else false
   */
  protected boolean compareData( String[] hdValues, String[] importData )
  {
    // Each importData[i] is compared with hdValues[i + 2], so hdValues must hold at least
    // importData.length + 2 entries. An empty importData always counts as equal.
    for ( int i = 0; i < importData.length; i++ )
    {
      if ( !equal( hdValues[i + 2], importData[i] ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * compare the two strings
   *
   * @param a The first string to be compared
   * @param b The second string to be compared
   * @return true if both strings are null or have no text or match each other
   */
  private boolean equal( String a, String b )
  {
    // Null and empty text count as the same value, so a blank import cell never differs from a
    // missing database value.
    if ( a == null || a.length() == 0 )
    {
      return b == null || b.length() == 0;
    }
    if ( b == null || b.length() == 0 )
    {
      return false;
    }
    return a.equals( b );
  }

  /**
   * Generate a new assetData instance and fill it with all imported fields
   *
   * @param importName the name of the import that has imported that asset
   * @param gerType the id of a valid asset category under whose all assets should be imported
   * @param deviceData the key-value data of the asset from the import
   * @param refID the key that has been used to match the data to an user
   * @param userid the id of the user that owns the asset
   * @param impFlag the flag that indicates if the asset was auto-imported
   * @return the filled assetData for the given fields
   */
  protected MutableAssetData createAssetDataFromData( String importName,
                                                      int gerType,
                                                      Map<String, String> deviceData,
                                                      String refID,
                                                      Integer userid,
                                                      int impFlag )
  {
    final MutableAssetData dataToSet = new MutableAssetData();
    dataToSet.put( AssetFields.FIELD_IMPORTED, impFlag );
    // Any lookup or create failure below returns from this lambda only, so just that field is
    // skipped and the other columns are still applied.
    deviceData.forEach( ( key, value ) -> {
      AssetFieldDefinition fieldDefinitionFor = AssetFields.getFieldDefinitionFor( key );
      if ( fieldDefinitionFor != null )
      {
        if ( fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_SELECT )
        {
          // A blank location, vendor or SLA value is not looked up; it falls through to the
          // generic select branch below.
          if ( value != null && !value.isBlank()
            && fieldDefinitionFor.getFieldKey().equals( AssetFields.FIELD_LOCATION.getKey() ) )
          {
            LocationManager locationManager = LocationManager.getInstance();
            // The display name is looked up first, so a name seen again in a later row reuses the
            // existing entry instead of creating a duplicate.
            LocationVO locationVO = locationManager.getByDisplayName( value, true );
            if ( locationVO == null )
            {
              // The id -1 is passed for an entry that is not stored yet; the id used below is read
              // after add().
              locationVO = new LocationVO( -1, value, null, null, null, 0, false );
              try
              {
                locationManager.add( locationVO );
              }
              catch ( SQLException e )
              {
                HDLogger.error( e );
                return;
              }
            }
            SelectOption option = new SelectOption( locationVO.getId() + "", "" );
            value = new Json().toJson( option );
            fieldDefinitionFor.getEditInformation().updateAssetData( dataToSet, value );
          }
          else if ( value != null && !value.isBlank()
            && fieldDefinitionFor.getFieldKey().equals( AssetFields.FIELD_VENDOR.getKey() ) )
          {
            AssetVendorManager vendorManager = AssetVendorManager.getInstance();
            AssetVendor vendor = vendorManager.getByDisplayName( value, true );
            if ( vendor == null )
            {
              vendor = new AssetVendor( -1, value, null, null, null, null, null, false );
              try
              {
                vendorManager.add( vendor );
              }
              catch ( SQLException e )
              {
                HDLogger.error( e );
                return;
              }
            }
            SelectOption option = new SelectOption( vendor.getId() + "", "" );
            value = new Json().toJson( option );
            fieldDefinitionFor.getEditInformation().updateAssetData( dataToSet, value );
          }
          else if ( value != null && !value.isBlank()
            && fieldDefinitionFor.getFieldKey().equals( AssetFields.FIELD_SLA.getKey() ) )
          {
            AssetSLAManager slaManager = AssetSLAManager.getInstance();
            AssetSLA sla = slaManager.getByDisplayName( value, true );
            if ( sla == null )
            {
              sla = new AssetSLA( -1, value, null, null, false );
              try
              {
                slaManager.add( sla );
              }
              catch ( SQLException e )
              {
                HDLogger.error( e );
                return;
              }
            }
            SelectOption option = new SelectOption( sla.getId() + "", "" );
            value = new Json().toJson( option );
            fieldDefinitionFor.getEditInformation().updateAssetData( dataToSet, value );
          }
          else
          {
            // Field is a select field ==> create SelectOption value
            SelectOption option = new SelectOption( value, "" );
            value = new Json().toJson( option );
            fieldDefinitionFor.getEditInformation().updateAssetData( dataToSet, value );
          }
        }
        else
        {
          FieldSettingsType displayType = fieldDefinitionFor.getDisplayType();
          if ( displayType == FieldSettingsType.TYPE_DOUBLE || displayType == FieldSettingsType.TYPE_CURRENCY
            || displayType == FieldSettingsType.TYPE_NUMBER )
          {
            // Numeric values are trimmed so that surrounding blanks from the file do not reach the
            // field's parser.
            if ( value != null )
            {
              value = value.trim();
            }
          }
          else if ( displayType == FieldSettingsType.TYPE_TIME )
          {
            try
            {
              // The value is read as epoch milliseconds, but only the hour and minute of the
              // resulting date are kept. Date.getHours and getMinutes use the default time zone,
              // so the same number can give different times on servers in different zones.
              Date date = new Date( Long.valueOf( value.trim() ) );
              long millis = TimeUnit.HOURS.toMillis( date.getHours() )
                + TimeUnit.MINUTES.toMillis( date.getMinutes() );
              value = FieldTypeTime.fromDurationMs( millis );
            }
            catch ( NumberFormatException nfe )
            {
              // If the value is not a number, the untrimmed original text is passed on unchanged.
              HDLogger.debug( nfe );
            }
          }

          FieldEditInformation<?> editInformation = fieldDefinitionFor.getEditInformation();
          editInformation.updateAssetData( dataToSet, value );
        }
      }
    } );
    // These fields are set after the loop, so they always replace any value an import column wrote
    // to the same field.
    dataToSet.put( AssetFields.FIELD_TYPE, gerType );
    dataToSet.put( AssetFields.FIELD_IMPORT_NAME, importName );
    dataToSet.put( AssetFields.FIELD_IMPORTED_FROM_COLUMN, refID );

    // A missing or unknown user id clears the owner explicitly instead of leaving the field unset.
    final UserAccount userAccount = userid != null ? HDUsersAndGroups.getUserAccount( userid.intValue() ) : null;
    if ( userAccount != null )
    {
      dataToSet.put( AssetFields.FIELD_OWNER, AssetFields.FIELD_OWNER.valueOf( userAccount.getID().toString() ) );
    }
    else
    {
      dataToSet.put( AssetFields.FIELD_OWNER, null );
    }
    return dataToSet;
  }

  /**
   * Called once before any rows are imported. Returning false cancels the import.
   */
  public interface RowAddedListener
  {
    /**
     * Called it about to start the import with {@code rowCount} rows.
     * <p>
     * Implementations may use the value for example for a ui update
     *
     * @param rowCount the number of rows only counting import rows, but not the header line
     * @return {@code true} iff the import can commense, else {@code false} to cancel the operation
     */
    public boolean finishedWithRowCount( int rowCount );
  }
}
