/*
 * Imports devices from an external JDBC database into the asset store, and also builds a mapping
 * from device keys to user ids from that database. The connection opened by the constructor is
 * shared by replaceOwnKey and doImport until cleanup closes it. doImport reads rows from a table,
 * optionally narrowed by a WHERE filter, or from a stored procedure. It turns each row into values
 * keyed by internal column names and checks the user, unique key and name. In a full run it passes
 * accepted rows in groups to executeDoImport, which creates or updates assets matched by import
 * name and unique key; in preview mode it writes nothing and returns the collected rows.
 */
package srv.automatic.deviceimport;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;
import srv.automatic.deviceimport.MappingHandler.MappedColumn;

public class DbDeviceImporter extends AbstractDeviceImporter
{
    /**
     * Opened once in the constructor and shared by every query of this importer; cleanup closes it
     * and sets it to null, so cleanup must be the last call.
     */
    private Connection fremdC = null;


    public DbDeviceImporter(DatabaseConfigInfo dbConn) throws SQLException
    {
        // Any SQLException from opening the connection reaches the caller, so no importer exists
        // without a connection.
        fremdC = UserImporter.getConnection(dbConn);
    }


    /**
     * creates mapping between user/owner reference and device reference
     * 
     * @param userHm map userReference->userId
     * @param table table name of the mapping source, or "Procedure: " followed by a stored procedure name
     * @param keySpalte key column name in the mapping source table
     * @param userIdSpalte user reference column name in the mapping source table
     * @param filter not used
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Argument strings are quoted")
    public HashMap<String, Integer> replaceOwnKey(HashMap<String, Integer> userHm, String table, String keySpalte, String userIdSpalte, String filter) throws DeviceImportingException
    {
        Statement st = null;
        ResultSet rs = null;
        try
        {
            // A source written as "Procedure: getOwners" runs "{call getOwners}" with no
            // parameters; its result set must still contain columns named keySpalte and
            // userIdSpalte, because rows are read by column label below.
            if (table.startsWith("Procedure: "))
            {
                String procedureName = table.substring("Procedure: ".length());
                CallableStatement stm = fremdC.prepareCall("{call " + procedureName + "}");
                st = stm;
                rs = stm.executeQuery();
            }
            else
            {
                st = fremdC.createStatement();
                // The driver's identifier quote wraps every name; with a double quote this builds
                // Select "Key", "User" From "Owners".
                String qS = fremdC.getMetaData().getIdentifierQuoteString();
                String statement = "Select " + qS + keySpalte + qS + ", " + qS + userIdSpalte + qS + " From " + qS + table + qS;
                logger.debug("STATEMENT: " + statement);
                rs = st.executeQuery(statement);
            }
            HashMap<String, Integer> newHm = new HashMap<String, Integer>();
            while (rs.next())
            {
                String key = rs.getString(keySpalte);
                String userName = rs.getString(userIdSpalte);
                logger.debug("KEY: " + key + " USERNAME: " + userName);
                // Rows with a null key or a null or blank user name are skipped without being
                // counted anywhere.
                if (key == null || userName == null || userName.trim().isEmpty())
                {
                    continue;
                }
                key = key.trim();
                // The user name goes through GeraeteImporter.normalizeName before lookup, so it
                // must be normalized the same way the userHm keys were; names with no known user
                // id add nothing to the result.
                Integer userid = userHm.get(GeraeteImporter.normalizeName(userName));
                if (userid != null)
                    putKontrolle(newHm, key, userid);
            }
            // Holds trimmed device key to user id; it is empty when no row matched a known user.
            return newHm;
        }
        catch (SQLException exc)
        {
            logger.error(exc);
            throw new DeviceImportingException(exc);
        }
        finally
        {
            // The result set is closed before its statement, and close failures are swallowed so
            // they cannot replace the returned map or the DeviceImportingException.
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch (Throwable e2)
                {
                }
            if (st != null)
                try
                {
                    st.close();
                }
                catch (Throwable e2)
                {
                }
        }
    }


    /**
     * With a non-null rowAddedListener this runs as a preview that writes nothing and returns the
     * mapped rows through createEntrys; otherwise it writes assets in groups and returns null.
     * Each row updates the counters of dataImportJob: data, errors, missing references or
     * duplicates.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "input strings are quoted")
    public List<Map<String, String>> doImport(final DataImportJob dataImportJob, HashMap<String, Integer> userHm, final DeviceImportConfigInfo importConfig, String name, String filter, int newVersID, final int gerTyp, MappingHandler mappingHandler, String nameRef, boolean indirekt, RowAddedListener rowAddedListener) throws Exception
    {
        Statement st = null;
        ResultSet rs = null;
        try
        {
            String qS = fremdC.getMetaData().getIdentifierQuoteString();
            String importTabelle = importConfig.getImportSource();
            // A null or blank unique identifier disables matching against existing assets, and the
            // rows then carry no uniqueKey.
            String identString = importConfig.getUniqueIdent() == null ? "" : importConfig.getUniqueIdent().trim();
            final boolean uniqueIdentAvailable = identString.length() > 0;

            List<String> additionalNames = new ArrayList<>();
            // The user name column and the unique identifier column are added to the selection so
            // their values reach the buffer even when no mapping uses them.
            if (!importConfig.isIgnoreUser())
            {
                additionalNames.add(nameRef);
            }
            if (uniqueIdentAvailable)
            {
                additionalNames.add(identString);
            }
            // requiredDataColumns holds only the mapped columns, while selectionColumns also holds
            // the extra names, reduced to distinct, non-empty source column names.
            final ArrayList<MappedColumn> requiredDataColumns = mappingHandler.getListOfColumnsToSelect(new String[0]);
            final List<String> selectionColumns = getSelectionColumns(mappingHandler, additionalNames.toArray(new String[additionalNames.size()]));

            // For a stored procedure, filter and the column list are not sent; getRowData still
            // looks up every selection column by name, so the procedure must return all of them.
            if (importTabelle != null && importTabelle.startsWith("Procedure: "))
            {
                String procedureName = importTabelle.substring("Procedure: ".length());
                CallableStatement stm = fremdC.prepareCall("{call " + procedureName + "}");
                st = stm;
                rs = stm.executeQuery();
            }
            else
            {
                st = fremdC.createStatement();
                String selectString = createSelectString(filter, importTabelle, qS, selectionColumns);
                logger.debug("SELECTSTRING: " + selectString);
                rs = st.executeQuery(selectString);
            }
            ArrayList<SourceData> data = new ArrayList<SourceData>();
            // Reused for every row and overwritten column by column, so after getRowData it holds
            // the current row's trimmed raw values, including the user name and unique key.
            HashMap<String, String> buffer = new HashMap<>();
            boolean isPreviewMode = rowAddedListener != null;
            while (rs.next())
            {
                Map<String, String> rowData = getRowData(rs, requiredDataColumns, selectionColumns, buffer);
                // available counts rows and is decremented again for rows rejected before
                // checkDbData, so its value serves as the row number in log messages; if the
                // second row has an empty user name, it goes 1, 2, then back to 1.
                available++;

                // A row whose mapped values are all null or empty counts as an error and not as
                // data.
                if (rowData.values().stream().allMatch(v -> v == null || v.isEmpty()))
                {
                    if (!isPreviewMode)
                    {
                        logger.error("import '" + name + "': row contains only null values");
                    }
                    dataImportJob.incrementErrorsCount();
                    available--;
                    continue;
                }
                dataImportJob.incrementDataCount();

                SourceData sd = new SourceData();
                sd.deviceData = rowData;
                String uname = buffer.get(nameRef);
                // When users are not ignored, an empty user name counts as a missing reference and
                // the row is dropped before any lookup.
                if(!importConfig.isIgnoreUser() && (uname == null || uname.trim().isEmpty()))
                {
                    if (!isPreviewMode)
                    {
                        logger.error("import '" + name + "': row has empty user name");
                    }
                    dataImportJob.incrementMissingReferenceCount();
                    available--;
                    continue;
                }
                // userid can still be null here when the name is not in userHm; checkDbData
                // decides what happens to such a row.
                sd.userid = userHm.get(GeraeteImporter.normalizeName(uname));
                if (uniqueIdentAvailable)
                {
                    sd.uniqueKey = buffer.get(identString);
                }

                // indirekt is passed as the uniqueTest flag, so the unique key check in
                // checkDbData depends on it and not on uniqueIdentAvailable.
                if (checkDbData(dataImportJob, available, rowData, sd, indirekt, importConfig.isIgnoreUser(), name, isPreviewMode))
                {
                    data.add(sd);
                }
                if (!isPreviewMode)
                {
                    // import in batches of 50 rows
                    if (data.size() == 50)
                    {
                        // Flushing at exactly 50 and then clearing keeps the list at no more than
                        // 50 entries; 120 accepted rows are written as 50, 50 and then the last 20
                        // after the loop.
                        executeDoImport(dataImportJob, name, data, importConfig.getGerTyp(), uniqueIdentAvailable, newVersID, importConfig.isIgnoreUser());
                        data.clear();
                    }
                }
                else
                {
                    // The listener receives the number of rows accepted so far; when it returns
                    // true, reading stops early.
                    if (rowAddedListener.finishedWithRowCount(data.size()))
                    {
                        break;
                    }
                }
            }
            // Only the mapped values of the accepted rows are handed to createEntrys; in preview
            // nothing reaches executeDoImport.
            if (isPreviewMode)
            {
                List<Map<String, String>> exampleBuffer = new ArrayList<>();
                for (SourceData sd : data)
                {
                    exampleBuffer.add(sd.deviceData);
                }
                return createEntrys(exampleBuffer, requiredDataColumns);
            }
            // Writes the remaining rows that were fewer than 50; an empty list returns at once.
            executeDoImport(dataImportJob, name, data, importConfig.getGerTyp(), uniqueIdentAvailable, newVersID, importConfig.isIgnoreUser());
        }
        catch (Exception e)
        {
            // Logged here and rethrown unchanged, so callers see the original exception type.
            logger.error(e);
            throw e;
        }
        finally
        {
            // rs or st is still null if the failure came before the query; the resulting
            // NullPointerException is caught and ignored, like any close failure.
            try
            {
                rs.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable t)
            {
            }
        }
        // Reached only in a full run, after the last group has been written.
        return null;
    }


    /**
     * For each row it searches assets whose import name equals name and whose imported-from-column
     * field equals the row's unique key. No match creates an asset, one match updates it, and more
     * than one match is only logged. Every match and write happens inside the vergleichen branch,
     * so with vergleichen false the rows are not written here.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    private void executeDoImport(DataImportJob dataImportJob, final String name, final ArrayList<SourceData> data, final int gerType, final boolean vergleichen, final int newVersID, final boolean ignoreUserAndLocation) throws Exception
    {
        if (data.isEmpty())
        {
            return;
        }

        if (vergleichen)
        {
            // All searches and asset writes run in one privileged scope that the
            // try-with-resources closes when the group ends.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                AssetManager manager = AssetManager.getInstance();
                IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();

                for (SourceData entry : data)
                {
                    Map<String, String> deviceData = entry.deviceData;
                    AndSearchExpression and = new AndSearchExpression();
                    and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(), SearchTermOperator.Equals, name));
                    and.add(new SearchCondition(AssetFields.FIELD_IMPORTED_FROM_COLUMN.getKey(), SearchTermOperator.Equals, entry.uniqueKey));
                    SearchCommand command = new SearchCommand(new SearchExpression[] { and });
                    Set<GUID> results = searchEngine.simpleSearch(command);
                    Integer userid = entry.userid;
                    // A missing user id counts as an error only when users are not ignored; with
                    // ignoreUserAndLocation a null userid is passed on to asset creation.
                    if (userid == null && !ignoreUserAndLocation)
                    {
                        HDLogger.error("import '" + name + "': userid null for entry with unique id: " + entry.uniqueKey);
                        dataImportJob.incrementErrorsCount();
                        continue;
                    }
                    String locationString = deviceData.get(AssetFields.FIELD_LOCATION.getKey());

                    if (results.isEmpty())
                    {
                        try
                        {
                            MutableAssetData dataToSet = createAssetDataFromData(name, gerType, deviceData, entry.uniqueKey, userid, newVersID);
                            // An asset is created only when more than one field was set; otherwise
                            // the row is skipped without counting it as added or as an error.
                            if (dataToSet.getIncludedFields().size() > 1)
                            {
                                manager.createAsset(dataToSet, Collections.emptyList(), true);
                                dataImportJob.incrementAddedCount();
                                newImports++;
                            }
                        }
                        catch (Exception exc)
                        {
                            HDLogger.error(exc);
                            dataImportJob.incrementErrorsCount();
                        }
                    }
                    else if (results.size() == 1)
                    {
                        // Archived assets are unarchived before the update, so a device that
                        // reappears in the source becomes active again.
                        GUID g = results.stream().findFirst().get();
                        try
                        {
                            MutableAssetData dataToSet = createAssetDataFromData(name, gerType, deviceData, entry.uniqueKey, userid, newVersID);
                            if (manager.getAsset(g).isArchived())
                            {
                                manager.unarchiveAsset(g);
                            }
                            manager.updateAsset(g, dataToSet, Collections.emptyList(), true);
                            dataImportJob.incrementUpdatedCount();
                            updates++;
                        }
                        catch (Exception exc)
                        {
                            HDLogger.error(exc);
                            dataImportJob.incrementErrorsCount();
                        }
                    }
                    else
                    {
                        // Duplicates are logged but not counted, and none of the matching assets
                        // is changed.
                        HDLogger.error("more than one device found for unique id: " + entry.uniqueKey);
                    }
                }
            }
        }
    }


    /**
     * Reads the selected columns of the current row into the buffer and returns the values of the mapped
     * columns keyed by their internal column name, cut to the maximum value length.
     */
    private Map<String, String> getRowData(ResultSet rs, ArrayList<MappedColumn> requiredDataColumns, List<String> selectionColumns, HashMap<String, String> buffer) throws SQLException
    {
        // Dates, including JDBC date and timestamp values that extend java.util.Date, become
        // milliseconds since the epoch as text; null becomes an empty string; all other values are
        // trimmed text.
        Map<String, String> rowData = new HashMap<>();
        for (String column : selectionColumns)
        {
            // findColumn throws SQLException when the result set lacks the column, which aborts
            // the whole import.
            int index = rs.findColumn(column);
            Object obj = rs.getObject(index);
            String value;
            if (obj instanceof Date)
            {
                value = String.valueOf(((Date)obj).getTime());
            }
            else if (obj == null)
            {
                value = "";
            }
            else
            {
                value = obj.toString().trim();
            }
            buffer.put(column, value);

            for (MappedColumn requiredDataColumn : requiredDataColumns)
            {
                String sourceColumnName = requiredDataColumn.getSourceColumnName();
                // Mappings without a source column are skipped so they never take a value from
                // this row.
                if (sourceColumnName == null)
                {
                    continue;
                }

                if (sourceColumnName.equals(column))
                {
                    String assetKeyName = requiredDataColumn.getInternalColumnName();
                    // Each mapping cuts its own copy of value, so when one source column feeds
                    // several mappings each sees the full value. A 300-character value with a
                    // maximum of 255 keeps the first 255 characters.
                    String cutValue = value;
                    if (cutValue != null && cutValue.length() > requiredDataColumn.getMaxValueLength())
                    {
                        cutValue = cutValue.substring(0, requiredDataColumn.getMaxValueLength());
                    }
                    rowData.put(assetKeyName, cutValue);
                }
            }
        }
        return rowData;
    }


    /**
     * Keeps the source column names in mapping order and drops null, empty and repeated names; a
     * list of Name, Serial, Name becomes Name, Serial.
     */
    private static List<String> getSelectionColumns(MappingHandler mappingHandler, String[] addNames)
    {
        final List<MappedColumn> toSelect = mappingHandler.getListOfColumnsToSelect(addNames);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < toSelect.size(); i++)
        {
            String colName = toSelect.get(i).getSourceColumnName();
            if (colName != null && !names.contains(colName) && !"".equals(colName))
            {
                names.add(colName);
            }
        }
        return names;
    }


    /**
     * toSelect must not be empty, since its first element starts the statement, and filter must
     * not be null; the filter is appended without quoting. Columns Name and Serial, a double
     * quote, table Devices and filter Active=1 give Select "Name", "Serial" From "Devices" Where
     * Active=1.
     */
    private static String createSelectString(String filter, String importTabelle, String qS, List<String> toSelect)
    {
        String selectString = "Select " + qS + toSelect.get(0) + qS;
        for (int i = 1; i < toSelect.size(); i++)
        {
            selectString += ", " + qS + toSelect.get(i) + qS;
        }
        selectString += " From " + qS + importTabelle + qS;
        if (filter.length() > 0)
        {
            selectString += " Where " + filter;
        }
        return selectString;
    }


    @Override
    public void cleanup()
    {
        // Close errors are ignored, and the field is then set to null, so this importer cannot run
        // further queries.
        try
        {
            fremdC.close();
        }
        catch (Throwable t)
        {
        }
        fremdC = null;
    }


    /**
     * Applies three checks in order, and the first failure decides which counter grows: a missing
     * user id, unless users are ignored, is a missing reference; a null or empty unique key, when
     * uniqueTest is set, counts as a duplicate; an empty name field is an error. debugCounter
     * appears only in log text, and preview mode suppresses the logging but not the counting.
     */
    private boolean checkDbData(DataImportJob dataImportJob, int debugCounter, Map<String, String> rowData, SourceData sd, boolean uniqueTest, boolean ignoreUser, String importName, boolean isPreviewMode)
    {
        Integer userid = sd.userid;
        if (userid == null && !ignoreUser)
        {
            if (!isPreviewMode)
            {
                logger.error("import '" + importName + "': Row " + debugCounter + " no Userid!");
            }
            dataImportJob.incrementMissingReferenceCount();
            return false;
        }

        if (uniqueTest)
        {
            if (sd.uniqueKey == null || sd.uniqueKey.isEmpty())
            {
                if (!isPreviewMode)
                {
                    logger.warn("import '" + importName + "': Row " + debugCounter + " no reference: " + sd.uniqueKey);
                }
                dataImportJob.incrementDuplicatesCount();

                return false;
            }
        }
        String name = rowData.get(AssetFields.FIELD_NAME.getKey());
        if (name == null || name.isEmpty())
        {
            if (!isPreviewMode)
            {
                logger.error("import '" + importName + "': Row " + debugCounter + " no Name");
            }
            dataImportJob.incrementErrorsCount();
            return false;
        }
        return true;
    }

    /**
     * Carries one accepted source row from doImport to executeDoImport: the resolved user id,
     * which may be null, the unique key taken from the buffer, and the mapped values keyed by
     * internal column name.
     */
    private class SourceData
    {

        private Integer userid;

        private String uniqueKey;

        private Map<String, String> deviceData;
    }
}
