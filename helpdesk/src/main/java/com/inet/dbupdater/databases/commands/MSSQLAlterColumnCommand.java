/*
 * Builds and runs the SQL Server statements that alter one column of a table. accepts claims a
 * column alter, and addDataset stores the column node and action. addDataset may instead return a
 * command list from the inherited wrapInReferenceUnbind. execute then either rebuilds the table to
 * drop the identity property or runs the script from getSqlStatement. That script drops the
 * primary key and default constraint on the column, alters its type and nullability, then re-adds
 * the default and the key. The found default's drop text is kept in fields so execute can retry
 * with sp_unbindefault. addDataset must run before execute or getSqlStatement, because both
 * dereference the stored column node.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DBReader;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeTrigger;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Need to babysit MSSQL because of syntax and constraints.
 * 
 */
public class MSSQLAlterColumnCommand extends BaseAlterColumnCommand
{
    private static final Logger logger = LogManager.getLogger("DB Updater"); //$NON-NLS-1$

    DatabaseInfos               dbInfo;

    /**
     * Table node; it is cast to ISchemaNode to get both the source name used in statements and the
     * plain name used in catalog queries.
     */
    private final Node          name;

    /**
     * Fixed at construction as "ALTER TABLE <source name> " and starts every statement of the
     * script.
     */
    private final String        prefix;

    /**
     * Result of the last successful getSqlStatement build; once it is non-null, accepts refuses
     * further nodes.
     */
    private String              statement;

    /**
     * Set only when a default object bound to the column is found; it is the exact DROP CONSTRAINT
     * text that execute searches for when it retries.
     */
    private String              origDropDefault;

    /**
     * The sp_unbindefault text that replaces origDropDefault on retry; it is set together with it,
     * so both are null or both are set.
     */
    private String              altDropDefault;

    /**
     * Column node stored by addDataset; execute and getSqlStatement dereference it without a null
     * check.
     */
    private Node                element;

    private ICommandFactory.COMMAND_TYPE action;

    /**
     * Create a new {@link MSSQLAlterColumnCommand}
     * 
     * @param dbInfo       the current database context
     * @param syntax       the fallback syntax
     * @param tableName    the table
     */
    public MSSQLAlterColumnCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName)
    {
        super(dbInfo);
        this.name = tableName;
        this.dbInfo = dbInfo;
        // Built once, so a later rename of the table node does not change the prefix.
        this.prefix = "ALTER TABLE " + ((ISchemaNode)this.name).getSourceName(dbInfo) + " "; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public int execute() throws SQLException
    {
        // Read with getParameter, not getRecentValue as in getSqlStatement, so this decides from
        // the node's own parameter.
        String isautoincrement = this.element.getParameter(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name());
        // Only an alter that sets isautoincrement to "false" (in any case) takes the table rebuild
        // path; it reports 1 whatever the row counts were.
        if (this.action == ICommandFactory.COMMAND_TYPE.alter && isautoincrement != null && "false".equalsIgnoreCase(isautoincrement)) //$NON-NLS-1$
        {
            // removing the identity property requires copying the table
            removeIdentitiy();
            return 1;
        }
        // Building the script also fills origDropDefault and altDropDefault, which the catch block
        // below relies on.
        String sqlStatement = getSqlStatement();
        try
        {
            return this.dbInfo.getDBConnection().executeUpdate(sqlStatement);
        }
        catch (SQLException sqle)
        {
            // A retry is possible only when a bound default was found. The whole script is rerun
            // with its DROP CONSTRAINT step swapped for EXEC sp_unbindefault, and the row count
            // collapses to 1 when positive or -1 otherwise.
            if (this.origDropDefault != null && this.altDropDefault != null)
            {
                // retry with alternative remove default
                sqlStatement = sqlStatement.replace(this.origDropDefault, this.altDropDefault);
                return this.dbInfo.getDBConnection().executeUpdate(sqlStatement) > 0 ? 1 : -1;
            }
            // Without a found default there is no alternative script, so the original error
            // propagates.
            throw sqle;
        }
    }

    /*
    * Changes the identity property of a column: the data is switched to a temporary copy of the table,
    * the table is recreated without the identity property and the data is switched back.
    */
    private void removeIdentitiy() throws SQLException
    {
        // Reads the current table definition fresh from the database into a new node tree through
        // DBReader, so the copies match the live table rather than the target model.
        Node sourceNode = this.element.getParent();
        final NodeFactory root = new NodeFactory();
        final Constructor constructor = new Constructor(root);
        DBReader reader = new DBReader(this.dbInfo, constructor);
        String tableName = sourceNode.getParameter(IDatabaseInfos.TABLE_PARAM.name.name());
        String tableSchema = sourceNode.getParameter(IDatabaseInfos.TABLE_PARAM.schema.name());
        reader.readTable(null, tableSchema, tableName, null);
        final Node currentTable = constructor.getRoot();
        DBConnection connection = this.dbInfo.getDBConnection();

        // For example, table "Ticket" gets the temporary name "TicketTEMP".
        String tableTemp = tableName + "TEMP"; //$NON-NLS-1$
        // The temporary copy gets index and foreign key names with a COPY suffix, because the
        // original table still holds the plain names at this point.
        createTableCopy(currentTable, tableTemp, true);
        // SWITCH TO moves the rows into the empty copy, which was created without the identity
        // property.
        connection.executeUpdate(
                "ALTER TABLE " + this.dbInfo.getQuoteIdentiferIfNeeded(tableName) + " SWITCH TO " + this.dbInfo.getQuoteIdentiferIfNeeded(tableTemp)); //$NON-NLS-1$ //$NON-NLS-2$
        // Dropping the original frees its name and its index and key names, so the second copy can
        // reuse them unchanged.
        connection.executeUpdate("DROP TABLE " + this.dbInfo.getQuoteIdentiferIfNeeded(tableName)); //$NON-NLS-1$
        // Recreated under the original name with the original index and key names, again without
        // the identity property.
        createTableCopy(currentTable, tableName, false);
        // The rows move back, after which the temporary table is empty and is dropped.
        connection.executeUpdate(
                "ALTER TABLE " + this.dbInfo.getQuoteIdentiferIfNeeded(tableTemp) + " SWITCH TO " + this.dbInfo.getQuoteIdentiferIfNeeded(tableName)); //$NON-NLS-1$ //$NON-NLS-2$
        connection.executeUpdate("DROP TABLE " + this.dbInfo.getQuoteIdentiferIfNeeded(tableTemp)); //$NON-NLS-1$
    }

    /**
     * Creates and executes one table from a copy of currentTable under tableCopyName, with the
     * altered column's isautoincrement forced to "false".
     */
    private void createTableCopy(Node currentTable, String tableCopyName, boolean renameReferences) throws SQLException
    {
        Node tableCopy = currentTable.replicate(0);
        ICommandFactory factory = this.dbInfo.getCommandFactory();
        // Renames the copy before any command is built, so every generated statement targets
        // tableCopyName.
        tableCopy.readParameter(IDatabaseInfos.TABLE_PARAM.name.name(), tableCopyName);

        // Looks up the altered column by the original-case key of the stored element; the matching
        // copy column is then marked non-autoincrement.
        Node columnToModify = tableCopy.findChildMatching(this.element.getKeyValueOriginalCase(), NodeFactory.TAG.column);
        columnToModify.readParameter(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name(), "false"); //$NON-NLS-1$

        List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
        // The table create command is the first entry, so the table exists before the commands for
        // its children run.
        IComposedCommand tableCommand = factory.getCommand(ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.table, IDatabaseCommand.TIME.addstructure, tableCopy, tableCopyName);
        commands.add(tableCommand);

        // Each child of every allowed tag is fed to the table command as a create;
        // IComposedCommand.addToList appends whatever commands that yields after the table
        // command.
        for (NodeFactory.TAG tag : tableCopy.getAllowedChildren())
        {
            List<? extends Node> children = tableCopy.getChildren(tag);
            if (children != null && children.size() > 0)
            {
                for (Node field : children)
                {
                    if (renameReferences)
                    {
                        // avoid clashes of reference / index names
                        if (tag == NodeFactory.TAG.index)
                        {
                            // An index name "IX_State", for example, becomes "IX_StateCOPY";
                            // unnamed indexes keep no name.
                            String currentName = field.getParameter(IDatabaseInfos.INDEX_PARAM.index_name.name());
                            if (currentName != null)
                            {
                                field.readParameter(IDatabaseInfos.INDEX_PARAM.index_name.name(), currentName + "COPY"); //$NON-NLS-1$
                            }
                        }
                        if (tag == NodeFactory.TAG.reference)
                        {
                            // Foreign key names get the same COPY suffix, so they stay unique
                            // while the original table still exists.
                            String currentName = field.getParameter(IDatabaseInfos.REFERENCE_PARAM.fk_name.name());
                            if (currentName != null)
                            {
                                field.readParameter(IDatabaseInfos.REFERENCE_PARAM.fk_name.name(), currentName + "COPY"); //$NON-NLS-1$
                            }
                        }
                    }
                    IComposedCommand.addToList(commands, tableCommand.addDataset(field, ICommandFactory.COMMAND_TYPE.create));
                }
            }
        }

        // Commands run in list order, so the table is created first and its children follow.
        for (IComposedCommand command : commands)
        {
            command.execute();
        }
    }

    /**
     * Escapes single quotes so that the value can be used inside a SQL string literal.
     * @param value the value, can be null
     * @return the escaped value or null
     */
    private static String escapeLiteral(String value)
    {
        // For example, O'Brien becomes O''Brien, which keeps the value a single string literal in
        // the catalog queries.
        return value == null ? null : value.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getSqlStatement()
    {
        AttributeMap<String> attributes = this.element.getAttributeMap();
        // sourceTable is the name used in statements, while origTableName is matched against
        // TABLE_NAME and t.name in the catalog queries.
        String sourceTable = ((ISchemaNode)this.name).getSourceName(this.dbInfo);
        final String origTableName = ((ISchemaNode)this.name).getName(this.dbInfo);
        String name = attributes.get(IDatabaseInfos.COLUMN_PARAM.column_name);
        if (name == null)
        {
            // A column with no column_name attribute cannot be addressed, so building the script
            // stops here.
            throw new IllegalStateException("Cannot alter an unnamed column in table '" + sourceTable + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String data_type = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.data_type.name());
        String decimal_digits = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.decimal_digits.name());
        String column_size = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_size.name());
        String type_name = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.type_name.name());
        String column_def = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_def.name());
        String isnotnullable = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.isnotnullable.name());
        String colName = this.element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_name.name());
        // Without a data type nothing is built, and the previously stored statement is returned,
        // which is null on first use.
        if (data_type != null)
        {
            try
            {
                // Null or unparsable values leave 0, so a missing size or scale is passed on as 0.
                int iData_Type = 0, iSize = 0, iScale = 0;
                try
                {
                    iData_Type = Integer.parseInt(data_type);
                }
                catch (Exception e)
                {
                    // ignore
                }
                try
                {
                    iSize = Integer.parseInt(column_size);
                }
                catch (Exception e)
                {
                    // ignore
                }
                try
                {
                    iScale = Integer.parseInt(decimal_digits);
                }
                catch (Exception e)
                {
                    // ignore
                }
                try
                {
                    iData_Type = Integer.parseInt(data_type);
                }
                catch (Exception e)
                {
                    // ignore
                }
                // The autoincrement argument is false, so the type is emitted without identity;
                // identity removal goes through the table rebuild instead.
                String dataType = this.dbInfo.getDestDataType(iData_Type, iSize, iScale, type_name, false);
                StringBuilder b = new StringBuilder();
                ResultSet result = null;
                String tempPk = null;
                StringBuilder pkColumns = new StringBuilder();
                try
                {
                    // Finds the primary key constraint that contains this column; if several rows
                    // match, the last name read wins.
                    result = dbInfo.getDBConnection()
                            .executeQuery("select pk.CONSTRAINT_NAME as constrName from INFORMATION_SCHEMA.TABLE_CONSTRAINTS pk " //$NON-NLS-1$
                                    + ", INFORMATION_SCHEMA.KEY_COLUMN_USAGE c where pk.TABLE_NAME = '" + escapeLiteral(origTableName) + "' AND c.COLUMN_NAME = '" //$NON-NLS-1$ //$NON-NLS-2$
                                    + escapeLiteral(colName) + "' and CONSTRAINT_TYPE = 'PRIMARY KEY' and c.TABLE_NAME = pk.TABLE_NAME and c.CONSTRAINT_NAME = pk.CONSTRAINT_NAME;"); //$NON-NLS-1$
                    while (result != null && result.next())
                    {
                        tempPk = result.getString("constrName"); //$NON-NLS-1$
                    }
                    // All columns of that key in key order, so that it is re-added as it was.
                    if (tempPk != null)
                    {
                        // Reads every column of that key in ORDINAL_POSITION order, so a composite
                        // key is recreated with the same columns in the same order.
                        try (PreparedStatement keyColumns = dbInfo.getDBConnection().getConnection()
                                .prepareStatement("select COLUMN_NAME as keyColName from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_NAME = ? and CONSTRAINT_NAME = ? order by ORDINAL_POSITION")) //$NON-NLS-1$
                        {
                            keyColumns.setString(1, origTableName);
                            keyColumns.setString(2, tempPk);
                            try (ResultSet keys = keyColumns.executeQuery())
                            {
                                while (keys.next())
                                {
                                    // Quoted column names are joined with ", ", for example two
                                    // key columns A and B give the quoted A, then ", ", then the
                                    // quoted B.
                                    pkColumns.append(pkColumns.length() > 0 ? ", " : "").append(this.dbInfo.getQuote(keys.getString("keyColName"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                }
                            }
                        }
                    }
                }
                catch (SQLException sqle)
                {
                    // A failed lookup is only logged, and the script is then built as if the
                    // column had no primary key.
                    logger.error(sqle);
                }
                finally
                {
                    if (result != null)
                    {
                        result.close();
                    }
                }
                if (tempPk != null)
                {
                    // The key is dropped before the column is altered, because SQL Server will not
                    // alter a column that a primary key constraint depends on.
                    b.append(this.prefix + "DROP CONSTRAINT " + this.dbInfo.getQuote(tempPk) + "; "); //$NON-NLS-1$ //$NON-NLS-2$
                }
                
                String tempDF = null;
                result = null;
                try
                {
                    try
                    {
                        // First tries the sys.columns and sys.tables catalog views; if that query
                        // throws, it falls back to the older syscolumns and sysobjects tables.
                        result = dbInfo.getDBConnection().executeQuery(
                                    "select object_name(c.default_object_id) as bound_to_default from sys.columns as c join sys.tables as t on t.object_id = c.object_id join sys.schemas as s on s.schema_id = t.schema_id where c.default_object_id is not null " + //$NON-NLS-1$ 
                                    "and c.default_object_id is not null AND t.name='" + escapeLiteral(origTableName) + "' AND c.name='" + escapeLiteral(colName) + "';"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    catch (SQLException sqle)
                    {
                        result = dbInfo.getDBConnection().executeQuery(
                                    "select o.name as bound_to_default from syscolumns c inner join sysobjects o on c.cdefault = o.id  where c.cdefault > 0 " + //$NON-NLS-1$
                                    "and object_name(c.id) = '" + escapeLiteral(origTableName) + "' and c.name = '" + escapeLiteral(colName) + "';"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    // As with the key lookup, the last default name returned is the one used.
                    while (result != null && result.next())
                    {
                        tempDF = result.getString("bound_to_default"); //$NON-NLS-1$
                    }
                }
                catch (SQLException sqle)
                {
                    logger.error(sqle);
                }
                finally
                {
                    if (result != null)
                    {
                        result.close();
                    }
                }
                if (tempDF != null)
                {
                    // The existing default is dropped as a constraint before the alter; execute
                    // swaps this exact text on failure.
                    this.origDropDefault = this.prefix + "DROP CONSTRAINT " + this.dbInfo.getQuote(tempDF) + "; "; //$NON-NLS-1$ //$NON-NLS-2$
                    // The table-qualified quoted column is passed as one escaped string literal to
                    // sp_unbindefault.
                    this.altDropDefault = "EXEC sp_unbindefault '" + escapeLiteral(sourceTable + "." + this.dbInfo.getQuote(colName)) + "'; "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    b.append(this.origDropDefault);
                }
                else
                {
                    // No existing default was found, so a new default gets a generated name; table
                    // "Ticket" and column "State" give "DF_Ticket_State".
                    tempDF = "DF_" + origTableName + "_" + colName; //$NON-NLS-1$ //$NON-NLS-2$
                }
                b.append(this.prefix);
                b.append(" ALTER COLUMN "); //$NON-NLS-1$
                b.append(this.dbInfo.getQuote(colName)).append(" "); //$NON-NLS-1$
                b.append(dataType).append(" "); //$NON-NLS-1$
                // Only the exact string "true" yields NOT NULL; null or any other value yields
                // NULL.
                b.append("true".equals(isnotnullable) ? "NOT NULL" : "NULL").append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                b.append(";"); //$NON-NLS-1$
                // The marker "#removed#" means the default was removed, so none is re-added;
                // otherwise a default constraint is added after the alter.
                if (column_def != null && !"#removed#".equals(column_def)) //$NON-NLS-1$
                {
                    // The default value is quoted by getQuotedValue according to the parsed data
                    // type.
                    b.append(this.prefix + "add Constraint " + tempDF + " Default " + this.dbInfo.getQuotedValue(column_def, iData_Type) + " For " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            + this.dbInfo.getQuote(colName) + ";"); //$NON-NLS-1$
                }
                if (tempPk != null)
                {
                    // The key is re-added under its old name with its old columns, or with only
                    // this column when the column list could not be read.
                    b.append(this.prefix + "ADD CONSTRAINT " + this.dbInfo.getQuote(tempPk) + " PRIMARY KEY (" + (pkColumns.length() > 0 ? pkColumns.toString() : this.dbInfo.getQuote(colName)) + "); "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                this.statement = b.toString();
            }
            catch (SQLException e)
            {
                // Only a failure to close a result set reaches here; it is logged, and the
                // previously stored statement is returned.
                logger.error("Alter for MSSQL failed"); //$NON-NLS-1$
                logger.error(e);
            }
        }

        return this.statement;
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action)
    {
        // Any stored node, action or statement means this instance is already in use, so each
        // instance handles one column.
        if (this.element != null || this.action != null || this.statement != null)
        {
            return false;
        }
        // Only alter actions on column nodes are accepted.
        if (action != ICommandFactory.COMMAND_TYPE.alter)
        {
            return false;
        }
        NodeFactory.TAG type = element.getName();
        if (type == NodeFactory.TAG.column)
        {
            return true;
        }
        return false;
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.alterstructure;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException
    {
        // Stored before the action check, so execute and getSqlStatement later see the node even
        // when null is returned here.
        this.element = element;
        this.action = action;

        if (action != ICommandFactory.COMMAND_TYPE.alter)
        {
            return null;
        }

        String isautoincrement = element.getParameter(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name());
        String isNotNull = element.getParameter(IDatabaseInfos.COLUMN_PARAM.isnotnullable.name());
        // The data types of the diff source and target are compared; Objects.equals treats two
        // nulls as equal and one null as a change.
        String type1 = element.getDiffSource().getParameter(IDatabaseInfos.COLUMN_PARAM.data_type.name());
        String type2 = element.getDiffTarget().getParameter(IDatabaseInfos.COLUMN_PARAM.data_type.name());
        // need to remove references before changing the data type 
        if (!Objects.equals(type1, type2))
        {
            // A non-null list from wrapInReferenceUnbind is returned at once, and the checks below
            // are skipped.
            List<IComposedCommand> commands = wrapInReferenceUnbind(element, true);
            if (commands != null)
            {
                return commands;
            }
        }
        if (isautoincrement != null && "false".equalsIgnoreCase(isautoincrement)) //$NON-NLS-1$
        {
            // need to check triggers and remove foreign key reference
            Node table = element.getParent();
            // Triggers are children of the database node, which is the parent of the column's
            // table.
            Node database = table.getParent();
            List<? extends Node> triggers = database.getChildren(NodeFactory.TAG.trigger);
            if (triggers != null && triggers.size() > 0)
            {
                String tableName = table.getParameter(IDatabaseInfos.TABLE_PARAM.name.name());
                for (Node trigger : triggers)
                {
                    NodeTrigger tNode = (NodeTrigger)trigger;
                    String triggerContent = tNode.getContent();
                    // This is a plain substring test on the trigger body, so table "Tick" also
                    // matches a trigger that only mentions "Ticket".
                    if (triggerContent != null && triggerContent.contains(tableName))
                    {
                        String triggerName = tNode.getParameter(IDatabaseInfos.TRIGGER_PARAM.name.name());
                        // The identity change is refused outright while any such trigger exists,
                        // which aborts the update until the trigger is removed.
                        throw new SQLException("Cannot change the identity property on table '" + tableName //$NON-NLS-1$
                                + "' since there is a trigger reference by trigger '" + triggerName //$NON-NLS-1$
                                + "' to this table. Please remove the trigger manually and run the database setup again."); //$NON-NLS-1$
                    }
                }
            }

            // need to remove references to this column
            List<IComposedCommand> commands = wrapInReferenceUnbind(element, false);
            if (commands != null)
            {
                return commands;
            }
        }
        else if (isNotNull != null)
        {
            // have a look, if we have references to this table
            List<IComposedCommand> commands = wrapInReferenceUnbind(element, true);
            // Reached only for a nullability value without identity removal; a non-null list again
            // replaces null as the result.
            if (commands != null)
            {
                return commands;
            }
        }

        // Null means the alter needs no extra commands beyond this one.
        return null;
    }

}
