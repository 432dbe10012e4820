/*
 * Builds small structure XMLs for a MySQL database and parses them into Node trees. It diffs a
 * current tree (null for a fresh install) against a target tree and turns the update into SQL
 * strings, each tagged with its phase. For an update, the current structure is the database node
 * of a second parsed tree, detached from its root so that it stands alone like a scanned database.
 * The tests then check single statements, or the count of statements, rather than the whole
 * script.
 */
package com.inet.dbupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.jobrunner.JobFactory;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Diff;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.Parser;

/**
 * The updater reads the structure XML, compares it with the database's current structure and builds the MySQL
 * statements that bring the database there.
 */
public class StructureUpdateTest {

    /**
     * Format template: the first %s is the column size of Name, and the second %s inserts extra
     * children (a column or an index) between the columns and the primary key.
     */
    private static final String TABLE = "<table name='tblA'>"
                                        + "<column column_name='ID' data_type='4' isnotnullable='true' isautoincrement='true'/>"
                                        + "<column column_name='Name' data_type='12' column_size='%s'/>"
                                        + "%s"
                                        + "<index index_name='PRIMARY' column_name='ID' isprimarykey='true'/>"
                                        + "</table>";

    /**
     * Returns the root of the parsed tree, not the database node; the update tests fetch and
     * detach that child themselves.
     */
    private static Node parse( String database ) throws Exception {
        String xml = "<dbupdater><database productname='MySQL'>" + database + "</database></dbupdater>";
        return new Parser( null ).parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /**
     * Diff returns null when nothing differs, which gives an empty list. Otherwise the phases are
     * visited in the declaration order of TIME, so the list follows the order of execution.
     * Commands that report themselves as futile are dropped, and every entry reads "phase: sql".
     */
    private static List<String> statements( Node current, Node target ) {
        DBConnection connection = new DBConnection();
        // The name given here is the one that appears in the CREATE DATABASE statement checked
        // below.
        connection.setDatabaseName( "helpdesk" );
        DatabaseInfos mysql = new DatabaseInfosMySQL( connection );
        Node update = new Diff( current, target, null, mysql, "MySQL" ).run();
        List<String> result = new ArrayList<>();
        if( update == null ) {
            return result;
        }
        JobStructure jobs = new JobFactory( mysql, null, null, target, current != null ).createJobList( update );
        for( TIME time : TIME.values() ) {
            List<IComposedCommand> group = jobs.get( time );
            if( group != null ) {
                for( IComposedCommand command : group ) {
                    if( !command.isFutile() ) {
                        result.add( time + ": " + command.getSqlStatement() );
                    }
                }
            }
        }
        return result;
    }

    @Test
    public void installCreatesTablesIndexesAndData() throws Exception {
        // The target has a unique index on Name (non_unique='false') and one data block holding
        // two INSERT lines.
        Node target = parse( String.format( TABLE, "50", "<index index_name='IX_Name' column_name='Name' non_unique='false'/>" )
                             + "<data table='tblA'>INSERT INTO tblA (Name) VALUES ('x');\nINSERT INTO tblA (Name) VALUES ('y');</data>" );
        List<String> sql = statements( null, target );
        assertTrue( sql.contains( "init: CREATE DATABASE helpdesk CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci" ), sql.toString() );
        assertTrue( sql.contains( "addstructure: CREATE TABLE tblA(ID int AUTO_INCREMENT NOT NULL ,Name varchar(50) ,PRIMARY KEY (ID)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" ), sql.toString() );
        assertTrue( sql.contains( "addindices: CREATE UNIQUE INDEX IX_Name ON tblA (Name)" ), sql.toString() );
        // The check on the second row shows that the data block is split into single statements
        // without their semicolons.
        assertTrue( sql.contains( "createdata: INSERT INTO tblA (Name) VALUES ('y')" ), sql.toString() );
    }

    @Test
    public void updateChangesOnlyWhatDiffers() throws Exception {
        // The current state has Name at size 50 and a non-unique IX_Name; detaching its database
        // node makes it a standalone tree.
        Node current = parse( String.format( TABLE, "50", "<index index_name='IX_Name' column_name='Name'/>" ) ).getChildren( NodeFactory.TAG.database ).get( 0 );
        current.getParent().removeChild( current );
        // The target widens Name from 50 to 80, adds a NOT NULL column Neu and no longer has
        // IX_Name.
        Node target = parse( String.format( TABLE, "80", "<column column_name='Neu' data_type='4' isnotnullable='true'/>" )
                             + "<data table='tblA'>INSERT INTO tblA (Name) VALUES ('x');</data>" );
        List<String> sql = statements( current, target );
        assertEquals( 4, sql.size(), sql.toString() ); // the three changes and the check that the table can be read
        // The new NOT NULL column gets DEFAULT 0, so rows already in the table receive a value.
        assertTrue( sql.contains( "addstructure: ALTER TABLE tblA ADD Neu int DEFAULT 0 NOT NULL" ), sql.toString() );
        assertTrue( sql.contains( "dropreferences: ALTER TABLE tblA DROP INDEX IX_Name" ), sql.toString() );
        // Only the table, MODIFY COLUMN and the new size are pinned down; the rest of the column
        // clause may vary.
        assertTrue( sql.stream().anyMatch( s -> s.startsWith( "alterstructure: ALTER TABLE tblA" ) && s.contains( "MODIFY COLUMN" ) && s.contains( "varchar(80)" ) ), sql.toString() );

        // A structure diffed against itself gives null, which means no update is needed.
        assertNull( new Diff( target.getChildren( NodeFactory.TAG.database ).get( 0 ), target, null, null, "MySQL" ).run() );
    }
    @Test
    public void aViewWithoutWhereLosesTheParenthesesOfItsFromClause() throws Exception {
        // The target's view selects from a table name wrapped in parentheses and has no WHERE
        // clause.
        List<String> sql = statements( null, parse( String.format( TABLE, "50", "" ) + "<view name='vA'>SELECT Name FROM (tblA)</view>" ) );
        assertTrue( sql.stream().anyMatch( s -> s.endsWith( "CREATE VIEW vA AS SELECT Name FROM tblA" ) ), sql.toString() );
    }
    @Test
    public void aChangedIndexKeepsEveryReferenceToItsColumn() throws Exception {
        // The %s sets non_unique of IX_ID on tblA.ID; both foreign keys of tblB point at that
        // column.
        String tables = "<table name='tblA'><column column_name='ID' data_type='4' isnotnullable='true'/><index index_name='IX_ID' column_name='ID' non_unique='%s'/></table>"
                        + "<table name='tblB'><column column_name='Creator' data_type='4'/><column column_name='Editor' data_type='4'/>"
                        + "<reference fk_name='FK_Creator' fkcolumn_name='Creator' pktable_name='tblA' pkcolumn_name='ID'/>"
                        + "<reference fk_name='FK_Editor' fkcolumn_name='Editor' pktable_name='tblA' pkcolumn_name='ID'/></table>";
        Node current = parse( String.format( tables, "true" ) ).getChildren( NodeFactory.TAG.database ).get( 0 );
        current.getParent().removeChild( current );
        // Only IX_ID changes, from non-unique to unique.
        List<String> sql = statements( current, parse( String.format( tables, "false" ) ) );
        // Both foreign keys on the indexed column must be dropped and added again, not just one of
        // them.
        for( String fk : List.of( "FK_Creator", "FK_Editor" ) ) {
            assertTrue( sql.contains( "dropreferences: ALTER TABLE tblB DROP FOREIGN KEY " + fk ), sql.toString() );
            assertTrue( sql.stream().anyMatch( s -> s.startsWith( "addreferences: ALTER TABLE tblB ADD CONSTRAINT \"" + fk + "\"" ) ), sql.toString() );
        }
    }
}
