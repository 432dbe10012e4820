package com.inet.dbupdater.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.Parser;
import com.inet.lib.io.SupplierWithIOException;

/**
 * A migration merges the plugins' structure files into the main structure: tables the target already has are
 * merged when they are equal, a plugin whose tables the target lacks is skipped, and an unequal double is refused.
 */
public class PluginStructureMergeTest {

    private static String table( String name, int size ) {
        return "<table name='" + name + "'><column column_name='ID' data_type='4' isnotnullable='true'/>"
               + "<column column_name='Name' data_type='12' column_size='" + size + "'/></table>";
    }

    private static SupplierWithIOException<java.io.InputStream> xml( String tables ) {
        String text = "<dbupdater><database productname='MariaDB'>" + tables + "</database></dbupdater>";
        return () -> new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static StateDescription state( String... plugins ) throws Exception {
        StateDescription state = new StateDescription( xml( table( "tblA", 50 ) ), null );
        for( String plugin : plugins ) {
            state.addSourceSupplier( xml( plugin ) );
        }
        state.initialize();
        return state;
    }

    /** The current database as the scanner describes it: a database node with the tables it has. */
    private static Node scanned() throws Exception {
        return new Parser( null ).parse( xml( table( "tblA", 50 ) + table( "tblB", 10 ) ).get() ).getChildren( NodeFactory.TAG.database ).get( 0 );
    }

    @Test
    public void pluginTablesAreMergedOnlyWhenTheyFit() throws Exception {
        StateDescription state = state( table( "tblA", 50 ) + table( "tblB", 10 ), table( "tblC", 10 ) );
        state.mergeForMigration( scanned() );
        Node database = state.getModel().getChildren( NodeFactory.TAG.database ).get( 0 );
        List<String> tables = database.getChildren( NodeFactory.TAG.table ).stream().map( Node::getKeyValueOriginalCase ).sorted().collect( Collectors.toList() );
        assertEquals( List.of( "tblA", "tblB" ), tables );

        StateDescription conflict = state( table( "tblA", 80 ) );
        assertThrows( IllegalStateException.class, () -> conflict.mergeForMigration( scanned() ) );
    }
}
