package com.inet.helpdesk.plugin.adhoc;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.id.GUID;
import com.inet.logging.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A HDDatabaseStore store the reports in the user specified HD data base.
 */
public class HDDatabaseStore {

    /**
     * The used table for storing the adhoc reports
     */
    public static final String TABLE_NAME = "tbl_adhoc_userstore";
    /**
     * Sql identifier for table column
     */
    public static final String COL_IDENTIFIER = "identifier";
    /**
     * Sql name for table column
     */
    public static final String COL_NAME = "name";
    private static final Logger LOG = HDLogger.LOG;
    /**
     * Group 1 is lazy, so the split happens at the first separator: "bob";"a";"b" gives user bob
     * and report a";"b.
     */
    private static final Pattern USER_FILE_PATTERN = Pattern.compile("^\"(.*?)\";\"(.*)\"$");

    private final GUID userID;
    private final ConnectionFactory connectionFactory;

    /**
     * The names of the tags used in the xml structur on the interactive report name
     */
    private static enum StoreTags {
        pages/**
         * All pages presents in the object
         */
        ,
        page/**
         * Single information on a page in the object {@link #pages}
         */
        ,
        pageType// just the name of the page class for identification

    }

    /**
     * @param connectionFactory the data source factory for getting the sessions with specified database
     * @param userID            the user ID for reading reports from related directory
     */
    public HDDatabaseStore(ConnectionFactory connectionFactory, GUID userID) {
        LOG.debug("new HDDatabaseStore");
        this.connectionFactory = connectionFactory;
        this.userID = userID;
    }

    /**
     * Split the filename of an adhoc report to the login and the report name
     *
     * @param currentName Joined user and report name. Can be only the report name.
     * @return [0] is the user name and [1] is report name of the adhoc report, or only the given name if it is not joined
     */
    public static String[] getUserAndStoreName(String currentName) {
        // Names not in the quoted joined form come back as a one-element array, so callers must
        // check the length before reading index 1.
        Matcher m = USER_FILE_PATTERN.matcher(currentName);
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2)};
        }
        return new String[]{currentName};
    }

    /**
     * Join the user an file name for an adhoc report. The name can be split by the matcher {@link #USER_FILE_PATTERN}
     * again.
     *
     * @param username the users name who own the adhoc report
     * @param filename the name of the adhoc report for the user
     * @return joined string
     */
    public static String createJoinedName(String username, String filename) {
        // Inverse of getUserAndStoreName: user "bob" and file "r1" give "bob";"r1". It splits back
        // the same only when the username holds no ";" sequence.
        return '"' + username + "\";\"" + filename + '"';
    }
}
