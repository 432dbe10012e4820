/*
 * Builds one MySQL ALTER TABLE ... MODIFY COLUMN statement for a changed column and runs it. The
 * statement is built in addDataset, getSqlStatement only returns it, and accepts refuses once one
 * exists, so each instance alters one column. When the alter turns autoincrement off, execute
 * disables FOREIGN_KEY_CHECKS on the connection around the update and turns it back on in a
 * finally block.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Need to babysit MySQL.
 * 
 */
public class MySQLAlterColumnCommand extends BaseAlterColumnCommand
{

    private DatabaseInfos dbInfo;

    /**
     * Table node, used for the ALTER TABLE prefix and in the unnamed-column message.
     */
    private final Node    name;

    private final String  prefix;

    /**
     * Stays null until addDataset builds it; a null value here lets accepts take a column.
     */
    private String        statement;

    /**
     * Copied from the local flag in addDataset only after a statement was built, so execute
     * suspends key checks only when there is a statement to run.
     */
    private boolean       isAutoIncrementChange = false;

    /**
     * Create a new {@link MySQLAlterColumnCommand}
     * 
     * @param dbInfo        the current database context
     * @param syntax        the fallback syntax
     * @param tableName     the name
     */
    public MySQLAlterColumnCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName)
    {
        super(dbInfo);
        this.name = tableName;
        this.dbInfo = dbInfo;
        this.prefix = "ALTER TABLE " + ((ISchemaNode)tableName).getSourceName(dbInfo) + " "; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public int execute() throws SQLException
    {
        if (this.isAutoIncrementChange)
        {
            // special case: getting rid of autoincrement may violate foreign key constraints
            // this could be ignored if foreign key checks are suspended for this database connection
            try
            {
                // MODIFY COLUMN without AUTO_INCREMENT may break foreign keys that point at the
                // column, so key checks are off for this update only.
                this.dbInfo.getDBConnection().execute("SET FOREIGN_KEY_CHECKS=0"); //$NON-NLS-1$
                return this.dbInfo.getDBConnection().executeUpdate(getSqlStatement());
            }
            finally
            {
                // Runs even when the update throws, so the connection never keeps foreign key
                // checks disabled.
                this.dbInfo.getDBConnection().execute("SET FOREIGN_KEY_CHECKS=1"); //$NON-NLS-1$
            }
        }
        else
        {
            return this.dbInfo.getDBConnection().executeUpdate(getSqlStatement());
        }
    }

    @Override
    public String getSqlStatement()
    {
        return this.statement;
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action)
    {
        // A built statement means the instance is already used for one column.
        if (this.statement != null)
        {
            return false;
        }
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
        AttributeMap<String> attributes = element.getAttributeMap();
        String name = attributes.get(IDatabaseInfos.COLUMN_PARAM.column_name);
        if (name == null)
        {
            // The table node is embedded through its string form.
            throw new IllegalStateException("Cannot alter an unnamed column in table '" + this.name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String isautoincrement = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name());
        String data_type = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.data_type.name());
        String decimal_digits = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.decimal_digits.name());
        String column_size = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_size.name());
        String type_name = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.type_name.name());
        String column_def = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_def.name());
        String isnotnullable = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.isnotnullable.name());
        String colName = this.dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_name.name()));
        // True only for an alter whose recent isautoincrement value is "false", in any case.
        boolean isAutoIncrementChange = action == ICommandFactory.COMMAND_TYPE.alter && isautoincrement != null && "false".equalsIgnoreCase(isautoincrement); //$NON-NLS-1$
        // An autoincrement removal builds a statement even without a data type; in that case the
        // type code stays 0.
        if (data_type != null || isAutoIncrementChange)
        {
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

            // The autoincrement flag passed on is true only for the exact string "true", so an
            // autoincrement removal yields a type without it.
            String dataType = this.dbInfo.getDestDataType(iData_Type, iSize, iScale, type_name, "true".equals(isautoincrement)); //$NON-NLS-1$
            StringBuilder b = new StringBuilder();
            b.append(this.prefix);
            b.append(" MODIFY COLUMN "); //$NON-NLS-1$
            b.append(colName).append(" "); //$NON-NLS-1$
            b.append(dataType).append(" "); //$NON-NLS-1$
            // Only the exact string "true" yields NOT NULL; null or any other value yields NULL.
            b.append("true".equals(isnotnullable) ? "NOT NULL" : "NULL").append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // The marker "#removed#" leaves out the DEFAULT clause, which drops an existing
            // default with this MODIFY.
            if (column_def != null && !"#removed#".equals(column_def)) //$NON-NLS-1$
            {
                // A quoteable type always gets a DEFAULT clause, even for an empty value, while
                // other types get one only when the value is non-empty.
                if (this.dbInfo.isQuoteableDataType(iData_Type))
                {
                    b.append("DEFAULT ").append(this.dbInfo.getQuotedValue(column_def.toString(), iData_Type)).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    String defaultString = column_def.toString();
                    if (defaultString.length() > 0)
                    {
                        b.append("DEFAULT ").append(this.dbInfo.getQuotedValue(defaultString, iData_Type)).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            this.statement = b.toString();
            if (isAutoIncrementChange)
            {
                this.isAutoIncrementChange = true;
            }
        }

        // Never returns extra commands; everything is in the single stored statement.
        return null;
    }

}
