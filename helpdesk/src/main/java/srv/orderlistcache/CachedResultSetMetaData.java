package srv.orderlistcache;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import srv.MyResultSetMetaData;

/**
 * The column names and types of a query, copied from its meta data so that they outlive the query's result set.
 */
public class CachedResultSetMetaData extends MyResultSetMetaData {

    /**
     * @param meta the meta data to copy
     * @throws SQLException if it can't be read
     */
    public CachedResultSetMetaData( ResultSetMetaData meta ) throws SQLException {
        super( types( meta ), names( meta ) );
    }

    private static int[] types( ResultSetMetaData meta ) throws SQLException {
        int[] types = new int[meta.getColumnCount()];
        for( int i = 0; i < types.length; i++ ) {
            types[i] = meta.getColumnType( i + 1 );
        }
        return types;
    }

    private static String[] names( ResultSetMetaData meta ) throws SQLException {
        String[] names = new String[meta.getColumnCount()];
        for( int i = 0; i < names.length; i++ ) {
            names[i] = meta.getColumnLabel( i + 1 );
        }
        return names;
    }
}
