/*
 * ListResultSet returns rows from an iterator of Object arrays, with columns counted from 1 as in
 * JDBC.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A result set that an iterator feeds ends where the iterator ends.
 */
public class ListResultSetTest {

    @Test
    public void anOrdinaryIteratorEndsTheRows() throws Exception {
        ListResultSet rs = new ListResultSet();
        // One row with one column.
        rs.setValues( List.<Object[]> of( new Object[] { "Printer" } ).iterator() );
        assertTrue( rs.next() );
        assertEquals( "Printer", rs.getObject( 1 ) );
        // After the iterator's only row, next() returns false.
        assertFalse( rs.next() );
    }

    @Test
    public void aTextColumnIsReadAsADateOrRefusedAsADatabaseError() throws Exception {
        ListResultSet rs = new ListResultSet();
        // All three columns hold strings.
        rs.setValues( List.<Object[]> of( new Object[] { "2026-12-18", "2026-12-18 10:30:00", "soon" } ).iterator() );
        assertTrue( rs.next() );
        // Strings in date or timestamp format are converted by getDate and getTimestamp.
        assertEquals( java.sql.Date.valueOf( "2026-12-18" ), rs.getDate( 1 ) );
        assertEquals( java.sql.Timestamp.valueOf( "2026-12-18 10:30:00" ), rs.getTimestamp( 2 ) );
        // Text that cannot be converted is reported as an SQLException, not as a runtime
        // exception.
        assertThrows( java.sql.SQLException.class, () -> rs.getTimestamp( 3 ) );
    }
}
