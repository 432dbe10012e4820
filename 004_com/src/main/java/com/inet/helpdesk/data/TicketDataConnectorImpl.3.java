package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;

/**
 * Reads tickets from the help desk tables for group views and stored searches. Each method opens
 * its own connection from the connection factory and closes it before returning.
 */
public class TicketDataConnectorImpl implements TicketDataConnector {

  private final ConnectionFactory connectionFactory;

  /**
   * @see TicketDataConnector#getGroupTicketsSync(ContextType,
   *      UserAccount, int[], GroupingParameter, Sorting,
   *      int, Map)
   */
  @Override
  public ArrayList<Ticket> getGroupTicketsSync( ContextType context,
                                                UserAccount user,
                                                int[] groupIds,
                                                GroupingParameter grouping,
                                                Sorting sorting,
                                                int numberOfTickets,
                                                Map<Integer, Integer> knownTickets ) throws ServerDataException {
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
    try {
      // The caller's user id is handed to getAuftragForRS for each row. The search path passes -1
      // instead.
      int usrId = HDUsersAndGroups.getUserID( user );
      con = connectionFactory.getConnection();
      String statement = "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, "
                         + "tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, "
                         + "tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname "
                         + "FROM tblAuftraege, tblBuendel, tblUser "
                         + "WHERE tblUser.BgrID IN (%BgrIDs%) AND tblUser.UsrID = tblAuftraege.UsrID "
                         + "AND tblBuendel.BunID = tblAuftraege.BunID AND tblBuendel.Status>-200 "
                         + "AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) "
                         + "ORDER BY AufID DESC";
      StringBuilder sb = new StringBuilder();
      // Joins the group ids as e.g. {3, 7} -> "3,7" for the IN list. An empty array leaves the
      // list empty, giving "IN ()".
      for( int gid : groupIds ) {
        if( sb.length() > 0 ) {
          sb.append( ',' );
        }
        sb.append( "" + gid );
      }
      statement = statement.replace( "%BgrIDs%", sb.toString() );
      pst = con.prepareStatement( statement );
      rs = pst.executeQuery();
      while( rs.next() ) {
        auftraege.add( getAuftragForRS( rs, sorting, con, usrId ) );
      }
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    } finally {
      ServerDataConnectorImpl.closeAll( con, pst, rs );
    }
    // Conversion runs after the connection has been closed, on the already loaded Auftrag objects.
    ArrayList<Ticket> tickets = convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, auftraege );
    return tickets;
  }

  /**
   * Execute search
   *
   * @return the search ID if a match was found, otherwise -1
   * @throws ServerDataException
   */
  @Deprecated
  @Override
  public int executeSearch( int searchingUserId,
                            int searchID,
                            int searchIn,
                            String searchText,
                            boolean searchInRequest,
                            boolean searchInSubject,
                            boolean searchInComment,
                            boolean searchInEmailAddress,
                            boolean searchInNachname,
                            boolean searchInTicketID,
                            int ticketOwnerId,
                            int statusID,
                            int classificationID,
                            Date from,
                            Date to,
                            int[] groupIds,
                            boolean onlyOwnResources ) throws ServerDataException {
    UserAccount userAccount = HDUsersAndGroups.getUserAccount( searchingUserId );
    UserAccount ticketOwner = HDUsersAndGroups.getUserAccount( ticketOwnerId );

    return executeSearch( userAccount,
                          searchID,
                          searchIn,
                          searchText,
                          searchInRequest,
                          searchInSubject,
                          searchInComment,
                          searchInEmailAddress,
                          searchInNachname,
                          searchInTicketID,
                          ticketOwner,
                          statusID,
                          classificationID,
                          from,
                          to,
                          groupIds,
                          onlyOwnResources );
  }

  /**
   * Execute search for the current user
   * 
   * @return the search ID if a match was found, otherwise -1
   * @throws ServerDataException
   */
  @Override
  public int executeSearch( int searchID,
                            int searchIn,
                            String searchText,
                            boolean searchInRequest,
                            boolean searchInSubject,
                            boolean searchInComment,
                            boolean searchInEmailAddress,
                            boolean searchInNachname,
                            boolean searchInTicketID,
                            UserAccount ticketOwner,
                            int statusID,
                            int classificationID,
                            Date from,
                            Date to,
                            int[] groupIds,
                            boolean onlyOwnResources ) throws ServerDataException {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();

    return executeSearch( userAccount,
                          searchID,
                          searchIn,
                          searchText,
                          searchInRequest,
                          searchInSubject,
                          searchInComment,
                          searchInEmailAddress,
                          searchInNachname,
                          searchInTicketID,
                          ticketOwner,
                          statusID,
                          classificationID,
                          from,
                          to,
                          groupIds,
                          onlyOwnResources );
  }

  /**
   * Fills tblSearchresult for the given criteria through the MetaTreeSearch command and reports
   * whether anything matched. The account is checked for null despite the annotation, because the
   * public overloads pass accounts looked up by id.
   */
  private int executeSearch( @Nonnull UserAccount userAccount,
                             int searchID,
                             int searchIn,
                             String searchText,
                             boolean searchInRequest,
                             boolean searchInSubject,
                             boolean searchInComment,
                             boolean searchInEmailAddress,
                             boolean searchInNachname,
                             boolean searchInTicketID,
                             UserAccount ticketOwner,
                             int statusID,
                             int classificationID,
                             Date from,
                             Date to,
                             int[] groupIds,
                             boolean onlyOwnResources ) throws ServerDataException {
    if( userAccount == null ) {
      throw new ServerDataException( new IllegalArgumentException( "The user does not exist." ) );
    }
    int searchingUserId = HDUsersAndGroups.getUserID( userAccount );
    int resultIDAnzahl = 0;
    // -1 means the search is stored under the searching user's id.
    if( searchID == -1 ) {
      searchID = searchingUserId;
    }
    // Null becomes empty. Runs of '*' and '%' collapse into one '*', e.g. " %%ab**c " becomes
    // "*ab*c". A lone wildcard is treated as no search text.
    searchText = searchText == null ? "" : searchText.trim();
    searchText = searchText.replaceAll( "[*%]+", "*" );
    if( searchText.equals( "*" ) ) {
      searchText = "";
    }
    Connection con = null;
    SpecialSqlCommand ssc = null;
    ResultSet rs = null;
    StringBuilder buf = new StringBuilder();
    try {
      // The requested resources of the searching user are handed to the SQL builder along with the
      // criteria.
      int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( searchingUserId, true );
      SqlBuilder sqlBuild = new SqlBuilder( ServerUtilities.HD_db_Typ, requestedResources );

      int ticketOwnerId = HDUsersAndGroups.getUserID( ticketOwner );
      // buildSql may change searchIn. The returned value is the one sent as SEARCHIN and the one
      // that decides whether the text goes into PARAM1.
      searchIn = sqlBuild.buildSql( searchIn,
                                    -1,
                                    null,
                                    -1,
                                    null,
                                    buf,
                                    searchText,
                                    searchInRequest,
                                    searchInSubject,
                                    searchInComment,
                                    searchInEmailAddress,
                                    searchInNachname,
                                    searchInTicketID,
                                    ticketOwnerId,
                                    statusID,
                                    classificationID,
                                    from,
                                    to,
                                    groupIds );
      String param;
      // The text is passed only when buildSql returns a positive searchIn and text remains. For
      // example, searchID 42 with "printer" gives "42;printer".
      if( searchIn > 0 && searchText.length() > 0 ) {
        param = String.valueOf( searchID ) + ";" + searchText;
      } else {
        param = String.valueOf( searchID );
      }
      con = connectionFactory.getConnection();
      // WHERE, PARAM1, typ and SEARCHIN are set below before execution. The SELECT then counts the
      // rows stored for this search id.
      ssc = new SpecialSqlCommand( con,
                                   "MetaTreeSearch",
                                   "SELECT count(BunID) FROM tblSearchresult WHERE SearchID = ?",
                                   true,
                                   0 );
      ssc.setObject( "WHERE", buf.toString() );
      ssc.setObject( "PARAM1", param );
      ssc.setObject( "typ", new Integer( 15 ) );
      ssc.setObject( "SEARCHIN", String.valueOf( searchIn ) );
      rs = ssc.executeQuery();
      if( rs.next() ) {
        resultIDAnzahl = rs.getInt( 1 );
      }
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    } finally {
      ServerDataConnectorImpl.closeAll( con, ssc, rs );
    }
    // The search id is returned only when tblSearchresult holds at least one row for it.
    return resultIDAnzahl > 0 ? searchID : -1;
  }

  /**
   * @see TicketDataConnector#getSearchedTickets(ContextType, int, Sorting, int, int)
   */
  @Override
  public ArrayList<Ticket> getSearchedTickets( ContextType context,
                                               int searchID,
                                               Sorting sorting,
                                               int afterTicketId,
                                               int numberOfTickets ) throws ServerDataException {
    return getSearchedTickets( context,
                               HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccount() ),
                               searchID,
                               sorting,
                               afterTicketId,
                               numberOfTickets );
  }

  /**
   * Loads every result of the search, keeps those the user may see, then sorts and pages in
   * memory. An unknown user id fails before any query runs.
   */
  public ArrayList<Ticket> getSearchedTickets( ContextType context,
                                               int userAccountID,
                                               int searchID,
                                               Sorting sorting,
                                               int afterTicketId,
                                               int numberOfTickets ) throws ServerDataException {
    ArrayList<Ticket> resultTickets = new ArrayList<Ticket>();
    String pstString = "SELECT tblBuendel.Status, tblBuendel.subAuftraege, tblBuendel.Anlagen, tblBuendel.BearbeitungsDatum, "
                       + "tblBuendel.AnfrageDatum, tblBuendel.SummeZeit, tblBuendel.Bearbeiter, tblAuftraege.AufID, "
                       + "tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, "
                       + "tblBuendel.Sollzeit, tblAuftraege.spezFeld, tblAuftraege.DeadlineZeit, tblAuftraege.Master, "
                       + "tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.Auftrag, tblAuftraege.WFID, "
                       + "tblAuftraege.ishtml, tblAuftraege.PriID, tblAuftraege.UsrID, tblAuftraege.ResID, "
                       + "tblAuftraege.KlaID, tblAuftraege.ItiID , tblAuftraege.EmailEingang "
                       + "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult "
                       + "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID "
                       + "AND tblBuendel.Status > 99 AND tblBuendel.BunID = tblAuftraege.BunID "
                       + "AND tblAuftraege.Master <> 0 AND tblAuftraege.UsrID = tblUser.UsrID ";
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    try {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( userAccountID );
      if( userAccount == null ) {
        throw new ServerDataException( new IllegalArgumentException( "The user #" + userAccountID + " does not exist." ) );
      }
      // Resources are read once per call and used for every row's visibility check.
      int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( userAccountID, true );
      con = connectionFactory.getConnection();
      pst = con.prepareStatement( pstString );
      pst.setInt( 1, searchID );
      rs = pst.executeQuery();
      while( rs.next() ) {
        Ticket ticketForResultSet = getTicketForResultSet( rs, con, false, -1 );
        Integer stateIdValue = ticketForResultSet.getValue( Field.TICKETDATA_STATUSID, Integer.class );
        int status = stateIdValue == null ? -1 : stateIdValue.intValue();
        Integer resIdValue = ticketForResultSet.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
        int resID = resIdValue == null ? -1 : resIdValue.intValue();
        // A missing status or resource reads as -1. Tickets with status 0 or no resource are
        // visible only to dispatchers. All others must be available for the user's requested
        // resources.
        if( status == 0 || resID == -1 ) {
          if( HDUsersAndGroups.isDispatcher( userAccount ) ) {
            resultTickets.add( ticketForResultSet );
          }
        } else if( OpenOrderController.orderAvailable( requestedResources, status, resID ) ) {
          resultTickets.add( ticketForResultSet );
        }
      }
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    } finally {
      ServerDataConnectorImpl.closeAll( con, pst, rs );
    }
    // Sortieren
    ArrayList<Ticket> result = sortAndPartializeTickets( sorting, afterTicketId, numberOfTickets, resultTickets );
    resultTickets.clear();
    // Preview content is read only for the returned page, not for all matches.
    setNewestReastepContentForPreview( context, result.toArray( new Ticket[0] ) ); //ticketdaten nachlesen, damit die vorschau angezeigt wird.
    return result;
  }

  @Override
  public SearchResultInfo getSearchedTicketsSync( ContextType contextType,
                                                  UserAccount searchingUser,
                                                  int searchID,
                                                  int[] groupIds,
                                                  int maxNumberOfResults,
                                                  Sorting sorting,
                                                  Map<Integer, Integer> knownTickets,
                                                  int numberOfTickets ) throws ServerDataException {
    List<Integer> idsOfTicketsToBeIncludedInResult = null;
    return getSearchedTicketsSyncWithOptionalLimitationOfResults( contextType,
                                                                  searchingUser,
                                                                  searchID,
                                                                  groupIds,
                                                                  maxNumberOfResults,
                                                                  sorting,
                                                                  knownTickets,
                                                                  numberOfTickets, 
                                                                  idsOfTicketsToBeIncludedInResult );
  }

  @Override
  public SearchResultInfo getSearchedTicketsSync( ContextType contextType,
                                                  UserAccount searchingUser,
                                                  int searchID,
                                                  int[] groupIds,
                                                  int maxNumberOfResults,
                                                  Sorting sorting,
                                                  Map<Integer, Integer> knownTickets,
                                                  int numberOfTickets,
                                                  List<Integer> idsOfTicketsToBeIncludedInResult ) throws ServerDataException {
    return getSearchedTicketsSyncWithOptionalLimitationOfResults( contextType,
                                                                  searchingUser,
                                                                  searchID,
                                                                  groupIds,
                                                                  maxNumberOfResults,
                                                                  sorting,
                                                                  knownTickets,
                                                                  numberOfTickets,
                                                                  idsOfTicketsToBeIncludedInResult );
  }

  /**
   * Shared body of both getSearchedTicketsSync overloads. A negative maxNumberOfResults means no
   * limit.
   */
  private SearchResultInfo getSearchedTicketsSyncWithOptionalLimitationOfResults( ContextType contextType,
                                                                                  UserAccount searchingUser,
                                                                                  int searchID,
                                                                                  int[] groupIds,
                                                                                  int maxNumberOfResults,
                                                                                  Sorting sorting,
                                                                                  Map<Integer, Integer> knownTickets,
                                                                                  int numberOfTickets,
                                                                                  List<Integer> idsOfTicketsToBeIncludedInResult )
                                                                                                                                  throws ServerDataException {
    if( searchingUser == null ) {
      throw new ServerDataException( new IllegalArgumentException( "The user does not exist." ) );
    }
    int searchingUserId = HDUsersAndGroups.getUserID( searchingUser );

    // Null means no restriction by ticket id, whereas an empty list means nothing may be returned.
    boolean includeOnlySpecifiedTickets = idsOfTicketsToBeIncludedInResult != null;
    if( includeOnlySpecifiedTickets && idsOfTicketsToBeIncludedInResult.isEmpty() ) {
      //avoid performing a query if no tickets are to be included in result
      return new SearchResultInfo( new ArrayList<Ticket>(), 0 );
    }

    int[] requestedResources = ServerUtilities.getOpenOrderController().getResources( searchingUserId, true );
    boolean hasGroupIDs = groupIds != null && groupIds.length > 0;

    ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
    
    try{
      // One connection serves every sublist query and is closed after all of them have run.
      try( Connection con = connectionFactory.getConnection() ) {

        SubListTaskExecutor.SubListExecutionTask<Integer> loadAuftreageTask = subList ->  {

          boolean shouldLimitNumberOfResults = maxNumberOfResults >= 0;
          // An earlier sublist may already have filled the limit. Skip the query entirely in that
          // case.
          if( shouldLimitNumberOfResults && auftraege.size() >= maxNumberOfResults ) {
            return;
          }

          String pstString = prepareSQL( contextType, maxNumberOfResults, sorting, groupIds, subList );

          try( PreparedStatement pst = con.prepareStatement( pstString ) ) {
            pst.setInt( 1, searchID );
            // The second parameter exists only when prepareSQL emits "tblUser.UsrID = ?". This
            // condition must stay in step with the branch there.
            if( contextType == ContextType.enduser && !hasGroupIDs ) {
              pst.setInt( 2, searchingUserId );
            }
            if( shouldLimitNumberOfResults ) {
              pst.setMaxRows( maxNumberOfResults );
            }
            try( ResultSet rs = pst.executeQuery() ) {
              // setMaxRows caps the rows per statement, but rows from earlier sublists also count,
              // and filtered rows are not added. The running size is therefore checked on every
              // row.
              while( rs.next() && ( !shouldLimitNumberOfResults || auftraege.size() < maxNumberOfResults ) ) {
                Auftrag auftragForRS = getAuftragForRS( rs, sorting, con, -1 );
                // End user results are not filtered by resources, since the query already
                // restricts them to the user or the given groups.
                if( contextType == ContextType.enduser ) {
                  auftraege.add( auftragForRS );
                } else {
                  // Same visibility rule as in getSearchedTickets: status 0 or no resource
                  // requires a dispatcher, anything else must match the requested resources.
                  if( auftragForRS.getStatus() == 0 || auftragForRS.getResource() == null ) {
                    if( HDUsersAndGroups.isDispatcher( searchingUser ) ) {
                      auftraege.add( auftragForRS );
                    }
                  } else if( OpenOrderController.orderAvailable( requestedResources, auftragForRS ) ) {
                    auftraege.add( auftragForRS );
                  }
                }
              }
            }
          }
        };
        
        if( idsOfTicketsToBeIncludedInResult == null ) {
          // Null means no id restriction. The empty list makes prepareSQL omit the IN clause, so
          // all results of the search are loaded. A non-null empty list never gets here, because
          // it returns early above.
          loadAuftreageTask.execute( new ArrayList<Integer>() );
        } else {
          // The ids are split into sublists of at most 900, and each sublist runs one query on the
          // shared connection. Rows from all sublists accumulate in auftraege, so the limit
          // applies to the combined result.
          new SubListTaskExecutor().executeForEachSubList( idsOfTicketsToBeIncludedInResult, 900, loadAuftreageTask );
        }

      }
    }catch( Exception ex){
      throw new ServerDataException( ex );
    }
    return createSearchResultInfo( contextType, maxNumberOfResults, sorting, searchID, knownTickets, numberOfTickets, auftraege );
  }

  /**
   * Converts the loaded Auftrag list and determines the total result count. Reaching the limit
   * exactly triggers a recount.
   */
  private SearchResultInfo createSearchResultInfo( ContextType contextType,
                                                   int maxNumberOfResults,
                                                   Sorting sorting,
                                                   int searchID,
                                                   Map<Integer, Integer> knownTickets,
                                                   int numberOfTickets,
                                                   ArrayList<Auftrag> auftraege ) throws ServerDataException {
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    // When the database cannot sort by this field, the sorting is applied during conversion.
    // Otherwise null is passed, because the query's ORDER BY already fixed the order.
    ArrayList<Ticket> tickets = convertAndFillAuftragToTicket( contextType, sorting.getSortField()
                                                                                   .isSortableOnDB() ? null : sorting, numberOfTickets, knownTickets, auftraege );
    int resultCount = tickets.size();
    // Reaching the limit means more results may exist, so the full count is read from
    // tblSearchresult. If counting fails, the error is only logged and the loaded count is
    // returned.
    if( resultCount == maxNumberOfResults ) { // limit was reached
      try {
        con = connectionFactory.getConnection();
        pst = con.prepareStatement( "SELECT count(BunID) FROM tblSearchresult WHERE SearchID = ?" );
        pst.setInt( 1, searchID );
        rs = pst.executeQuery();
        if( rs.next() ) {
          resultCount = rs.getInt( 1 );
        }
      } catch( SQLException ex ) {
        HDLogger.error( ex );
      } finally {
        ServerDataConnectorImpl.closeAll( con, pst, rs );
      }
    }
    return new SearchResultInfo( tickets, resultCount );
  }

  /**
   * Builds the search query. The first parameter is always the search id. A second parameter, the
   * user id, appears only for a non supporter context without group ids. Ticket ids are appended
   * literally as an IN list when the list is not empty.
   */
  private String prepareSQL( ContextType contextType,
                             int maxNumberOfResults,
                             Sorting sorting,
                             int[] groupIds,
                             List<Integer> idsOfTicketsToBeIncludedInResult ) {
    boolean hasGroupIDs = groupIds != null && groupIds.length > 0;
    StringBuilder buf = new StringBuilder();
    buf.append( "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.UsrID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblBuendel.Status, tblBuendel.BearbeitungsDatum" );
    buf.append( ' ' );
    buf.append( "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult" );
    buf.append( ' ' );
    // Supporters see every master ticket of the search. Visibility is filtered per row by the
    // caller.
    if( contextType == ContextType.supporter ) {
      buf.append( "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.UsrID = tblUser.UsrID AND tblAuftraege.Master <> 0" );
    } else if( hasGroupIDs ) {
      // end user context: search the tickets of the given user groups
      buf.append( "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.UsrID = tblUser.UsrID AND tblUser.BgrID IN (%BgrIDs%) AND tblBuendel.Status>-1" );
    } else {
      // Without groups, only the searching user's own tickets are returned. Its id is bound as the
      // second parameter.
      buf.append( "WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.UsrID = tblUser.UsrID AND tblUser.UsrID = ? AND tblBuendel.Status>-200" );
    }
    if( !idsOfTicketsToBeIncludedInResult.isEmpty() ) {
      String ids = idsOfTicketsToBeIncludedInResult.toString();
      // List.toString renders as "[12, 40, 7]". Stripping the brackets gives "(12, 40, 7)" for the
      // IN clause.
      ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")";
      buf.append( " AND tblBuendel.BunID IN " ).append( ids );
    }
    buf.append( ' ' );
    // A field that is not sortable on the database gets no ORDER BY here, unless a limit is set
    // below.
    Sorting.SortField sortField = sorting.getSortField();
    if( sortField.isSortableOnDB() ) {
      buf.append( "ORDER BY " );
      switch( sortField ) {
        case TICKETID:
          buf.append( "tblAuftraege.AufID" );
          break;
        case LASTMODIFIED:
          buf.append( "tblBuendel.BearbeitungsDatum" );
          break;
        case PRIOID:
          buf.append( "tblAuftraege.PriID" );
          break;
        case STATUSID:
          buf.append( "tblBuendel.Status" );
          break;
        default:
          break;
      }
      // Any other sort type appends no direction, leaving the database default.
      if( sorting.getSortType() == Sorting.SortType.ASCENDING ) {
        buf.append( " ASC" );
      } else if( sorting.getSortType() == Sorting.SortType.DESCENDING ) {
        buf.append( " DESC" );
      }
      if( sortField != Sorting.SortField.TICKETID ) {
        // unique secondary key for a deterministic order
        buf.append( ", tblAuftraege.AufID DESC" );
      }
    } else if( maxNumberOfResults >= 0 ) {
      buf.append( "ORDER BY " );
      buf.append( "tblAuftraege.AufID" );
      buf.append( " DESC" ); // in this case the order of tickets is determined by the AufID so it is best to get the most recent ones first
    }
    String pstString = buf.toString();
    // Only the end user branch with groups contains the placeholder. The ids are joined as e.g.
    // {3, 7} -> "3,7".
    if( contextType == ContextType.enduser && hasGroupIDs == true ) {
      StringBuilder sb = new StringBuilder();
      for( int gid : groupIds ) {
        if( sb.length() > 0 ) {
          sb.append( ',' );
        }
        sb.append( "" + gid );
      }
      pstString = pstString.replace( "%BgrIDs%", sb.toString() );
    }
    return pstString;
  }
}
