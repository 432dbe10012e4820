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
 * User store for Ad Hoc definitions.
 *
 */
public class HDDatabaseStore implements IUserStore {

    /** The table name */
    public static final String TABLE_NAME = "tbl_adhoc_userstore";

    /** The column that stores the user GUID */
    public static final String COL_IDENTIFIER = "identifier";

    /** The column that stores the user defined name */
    public static final String COL_NAME = "name";

    /**
     * Tags for page persistence
     *
     */
    private static enum StoreTags {
        pages, page, pageType
    }

    private static final Logger LOG = LogManager.getLogger("Ad-Hoc Plugin");

    /**
     * A regular expression to reverse {@link #createJoinedName(String, String)}.
     * Groups: 1 = user, 2 = store name.
     */
    private static final Pattern USER_FILE_PATTERN = Pattern.compile("^\"(.*?)\";\"(.*)\"$");

    private final GUID userID;

    private final ConnectionFactory connectionFactory;

    /** Whether the request of the current thread comes from Swing Ad Hoc */
    private static final ThreadLocal<Boolean> isSwingRequest = new ThreadLocal<>();

    public HDDatabaseStore(ConnectionFactory connectionFactory, GUID userID) {
        LOG.debug("new HDDatabaseStore"); //$NON-NLS-1$
        this.connectionFactory = connectionFactory;
        this.userID = userID;
    }

    /**
     * Adds or updates a row matched by name and current user. The name is matched exactly, the
     * user is bound as a LIKE pattern.
     */
    @Override
    public IUserStoredSettings add(String name, String path, List<Page> pages) throws UserStoreException {
        // Scroll-sensitive, updatable results are needed for updateRow, moveToInsertRow and last
        // below.
        try (Connection con = connectionFactory.getConnection();
                PreparedStatement stm = con.prepareStatement("SELECT id, " + COL_IDENTIFIER + ", layoutTarget, " + COL_NAME + ", pageData FROM " + TABLE_NAME + " WHERE " + COL_NAME + " = ? AND " + COL_IDENTIFIER + " like ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ) {
            stm.setString(1, name);
            stm.setString(2, userID.toString());
            try (ResultSet rs = stm.executeQuery()) {
                DBUserStoredSettings settings;
                int id;
                if (rs.next()) {
                    // Column indexes follow the select list: 1 id, 2 identifier, 3 layoutTarget, 4
                    // name, 5 pageData.
                    rs.updateString(3, path);
                    rs.updateString(5, pagesToString(pages));
                    rs.updateRow();
                    id = rs.getInt(1);
                } else {
                    // The id column is never set here; its value comes from the database.
                    rs.moveToInsertRow();

                    rs.updateString(2, userID.toString());
                    rs.updateString(3, path);
                    rs.updateString(4, name);
                    rs.updateString(5, pagesToString(pages));
                    rs.insertRow();
                    // Leaves the insert row and reads the id from the last row of the result set.
                    rs.last();
                    id = rs.getInt(1);
                }
                settings = new DBUserStoredSettings(id, name, path, pages);
                return settings;
            }
        } catch (Exception e) {
            throw new UserStoreException(ErrorCodes.errorUserStoreGeneralError, e);
        }
    }

    /**
     * Only pages with user choices are written. Page data is cleared on the copy, not on the
     * caller's page. An empty list gives an empty pages element.
     */
    private String pagesToString(List<Page> pages) throws TransformerException {
        Document document = AHBaseUtils.createBlankDocument();
        Element pageContainerElement = document.createElement(StoreTags.pages.name());
        for (Page page : pages) {
            if (page.getUserChoices() != null) {
                // we want to save the report specification, not really the whole
                // report data
                Page toWrite = page.copy();
                toWrite.setPageData(null);
                pageContainerElement.appendChild(toWrite.getXMLElement(document, Locale.getDefault()));
            }
        }
        document.appendChild(pageContainerElement);
        StringWriter writer = new StringWriter();
        AHBaseUtils.transform(document, new StreamResult(writer));
        return writer.toString();

    }

    /**
     * Every child element of the root becomes a Page, whatever its tag name. Text and whitespace
     * nodes are skipped.
     */
    private List<Page> stringToPages(String xml) throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilderFactory factory = AHBaseUtils.getDocumentBuilderFactory();
        DocumentBuilder db = factory.newDocumentBuilder();
        Document doc = db.parse(new InputSource(new StringReader(xml)));
        Element store = doc.getDocumentElement();

        NodeList nodeList = store.getChildNodes();
        ArrayList<Page> pagesList = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Page page = new Page();
                page.readXMLElement((Element) node);
                pagesList.add(page);
            }
        }

        return pagesList;
    }
    @Override
    public List<? extends IUserStoredSettings> getStoredFiles() {
        // Web requests see only the current user's rows. Swing requests see every user's rows with
        // joined names. On a query error the rows read so far are returned.
        List<IUserStoredSettings> result = new ArrayList<IUserStoredSettings>();
        try (Connection con = connectionFactory.getConnection()) {
            String statement = "SELECT id, " + COL_IDENTIFIER + ", layoutTarget, " + COL_NAME + ", pageData FROM " + TABLE_NAME; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            boolean isWeb = !isSwingRequest();
            if (isWeb) {
                // restrict for current user if access is by request from web
                // (Swing Ad Hoc uses global store)
                statement += " WHERE " + COL_IDENTIFIER + " like ?"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            try (PreparedStatement stm = con.prepareStatement(statement)) {
                if (isWeb) {
                    stm.setString(1, userID.toString());
                }
                try (ResultSet rs = stm.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt(1);
                        String layoutTarget = rs.getString(3);
                        String name = rs.getString(4);
                        List<Page> pages;
                        // A row whose XML cannot be parsed is logged and skipped, and reading
                        // continues.
                        try {
                            pages = stringToPages(rs.getString(5));
                        } catch (Exception e) {
                            LOG.error(e);
                            continue;
                        }
                        if (!isWeb) {
                            // this is just for compatibility with file access
                            // via swing
                            GUID userID = GUID.valueOf(rs.getString(2));
                            name = createJoinedName(userID.toString(), name);
                        }

                        result.add(new DBUserStoredSettings(id, name, layoutTarget, pages));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error(e);
            // return possible read layouts in case of errors
        }
        return result;
    }

    @Override
    public void remove(IUserStoredSettings entry) {
        // Only entries created by this store are accepted, and null is rejected. The delete
        // matches on id alone, not on user. Database failures are only logged.
        if (!(entry instanceof DBUserStoredSettings)) {
            throw new IllegalArgumentException("Parameters of type " + (entry != null ? entry.getClass().getName() : "<null>") + " er not suppoted for remove()");
        }
        try (Connection con = connectionFactory.getConnection();
                PreparedStatement stm = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE id=?")) {
            stm.setInt(1, ((DBUserStoredSettings) entry).id);
            stm.executeUpdate();
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Reverses a joined name created with {@link #createJoinedName(String, String)}.
     * @param currentName the name to parse
     * @return the user guid and the store file<br>
     *         In case the given name is not a joined name the name is returned as
     *         the only element of an array (String[1]).
     */
    public static String[] getUserAndStoreName(String currentName) {
        // Callers must check the array length: 2 for a joined name, otherwise 1.
        Matcher m = USER_FILE_PATTERN.matcher(currentName);
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2)};
        }
        return new String[]{currentName};
    }

    /**
     * Get a unique joined name for a store file.
     * @param username the user identifier
     * @param filename the filename
     * @return the joined name
     */
    public static String createJoinedName(String username, String filename) {
        return "\"" + username + "\";\"" + filename + "\"";
    }

    /**
     * Sets whether the current request is requested from Swing Ad Hoc.
     * 
     * @param isSwing
     *            true if the current request is from Swing Ad Hoc
     */
    public static void setSwingRequest(boolean isSwing) {
        isSwingRequest.set(isSwing);
    }

    @SuppressWarnings("boxing")
    private static boolean isSwingRequest() {
        // Null, meaning never set on this thread, is treated as false.
        Boolean isSwing = isSwingRequest.get();
        return Boolean.TRUE.equals(isSwing);
    }

    private class DBUserStoredSettings implements IUserStoredSettings {

        private int id;

        private String name;

        private String layoutTarget;

        private List<Page> pages;

        public DBUserStoredSettings(int id, String name, String layoutTarget, List<Page> pages) {
            this.id = id;
            this.name = name;
            this.layoutTarget = layoutTarget;
            this.pages = pages;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLayoutTarget() {
            return layoutTarget;
        }

        @Override
        public List<Page> getStoredPages() throws IOException {
            return pages;
        }

        /**
         * Always reports success, even when remove logged a database error.
         */
        @Override
        public boolean delete() {
            HDDatabaseStore.this.remove(this);
            return true;
        }
    }
}
