package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementing classes import the device data into the table tblGeraeteBestand.
 */
public abstract class AbstractDeviceImporter
{

  /** Name der Gerätebezeichner-Spalte: */
  // Anmerkung: Dies und die passende SQL-Abfrage sollte irgendwie dynamisch an die Mapping-Tabelle gekoppelt werden!
  protected static final int DEVICENAME_INDEX = 0; // FIXME Muss das immer so sein???

  /** this statement selects an existing imported device by its reference */
  protected PreparedStatement pstSelect;

  /** this statement moves a computer inside tblGeraeteBestand from one user to another user*/
  protected PreparedStatement pstVerschieben;

  /** this Statement runs a simple update on the basic device data if a device name/rfid or other match was found */
  protected PreparedStatement pstSimpleUpdate;

  /** this Statement inserts a row given from the import file. It must contain 1 input prompt for each field*/
  protected PreparedStatement pstInsert;

  /** this Statement sets only the import version of an unchanged device */
  private PreparedStatement pstVersionUpdate;

  /** The DeviceImporters Instance is reused, so the update string is stored internal */
  protected String updateString;

  /** The base String for searching for existing imported devices inside GeraeteBestand */
  protected String baseSelectString;

  /** The Insert Statement as String with the wildcards ('?') */
  protected String theInsertStatement;

  /** count of inserted devices */
  protected int newImports;

  /** count of updated devices */
  protected int updates;

  /** count of devices from the import file */
  protected int available;

  /** the count of fields which will be imported */
  private int importColumnCount;

  /** Der {@link Logger} für den Datenimport */
  protected final Logger logger = LogManager.getLogger("Data Import");

  private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", AbstractDeviceImporter.class );

  /**
   * This Listener is used to send partially imported devices to the UI
   */
  public interface RowAddedListener
  {

    /**
     * Return true if you are done with this import.
     * @param counter the count of collected devices
     * @return true if you want to stop the import
     */
    boolean finishedWithRowCount( int counter );
  }

  /**
   * Replace the keys from the source column with user ids.
   * 
   * @param userHm the current content from UserCache
   * @param table table with the old userids
   * @param keySpalte the key column
   * @param userIdSpalte the userid column
   * @param filter an optional filter
   * @return a new map with the user ids by key
   * @throws DeviceImportingException if reading the source fails
   */
  public abstract HashMap<String, Integer> replaceOwnKey( HashMap<String, Integer> userHm, String table, String keySpalte, String userIdSpalte,
                                                          String filter ) throws DeviceImportingException;

  /**
   * Import devices and versions
   * 
   * @param dataImportJob the job which collects the import statistic
   * @param userGebs the valid org units
   * @param userHm userid by key
   * @param conHD the HelpDesk db
   * @param ikc the settings for the import source, created by the config dialog
   * @param name the importer name inside the database: ImpName
   * @param filter the sql filter for the import source or ""
   * @param newVersID a new version id from the database
   * @param gerTyp the device type
   * @param mappingHandler the transformation of the import source to our table
   * @param nameRef the import source column to match with the user name
   * @param indirekt flag passed on to the row check
   * @param example callback to return test imports, or null for a real import
   * @return the test entries if a callback is given, else null
   * @throws Exception
   */
  public abstract List<Map<String, String>> doImport( DataImportJob dataImportJob, Map<Integer, Integer> userGebs, HashMap<String, Integer> userHm,
                                                      Connection conHD, DeviceImportConfigInfo ikc, String name, String filter, int newVersID, int gerTyp,
                                                      MappingHandler mappingHandler, String nameRef, boolean indirekt,
                                                      RowAddedListener example ) throws Exception;

  /**
   * Ensure that each user uses unique foreign ids (RFID, Barcode).
   * @param aHm the userids by (rfid) id
   * @param fremdKey the (rfid) id
   * @param userid the matching userid
   * @throws IllegalStateException if the id is already mapped to another user
   */
  protected void putKontrolle( HashMap<String, Integer> aHm, String fremdKey, Integer userid ) throws IllegalStateException
  {
    // A key may be put again for the same user. Mapping it to a different user aborts the whole
    // mapping.
    Integer test = aHm.get( fremdKey );
    if( test == null || test.equals( userid ) )
    {
      aHm.put( fremdKey, userid );
      return;
    }
    throw new IllegalStateException( MSG.getMsg( "dataImport.userImport.userMappingNotUnique" ) );
  }

  /**
   * Remove blanks in foreign ids (RFID, Barcode).
   * @param instr the source
   * @return instr unchanged or a new String without blanks
   */
  protected static String removeBlanks( String instr )
  {
    // Only the plain space is removed, not tabs or other whitespace. Without a blank the same
    // instance is returned. instr must not be null.
    if( instr.indexOf( ' ' ) > -1 )
    {
      StringBuffer strbuf = new StringBuffer();
      for( int i = 0; i < instr.length(); i++ )
      {
        char c = instr.charAt( i );
        if( c != ' ' ) strbuf.append( c );
      }
      instr = strbuf.toString();
    }
    return instr;
  }

  /**
   * free resources
   */
  public abstract void cleanup();

  /**
   * Builds all statements for one import run. Column order is RefID, UserID, then the mapped
   * columns in mapping order. Binding positions depend on it: insert uses 1 RefID, 2 UserID, 3
   * GebID and mapped values from 4; update uses mapped values from 1 and GerID last. With 3 mapped
   * columns, importColumnCount is 5, the insert has 6 placeholders and the update has 4.
   */
  protected void prepareAllStatements( Connection conHD, String impName, int versID, int typID, MappingHandler mappingHandler ) throws SQLException
  {
    // Moving a device clears ParentID, so it is no longer attached to a parent device of the
    // previous user.
    pstVerschieben = conHD.prepareStatement( "UPDATE tblGeraeteBestand Set ParentID = 0, UserID = ? Where GerID = ?" );

    baseSelectString = "Select RefID, UserID";
    // The select ends with "RefId " so callers can append either "= ?" or an "IN (...)" list.
    String selectEnd = " GerID, GTyID From tblGeraeteBestand Where ImpName = ? AND RefId ";
    String insertStart = "INSERT INTO tblGeraeteBestand(ParentID, SlaID, VerkID, LizID, GTyID, ImpFlag, ImpName, RefID, UserID, GebID";
    // the importer name is written as SQL literal, so quotes must be doubled
    String insertEnd = ") VALUES (0, 0, 0, 0, " + typID + ", " + versID + ", '" + String.valueOf( impName ).replace( "'", "''" ) + "', ?, ?, ?";
    // Version and type go into the SQL text, so these statements belong to one versID/typID and
    // are prepared again for every run.
    updateString = "UPDATE tblGeraeteBestand SET ImpFlag = " + versID + ", GTyID = " + typID;
    importColumnCount = 2; // RefID, UserID

    // get columns to update:
    List<MappingHandler.MappedColumn> mappedCols = mappingHandler.getMappedColumns();
    for( int i = 0; i < mappedCols.size(); ++i )
    {
      ++importColumnCount;
      String name = mappedCols.get( i ).getInternalColumnName();
      baseSelectString = baseSelectString + ", " + name;
      updateString = updateString + ", " + name + " = ?";
      insertStart = insertStart + ", " + name;
      insertEnd = insertEnd + ", ?";
    }

    // Left open so "= ?" can be appended; the GerID placeholder then follows the mapped values.
    updateString = updateString + " Where GerID ";
    // Select order is RefID, UserID, mapped columns, GerID, GTyID. getDataFromResultSet reads the
    // first importColumnCount columns by position.
    baseSelectString = baseSelectString + "," + selectEnd;
    theInsertStatement = insertStart + insertEnd + ")";

    logger.debug( updateString + "= ?" );
    logger.debug( theInsertStatement );

    pstSelect = conHD.prepareStatement( baseSelectString + " = ?" );
    // Parameter 1 stays bound to the importer name for every execution; only the key at parameter
    // 2 changes.
    pstSelect.setString( 1, impName );

    pstSimpleUpdate = conHD.prepareStatement( updateString + "= ?" );
    pstVersionUpdate = conHD.prepareStatement( "UPDATE tblGeraeteBestand SET ImpFlag = " + versID + " WHERE GerID = ?" );
    pstInsert = conHD.prepareStatement( theInsertStatement );
  }

  /**
   * Returns a result message (infomation about updated & created records)
   * 
   * @return String
   */
  public String getResultStatisticMessage( DataImportJob dataImportJob )
  {
    // Pushes the counters into the job. available excludes rows skipped as all-empty or without a
    // user name.
    dataImportJob.setEntriesAdded( newImports );
    dataImportJob.setEntriesUpdated( updates );
    return "Imports: " + newImports + "  Updates: " + updates + "  Anzahl-Datensätze: " + available;
  }

  protected void updateVersion( int gerID ) throws SQLException
  {
    pstVersionUpdate.setInt( 1, gerID );
    pstVersionUpdate.execute();
  }

  /**
   * creates a List of Maps with the device data from the import source by the given mapping
   * 
   * @param exampleBuffer the rows of the import source
   * @param requiredDataColumns a list of columns to select in our database
   * @return List(Map(DB-COLUMNNAME, Value=ImportSource-ColumnValue)
   */
  protected List<Map<String, String>> createEntrys( List<String[]> exampleBuffer, ArrayList<MappingHandler.MappedColumn> requiredDataColumns )
  {
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    for( int i = 0; i < exampleBuffer.size(); ++i )
    {
      String[] rowData = exampleBuffer.get( i );
      Map<String, String> entry = new HashMap<String, String>();
      for( int n = 0; n < requiredDataColumns.size(); n++ )
      {
        // rowData[n] must line up with requiredDataColumns[n]. Empty or null values are left out
        // of the map instead of being stored as "".
        if( rowData[n] != null && rowData[n].length() > 0 )
        {
          entry.put( requiredDataColumns.get( n ).getInternalColumnName(), rowData[n] );
        }
      }
      result.add( entry );
    }
    return result;
  }

  /**
   * extract db data (the key, the userid and the device data) from the result set
   * 
   * @param rs the result set positioned on a device row
   * @return the db device
   * @throws SQLException
   */
  protected DeviceData getDataFromResultSet( ResultSet rs ) throws SQLException
  {
    DeviceData data = new DeviceData();
    // GerID and GTyID are read by name because they follow the variable number of mapped columns.
    int typ = rs.getInt( "GTyID" );

    data.gerTyp = typ;
    data.gerid = rs.getInt( "GerID" );
    // Index 0 is RefID, 1 is UserID, and from 2 on come the mapped values, matching the select
    // built in prepareAllStatements.
    data.rowData = new String[importColumnCount];
    for( int i = 0; i < importColumnCount; i++ )
    {
      data.rowData[i] = rs.getString( i + 1 );
    }
    return data;
  }

  /**
   * a simple container for db device data 
   */
  protected class DeviceData
  {

    int    gerTyp;

    private int gerid;

    private String[] rowData;

    /**
     * the db device id
     * @return the value
     */
    protected int getId()
    {
      return gerid;
    }

    /**
     * the database values of this device
     * @return the key, the userid and the device data
     */
    protected String[] getData()
    {
      return rowData;
    }

    protected Integer getUserId()
    {
      // Expects a numeric, non-null UserID in the database row.
      return Integer.valueOf( rowData[1] );
    }

    protected String getForeignKey()
    {
      return rowData[0];
    }
  }

  /**
   * compare this import source device with the version inside our database
   * @param hdValues the current database values
   * @param importData the new values
   * @return true if the data are equal
   */
  protected boolean compareData( String[] hdValues, String[] importData )
  {
    for( int i = 0; i < importData.length; i++ )
    {
      // Offset 2 skips RefID and UserID, so importData[i] is compared with mapped column i.
      if( !equal( hdValues[i + 2], importData[i] ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * null and "" count as equal; any other pair must match exactly.
   */
  private boolean equal( String a, String b )
  {
    if( a != null && a.length() != 0 )
    {
      if( b == null || b.length() == 0 ) return false;
      return a.equals( b );
    }
    return b == null || b.length() == 0;
  }

  protected void closeAllStatements()
  {
    // pstSelect and pstVerschieben mark whether statements were prepared. Setting them to null makes
    // a second call do nothing.
    if( pstSelect != null || pstVerschieben != null )
    {
      // Each close has its own try, so one failure does not leave the other statements open.
      try
      {
        pstSelect.close();
      }
      catch( Throwable t )
      {
      }
      try
      {
        pstVerschieben.close();
      }
      catch( Throwable t )
      {
      }
      try
      {
        pstInsert.close();
      }
      catch( Throwable t )
      {
      }
      try
      {
        pstSimpleUpdate.close();
      }
      catch( Throwable t )
      {
      }
      try
      {
        pstVersionUpdate.close();
      }
      catch( Throwable t )
      {
      }
      pstSelect = null;
      pstVerschieben = null;
    }
  }

  /**
   * Binds data in order starting at writepos. colInfos only feeds the debug log and may be null.
   */
  protected void setUpdateData( PreparedStatement pst, List<MappingHandler.MappedColumn> colInfos, String[] data, int writepos ) throws SQLException
  {
    for( int i = 0; i < data.length; i++ )
    {
      if( colInfos != null )
      {
        logger.debug( i + ". " + colInfos.get( i ).getSourceColumnName() + " '" + data[i] + "' Zeichenanzahl " + ( data[i] != null ? data[i].length() : 0 ) );
      }
      pst.setString( writepos++, data[i] );
    }
  }
}
