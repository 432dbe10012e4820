package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        rs.setValues( List.<Object[]> of( new Object[] { "Printer" } ).iterator() );
        assertTrue( rs.next() );
        assertEquals( "Printer", rs.getObject( 1 ) );
        assertFalse( rs.next() );
    }
}
