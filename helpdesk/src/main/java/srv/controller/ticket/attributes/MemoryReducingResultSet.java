package srv.controller.ticket.attributes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import srv.DelegatingResultSet;

/**
 * A result set for loading many rows into memory: equal strings that it reads are handed out as one instance, so
 * the values that repeat from row to row are kept only once. All else comes from the wrapped result set.
 */
public class MemoryReducingResultSet extends DelegatingResultSet {

    private final HashMap<String, String> strings = new HashMap<>();

    /**
     * @param rs the result set to wrap
     */
    public MemoryReducingResultSet( ResultSet rs ) {
        super( rs );
    }

    private String shared( String value ) {
        if( value == null ) {
            return null;
        }
        String known = strings.putIfAbsent( value, value );
        return known != null ? known : value;
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        return shared( rs.getString( columnIndex ) );
    }
}
