package com.inet.helpdesk.components;

import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;

/**
 * Loads the contents of a file from the database for
 * plugin configuration
 */
public class ConfigFileLoader {

  /**
   * Loads a file body from the database by the given file name
   * @param hds a reference to the client instance in use
   * @param fileName the file to fetch
   * @return a byte array containing the contents of the file as set in the database
   */
  public static byte[] getFileData( HelpDeskClient hds, String fileName ) throws Exception {

    byte[] dat = null;
    CommandHandler.PreparedStatementWrapper pst = null;
    ResultSet rs = null;
    // Either reference may still be null if a step fails; the guarded close calls below absorb
    // that.
    try {
      pst = hds.getCommandHandler().getPreparedStatement( "HDS", "getFile", 1, false );
      pst.setObject( "FileName", fileName );
      rs = pst.executeQuery();

      rs.next();
      // JDBC getBytes returns null for an SQL NULL, so the result may be null.
      dat = rs.getBytes( "Filename" );
    } finally {
      // Close failures are swallowed so they never replace an exception thrown by the query.
      try {
        rs.close();
      } catch (Throwable e) {
      }
      try {
        pst.close();
      } catch (Throwable e) {
      }
    }
    return dat;
  }

}
