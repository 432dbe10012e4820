/*
 * Collects the configuration of one helpdesk field: where its value comes from, how choices are
 * offered, and which columns and joins make up the query that reads it. setConfigFileName fetches
 * a properties file through ConfigFileLoader and passes it to the subclass's setProperties, whose
 * subclass code fills this object through the setters below. The query body is either given
 * directly through setSQL or built from the column and relation lists by produceSQL on the first
 * getInternSQL call, then cached in sqlString. Columns and relations must therefore be added
 * before the first getSQL or getInternSQL call, because later additions never reach a query that
 * is already cached.
 */
package com.inet.helpdesk.util;

import com.inet.helpdesk.components.ConfigFileLoader;

import inet.HelpDeskClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Sammelklasse f&uuml;r alle daten der konfiguration eines HelpDesk Feldes.
 *
 * @hide
 */
public abstract class ConfigurationDefinition
{
    
    /**
     * Flag für Einzelwertdarstellung.
     */
    protected static final int TABELLE = 1;
    
    /**
     * Flag für mehrfelddarstellung.
     */
    protected static final int TEXTFIELDS = 2;
    
    /**
     * Flag für Einzelwertauswahl aus einer Liste.
     */
    protected static final int SELECTION = 4;
    
    /**
     * Flag für Einzelwertauswahl aus einer baumstruktur.
     */
    protected static final int TREE = 8;
    
    /**
     * Flag für Auswahl mit Gruppierung.
     */
    protected static final int TWO_TABLE_TREE = 16;
    
    /**
     * Das Hilfedokument das gezeigt werden soll.
     */
    private String helpfile = "HDS_Addon";
    
    /**
     * Der Datenbankname zu &uuml;dem die Felder und Tabellennamen gehören.
     */
    private String database;
    
    /**
     * Die Tabelle aus der der Value eines Feldes im HelpDesk geholt werden soll.
     */
    private String hdTable;
    
    /**
     * Das Feld aus welchem der Fremdschlüssel im HelpDesk Feld geholt werden soll.
     */
    private String hdColumn;
    
    /**
     * Ähnlicher Name bezieht sich aber direkt auf die konfigurationsdatei (SQL)
     */
    private String foreignTable;
    
    /**
     * Paired with foreignTable: both must be set for usesReferences to report true, and together
     * they form the WHERE condition that produceSQL appends.
     */
    private String foreignColumn;
    
    /**
     * Tabelle aus der die Auswahl geladen wird.
     */
    private String selectionTable;
    
    private String selectionDisplayColumn;
    
    private String selectionValueColumn;
    
    private String selectionWhere;
    
    /**
     * Column of the selection table that refers to its group; getSelectionConstraints returns it
     * in both layouts.
     */
    private String selectionGroupReferenz;
    
    private String gruppierungTable;
    
    private String gruppierungDisplayColumn;
    
    /**
     * Falls back to gruppierungDisplayColumn when setTwoTableTreeStructur gets an empty or null
     * key column.
     */
    private String gruppierungKeyColumn;
    
    private String gruppierungWhere;
    
    /**
     * Row limit for selection lists, 500 unless changed through setMaxRows, which applies no
     * bounds check.
     */
    private int maxListenZeilen = 500;
    
    /**
     * Query text without its leading "SELECT " keyword; null means it has neither been set nor
     * successfully built yet.
     */
    private String sqlString;
    
    private String configurationFileName;
    
    private ArrayList<Column> columns = new ArrayList<Column>();
    
    private ArrayList<FieldRelation> relations = new ArrayList<FieldRelation>();
    
    /**
     * Holds one of the display flags TABELLE, TEXTFIELDS, SELECTION, TREE or TWO_TABLE_TREE; 0
     * means no type chosen yet.
     */
    private int configTyp = 0;
    
    private boolean updateable = false;


    /**
     * Setzt die Konfigurationsdatei und &uuml;bernimmt die daraus geladenen Eigenschaften.
     * 
     * @param hdc Hauptobjekt
     * @param fileName Dateiname
     */
    public void setConfigFileName( HelpDeskClient hdc, String fileName ) throws Exception
    {
        // Stored before loading, so the name is kept even when the file cannot be read.
        configurationFileName = fileName;
        Properties props = new Properties();
        try
        {
            // Any failure here is only logged; setProperties still runs afterwards with whatever
            // props holds, which is empty when the data could not be fetched.
            byte[] bytes = ConfigFileLoader.getFileData( hdc, fileName );
            props.load( new ByteArrayInputStream( bytes ) );
        }
        catch( Exception e )
        {
            HelpDeskClient.stacktraceOut( e, null, null );
        }
        setProperties( props );
    }


    /**
     * @return Configurationen-Filename
     */
    protected String getConfigurationFilename()
    {
        return configurationFileName;
    }


    /**
     * &Uuml;bernimmt die Eigenschaften aus der Konfigurationsdatei.
     */
    public abstract void setProperties( Properties props );


    /** @return Returns the maxZeilen */
    public int getMaxRows()
    {
        return maxListenZeilen;
    }


    public void setMaxRows( int maxRows )
    {
        this.maxListenZeilen = maxRows;
    }


    protected void setDisplayComponentTyp( int typ )
    {
        // A new type replaces the old one only when it shares no bit with it, and it replaces
        // rather than adds. Example: configTyp 8 (TREE) and typ 4 gives 8 & 4 = 0, so configTyp
        // becomes 4; typ 8 again leaves it unchanged.
        if( ( configTyp & typ ) == 0 )
        {
            configTyp = typ;
        }
    }


    /**
     * @return den getteten Darstellungstyp
     */
    protected int getDisplayComponentTyp()
    {
        return configTyp;
    }


    /**
     * Setze das Hilfedokument von dem aus auf die HelpSeite verzweigt wird
     * 
     * @param helpfile Das Dokument in welchem der Hilfetext enthalten ist.
     */
    public void setHelpFile( String helpfile )
    {
        this.helpfile = helpfile;
    }


    /**
     * @return liefert das Hilfedocument
     */
    public String getHelpFile()
    {
        return helpfile;
    }


    public void setDatasourceName( String database )
    {
        this.database = database;
    }


    /**
     * Splits text of the form "table.column;extra" into {table, column, extra}. The part after the
     * first ';' is cut off first, so dots in it do not matter. Example: "T.C;X=1" gives {"T", "C",
     * "X=1"}, and "C" gives {null, "C", null}.
     */
    protected String[] crack( String toBreak )
    {
        if( toBreak == null )
        {
            return null;
        }
        String[] retval = new String[3];
        int index = toBreak.indexOf( ';' );
        if( index > -1 )
        {
            retval[2] = toBreak.substring( index + 1 );
            toBreak = toBreak.substring( 0, index );
        }
        index = toBreak.indexOf( '.' );
        if( index > -1 )
        {
            retval[0] = toBreak.substring( 0, index );
            retval[1] = toBreak.substring( index + 1 );
        }
        else
        {
            retval[1] = toBreak;
        }
        return retval;
    }


    /**
     * Splits "tableA.colA;tableB.colB" into four parts, e.g. "A.x;B.y" gives {"A", "x", "B", "y"}.
     * Returns null when there is no ';', or when either half lacks a dot or starts with one, since
     * the dot index must be above 0. A second ';' stays inside the second half.
     */
    protected String[] twoFieldCrack( String toBreak )
    {
        if( toBreak == null )
        {
            return null;
        }
        String[] retval = null;
        int index = toBreak.indexOf( ';' );
        if( index > -1 )
        {
            String feld1 = toBreak.substring( 0, index );
            String feld2 = toBreak.substring( index + 1 );
            int firstDotIndex = feld1.indexOf( '.' );
            int secondDotIndex = feld2.indexOf( '.' );
            if( firstDotIndex > 0 && secondDotIndex > 0 )
            {
                retval = new String[4];
                retval[0] = feld1.substring( 0, firstDotIndex );
                retval[1] = feld1.substring( firstDotIndex + 1 );
                retval[2] = feld2.substring( 0, secondDotIndex );
                retval[3] = feld2.substring( secondDotIndex + 1 );
            }
        }
        return retval;
    }


    /**
     * Liefert den Namen der Datasource die f&uuml;r diese Konfiguration genutzt wird.
     */
    public String getDatasourceName()
    {
        return database;
    }


    /**
     * Bestimmt ob sich diese Konfiguration auf ein oder mehrere Felder der Datenquelle bezieht oder diese nutzt.
     */
    protected boolean usesReferences()
    {
        // Reads sqlString directly, so a query that getInternSQL has not built yet does not count;
        // a set or built query counts once it contains a '?' placeholder.
        return ( ( foreignTable != null ) && ( foreignColumn != null ) )
               || ( ( sqlString != null ) && ( sqlString.indexOf( '?' ) > -1 ) );
    }


    public void setHelpDeskReferenzField( String table, String column )
    {
        hdTable = table;
        hdColumn = column;
    }


    /**
     * Fills both the group level and the leaf level of a grouped selection; empty or null key
     * columns fall back to the matching display columns. The display type is not changed here.
     */
    public void setTwoTableTreeStructur( String groupTable, String groupKeyColumn, String groupDisplayColumn,
                                         String groupWhere, String leafTable, String leafRefColumn,
                                         String leafDisplayColumn, String leafParentKey, String where )
    {
        gruppierungTable = groupTable;
        gruppierungDisplayColumn = groupDisplayColumn;
        if( ( groupKeyColumn != null ) && ( groupKeyColumn.length() > 0 ) )
        {
            gruppierungKeyColumn = groupKeyColumn;
        }
        else
        {
            gruppierungKeyColumn = groupDisplayColumn;
        }
        gruppierungWhere = groupWhere;

        selectionTable = leafTable;
        selectionDisplayColumn = leafDisplayColumn;
        if( ( leafRefColumn != null ) && ( leafRefColumn.length() > 0 ) )
        {
            selectionValueColumn = leafRefColumn;
        }
        else
        {
            selectionValueColumn = leafDisplayColumn;
        }
        selectionGroupReferenz = leafParentKey;
        selectionWhere = where;
    }


    public void setSimpleSelectionStructur( String table, String valueColumn, String displayColumn,
                                            String groupReferenz, String where )
    {
        selectionTable = table;
        selectionDisplayColumn = displayColumn;
        selectionValueColumn = valueColumn;
        selectionGroupReferenz = groupReferenz;
        selectionWhere = where;
    }


    /**
     * Callers depend on the positions: nine entries starting with the group fields when the
     * TWO_TABLE_TREE bit is set, otherwise five entries starting with the selection table.
     */
    protected String[] getSelectionConstraints()
    {
        if( ( configTyp & TWO_TABLE_TREE ) != 0 )
        {
            return new String[] { gruppierungTable, gruppierungDisplayColumn, gruppierungKeyColumn, selectionTable,
                                 selectionDisplayColumn, selectionValueColumn, selectionGroupReferenz,
                                 gruppierungWhere, selectionWhere };
        }
        return new String[] { selectionTable, selectionDisplayColumn, selectionValueColumn, selectionWhere,
                             selectionGroupReferenz };
    }


    /**
     * Liefert ob Tabelle und Spalte des HelpDesk Referenzfeldes gesetzt sind.
     */
    protected boolean hasHelpDeskReferenzField()
    {
        return ( ( hdTable != null ) && ( hdColumn != null ) );
    }


    /**
     * Liefert Tabelle und Spalte des HelpDesk Referenzfeldes.
     */
    public String[] getHelpDeskReferenzField()
    {
        return new String[] { hdTable, hdColumn };
    }


    public void setTableReferenzField( String table, String column )
    {
        foreignTable = table;
        foreignColumn = column;
    }


    protected String[] getDatasourceReferenzField()
    {
        return new String[] { foreignTable, foreignColumn };
    }


    /**
     * Liefert die anzahl der definierten Spalten des SQL Statements zurück welches die Typen und sonstigen Kriterien
     * füllt.
     */
    public int getColumnCount()
    {
        return columns.size();
    }


    public Column getColumn( int index )
    {
        return columns.get( index );
    }


    /**
     * Definiert die definierten Tabellen Spalten für die werteabfrage.
     */
    public void addDisplayColumn( String table, String column, String display )
    {
        columns.add( new Column( table, column, display ) );
    }


    public void setRelation( String fromTable, String fromColumn, String toTable, String toColumn )
    {
        relations.add( new FieldRelation( fromTable, fromColumn, toTable, toColumn ) );
    }


    /**
     * Adds the keyword back to the body stored without it; null when no body could be set or
     * built.
     */
    public String getSQL()
    {
        String sql = getInternSQL();
        return ( sql == null ) ? null : "SELECT " + sql;
    }


    /**
     * Once a body exists it is returned unchanged, so later column or relation changes are
     * ignored; a null result from produceSQL is not cached, so the build is tried again on the
     * next call.
     */
    protected String getInternSQL()
    {
        // durch column und relations erzeugbarer string
        if( sqlString == null )
        {
            sqlString = produceSQL();
        }
        return sqlString;
    }


    /**
     * @param sql
     */
    public boolean setSQL( String sql )
    {
        // The case-insensitive check needs "SELECT" followed by a space, so a line break right
        // after the keyword is rejected. The first seven characters are dropped and the rest keeps
        // its case; on rejection sqlString stays as it was.
        if( ( sql == null ) || !sql.toUpperCase().startsWith( "SELECT " ) )
        {
            return false;
        }
        sqlString = sql.substring( 7 );
        return true;
    }


    /**
     * Builds "columns FROM joins WHERE foreignTable.foreignColumn = ?". The tables must form a
     * chain or tree of joins, so there must be exactly one more distinct table than relations.
     * Example: foreign table A, a column from B and relation A.id = B.aid give tables [A, B] and
     * one relation, which passes.
     */
    private String produceSQL()
    {
        ArrayList<String> tables = fetchTables();
        // es muss genau eine Tabelle mehr als Relationen vorhanden sein
        if( tables.size() != relations.size() + 1 )
        {
            return null;
        }
        StringBuffer from = new StringBuffer();
        for( int i = 0; i < columns.size(); i++ )
        {
            if( from.length() > 0 )
            {
                from.append( ", " );
            }
            Column col = columns.get( i );
            if( ( col.table != null ) && ( col.table.length() > 0 ) )
            {
                from.append( col.table ).append( '.' );
            }
            from.append( col.column );
        }
        from.append( " FROM " );
        if( tables.size() <= 1 )
        {
            // With a single distinct table no join is needed; index 0 is always foreignTable,
            // since fetchTables adds it first.
            from.append( tables.get( 0 ) );
        }
        else
        {
            // Hier wird es interessant
            for( int i = 0; i < relations.size(); i++ )
            {
                // die erste relation ist, der ausgangspunkt.
                if( i == 0 )
                {
                    // The first relation names both of its tables; mark flags them in the later
                    // relations so that those joins add only their other side.
                    from.append( relations.get( 0 ).fromTable ).append( " INNER JOIN " ).append(
                                                                                                 relations.get( 0 ).toTable );
                    // mark so dass diese tabelleninfo nicht nochmal benötigt wird
                    mark( 0, relations.get( 0 ).fromTable );
                    mark( 0, relations.get( 0 ).toTable );
                }
                else
                {
                    from.append( " INNER JOIN " );
                    // es wird ausgehend von der vorhergehenden relation gehüft.
                    if( !relations.get( i ).fromTableUsed )
                    { // nur baumförmig möglich!
                        // If the from table of this relation has not been joined yet, it is the
                        // one added; otherwise the to table is. Example: relations A-B then B-C: B
                        // was marked by the first relation, so this gives "INNER JOIN C ON B.x =
                        // C.y".
                        from.append( relations.get( i ).fromTable );
                        mark( i, relations.get( i ).fromTable );
                    }
                    else
                    {
                        from.append( relations.get( i ).toTable );
                        mark( i, relations.get( i ).toTable );
                    }
                }
                // Bedingung Anfügen
                from.append( " ON " ).append( relations.get( i ).fromTable ).append( '.' ).append(
                                                                                                   relations.get( i ).fromColumn ).append(
                                                                                                                                           " = " ).append(
                                                                                                                                                            relations.get( i ).toTable ).append(
                                                                                                                                                                                                          '.' ).append(
                                                                                                                                                                                                                           relations.get( i ).toColumn );
            }
        }
        // The single '?' is the parameter for the referenced value; it also makes usesReferences
        // true once the result is cached.
        from.append( " WHERE " ).append( foreignTable ).append( '.' ).append( foreignColumn ).append( " = ?" );
        return from.toString();
    }


    /**
     * Compares case-insensitively and only looks at relations after start; within one relation
     * only one side is flagged, the from side taking precedence.
     */
    private void mark( int start, String tblName )
    {
        for( int i = start + 1; i < relations.size(); i++ )
        {
            if( tblName.equalsIgnoreCase( relations.get( i ).fromTable ) )
            {
                relations.get( i ).fromTableUsed = true;
            }
            else if( tblName.equalsIgnoreCase( relations.get( i ).toTable ) )
            {
                relations.get( i ).toTableUsed = true;
            }
        }
    }


    /**
     * Collects the distinct table names ignoring case: foreignTable first, then the column tables,
     * then both sides of each relation; null or empty names are skipped.
     */
    private ArrayList<String> fetchTables()
    {
        ArrayList<String> tables = new ArrayList<String>();
        tables.add( foreignTable );
        for( int i = 0; i < columns.size(); i++ )
        {
            if( !cotainsValue( tables, columns.get( i ).table ) )
            {
                tables.add( columns.get( i ).table );
            }
        }
        for( int i = 0; i < relations.size(); i++ )
        {
            if( !cotainsValue( tables, relations.get( i ).fromTable ) )
            {
                tables.add( relations.get( i ).fromTable );
            }
            if( !cotainsValue( tables, relations.get( i ).toTable ) )
            {
                tables.add( relations.get( i ).toTable );
            }
        }
        return tables;
    }


    /**
     * Null or empty values count as already present, which keeps unqualified columns from adding a
     * table.
     */
    private boolean cotainsValue( ArrayList<String> list, String value )
    {
        if( ( value == null ) || ( value.length() == 0 ) )
        {
            return true;
        }
        for( int i = 0; i < list.size(); i++ )
        {
            if( value.equalsIgnoreCase( list.get( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * interne Klasse
     */
    protected static class Column
    {
        /**
         * May be null or empty, in which case produceSQL writes the column without a table prefix.
         */
        private String table;

        private String column;

        private String display;


        protected Column( String table, String column, String display )
        {
            this.table = table;
            this.column = column;
            this.display = display;
        }


        public String getColumn()
        {
            return column;
        }


        public String getDisplayName()
        {
            return display;
        }
    }

    /**
     * interne Klasse
     */
    private static class FieldRelation
    {
        private String fromTable;

        private String fromColumn;

        private String toTable;

        private String toColumn;

        /**
         * Set by mark while produceSQL builds the joins and never reset afterwards.
         */
        private boolean fromTableUsed;

        private boolean toTableUsed;


        private FieldRelation( String fromTable, String fromColumn, String toTable, String toColumn )
        {
            this.fromTable = fromTable;
            this.fromColumn = fromColumn;
            this.toTable = toTable;
            this.toColumn = toColumn;
            this.toTableUsed = false;
            this.fromTableUsed = false;
        }
    }


    /**
     * true, wenn das Feld editierbar ist.
     * 
     * @return boolean
     */
    public boolean isUpdateable()
    {
        // False unless setUpdateable turns it on.
        return updateable;
    }


    /**
     * Legt fest, ob das Feld editierbar ist.
     * 
     * @param updateable
     */
    public void setUpdateable( boolean updateable )
    {
        this.updateable = updateable;
    }
}
