/*
 * Imports devices from an external database, reached through a JDBC connection opened in the
 * constructor, into tblGeraeteBestand using the statements prepared by the base class. doImport
 * reads the mapped source columns plus the user-name column and an optional unique-identifier
 * column. It turns each row into a SourceData, drops rows without user, key or device name, and
 * writes accepted rows in batches of 50 through putInDB. putInDB matches a batch against rows
 * already imported under the same importer name and key, updating or only re-versioning the
 * matches, and inserten inserts the rest. With a RowAddedListener nothing is written and the
 * collected rows are returned as preview maps.
 */
package srv.automatic.deviceimport;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;
import srv.controller.ticket.attributes.UserCacheReplacement;

public class DbDeviceImporter extends AbstractDeviceImporter
{
  /**
   * Connection to the external source database; opened by the constructor, used by replaceOwnKey
   * and doImport, closed and set to null by cleanup.
   */
  private Connection fremdC = null;
  
  /**
   * Org unit id by user id, stored by doImport and read by inserten for the GebID column; every
   * user id that reaches an insert needs an entry here, or the intValue() call fails.
   */
  private Map<Integer, Integer> userGebs;
  
  /**
   * initialize resources
   * @param dbConn the external db as defined in config dialog
   * @throws SQLException
   */
  public DbDeviceImporter(DatabaseConfigInfo dbConn) throws SQLException
  {
    fremdC = UserImporter.getConnection(dbConn);
  }

  /**
   * Replace the keys from the source column with user ids. 
   * @param userHm the current content from UserCache
   * @param table table with the old userids
   * @param keySpalte the key column
   * @param userIdSpalte the userid column
   * @param filter an optional filter
   * @return a new map with the user ids by key
   * @throws DeviceImportingException if reading the source fails
   */
  @Override
  @SuppressWarnings("resource")
  public HashMap<String, Integer> replaceOwnKey(HashMap<String, Integer> userHm, String table, String keySpalte, String userIdSpalte, String filter) throws DeviceImportingException
  {
    UserManager users = UserManager.getInstance();
    try (Statement st = fremdC.createStatement()) {
      // Identifier quote string of the source driver, wrapped around table and column names; JDBC
      // gives a single space when the driver does not support quoting.
      String qS = fremdC.getMetaData().getIdentifierQuoteString();
      HashMap<String, Integer> newHm = new HashMap<String, Integer>();
      ResultSet rs = st.executeQuery("Select " + qS + keySpalte + qS + ", " + qS + userIdSpalte + qS + " From " +qS+ table +qS);
      while (rs.next()) {
        String key = rs.getString(keySpalte);
        String userName = rs.getString(userIdSpalte);
        // Rows with a missing key or a blank user name are skipped; only the key is trimmed, the
        // user name goes to the lookup as read.
        if (key == null || userName == null || userName.trim().isEmpty()) continue;
        key = key.trim();
        UserAccount usr = users.findActiveUserAccount("system", userName);
        if (usr == null) continue;
        int userId = HDUsersAndGroups.getUserID( usr );
        // putKontrolle throws IllegalStateException when the key already maps to another user;
        // that is not a SQLException, so it leaves this method without being wrapped.
        putKontrolle(newHm, key, userId);
      }
      try {
        rs.close();
      } catch (Throwable ignore) {}
      return newHm;
    }
    catch (SQLException exc) {
      // Only SQL failures are wrapped in DeviceImportingException.
      throw new DeviceImportingException(exc);
    }
  }

  @Override
  public List<Map<String, String>> doImport(DataImportJob dataImportJob, Map<Integer, Integer> userGebs, HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo ikc, String name, String filter, int newVersID, int gerTyp, MappingHandler mappingHandler, String nameRef, boolean indirekt, RowAddedListener rowAddedListener) throws Exception
  {
    ResultSet rs = null;
    try (Statement st = fremdC.createStatement()) {
      String qS = fremdC.getMetaData().getIdentifierQuoteString();
      this.userGebs = userGebs;
      String importTabelle = ikc.getImportSource();
      // A null or blank unique identifier turns off matching against existing devices: putInDB
      // then inserts every accepted row and RefID is set from a null key.
      String uniqueIdent = ikc.getUniqueIdent() == null ? "" : ikc.getUniqueIdent().trim();
      boolean uniqueIdentAvailable = uniqueIdent.length() > 0;
      List<String> additinalNames = new ArrayList<>();
      additinalNames.add( nameRef );
      if( uniqueIdentAvailable )
      {
        additinalNames.add( uniqueIdent );
      }
      // Must run before putInDB and inserten, since it builds baseSelectString and the insert,
      // update, move and version statements they use.
      prepareAllStatements( conHD, name, newVersID, gerTyp, mappingHandler );
  
      ArrayList<MappingHandler.MappedColumn> requiredDataColumns = mappingHandler.getListOfColumnsToSelect(new String[0]);
      // selectionColumns is what is read from the source, built with the user-name and
      // unique-identifier columns as additional names; requiredDataColumns gives the order of each
      // row's device values.
      List<String> selectionColumns = getSelectionColumns(mappingHandler, additinalNames.toArray( new String[additinalNames.size()] ));
  
      String selectString = createSelectString(filter, importTabelle, qS, selectionColumns);
      
      rs = st.executeQuery(selectString);
      
      ArrayList<SourceData> data = new ArrayList<SourceData>();
      // Reused for every row: getRowData overwrites the value of every selected column, so it
      // holds the current row's values by source column name.
      HashMap<String, String> buffer = new HashMap<String, String>();
      while (rs.next()) {                        
        String[] rowData = getRowData(rs, requiredDataColumns, selectionColumns, buffer);
        available++;
          
        // Values are never null here because getRowData maps null to an empty string. When
        // requiredDataColumns is empty, zero empty columns equal the length zero and every row is
        // skipped.
        int emptyColumns = 0;
        for( String zw : rowData )
        {
          if( zw.length() == 0 ) emptyColumns++;
        }
        if( emptyColumns == rowData.length )
        {
          logger.debug( "row contains only null values" );
          available--;
          continue;
        }
        
        // Wir behandeln dieses Gerät
        dataImportJob.incrementDataCount();
        
        SourceData sd = new SourceData();
        sd.deviceData = rowData;
        // The data count was already incremented above, so a row skipped for an empty user name
        // still counts there, while available is decremented.
        String uname = buffer.get(nameRef);
        if (uname == null || uname.trim().isEmpty()) {
          logger.debug("row has empty user name");
          available--;
          continue;
        }
        // The user is looked up by name first; only if that fails is the normalized name looked up
        // in userHm, and a remaining null is rejected by checkDbData.
        UserAccount userByName = UserCacheReplacement.getInstance().getUserByName( uname );
        sd.userid = userByName == null ? null : Integer.valueOf( HDUsersAndGroups.getUserID( userByName ) );
        if( sd.userid == null )
        {
          sd.userid = userHm.get(GeraeteImporter.normalizeName(uname));
        }
        if( uniqueIdentAvailable )
        {
          sd.uniqueKey = buffer.get(uniqueIdent);
        }
        if( checkDbData(dataImportJob, available, userHm, sd, indirekt, uniqueIdentAvailable) )
        {
          data.add( sd );
        }
        
        // In a real import the batch is flushed at 50 accepted rows; 120 accepted rows give two
        // flushes of 50 in the loop and the last 20 after it.
        if( rowAddedListener == null )
        {
          if( data.size() == 50 )
          {
            putInDB( dataImportJob, conHD, name, data, ikc.getGerTyp(), uniqueIdentAvailable );
            data.clear();
          }
        }
        else
        {
          // The listener sees the number of accepted rows so far and can end the read early.
          if( rowAddedListener.finishedWithRowCount( data.size() ) )
          {
            break;
          }
        }
      }
      // Preview: accepted rows become maps keyed by internal column name, with empty values left
      // out, and are returned instead of being stored.
      if( rowAddedListener != null )
      {
        List<String[]> exampleBuffer = new ArrayList<String[]>();
        for( SourceData sd : data )
        {
          exampleBuffer.add( sd.deviceData );
        }
        return createEntrys( exampleBuffer, requiredDataColumns );
      }
      putInDB( dataImportJob, conHD, name, data, ikc.getGerTyp(), uniqueIdentAvailable );
    }
    finally {
      // Runs on success and on failure, so the statements prepared above are closed before the
      // method returns.
      closeAllStatements();
      try {
        rs.close();
      } catch (Throwable ignore) {
      }
    }
    return null;
  }

  private void putInDB(DataImportJob dataImportJob, Connection conHD, String name, ArrayList<SourceData> data, int gerType, boolean vergleichen) throws Exception
  {
    if( data.size() == 0 ) return;
    ResultSet rs = null;
    if( vergleichen )
    {
      // baseSelectString ends with "Where ImpName = ? AND RefId ", so one placeholder is added per
      // batch row: for 3 rows "IN (?,?,?)", with the importer name at parameter 1 and the keys at
      // 2 to 4.
      StringBuffer buf = new StringBuffer( baseSelectString + " IN (?" );
      for( int i = 1; i < data.size(); i++ )
      {
        buf.append( ",?" );
      }

      buf.append( ')' );
      try (PreparedStatement pst = conHD.prepareStatement( buf.toString() ))
      {
        pst.setString( 1, name );
        for( int i = 0; i < data.size(); i++ )
        {
          pst.setString( i + 2, data.get( i ).uniqueKey );
        }

        rs = pst.executeQuery();
        while( rs.next() )
        {
          DeviceData devDat = getDataFromResultSet( rs );
          // A matched source row is removed from data so inserten does not insert it; the scan
          // stops at the first match found from the end, so each database row consumes one source
          // row.
          for( int i = data.size() - 1; i >= 0; i-- )
          {
            if( devDat.getForeignKey().equals( data.get( i ).uniqueKey ) )
            {
              SourceData device = data.remove( i );
              // compareData skips the first two database values (RefID, UserID) and compares the
              // device columns; when those and the device type are unchanged, only ImpFlag gets
              // the new version.
              if( compareData( devDat.getData(), device.deviceData ) && devDat.gerTyp == gerType )
              {
                updateVersion( devDat.getId() );
              }
              else
              {
                // A different user id moves the device: setDBUpdateData first sets the new UserID
                // with ParentID 0, then updates the device columns.
                boolean move = !devDat.getUserId().equals( device.userid );
                if( move && logger.isDebug() )
                {
                  logger.debug( "Move " + devDat.getId() + " Userid " + devDat.getUserId() + " -> " + device.userid );
                }
                setDBUpdateData( device, devDat.getId(), move );
                dataImportJob.incrementUpdatedCount();
              }
              break;
            }
          }
        }
      }
      catch( SQLException sqlex )
      {
        // The error is logged and passed on; no rows of this batch are inserted.
        logger.error( sqlex );
        throw sqlex;
      }
      finally {
        try
        {
          rs.close();
        }
        catch( Throwable t )
        {
        }
      }
    }
    // Rows left unmatched, or the whole batch when no unique identifier is used, are inserted.
    inserten(dataImportJob, data);
  }

  private void inserten(DataImportJob dataImportJob, ArrayList<SourceData> data) throws Exception
  {
    // Going from the end lets each row be removed right after its insert without shifting the rows
    // still to go, so data is empty when this returns.
    for( int i = data.size() - 1; i >= 0; i-- )
    {
      SourceData sd = data.get( i );
      // Parameters 1 to 3 are RefID, UserID and GebID of the insert built by prepareAllStatements;
      // the device values follow from parameter 4 in requiredDataColumns order.
      pstInsert.setString( 1, sd.uniqueKey );
      pstInsert.setInt( 2, sd.userid.intValue() );
      int gebID = userGebs.get( sd.userid ).intValue();
      
      pstInsert.setInt( 3, gebID );
      setUpdateData( pstInsert, null, sd.deviceData, 4 );
      pstInsert.execute();
      data.remove( i );
      dataImportJob.incrementAddedCount();
      newImports++;
    }
  }

  private String[] getRowData(ResultSet rs, ArrayList<MappingHandler.MappedColumn> requiredDataColumns, List<String> selectionColumns, HashMap<String, String> buffer) throws SQLException
  {
    for( String column : selectionColumns )
    {
      String testString = rs.getString(column);
      // Null source values become empty strings and all values are trimmed, so the length checks
      // in doImport and below never see null.
      if( testString != null ) testString = testString.trim();
      else testString = "";
      buffer.put(column, testString);
    }

    String[] rowData = new String[requiredDataColumns.size()];

    for( int i = 0; i < rowData.length; i++ )
    {
      String value = buffer.get(requiredDataColumns.get(i).getSourceColumnName());
      // Values longer than the column's maximum length are cut: with a maximum of 3, "ABCDE"
      // becomes "ABC".
      if( value.length() > requiredDataColumns.get(i).getMaxValueLength() )
      {
        value = value.substring( 0, requiredDataColumns.get(i).getMaxValueLength() );
      }
      rowData[i] = value;
    }
    
    return rowData;
  }

  /**
   * Keeps only the first occurrence of each source column name, so a column that is both mapped
   * and used as user name or unique identifier is selected once.
   */
  private static List<String> getSelectionColumns(MappingHandler mappingHandler, String[] addNames)
  {
    List<MappingHandler.MappedColumn> toSelect = mappingHandler.getListOfColumnsToSelect(addNames);
    List<String> names = new ArrayList<String>();
    for( int i = 0; i < toSelect.size(); i++ )
    {
      String colName = toSelect.get(i).getSourceColumnName();
      if( !names.contains(colName) ) names.add(colName);
    }
    return names;
  }

  /**
   * The filter is appended as raw SQL after Where and must not be null; an empty filter selects
   * the whole table. With quote string ", columns Name and User and table Dev the result is Select
   * "Name", "User" From "Dev".
   */
  private static String createSelectString(String filter, String importTabelle, String qS, List<String> toSelect)
  {
    String selectString = "Select " +qS+ toSelect.get(0) +qS;
    for( int i = 1; i < toSelect.size(); i++ )
    {
      selectString += ", " +qS+ toSelect.get(i) + qS;
    }
    selectString += " From "+qS+importTabelle+qS;
    if (filter.length() > 0)
    {
      selectString += " Where " + filter;
    }
    return selectString;
  }

  @Override
  public void cleanup()
  {
    try
    {
      // Failures on close are ignored; the field is cleared either way.
      fremdC.close();
    }
    catch( Throwable th )
    {}
    fremdC = null;
  }


  private void setDBUpdateData(SourceData data, int gerID, boolean verschieben) throws SQLException
  {
    // updates feeds getResultStatisticMessage; the caller separately increments the job's updated
    // count.
    updates++;
    if( verschieben )
    {
      pstVerschieben.setInt( 1, data.userid.intValue() );
      pstVerschieben.setInt( 2, gerID );
      pstVerschieben.execute();
    }
    setUpdateData( pstSimpleUpdate, null, data.deviceData, 1 );
    // The device values take parameters 1 to n and GerID takes n + 1: with 4 device values GerID
    // goes to parameter 5.
    pstSimpleUpdate.setInt( data.deviceData.length + 1, gerID );
    pstSimpleUpdate.execute();
  }


  /**
   * Checks run in the order user id, unique key, device name, and the first failing one decides
   * which job counter grows: none for a missing user, duplicates for a missing key, errors for a
   * missing name. debugCounter only appears in log text.
   */
  private boolean checkDbData( DataImportJob dataImportJob, int debugCounter, HashMap<String, Integer> userHm, SourceData sd, boolean indirekt, boolean uniqueTest )
  {
    Integer userid = sd.userid;
    if (userid == null) {
      logger.warn("Row "+debugCounter+" no Userid!");
      return false;
    }
    if( uniqueTest && ( sd.uniqueKey == null || sd.uniqueKey.length() == 0 ) )
    {
      logger.warn("Row "+debugCounter+" no reference: " + sd.uniqueKey);
      dataImportJob.incrementDuplicatesCount();
      return false;
    }
    else if( sd.deviceData[DEVICENAME_INDEX] == null || sd.deviceData[DEVICENAME_INDEX].length() == 0 )
    {
      logger.error("Row "+debugCounter+" no Name");
      dataImportJob.incrementErrorsCount();
      return false;
    }
    else
    {
      logger.debug("Row "+debugCounter+"  UserId "+sd.userid+"  Key: "+sd.uniqueKey+"  Name: "+sd.deviceData[DEVICENAME_INDEX]);
      return true;
    }
  }


  /**
   * A simple container for one row of the import source
   */
  private class SourceData
  {

    /**
     * Null when neither the user lookup by name nor userHm knows the name; checkDbData drops such
     * rows.
     */
    private Integer userid;

    /**
     * Value of the unique identifier column, left null when none is configured.
     */
    private String uniqueKey;

    /**
     * Trimmed, length-limited source values in requiredDataColumns order; index DEVICENAME_INDEX
     * holds the device name that checkDbData requires.
     */
    private String[] deviceData;
  }
}
