/*
 * Describes the columns of a result set from two parallel arrays, names and JDBC types, and
 * answers the ResultSetMetaData questions from them. The names array fixes the column count, and a
 * missing or shorter types array makes the remaining columns VARCHAR. Indexed lookups of name and
 * type throw SQLException outside 1 to the column count, while the descriptive flags return fixed
 * answers: read-only, not searchable, not auto-increment, zero sizes and empty table, schema and
 * catalog names.
 */
package srv;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The meta data of the server's own result sets: column names and JDBC types, columns counted from 1.
 */
public class MyResultSetMetaData implements ResultSetMetaData {

    /**
     * May be null or shorter than names; positions past its end read as VARCHAR.
     */
    private final int[]    types;

    private final String[] names;

    /**
     * @param types the JDBC types of the columns, may be null for VARCHAR columns
     * @param names the names of the columns
     */
    public MyResultSetMetaData( int[] types, String[] names ) {
        this.types = types;
        // A null names array becomes empty, so getColumnCount returns 0 and every checked lookup
        // throws.
        this.names = names == null ? new String[0] : names;
    }

    /**
     * Columns count from 1: with names {"A", "B"} only 1 and 2 pass, while 0 or 3 throws.
     */
    private void check( int column ) throws SQLException {
        if( column < 1 || column > names.length ) {
            throw new SQLException( "Invalid column index: " + column );
        }
    }

    @Override
    public int getColumnCount() {
        return names.length;
    }

    @Override
    public String getColumnName( int column ) throws SQLException {
        check( column );
        return names[column - 1];
    }

    @Override
    public String getColumnLabel( int column ) throws SQLException {
        return getColumnName( column );
    }

    @Override
    public int getColumnType( int column ) throws SQLException {
        check( column );
        // The range is checked against names, not types: with types {INTEGER} and two names,
        // column 1 is INTEGER and column 2 VARCHAR.
        return types != null && column <= types.length ? types[column - 1] : Types.VARCHAR;
    }

    @Override
    public String getColumnTypeName( int column ) throws SQLException {
        // JDBCType.valueOf throws IllegalArgumentException for a type code it does not know.
        return java.sql.JDBCType.valueOf( getColumnType( column ) ).getName();
    }

    @Override
    public String getColumnClassName( int column ) throws SQLException {
        // Any code not listed, such as VARCHAR or DECIMAL, yields java.lang.String.
        switch( getColumnType( column ) ) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.DOUBLE:
            case Types.FLOAT:
                return Double.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            default:
                return String.class.getName();
        }
    }

    @Override
    public boolean isAutoIncrement( int column ) {
        return false;
    }

    @Override
    public boolean isCaseSensitive( int column ) {
        return true;
    }

    @Override
    public boolean isSearchable( int column ) {
        return false;
    }

    @Override
    public boolean isCurrency( int column ) {
        return false;
    }

    @Override
    public int isNullable( int column ) {
        return columnNullableUnknown;
    }

    @Override
    public boolean isSigned( int column ) throws SQLException {
        int type = getColumnType( column );
        // DECIMAL counts as signed even though its class name is String; TINYINT and BIT do not.
        return type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT || type == Types.DOUBLE || type == Types.FLOAT || type == Types.DECIMAL;
    }

    @Override
    public int getColumnDisplaySize( int column ) {
        return 0;
    }

    @Override
    public String getSchemaName( int column ) {
        return "";
    }

    @Override
    public int getPrecision( int column ) {
        return 0;
    }

    @Override
    public int getScale( int column ) {
        return 0;
    }

    @Override
    public String getTableName( int column ) {
        return "";
    }

    @Override
    public String getCatalogName( int column ) {
        return "";
    }

    @Override
    public boolean isReadOnly( int column ) {
        return true;
    }

    @Override
    public boolean isWritable( int column ) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable( int column ) {
        return false;
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        // No delegate is wrapped, so only this object itself, cast to the interface, can be
        // returned.
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        throw new SQLException( "Not a wrapper for " + iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) {
        return iface.isInstance( this );
    }
}
