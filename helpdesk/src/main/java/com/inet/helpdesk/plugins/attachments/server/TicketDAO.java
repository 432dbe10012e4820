package com.inet.helpdesk.plugins.attachments.server;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ticket operations
 */
public class TicketDAO {
  private AttachmentStatementProvider   connectionProvider;





  public TicketDAO(AttachmentStatementProvider attachmentStatementProvider
  ) {
    this.connectionProvider = attachmentStatementProvider;


  }

  /**
   * Returns the ids of the dedicated tickets of the bundle without the parental ticket id
   * 
   * @param parentTicketId
   *          The parental ticket id
   * @return The list of ticket ids
   * @throws SQLException
   */
  public List<Integer> getBundledTicketIds(int parentTicketId) throws SQLException {
    List<Integer> bundledTicketIs = new ArrayList<>();
    // ORDER BY returns the ids in ascending order.
    String sql = "SELECT AufID FROM tblAuftraege WHERE BunID = ? ORDER BY AufID";
    PreparedStatement pstm = null;
    try {
      pstm = connectionProvider.getPreparedStatement(sql);
      pstm.setInt(1, parentTicketId);

      try (ResultSet rs = pstm.executeQuery();) {
        while (rs.next()) {
          bundledTicketIs.add(rs.getInt(1));
        }
      }
      return bundledTicketIs;

    } finally {
      // This runs even when the query fails. pstm is still null if getPreparedStatement threw.
      connectionProvider.closePreparedStatement(pstm);
    }

  }

  /**
   * Returns the ticket ids of a ticket bundle, the first member is the headmaster-ticket.
   *
   * @param ticketID
   *          AufID for any member of the bundle
   * @return a list of ticket ids starting with the headmaster ticket
   */
  public List<Integer> getBundledTicketIdsMember(int ticketID) throws SQLException {
    List<Integer> bundledTicketIs = new ArrayList<>();
    int bunId = 0;


    String sql =
        "SELECT AufID, BunID FROM tblAuftraege WHERE BunID = (SELECT BunID FROM tblAuftraege WHERE AufID = ?)";
    PreparedStatement pstm = null;
    try {
      pstm = connectionProvider.getPreparedStatement(sql);
      pstm.setInt(1, ticketID);

      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          bundledTicketIs.add(rs.getInt(1));
          bunId = rs.getInt(2);
        }
      }
      // Only the first occurrence is removed, and then the head id goes to index 0. For example,
      // rows (7,5),(5,5),(9,5) give [7,5,9], then [5,7,9]. The query has no ORDER BY, so the order
      // of the rest depends on the database. With no matching rows, bunId stays 0 and the result
      // is [0].
      bundledTicketIs.remove(Integer.valueOf(bunId)); // delete duplicates from bundle
      bundledTicketIs.add(0, bunId); // insert bunID the headmaster at first

      return bundledTicketIs;
    } finally {
      connectionProvider.closePreparedStatement(pstm);
    }
  }



}
