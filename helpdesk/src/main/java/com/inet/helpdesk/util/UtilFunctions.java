package com.inet.helpdesk.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.ErrorHandling;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.util.SqlUtilities;

import inet.HelpDeskClient;

/**
 * Helpers of the desktop client: layout constants, conversions of values, SQL fragments for the client's
 * queries and the client's thread pool (one instance for each client, {@link HelpDeskClient#getUtilInstance()}).
 */
public class UtilFunctions {

    /** the true value of a flag */
    public static final Boolean WAHR = Boolean.TRUE;

    /** no insets */
    public static final Insets NULL_INSETS = new Insets( 0, 0, 0, 0 );
    /** a gap on every side */
    public static final Insets ALL_INSETS = new Insets( 5, 5, 5, 5 );
    /** a gap on the left only */
    public static final Insets LEFT_ONLY = new Insets( 0, 5, 0, 0 );
    /** a gap at the top only */
    public static final Insets TOP_ONLY = new Insets( 5, 0, 0, 0 );
    /** a gap on every side but the top */
    public static final Insets WITHOUT_TOP = new Insets( 0, 5, 5, 5 );
    /** a gap on every side but the bottom */
    public static final Insets WITHOUT_BOTTOM = new Insets( 5, 5, 0, 5 );

    /** border around the content of a dialog */
    public static final EmptyBorder DIALOG_CENTER_BORDER = new EmptyBorder( 10, 10, 10, 10 );
    /** border at the sides of a dialog's content */
    public static final EmptyBorder DIALOG_SIDE_BORDER = new EmptyBorder( 0, 10, 0, 10 );
    /** border at the left of a dialog's content */
    public static final EmptyBorder DIALOG_LEFT_BORDER = new EmptyBorder( 0, 10, 0, 0 );
    /** border at the bottom of a dialog's content */
    public static final EmptyBorder DIALOG_BOTTOM_BORDER = new EmptyBorder( 0, 0, 10, 0 );
    /** border at the top of a dialog's content */
    public static final EmptyBorder DIALOG_TOP_BORDER = new EmptyBorder( 10, 0, 0, 0 );
    /** border at the top of a dialog's content, nothing else */
    public static final EmptyBorder DIALOG_TOP_ONLY = new EmptyBorder( 5, 0, 0, 0 );
    /** border at the left and the bottom of a dialog's content */
    public static final EmptyBorder DIALOG_LEFT_BOTTOM_BORDER = new EmptyBorder( 0, 10, 10, 0 );
    /** border around the trees */
    public static final EmptyBorder EMPTY_TREE_BORDER = new EmptyBorder( 2, 2, 2, 2 );
    /** the smallest size in which a dialog is shown */
    public static final Dimension DIALOG_MINIMUM_SHOW = new Dimension( 200, 150 );

    private static final int THREAD_COUNT = 5;

    private ThreadPool threadPool;
    private int databaseTyp;
    private SqlUtilities sqlUtilities = new SqlUtilities( 0 );

    /**
     * Starts the thread pool of the client.
     * @param client the client
     */
    public void init( HelpDeskClient client ) {
        threadPool = new ThreadPool( "HelpDeskClient", THREAD_COUNT, new ThreadGroup( "HelpDeskClient" ) );
    }

    /**
     * @return the thread pool of the client
     */
    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Runs a task in the thread pool of the client.
     * @param run the task
     */
    public void executeRun( Runnable run ) {
        threadPool.start( run );
    }

    /**
     * Stops the thread pool.
     */
    public void close() {
        if( threadPool != null ) {
            threadPool.shutDown();
        }
    }

    /**
     * Writes the versions to the debug output.
     * @param driverVersion the version of the server's driver
     * @param instanceCounter the number of the client instance
     */
    public void printInitialData( String driverVersion, int instanceCounter ) {
        HelpDeskClient.debugOut( this, "Client instance " + instanceCounter + ", driver " + driverVersion + ", Java "
                        + System.getProperty( "java.version" ) + ", " + System.getProperty( "os.name" ), true );
    }

    /**
     * Sets the type of the server's database as the server sends it (property DBtyp: 2 MS SQL, 3 Oracle, 4 MySQL).
     * @param typ the type as text
     */
    public void setDatabaseTyp( String typ ) {
        try {
            databaseTyp = Integer.parseInt( typ.trim() );
        } catch( RuntimeException e ) {
            databaseTyp = 0;
        }
        sqlUtilities = new SqlUtilities( databaseTyp );
    }

    /**
     * @return the type of the server's database
     */
    public int getDatabaseTyp() {
        return databaseTyp;
    }

    /**
     * @param typ a type of database
     * @return whether the server's database is of that type
     */
    public boolean isDatabaseTyp( int typ ) {
        return databaseTyp == typ;
    }

    /**
     * Escapes a text for a literal of the server's database.
     * @param text the text
     * @param translateStars whether * and ? become the SQL placeholders % and _
     * @return the escaped text
     */
    public String getSqlString( String text, boolean translateStars ) {
        StringBuilder buf = new StringBuilder();
        sqlUtilities.appendSqlString( buf, text == null ? "" : text, translateStars );
        return buf.toString();
    }

    /**
     * Appends a LIKE condition in the syntax of the server's database.
     * @param buf the SQL
     * @param column the column
     * @param value the pattern; * and ? are placeholders
     */
    public void addLike( StringBuffer buf, String column, String value ) {
        StringBuilder like = new StringBuilder();
        sqlUtilities.addLike( like, column, value, false );
        buf.append( like );
    }

    /**
     * Appends the sort order by a column.
     * @param buf the SQL
     * @param column the column
     */
    public void addOrderBy( StringBuffer buf, String column ) {
        buf.append( " ORDER BY " ).append( column );
    }

    /**
     * Adds a component to a container with a GridBagLayout.
     */
    public static void insertComponent( Component comp, Container cont, GridBagLayout gbl, int x, int y, int width, int height,
                                        Insets insets, int fill, double weightx, double weighty, int anchor ) {
        GridBagConstraints gbc = new GridBagConstraints( x, y, width, height, weightx, weighty, anchor, fill, insets, 0, 0 );
        gbl.setConstraints( comp, gbc );
        cont.add( comp );
    }

    /**
     * Stacks components in a panel.
     * @param components the components, from top to bottom
     * @param yWeights the share of the height for each component
     * @return the panel
     */
    public static JPanel getWrappingPanel( JComponent[] components, double[] yWeights ) {
        GridBagLayout gbl = new GridBagLayout();
        JPanel panel = new JPanel( gbl );
        for( int i = 0; i < components.length; i++ ) {
            if( components[i] != null ) {
                double weight = yWeights != null && i < yWeights.length ? yWeights[i] : 0;
                insertComponent( components[i], panel, gbl, 0, i, 1, 1, NULL_INSETS, GridBagConstraints.BOTH, 1.0, weight,
                                 GridBagConstraints.CENTER );
            }
        }
        return panel;
    }

    /**
     * @param error an error
     * @return its message, shortened for a dialog
     */
    public static String getMessageFromError( Throwable error ) {
        return ErrorHandling.getMessageFromError( error );
    }

    /**
     * @param o1 a value or null
     * @param o2 a value or null
     * @return whether both are null or equal; null equals an empty text (a field without value shows one) and a
     *         DataObject equals the number of its key (a field's value read from the database)
     */
    public static boolean objectsEqual( Object o1, Object o2 ) {
        if( o1 instanceof DataObject && o2 instanceof Number || o2 instanceof DataObject && o1 instanceof Number ) {
            return (o1 instanceof DataObject ? ((DataObject)o1).key : ((Number)o1).intValue()) == (o2 instanceof DataObject ? ((DataObject)o2).key : ((Number)o2).intValue());
        }
        return o1 == o2 || (o1 != null && o1.equals( o2 )) || (o1 == null && "".equals( o2 )) || (o2 == null && "".equals( o1 ));
    }

    /**
     * @param value a number, a text of a number or null
     * @return the value as int, 0 if it is none
     */
    public static int getSimpleInt( Object value ) {
        if( value instanceof Number ) {
            return ((Number)value).intValue();
        }
        if( value != null ) {
            try {
                return Integer.parseInt( value.toString().trim() );
            } catch( NumberFormatException e ) {
                // no number
            }
        }
        return 0;
    }

    /**
     * @param value a number, a text of a number or null
     * @return the absolute value as int, 0 if it is none
     */
    public static int getAbsolutInt( Object value ) {
        return Math.abs( getSimpleInt( value ) );
    }

    /**
     * Reads the number at the start of a text.
     * @param defaultValue the value if there is no number
     * @param end the end of the number in the text, -1 for the whole text
     * @param text the text
     * @return the number
     */
    public static int getIntValueFromString( int defaultValue, int end, String text ) {
        if( text == null ) {
            return defaultValue;
        }
        try {
            return Integer.parseInt( (end < 0 ? text : text.substring( 0, end )).trim() );
        } catch( NumberFormatException e ) {
            return defaultValue;
        }
    }

    /**
     * @param key a value
     * @param values values
     * @return the first position of the value, -1 if it is not there
     */
    public static int isOnPosition( int key, int[] values ) {
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] == key ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param ids ids
     * @param fullSql true for the condition "IN (...)", false for the bare list
     * @return the ids separated by commas
     */
    public static String getKommaSeperatedSQLString( int[] ids, boolean fullSql ) {
        StringBuilder buf = new StringBuilder();
        for( int i = 0; ids != null && i < ids.length; i++ ) {
            if( i > 0 ) {
                buf.append( ',' );
            }
            buf.append( ids[i] );
        }
        if( fullSql ) {
            // an empty list matches nothing
            return "IN (" + (buf.length() == 0 ? "NULL" : buf) + ") ";
        }
        return buf.toString();
    }

    /**
     * @param text numbers separated by commas
     * @return the numbers; parts that are no numbers are left out
     */
    public static int[] konvertKommaSeperatedStringToIntArray( String text ) {
        if( text == null ) {
            return new int[0];
        }
        List<Integer> list = new ArrayList<>();
        for( String part : text.split( "," ) ) {
            try {
                list.add( Integer.valueOf( part.trim() ) );
            } catch( NumberFormatException e ) {
                // not a number
            }
        }
        int[] result = new int[list.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = list.get( i );
        }
        return result;
    }

    /**
     * @param text a text or null
     * @param delimiter the delimiter
     * @return the trimmed parts of the text that are not empty
     */
    public static String[] getStrings( String text, char delimiter ) {
        List<String> list = new ArrayList<>();
        if( text != null ) {
            int start = 0;
            for( int i = 0; i <= text.length(); i++ ) {
                if( i == text.length() || text.charAt( i ) == delimiter ) {
                    String part = text.substring( start, i ).trim();
                    if( !part.isEmpty() ) {
                        list.add( part );
                    }
                    start = i + 1;
                }
            }
        }
        return list.toArray( new String[list.size()] );
    }

    /**
     * @param category a category path, its levels separated by a backslash
     * @return the levels
     */
    public static String[] getCategories( String category ) {
        return getStrings( category, '\\' );
    }

    /**
     * Collects the entries of a selection setting (one entry a line): a line that starts with '#' is for everyone,
     * one that starts with '*' for supporters only; a line whose marker follows one other character is an entry of
     * the second level, below the last entry of the first level.
     * @param value the setting
     * @param entries receives the entries that apply, as lines with their markers
     * @param supporter whether the user is a supporter
     * @param withEmptyMarker whether a line that is only the marker '#' is taken too
     * @return whether an entry of the second level was taken, so the entries form a tree
     */
    public static boolean getAmselDrosselFinkundStar( String value, Vector<String> entries, boolean supporter, boolean withEmptyMarker ) {
        boolean tree = false;
        if( value == null ) {
            return false;
        }
        for( String line : value.split( "\\n" ) ) {
            line = stripTrailing( line );
            if( line.isEmpty() ) {
                continue;
            }
            int markerPos = line.charAt( 0 ) == '*' || line.charAt( 0 ) == '#' ? 0 : 1;
            if( line.length() <= markerPos ) {
                continue;
            }
            char marker = line.charAt( markerPos );
            if( marker != '#' && (marker != '*' || !supporter) ) {
                continue;
            }
            if( line.length() == markerPos + 1 && !(withEmptyMarker || "#".equals( line )) ) {
                continue;
            }
            if( markerPos > 0 ) {
                tree = true;
            }
            entries.addElement( line );
        }
        return tree;
    }

    private static String stripTrailing( String line ) {
        int end = line.length();
        while( end > 0 && Character.isWhitespace( line.charAt( end - 1 ) ) ) {
            end--;
        }
        return line.substring( 0, end );
    }

    /**
     * Escapes the characters that HTML would read as markup.
     * @param text the text
     * @param buf receives the escaped text
     */
    public static void convertNonHtmlSigns( String text, StringBuilder buf ) {
        if( text == null ) {
            return;
        }
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '<':
                    buf.append( "&lt;" );
                    break;
                case '>':
                    buf.append( "&gt;" );
                    break;
                case '&':
                    buf.append( "&amp;" );
                    break;
                case '"':
                    buf.append( "&quot;" );
                    break;
                case '\n':
                    buf.append( "<br>" );
                    break;
                default:
                    buf.append( c );
            }
        }
    }

    /**
     * @param text a plain text
     * @return the text as HTML for a message box, its line breaks kept
     */
    public static String asHtmlForMessageBox( String text ) {
        StringBuilder buf = new StringBuilder( "<html>" );
        convertNonHtmlSigns( text, buf );
        return buf.append( "</html>" ).toString();
    }

    /**
     * @param message a message, maybe an HTML page of the server
     * @return the message as plain text for a message box
     */
    public static Object convertHtml2OptionPaneText( String message ) {
        if( message == null || message.indexOf( '<' ) < 0 ) {
            return message;
        }
        String text = message.replaceAll( "(?is)<(script|style)[^>]*>.*?</\\1>", "" );
        text = text.replaceAll( "(?i)<br\\s*/?>|</p>|</h\\d>|</div>", "\n" ).replaceAll( "<[^>]*>", "" );
        text = text.replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&quot;", "\"" ).replace( "&nbsp;", " " ).replace( "&amp;", "&" );
        return text.replaceAll( "[ \\t]+", " " ).replaceAll( "\\s*\\n\\s*", "\n" ).trim();
    }

    /**
     * The form in which the register command of the server takes a value: the user name as Base64 of its UTF-8
     * bytes, the password as it is.
     * @param chars the value
     * @param password whether the value is the password
     * @return the value to send
     */
    public static String encodedString( char[] chars, boolean password ) {
        String text = new String( chars );
        return password ? text : Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @return a date whose formatted form is as wide as any: to size the date and time fields
     */
    public static Date getReferenzDate() {
        return new GregorianCalendar( 2000, Calendar.DECEMBER, 28, 22, 58, 58 ).getTime();
    }

    /**
     * @param rs a result set on a row
     * @param column a column
     * @return the value of the column as text, "" for null
     * @throws SQLException if the column can't be read
     */
    public static String getColumnValue( ResultSet rs, String column ) throws SQLException {
        String value = rs.getString( column );
        return value == null ? "" : value;
    }

    /**
     * @param rs a result set on a row
     * @param column a column
     * @param defaultValue the value for null
     * @return the value of the column
     * @throws SQLException if the column can't be read
     */
    public static Object getValueNotNull( ResultSet rs, String column, Object defaultValue ) throws SQLException {
        Object value = rs.getObject( column );
        return value == null ? defaultValue : value;
    }

    /**
     * @param actions actions
     * @return an entry of a combo box for each action, with the action as its first object
     */
    public static Vector<DataObject> getDataObjects( Vector<ActionModel> actions ) {
        Vector<DataObject> result = new Vector<>( actions.size() );
        for( ActionModel action : actions ) {
            DataObject dao = new DataObject( action.getActionId(), action.getName(), 1 );
            dao.getObjects()[0] = action;
            result.addElement( dao );
        }
        return result;
    }

    /**
     * @param translationKeys the keys of the translated labels
     * @param keys the key of each entry
     * @return an entry of a combo box for each label
     */
    public static Vector<DataObject> getDataObjectVector( String[] translationKeys, int[] keys ) {
        Vector<DataObject> result = new Vector<>( translationKeys.length );
        for( int i = 0; i < translationKeys.length; i++ ) {
            result.addElement( new DataObject( keys[i], HelpDeskClient.getTranslation( translationKeys[i] ), 0 ) );
        }
        return result;
    }

    /**
     * @param fields the fields ({table, column} each) to read
     * @param handler the handler that holds the fields
     * @return label and value of each visible field that is not empty, as HTML lines
     */
    public static String getFieldContent( String[][] fields, DataEditHandler handler ) {
        StringBuilder buf = new StringBuilder();
        for( String[] field : fields ) {
            if( field == null ) {
                continue;
            }
            DbFieldValues value = handler.getField( field );
            if( value == null ) {
                continue;
            }
            String text = value.getStringValueIfVisible();
            if( text != null && text.length() > 0 ) {
                String label = value.getLabelText();
                if( label != null && label.length() > 0 ) {
                    convertNonHtmlSigns( label, buf );
                    buf.append( ": " );
                }
                convertNonHtmlSigns( text, buf );
                buf.append( "<br>" );
            }
        }
        return buf.toString();
    }

    /**
     * Makes the data of a processing step for the server.
     * @param bunId the id of the bundle
     * @param aufId the id of the ticket
     * @param lumpSum the lump sum, null for none
     * @param step the step
     * @param owner the user who writes the step
     * @return the data
     */
    public static ReaStepData convert( int bunId, int aufId, Object lumpSum, ReaStep step, UserModel owner ) {
        return convert( bunId, aufId, null, lumpSum, step, owner );
    }

    /**
     * Makes the data of a processing step for the server.
     * @param bunId the id of the bundle
     * @param aufId the id of the ticket
     * @param hourlyRate the hourly rate, null for none
     * @param lumpSum the lump sum, null for none
     * @param step the step
     * @param owner the user who writes the step
     * @return the data
     */
    public static ReaStepData convert( int bunId, int aufId, Object hourlyRate, Object lumpSum, ReaStep step, UserModel owner ) {
        ReaStepData data = new ReaStepData();
        data.setReaId( step.getReaId() );
        data.setBunId( bunId );
        data.setSlaveId( aufId );
        if( step.getAktion() != null ) {
            data.setActionId( step.getAktion().getActionId() );
        }
        data.setBillingResource( step.getBillingResource() );
        Timestamp von = step.getVon();
        Timestamp bis = step.getBis();
        long start = von != null ? von.getTime() : System.currentTimeMillis();
        data.setVon( start );
        data.setBis( bis != null ? bis.getTime() : start );
        data.setHourlyRate( toDouble( hourlyRate ) );
        data.setLumpSum( toDouble( lumpSum ) );
        if( owner != null ) {
            data.setUserID( owner.getUsrId() );
        }
        // a step that the client writes by the user's own action names no one: it is the signed-in user's, in the client's table too
        if( step.getWer() == null ) {
            step.setWer( step.getStartClass().getUserDisplayName() );
        }
        data.setDisplayName( step.getWer() );
        data.setSender( step.getEmailAbsender() );
        data.setEmailTo( step.getEmailAn() );
        data.setEmailCC( step.getEmailCC() );
        data.setEmailBCC( step.getEmailBCC() );
        data.setAttachmentsId( step.getDbReferenz() );
        data.setWas( step.getWas() );
        data.setHtml( step.isHtml() );
        data.setDescription( step.getDescription() );
        return data;
    }

    private static double toDouble( Object value ) {
        if( value instanceof Number ) {
            return ((Number)value).doubleValue();
        }
        if( value != null ) {
            try {
                return Double.parseDouble( value.toString().trim().replace( ',', '.' ) );
            } catch( NumberFormatException e ) {
                // no number
            }
        }
        return 0;
    }
}
