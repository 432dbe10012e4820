package com.inet.helpdesk.shared.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utilities um passende SQL-Fragmente zu erzeugen.
 *
 */
public class SqlUtilities {

    /**
     * SqlServer
     */
    public final static int TYPE_SQL_SERVER = 2;

    /**
     * Oracle
     */
    public final static int TYPE_ORACLE = 3;

    /**
     * mySQL
     */
    public final static int TYPE_MYSQL = 4;

    /**
     * In einem einzelnen SQL sind nur 1000 Parameter gestattet, daher ist das in manchen SQLs zu berücksichtigen.
     * Hat ein einzelnes SQL höchstens diese Anzahl dann kann trotzdem bei Sortierung etc. alles in diesem Subset berechnet
     * werden.
     */
    public final static int ORACLE_MAX_PARAMS = 1000;

    /**
     * All-Servers (MySQL, Firebird, MSSQL etc.) lassen beliebig viele Parameter zu. Trotzdem begrenzen wir das auf
     * 10000, weil sonst ein einzelne SQL über > 1MB groß werden kann.
     */
    public final static int ALL_MAX_PARAMS = 10000;

    /**
     * Database type such as TYPE_ORACLE. It is fixed at construction and selects the escaping, the
     * LIKE form and the IN chunk size.
     */
    private int dbTyp;

    /**
     * Erzeuge eine neue Instanz.
     *
     * @param dbTyp
     *                  The database type to generate the IN-SQL for.
     */
    public SqlUtilities( int dbTyp )
    {
        this.dbTyp = dbTyp;
    }

    /**
     * Fuege zu einem StringBuffer ein LIKE in SQL syntax hinzu.
     * <p>
     * Syntax: "                AND LOWER(value) LIKE LOWER('*bcdef')"
     * </p><p>
     * Oracle kennt leere Strings nicht! Wenn also sqlText leer ist, so wird ein so eingebaut: "value is null"
     * </p><p>
     * Auch ein * in sqlText wird bei Oracle wie immer ignoriert, weil das LIKE dann immer "true" liefern wuerde (anders als bei anderen DBMSs)
     * </p>
     *
     * @param b
     *                  Der StringBuffer, an dem angehaengt werden soll.
     * @param sqlFieldName
     *                  Der Feldname innerhalb des SQL-Statements. (z.B. "value")
     * @param sqlText
     *                  Zu untersuchender String. * und ? werden als Platzhalter interpretiert
     * @param addConjunction
     *                  wenn true, wird " AND " hinzugefuegt, sofern eine Bedingung folgt
     */
    public void addLike( StringBuilder b, String sqlFieldName, String sqlText, final boolean addConjunction )
    {
        if( addConjunction && !( dbTyp == TYPE_ORACLE && sqlText.equals( "*" ) ) ) {
            b.append( " AND " );
        }

        // Oracle compares case-insensitively through LOWER on both sides. The other databases get
        // a plain LIKE. sqlText must not be null, since length() is called on it.
        if( dbTyp == TYPE_ORACLE ) {
            if( sqlText.length() == 0 ) { // evaluate: text is empty or null
                b.append( sqlFieldName ).append( " is null " );
            } else if( !sqlText.equals( "*" ) ) { // das ist immer true --> also einfach gar nichts dazuhaengen
                b.append( "LOWER(" ).append( sqlFieldName ).append( ") LIKE LOWER('" );
                // The text is escaped, and * and ? are turned into % and _, before it is placed
                // between the quotes.
                appendSqlString( b, sqlText, true );
                b.append( "') " );
            }
        } else {
            // Outside Oracle an empty value and null are different values, so the condition
            // accepts either one.
            if( sqlText.length() == 0 ) { // evaluate: text is empty or null
                b.append( "(" ).append( sqlFieldName ).append( " LIKE '' OR " ).append( sqlFieldName ).append(
                                " is null) " );
            } else {
                b.append( sqlFieldName ).append( " LIKE '" );
                appendSqlString( b, sqlText, true );
                b.append( "' " );
            }
        }
    }

    /**
     * Fuege einen umgewandelten String dem SB hinzu.
     * Achtung: außerdem werden alle ' und \ innerhalb sqlText auf einfache Art "escaped". Bei MySQL wird dies zusätzlich durch doppelte \\ in der SQL-Anweisung erreicht.
     *
     * @param sb
     *            der StringBuilder, an den angehaengt wird
     * @param sqlText
     *            der umzuwandelnde Text
     * @param translateStars
     *            wenn true, werden * und ? in die SQL-Platzhalter % und _ umgewandelt
     */
    public void appendSqlString( StringBuilder sb, String sqlText, boolean translateStars )
    {
        // wir müssen einige Zeichen umwandeln, weil das SQL sie entweder anders interpretiert oder korrumpiert
        for( int i = 0; i < sqlText.length(); i++ ) {
            char c = sqlText.charAt( i );
            // Example with translateStars true: O'Br*n becomes O''Br%n, and on MySQL a single
            // backslash becomes two.
            switch( c ) {
                case '\\':
                    if( dbTyp == SqlUtilities.TYPE_MYSQL ) {
                        sb.append( "\\\\" ); // Some MySQL configurations use backslash as a quote character (even though it's not an allowed as a quote character in SQL), that why we always "escape" it!
                    } else {
                        sb.append( c );
                    }
                    break;
                case '*':
                    if( translateStars ) {
                        sb.append( '%' );
                    } else {
                        sb.append( c );
                    }
                    break;
                case '?':
                    if( translateStars ) {
                        sb.append( "_" );
                    } else {
                        sb.append( c );
                    }
                    break;
                case '\'':
                    sb.append( "''" ); // that is how to "escape" a ' in SQL
                    break;
                default:
                    sb.append( c );
            }
        }
    }

    /**
     * Hier als Erweiterung für die Helpdesk; Erstellt für ein SQL-Statement dynamisch die IN-Bedingung im Format <code>IN(1,2,3,4)</code>.
     * <p>
     * Wenn nötig werden mehrere IN-Bedingungen als einzelne Listeneinträge zurückgegeben, damit die maximale Parameter-Anzahl nicht überschritten wird. Für Oracle sind das 1000 Einträge pro
     * IN-Bedingung, für alle anderen Datenbanken 10000.
     * </p>
     *
     * @param keys
     *                  Integer array IDs of objects to search for
     * @return die IN-Bedingungen, leer wenn keine Keys angegeben sind
     */
    public List<String> getInSQL( int[] keys )
    {
        List<String> out = new ArrayList<>();
        // Null or empty keys give an empty list. A fragment " IN()" is never produced.
        if( keys != null && keys.length > 0 ) {
            final int maxLen = dbTyp == SqlUtilities.TYPE_ORACLE ? SqlUtilities.ORACLE_MAX_PARAMS
                    : SqlUtilities.ALL_MAX_PARAMS;
            // Example on Oracle: 2500 keys give three fragments with 1000, 1000 and 500 keys. On
            // other databases up to 10000 keys stay in one fragment.
            if( keys.length <= maxLen ) {
                out.add( getInSQLImpl( keys ) );
            } else {
                // the reason why this case is separated from getting one String is Oracle
                // the max param number on Oracle is limited, so the keys are split into chunks
                for( int i = 0; i < keys.length; i = i + maxLen ) {
                    // endIndex is capped at keys.length, so the last chunk holds the remainder.
                    int endIndex = Math.min( i + maxLen, keys.length );
                    out.add( getInSQLImpl( Arrays.copyOfRange( keys, i, endIndex ) ) );
                }
            }
        }
        return out;
    }

    /**
     * Private helper method of <code>getInSQL(int[] keys)</code>.
     *
     * @param keys
     *                 Integer array of record Ids
     * @return String
     */
    private String getInSQLImpl( int[] keys )
    {
        StringBuilder temp = new StringBuilder( " IN(" );
        for( int i = 0; i < keys.length; i++ ) {
            temp.append( keys[i] ).append( ',' );
        }
        // The trailing comma is overwritten by the closing parenthesis, so keys must not be empty.
        // Example: {1, 2} gives " IN(1,2)".
        temp.setCharAt( temp.length() - 1, ')' );
        return temp.toString();
    }
}
