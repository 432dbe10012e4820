/*
 * Persists Ad-Hoc page lists as XML text in a database table, with one row per name and user
 * identifier. add writes a new row or overwrites an existing one through an updatable result set,
 * turning the pages into text with pagesToString. getStoredFiles reads rows back and parses them
 * with stringToPages, skipping any row that fails to parse. A per-thread flag set through
 * setSwingRequest widens reads to every user's rows and prefixes each name with its owner via
 * createJoinedName; getUserAndStoreName splits such a name again. Returned entries are inner
 * DBUserStoredSettings objects that keep the row id, which remove and delete use.
 */
package com.inet.helpdesk.adhoc.server.store;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;
import com.inet.adhoc.server.cache.intf.IUserStore;
import com.inet.adhoc.server.cache.intf.IUserStoredSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Saves the Ad-Hoc designs in the database
 */
public class HDDatabaseStore implements IUserStore
{
    /** {@value} */
    public static final String TABLE_NAME = "tbl_adhoc_userstore";
    /** {@value} */
    public static final String COL_IDENTIFIER = "identifier";
    /** {@value} */
    public static final String COL_NAME = "name";

    private static final Logger LOG = LogManager.getLogger( "Ad-Hoc Plugin" );
    /**
     * Matches the whole joined form: a quoted part, a semicolon, then another quoted part. Group 1
     * is lazy, so for "u1";"a";"b" group 1 is u1 and group 2 is a";"b.
     */
    private static final Pattern USER_FILE_PATTERN = Pattern.compile( "^\"(.*?)\";\"(.*)\"$" );

    /**
     * Owner identifier: it is written into the identifier column on insert, and it filters reads
     * unless the current thread is a Swing request.
     */
    private final GUID userID;
    private final ConnectionFactory connectionFactory;

    /**
     * Only the pages constant is used in this class, as the root element name written by
     * pagesToString.
     */
    private static enum StoreTags {
        pages,
        page,
        pageType
    }

    /**
     * Kept per thread, so a Swing request on one thread does not widen reads on other threads. A
     * thread that never set it reads as a web request.
     */
    private static final ThreadLocal<Boolean> isSwingRequest = new ThreadLocal<Boolean>();

    /**
     * No connection is opened here; each operation takes its own connection from the factory and
     * closes it when done.
     */
    public HDDatabaseStore( ConnectionFactory connectionFactory, GUID userID )
    {
        LOG.debug( "new HDDatabaseStore" );
        this.connectionFactory = connectionFactory;
        this.userID = userID;
    }

    @Override
    public IUserStoredSettings add( String name, String path, List<Page> pages ) throws UserStoreException
    {
        IUserStoredSettings settings = null;
        // Scrollable, updatable results are needed for updateRow and moveToInsertRow below. One
        // query both finds an existing entry and inserts a new one.
        try(Connection con = connectionFactory.getConnection();
            PreparedStatement stm = con.prepareStatement( "SELECT id, identifier, layoutTarget, name, pageData FROM "
                + TABLE_NAME + " WHERE name = ? AND identifier like ?", ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_UPDATABLE ))
        {
            stm.setString( 1, name );
            stm.setString( 2, userID.toString() );
            try(ResultSet rs = stm.executeQuery())
            {
                // A row already stored for this name and user is overwritten in place. Only
                // layoutTarget (column 3) and pageData (column 5) change; identifier and name keep
                // their values.
                if( rs.next() )
                {
                    rs.updateString( 3, path );
                    rs.updateString( 5, pagesToString( pages ) );
                    rs.updateRow();
                }
                else
                {
                    // The new row gets identifier, layoutTarget, name and pageData. The id column
                    // is not set here, which is why it is read back afterwards.
                    rs.moveToInsertRow();
                    rs.updateString( 2, userID.toString() );
                    rs.updateString( 3, path );
                    rs.updateString( 4, name );
                    rs.updateString( 5, pagesToString( pages ) );
                    rs.insertRow();
                }
                // Runs the query again so column 1 (id) of the row just written can be read.
                int id;
                try(ResultSet written = stm.executeQuery())
                {
                    written.next();
                    id = written.getInt( 1 );
                }
                // The returned settings hold the caller's own page list, pageData included, not
                // the stripped copies that were written to the row.
                settings = new DBUserStoredSettings( id, name, path, pages );
            }
        }
        catch( Exception e )
        {
            // Any failure, whether from the database or from the XML transform, reaches the caller
            // as one UserStoreException with the general error code.
            throw new UserStoreException( ErrorCodes.errorUserStoreGeneralError, e );
        }
        return settings;
    }

    /**
     * Builds a pages root element with one child per page that has user choices. Each child comes
     * from a copy, so the caller's page keeps its pageData. If the list is empty or no page has
     * choices, an empty pages element is written.
     */
    private String pagesToString( List<Page> pages ) throws TransformerException
    {
        Document document = AHBaseUtils.createBlankDocument();
        Element pageContainerElement = document.createElement( StoreTags.pages.name() );

        // only save those pages that have user choices
        for( Page page : pages )
        {
            if( page.getUserChoices() != null )
            {
                Page toWrite = page.copy();
                // pageData are not saved
                toWrite.setPageData( null );
                pageContainerElement.appendChild( toWrite.getXMLElement( document, Locale.getDefault() ) );
            }
        }
        document.appendChild( pageContainerElement );

        StringWriter writer = new StringWriter();
        AHBaseUtils.transform( document, new StreamResult( writer ) );
        return writer.toString();
    }

    /**
     * Each element child of the root becomes one Page; whitespace text nodes are skipped by the
     * instanceof check. The root's name is not checked. A null column value makes the StringReader
     * constructor throw, and getStoredFiles then skips that row.
     */
    private List<Page> stringToPages(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory factory = AHBaseUtils.getDocumentBuilderFactory();
        DocumentBuilder db = factory.newDocumentBuilder();

        Document doc = db.parse( new InputSource( new StringReader( xml ) ) );
        Element store = doc.getDocumentElement();
        NodeList nodeList = store.getChildNodes();
        ArrayList<Page> pagesList = new ArrayList<Page>();

        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node node = nodeList.item( i );

            if( node instanceof Element )
            {
                Page page = new Page();
                page.readXMLElement( (Element)node );
                pagesList.add( page );
            }
        }

        return pagesList;
    }

    @Override
    public List<? extends IUserStoredSettings> getStoredFiles()
    {
        List<IUserStoredSettings> result = new ArrayList<IUserStoredSettings>();
        try(Connection con = connectionFactory.getConnection())
        {
            String statement = "SELECT id, identifier, layoutTarget, name, pageData FROM " + TABLE_NAME;
            // Web requests see only rows whose identifier matches this store's user; Swing
            // requests get the whole table with no parameter bound.
            boolean isWeb = !isSwingRequest();
            if( isWeb )
            {
                statement += " WHERE identifier like ?";
            }
            try(PreparedStatement stm = con.prepareStatement( statement ))
            {
                if( isWeb )
                {
                    stm.setString( 1, userID.toString() );
                }
                try(ResultSet rs = stm.executeQuery())
                {
                    while( rs.next() )
                    {
                        int id = rs.getInt( 1 );
                        String layoutTarget = rs.getString( 3 );
                        String name = rs.getString( 4 );
                        List<Page> pages;
                        try
                        {
                            // A parse failure is logged and skips only this row; the rows around
                            // it are still returned.
                            pages = stringToPages( rs.getString( 5 ) );
                        }
                        catch( Exception parseError )
                        {
                            LOG.error( parseError );
                            continue;
                        }
                        // For Swing, the name is prefixed with its owner. For example, owner u1
                        // and name Report become "u1";"Report". If the identifier does not parse
                        // as a GUID, the outer catch ends the loop early.
                        if( !isWeb )
                        {
                            GUID userID = GUID.valueOf( rs.getString( 2 ) );
                            name = createJoinedName( userID.toString(), name );
                        }
                        result.add( new DBUserStoredSettings( id, name, layoutTarget, pages ) );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Database errors and GUID failures are logged, not thrown. The caller gets the rows
            // gathered up to that point, possibly an empty list.
            LOG.error( e );
        }
        return result;
    }

    @Override
    public void remove( IUserStoredSettings entry )
    {
        // Only entries created by this class carry a row id. Null and any other type raise
        // IllegalArgumentException.
        if( !( entry instanceof DBUserStoredSettings ) )
        {
            throw new IllegalArgumentException( "Parameters of type " + (entry != null ? entry.getClass().getName() : "<null>")
                + " er not suppoted for remove()" );
        }

        try(Connection con = connectionFactory.getConnection();
            PreparedStatement stm = con.prepareStatement( "DELETE FROM " + TABLE_NAME + " WHERE id=?" ))
        {
            // The delete uses the row id alone, with no user check. An id with no row deletes
            // nothing, and errors are only logged.
            stm.setInt( 1, ( (DBUserStoredSettings)entry ).id );
            stm.executeUpdate();
        }
        catch( Exception e )
        {
            LOG.error( e );
        }
    }

    /**
     * Gets the userID and the file name from a joined name.
     *
     * @param currentName the path or joined name
     * @return an array containing the userID and the file name, or only the given name if it is not a joined name
     */
    public static String[] getUserAndStoreName(String currentName)
    {
        // A name that does not match comes back as a one-element array, so the array length tells
        // whether the name was joined.
        Matcher m = USER_FILE_PATTERN.matcher( currentName );
        if( m.matches() )
        {
            return new String[]{ m.group( 1 ), m.group( 2 ) };
        }
        return new String[]{ currentName };
    }

    /**
     * Creates a joined name containing the user id and the file path
     *
     * @param username the user id
     * @param filename the file path
     * @return the joined name
     */
    public static String createJoinedName(String username, String filename)
    {
        // For example, ("u1", "Report") gives "u1";"Report", which getUserAndStoreName splits back
        // into u1 and Report.
        return "\"" + username + "\";\"" + filename + "\"";
    }

    /**
     * Only the Swing UI can write and read files of all users.
     * The call must set this flag to true, immediately before read or write and reset it with <code>false</code> directly
     * after read or write is finished.
     *
     * @param isSwing true if this request is a Swing GUI requests
     */
    public static void setSwingRequest( boolean isSwing )
    {
        isSwingRequest.set( isSwing );
    }

    /**
     * Only an explicit TRUE counts; both null and false mean a web request.
     */
    private static boolean isSwingRequest()
    {
        Boolean isSwing = isSwingRequest.get();
        return Boolean.TRUE.equals( isSwing );
    }

    /**
     * A non-static inner class, so delete can reach the enclosing store's remove. The id field is
     * the row key that remove uses.
     */
    private class DBUserStoredSettings implements IUserStoredSettings
    {
        private int id;
        private String name;
        private String layoutTarget;
        private List<Page> pages;

        public DBUserStoredSettings( int id, String name, String layoutTarget, List<Page> pages )
        {
            super();
            this.id = id;
            this.name = name;
            this.layoutTarget = layoutTarget;
            this.pages = pages;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getLayoutTarget()
        {
            return layoutTarget;
        }

        @Override
        public List<Page> getStoredPages() throws IOException
        {
            // Returns the list held since construction; no database read happens here.
            return pages;
        }

        @Override
        public boolean delete()
        {
            // Always reports true, because remove logs failures instead of throwing them.
            HDDatabaseStore.this.remove( this );
            return true;
        }
    }
}
