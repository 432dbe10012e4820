/*
 * Builds a CREATE FUNCTION statement from a function node and its column children during the
 * routine creation phase. addDataset must be called first: it stores the node and wraps each
 * column child in a Column helper. getSqlStatement then walks those helpers, putting named columns
 * into the parameter list and the unnamed one after RETURNS, and appends the function body.
 * execute turns an IllegalStateException raised while describing a column back into an
 * SQLException before anything is sent to the database.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.FUNCTION_COLUMN_PARAM;
import com.inet.dbupdater.databases.IDatabaseInfos.FUNCTION_HEAD_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultCreateFunctionCommand implements IFunctionProcCommand {

    private final DatabaseInfos dbInfo;

    /**
     * Set by addDataset; getSqlStatement and the Column helpers read it, so both need addDataset
     * to have run first.
     */
    private Node element;

    /**
     * One helper per column child, in the order the node lists them; replaced on each addDataset
     * call.
     */
    private ArrayList<Column> cols;

    public DefaultCreateFunctionCommand( DatabaseInfos dbInfo )
    {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException
    {
        String sql;
        // getSqlStatement cannot throw checked exceptions, so a column error reaches this point as
        // an IllegalStateException.
        try
        {
            sql = getSqlStatement();
        }
        catch( IllegalStateException e )
        {
            // a column that can't be described fails this command only
            throw new SQLException( e.getMessage(), e.getCause() );
        }
        return dbInfo.getDBConnection().executeUpdate( sql );
    }

    @Override
    public TIME getEvaluationTime()
    {
        return TIME.createroutines;
    }

    @Override
    public String getSqlStatement()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "CREATE FUNCTION " );
        buffer.append( dbInfo.getQuote( element.getRecentValue( FUNCTION_HEAD_PARAM.name.name() ) ) );
        buffer.append( " (" );
        String returntyp = "";
        int count = 0;
        for( Column col : cols )
        {
            // Columns in state 2 are left out of both the parameter list and the return type.
            if( col.getColNode().getState() == 2 )
            {
                continue;
            }
            // getSQLSyntax must run before isReturnType is asked, because it is the call that sets
            // that flag.
            String syntax = col.getSQLSyntax();
            if( col.isReturnType() )
            {
                returntyp = syntax;
                continue;
            }
            // count tracks only parameters already written, so the return column never adds a
            // separator; two parameters and one return column give exactly one ", ".
            if( count > 0 )
            {
                buffer.append( ", " );
            }
            buffer.append( syntax );
            count++;
        }
        buffer.append( " ) RETURNS " );
        buffer.append( returntyp );
        buffer.append( " " );
        String content = element.getContent();
        // The body is taken from the node itself, else from its diff target, else from its diff
        // source; a null or empty content counts as missing at each step.
        if( (content == null || content.length() == 0) && element.getDiffTarget() != null )
        {
            content = element.getDiffTarget().getContent();
        }
        if( (content == null || content.length() == 0) && element.getDiffSource() != null )
        {
            content = element.getDiffSource().getContent();
        }
        buffer.append( content );
        return buffer.toString();
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException
    {

        this.element = element;
        cols = new ArrayList<Column>();
        for( Node child : element.getChildren( NodeFactory.TAG.column ) )
        {
            cols.add( new Column( child ) );
        }
        // No follow-up commands; the stored node and columns are only used when the statement is
        // built.
        return null;
    }

    /**
     * Inner class so it can read the enclosing command's element for error messages and its dbInfo
     * for quoting and type mapping.
     */
    private class Column {

        private final Node colnode;

        /**
         * Set by getSQLSyntax when the column name is empty; stays false until that method has
         * run.
         */
        private boolean isReturnType = false;

        public Column( Node colnode )
        {
            this.colnode = colnode;
        }

        public Node getColNode()
        {
            return colnode;
        }

        private String getSQLSyntax()
        {
            StringBuffer b = new StringBuffer();
            try
            {
                AttributeMap<String> attributes = colnode.getAttributeMap();
                // Both checks throw before anything is appended. The catch below logs the error
                // and rethrows it, so no statement is built.
                if( !attributes.containsKey( FUNCTION_COLUMN_PARAM.column_name ) )
                {
                    throw new SQLException( "Cannot create an empty column in function '"
                        + DefaultCreateFunctionCommand.this.element
                            .getRecentValue( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() )
                        + "'" );
                }
                if( !attributes.containsKey( FUNCTION_COLUMN_PARAM.data_type ) )
                {
                    throw new SQLException( "Cannot create a function colum in function '"
                        + DefaultCreateFunctionCommand.this.element
                            .getRecentValue( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() )
                        + "' without a data type" );
                }

                String funcname = attributes.get( FUNCTION_COLUMN_PARAM.column_name ).toString();
                if( funcname.length() > 0 )
                {
                    // A named column yields the quoted name, a space and the type; an unnamed one
                    // yields only the type.
                    b.append( dbInfo.getQuote( funcname ) ).append( " " );
                }
                else
                {
                    // a column without name describes the return type
                    isReturnType = true;
                }

                int typeInt = Integer
                    .parseInt( colnode.getRecentValue( FUNCTION_COLUMN_PARAM.data_type.name() ).toString() );
                // Type code, precision and scale are parsed from the most recent values; a missing
                // precision or scale counts as 0.
                int size = attributes.containsKey( FUNCTION_COLUMN_PARAM.precision )
                    ? Integer
                        .parseInt( colnode.getRecentValue( FUNCTION_COLUMN_PARAM.precision.name() ).toString() )
                    : 0;
                int scale = attributes.containsKey( FUNCTION_COLUMN_PARAM.scale )
                    ? Integer.parseInt( colnode.getRecentValue( FUNCTION_COLUMN_PARAM.scale.name() ).toString() )
                    : 0;
                // The source type name is passed with the code, size and scale to getDestDataType,
                // whose result is appended as the column type.
                String originalName = colnode.getRecentValue( FUNCTION_COLUMN_PARAM.type_name.name() );
                // Function columns are never treated as auto-increment.
                boolean identity = false;
                String destDataType = dbInfo.getDestDataType( typeInt, size, scale, originalName, identity );
                b.append( destDataType );
            }
            catch( SQLException e )
            {
                // The error is logged here and rethrown unchecked, which execute turns back into
                // an SQLException.
                LogManager.getLogger( "DB Updater" ).error( e );
                throw new IllegalStateException( e.getMessage(), e );
            }
            return b.toString();
        }

        public boolean isReturnType()
        {
            return isReturnType;
        }

    }
}
