package com.inet.helpdesk.data;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.Itil;
import srv.controller.ticket.attributes.LastEditor;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;

/**
 * Database based implementation of the ticket data connector.
 */
public class TicketDataConnectorImpl implements TicketDataConnector
{
   /** the connection factory to create connections */
   private final ConnectionFactory connectionFactory;

   /**
    * Get the tickets asked in the grouping from the orders.
    * 
    * @param context specifies context (in case of enduser some data is unwanted to be read).
    * @param ordersForTyp the orders to get tickets from.
    * @param sorting the sorting for the tickets.
    * @param afterTicketId the ticketId from which the tickets will to be.
    * @param numberOfTickets the maximum of how many tickets to get
    *
    * @return the requested tickets with prefilled data
    *
    * @throws ServerDataException if something goes wrong.
    */
   private ArrayList<Ticket> getChunkedPreFilledTickets( ContextType context, ArrayList<Auftrag> ordersForTyp, Sorting sorting, int afterTicketId, int numberOfTickets )
      throws ServerDataException
   {
      // this method gets more tickets as actually needed and then cuts it to the right amount
      ArrayList<Ticket> allTickets = new ArrayList<Ticket>();
      Connection con = null;
      PreparedStatement pst = null;
      ResultSet rs = null;
      try
      {
         con = connectionFactory.getConnection();

         //prepare request to read out further data not set in the ticket
         pst = con.prepareStatement( "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" );

         //read out the additional data (that is not set in auftrag)
         for( int i = 0; i < ordersForTyp.size(); i++ )
         {
            Auftrag auf = ordersForTyp.get( i );
            pst.setInt( 1, auf.getOrderID() );
            rs = pst.executeQuery();
            // An order without a matching tblAuftraege/tblBuendel row yields no ticket, so the
            // list can be shorter than the input.
            if( rs.next() )
            {
               // requestText is false here, so the ticket gets an empty preview and a subject only
               // from DerBetreff. The preview is filled later, and only for the tickets kept after
               // cutting.
               Ticket ticket = getTicketForResultSet( rs, con, false, auf.getVersion() );
               allTickets.add( ticket );
            }

            // close resultset as soon as possible
            try
            {
               // Errors on closing are swallowed so that one failing close does not abort the
               // batch. The statement is reused for the next order.
               rs.close();
            }
            catch( Throwable e )
            {
               // ignore errors on closing
            }
         }
      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, rs );
      }

      // Sorting and cutting happen before the preview lookup, so the per-ticket text queries run
      // only for the tickets actually returned.
      ArrayList<Ticket> result = sortAndPartializeTickets( sorting, afterTicketId, numberOfTickets, allTickets );
      allTickets.clear();
      // set Preview and last text editor if text entry exits.
      setNewestReastepContentForPreview( context, result.toArray( new Ticket[0] ) );
      return result;
   }

   /**
    * Set newest text entry content in the preview to the tickets.
    * 
    * @param context specifies context (in case of enduser some data is unwanted to be read).
    * @param tickets the tickets to add the realization step data to.
    * 
    * @throws ServerDataException if something goes wrong.
    */
   private void setNewestReastepContentForPreview( ContextType context, Ticket... tickets ) throws ServerDataException
   {
      Connection con = null;
      PreparedStatement pst = null;
      PreparedStatement pstSingle = null;
      ResultSet rs = null;
      try
      {
         // For endusers only actions with UserInVis 0 are considered. Both query variants match
         // the id against BunID as well as OrgBunID.
         con = connectionFactory.getConnection();

         //read newest text entry in the ticket
         // order by descending ID
         // for endusers only actions visible to users are read (context == enduser)
         pst = con.prepareStatement( context == ContextType.enduser
            ? "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen "
               + "ON tblRealisierung.AktID=tblAktionen.AktID WHERE tblAktionen.UserInVis=0 AND (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC"
            : "SELECT was, tblRealisierung.ishtml, tblRealisierung.DisplayName, tblRealisierung.ReaID FROM tblRealisierung INNER JOIN tblAktionen "
               + "ON tblRealisierung.AktID=tblAktionen.AktID WHERE (BunID = ? or OrgBunID = ?) AND (Status >= 100 OR Status = 0 OR tblRealisierung.ReaID = ?) ORDER BY ReaID DESC" );

         // second prepared statement to get the AnfReaID and default preview and last text editor, if no preview was found above
         pstSingle = con.prepareStatement( "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" );
         //read out the additional data (that is not set in auftrag)
         for( Ticket t : tickets )
         {
            //read out the AnfReaID for the ticket needed for default preview and last text editor, if no preview was found yet.
            //and the AnfReaID is needed, to filter the newest displayable text entry.
            pstSingle.setInt( 1, t.getId() );
            ResultSet singleRs = pstSingle.executeQuery();
            // The single row is expected to exist. Its cursor stays on that row because Auftrag,
            // ishtml and Bearbeiter are read from it again further down.
            singleRs.next();
            int anfReaId = singleRs.getInt( "AnfReaID" );

            //get the newest text entry
            pst.setInt( 1, t.getId() );
            pst.setInt( 2, t.getId() );
            // The third parameter is the ticket's AnfReaID, so the initial entry passes the status
            // filter whatever its status, while all other entries need status 0 or at least 100.
            pst.setInt( 3, anfReaId );
            rs = pst.executeQuery();
            String text = null;
            boolean htmlContent = false;
            boolean hasPreviewText = false;
            // Rows arrive newest first, so the loop keeps the newest entry that either has text or
            // is the initial entry, and stops there. Newer entries with empty text are skipped.
            while( rs.next() )
            {
               // read the text of the entry
               text = rs.getString( "was" );
               htmlContent = rs.getInt( "ishtml" ) != 0;

               int reaID = rs.getInt( "ReaID" );
               // if there is a non-empty previewText or if it is initialText
               if( (text != null && text.length() > 0) || reaID == anfReaId )
               {
                  // If this is the initial entry AND text is empty, use Auftrag-text from master ticket as preview
                  if( reaID == anfReaId && (text == null || text.length() == 0) )
                  {
                     text = singleRs.getString( "Auftrag" );
                     htmlContent = singleRs.getInt( "ishtml" ) != 0;
                  }
                  // set the preview to the ticket
                  t.setHtmlContent( htmlContent );
                  if( text == null )
                  {
                     text = "";
                  }
                  // big html texts are not compacted
                  if( htmlContent && text.length() < 10000 )
                  {
                     text = HtmlConverter.getCompactHtmlText( text, null );
                  }
                  t.setData( Field.TICKETDATA_PREVIEW, text );

                  hasPreviewText = true;
                  // An empty DisplayName leaves the last editor as it was set when the ticket was
                  // built.
                  String textEditor = rs.getString( "DisplayName" );
                  if( textEditor != null && textEditor.length() > 0 )
                  {
                     // set the last editor to the ticket
                     t.setData( Field.TICKETDATA_LASTTEXTEDITOR, textEditor );
                  }
                  break;
               }
            }

            // Without a matching entry, the ticket's own Auftrag text and Bearbeiter are used. An
            // empty Bearbeiter leaves the last editor unchanged.
            if( !hasPreviewText )
            {
               // Use Auftrag-text from master ticket as preview
               // and the last text editor
               text = singleRs.getString( "Auftrag" );
               htmlContent = singleRs.getInt( "ishtml" ) != 0;
               // set the preview to the ticket
               t.setHtmlContent( htmlContent );
               if( text == null )
               {
                  text = "";
               }
               // big html texts are not compacted
               if( htmlContent && text.length() < 10000 )
               {
                  text = HtmlConverter.getCompactHtmlText( text, null );
               }
               t.setData( Field.TICKETDATA_PREVIEW, text );

               // set the last editor to the ticket
               String textEditor = singleRs.getString( "Bearbeiter" );
               if( textEditor != null && textEditor.length() > 0 )
               {
                  t.setData( Field.TICKETDATA_LASTTEXTEDITOR, textEditor );
               }
            }

            // If the subject of the found ticket is empty, we use the first 50 chars of the text for the subject
            String subject = t.getValue( Field.TICKETDATA_SUBJECT, String.class );
            // The subject is filled only when it is blank and a preview text was found. It is
            // taken from the ticket's own Auftrag text, not from the chosen entry, and converted
            // according to the html flag set for the preview.
            if( (subject == null || subject.trim().length() == 0) && text != null && text.length() > 0 )
            {
               text = singleRs.getString( "Auftrag" );
               if( text != null )
               {
                  if( t.isHtmlContent() )
                  {
                     subject = HtmlConverter.html2text( text );
                     // Cutting to 50 chars happens before whitespace is condensed and trimmed, so
                     // the result can be shorter than 50. For example, 50 chars with ten leading
                     // blanks end up as at most 40.
                     subject = subject.substring( 0, Math.min( 50, subject.length() ) );
                  }
                  else
                  {
                     subject = text.substring( 0, Math.min( 50, text.length() ) );
                  }
                  // replace tab and newlines with blank
                  // use condense blanks at the end
                  subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
                  subject = subject.trim();
                  t.setData( Field.TICKETDATA_SUBJECT, subject );
               }
            }

            // close resultset as soon as possible
            rs.close();
            singleRs.close();
         }
         pstSingle.close();
      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, rs );
      }
   }

   /** Gets the ticket according to the resultSet and fills that data. Used in multiple cases so that its easier to editing.
    * @param rs the result set from the database.
    * @param con the connection to the database.
    * @param requestText if to load the ticket text as preview. 
    * @param ticketVersion the version to identify the ticket.
    * 
    * @return the loaded ticket with prefilled data.
    * @throws ServerDataException if reading from the result set fails.
    */
   public static Ticket getTicketForResultSet( ResultSet rs, Connection con, boolean requestText, int ticketVersion ) throws ServerDataException
   {
      // The result set must be positioned on a row that carries the tblAuftraege and tblBuendel
      // columns.
      try
      {
         int ticketId = rs.getInt( "AufID" );

         String subject = rs.getString( "DerBetreff" );
         boolean htmlContent = rs.getInt( "ishtml" ) != 0;

         String aufText = "";
         if( requestText )
         {
            // Use Auftrag-text from master ticket as preview
            aufText = rs.getString( "Auftrag" );
            if( aufText != null && aufText.length() > 0 )
            {
               if( htmlContent )
               {
                  // Unlike the preview lookup, compaction here has no length limit.
                  aufText = HtmlConverter.getCompactHtmlText( aufText, null );
               }
               else
               {
                  aufText = aufText.trim();
               }
            }
            else
            {
               aufText = "";
            }
         }

         // aufText is empty unless requestText is set, so without it a blank subject stays blank
         // instead of being derived.
         if( (subject == null || subject.trim().length() == 0) && aufText.length() > 0 )
         {
            if( htmlContent )
            {
               // HTML is converted to plain text before cutting, so tags do not count toward the
               // 50 chars.
               subject = HtmlConverter.html2text( aufText );
               subject = subject.substring( 0, Math.min( 50, subject.length() ) );
            }
            else
            {
               subject = aufText.substring( 0, Math.min( 50, aufText.length() ) );
            }
         }
         // A null subject becomes empty. Any other subject is normalized: CR is removed, LF and
         // tab become a blank, whitespace runs are condensed to one blank, and the result is
         // trimmed.
         if( subject == null )
         {
            subject = "";
         }
         else
         {
            // replace tab and newlines with blank
            // use condense blanks at the end
            subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
            subject = subject.trim();
         }

         //DataProcessing: Hack to get the version
         if( ticketVersion < 0 )
         {
            // A negative version means unknown. The open order controller is asked first, and only
            // if it has no such order is the inquiry controller asked, when it exists.
            Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag( ticketId );
            if( auf != null )
            {
               ticketVersion = auf.getVersion();
            }
            else if( ServerUtilities.conti != null )
            {
               MetaController.NichtAutorisierteAnfrage inquiry = ServerUtilities.conti.getRequest( ticketId );
               if( inquiry != null )
               {
                  ticketVersion = inquiry.getVersion();
               }
            }
         }

         //create ticket
         Date lastModifiedDate = new Date( rs.getTimestamp( "BearbeitungsDatum" ).getTime() );

         //DataProcessing: SQL Hack to get the version
         if( ticketVersion < 0 )
         {
            // As a last resort the version is the last-modified time in whole seconds, e.g.
            // 1500000000123 ms gives 1500000000. The int cast wraps for seconds beyond
            // Integer.MAX_VALUE.
            ticketVersion = (int)(lastModifiedDate.getTime() / 1000);
         }

         int resID = rs.getInt( "ResID" );
         Ticket ticket = new Ticket(
            ticketVersion,
            ticketId,
            resID,
            subject,
            lastModifiedDate,
            rs.getInt( "Status" ),
            rs.getInt( "PriID" ) );

         String category = rs.getString( "Betreff" );
         ticket.addData( Field.TICKETDATA_CATEGORY, category != null ? category : "" );
         ticket.addData( Field.TICKETDATA_INQUIRYDATE, new Date( rs.getTimestamp( "AnfrageDatum" ).getTime() ) );
         ticket.setHtmlContent( htmlContent );
         ticket.addData( Field.TICKETDATA_PREVIEW, aufText );

         User ticketOwner = UserModelConverter.convertUserAccount( HDUsersAndGroups.getUserAccount( rs.getInt( "UsrID" ) ) );

         ticket.addData( Field.TICKETDATA_OWNER, ticketOwner );
         // use the ticket owner as last editor if no editor is set
         String lastEditor = rs.getString( "Bearbeiter" );
         // Only null is replaced by the owner's display name, so an empty Bearbeiter is kept. A
         // later preview lookup may overwrite this value.
         if( lastEditor == null )
         {
            lastEditor = ticketOwner.getDisplayName();
         }
         ticket.addData( Field.TICKETDATA_LASTTEXTEDITOR, lastEditor );
         ticket.addData( Field.TICKETDATA_REQUESTMAILACCOUNT,
            rs.getString( "EmailEingang" ));

         int workFlowID = rs.getInt( "WFID" );
         // getInt returns 0 for SQL NULL, so a missing or zero workflow id leaves the field unset.
         if( workFlowID > 0 )
         {
            ticket.addData( Field.TICKETDATA_WORKFLOWTICKETID, Integer.valueOf( workFlowID ) );
         }

         int sumTimes = rs.getInt( "SummeZeit" );
         // The same rule applies here: a zero or NULL summed time is not stored.
         if( sumTimes > 0 )
         {
            ticket.addData( Field.TICKETDATA_SUMTIMES, Integer.valueOf( sumTimes ) );
         }

         // ticket fields
         ticket.addData( Field.TICKETDATA_TICKETFIELD1,
            rs.getString( "BunFeld1" ) );

         ticket.addData( Field.TICKETDATA_TICKETFIELD2,
            rs.getString( "BunFeld2" ) );

         ticket.addData( Field.TICKETDATA_TICKETFIELD3,
            rs.getString( "BunFeld3" ) );

         ticket.addData( Field.TICKETDATA_TICKETFIELD4,
            rs.getString( "BunFeld4" ) );

         //Set SpezField to the ticket
         ticket.addData( Field.TICKETDATA_SPECIALFIELD,
            rs.getString( "spezFeld" ) );

         //set classification to ticket
         int klaId = rs.getInt( "KlaID" );
         // Classification and ITIL ids are stored even when they are 0.
         ticket.addData( Field.TICKETDATA_CLASSIFICATIONID, Integer.valueOf( klaId ) );

         //set itil type to ticket
         int itilId = rs.getInt( "ItiID" );
         ticket.addData( Field.TICKETDATA_ITILID, Integer.valueOf( itilId ) );

         //set resource id display name to ticket
         Resource resource = ServerUtilities.getOpenOrderController().getResource( resID );
         if( resource != null )
         {
            ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, resource.getDisplayValue() );
         }

         //set the due time
         Object dueTime = rs.getObject( "Sollzeit" );
         // The due time is stored only when the driver returns an Integer greater than zero. Any
         // other numeric type, and NULL, are skipped.
         if( (dueTime instanceof Integer) && ((Integer)dueTime).intValue() > 0 )
         {
            ticket.addData( Field.TICKETDATA_DUETIME, dueTime );
         }

         //set the deadline date
         java.sql.Timestamp deadline = rs.getTimestamp( "DeadlineZeit" );
         if( deadline != null )
         {
            ticket.addData( Field.TICKETDATA_DEADLINE, new Date( deadline.getTime() ) );
         }

         // Non-zero values count as true for the attachment, master and sub-ticket flags.
         ticket.addData( Field.TICKETDATA_HASATTACHMENTS, Boolean.valueOf( rs.getInt( "Anlagen" ) != 0 ) );
         ticket.addData( Field.TICKETDATA_MASTERTICKET, Boolean.valueOf( rs.getInt( "Master" ) != 0 ) );
         ticket.addData( Field.TICKETDATA_HASSUBTICKETS, Boolean.valueOf( rs.getInt( "subAuftraege" ) != 0 ) );
         return ticket;
      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ArrayList<Ticket> getDispatcherTickets( ContextType context, int firstGroupType, String firstGroupValue, int afterTicketId, Sorting sorting, int numberOfTickets, int sessionId )
      throws ServerDataException
   {
      //only collect inquiries if user is dispatcher
      UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentAccount == null )
      {
         throw new ServerDataException( new IllegalArgumentException( "No user is logged in." ) );
      }
      // A non-dispatcher gets null, not an exception, whereas the sync variant throws instead.
      if( !SystemPermissionChecker.hasAnyPermission( currentAccount, new Permission[] { HdPermissions.DISPATCHER } ) )
      {
         return null;
      }

      ArrayList<Auftrag> ordersForTyp = new ArrayList<>();
      Connection con = null;
      ResultSet inquiries = null;
      try
      {
         //req rs
         inquiries = ServerUtilities.conti.getOffene( HDUsersAndGroups.getUserID( currentAccount ), sessionId );

         con = connectionFactory.getConnection();

         // The inquiry rows are read by column position: 2 id, 3 user id, 4 location, 7 last
         // change, 9 priority, 12 version, 13 subject.
         while( inquiries.next() )
         {
            //location field
            if( firstGroupValue != null && !firstGroupValue.equals( "-1" ) )
            {
               // A first group value of null or "-1" means no location filter. With a filter set,
               // rows without a location are dropped.
               Integer locationId = (Integer)inquiries.getObject( 4 );
               if( locationId == null || !firstGroupValue.equals( locationId.toString() ) )
               {
                  continue;
               }
            }

            //get data of inquiry (do not get auftraege anymore)
            int id = ((Integer)inquiries.getObject( 2 )).intValue();
            srv.controller.ticket.attributes.User user = new srv.controller.ticket.attributes.User( HDUsersAndGroups.getUserAccount( ((Integer)inquiries.getObject( 3 )).intValue() ) );
            Resource resource = new Resource( -1, "" ); //no resource for inquiries
            Priority prio = ServerUtilities.getOpenOrderController().getPriority(
               (Integer)inquiries.getObject( 9 ) );
            Category category = new Category( "" ); //no category for inquiries
            int version = ((Integer)inquiries.getObject( 12 )).intValue();
            String subject = (String)inquiries.getObject( 13 );
            Timestamp lastModified = (Timestamp)inquiries.getObject( 7 );
            // Inquiries are built with status 0, no resource, no category and no deadline. The
            // version from the inquiry row is passed on and later used as the ticket version.
            Auftrag auftrag = new Auftrag(
               ServerUtilities.getOpenOrderController(),
               id,
               0,
               user,
               resource,
               prio,
               category,
               null,
               null,
               null,
               version,
               subject,
               null,
               lastModified,
               null, //no deadline
               null, //no inAccount for inquiries
               false );
            //add data
            ordersForTyp.add( auftrag );
         }
      }
      catch( SQLException e )
      {
         throw new ServerDataException( e );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, null, inquiries );
      }

      // This is called after the inquiry result and connection are closed, and the chunk method
      // opens its own connection.
      return getChunkedPreFilledTickets( context, ordersForTyp, sorting, afterTicketId, numberOfTickets );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ArrayList<Ticket> getDispatcherTicketsSync( ContextType context, GroupingParameter grouping, Sorting sorting, int numberOfTickets, Map<Integer, Integer> knownTickets, int sessionId )
      throws ServerDataException
   {
      // get inquiries for current user
      ArrayList<Auftrag> ordersForTyp = getInquiriesForGroup( grouping, sessionId );

      return convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, ordersForTyp );
   }

   /**
    * Gets the inquiries for group from the specified grouping.
    * @param grouping the grouping specification.
    * @param sessionId the session identifier.
    * @return the requested inquiries as auftrag objects.
    * @throws ServerDataException if something goes wrong.
    */
   private ArrayList<Auftrag> getInquiriesForGroup( GroupingParameter grouping, int sessionId ) throws ServerDataException
   {
      //only collect inquiries, if user is dispatcher
      UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentAccount == null )
      {
         throw new ServerDataException( new IllegalArgumentException( "No user is logged in." ) );
      }
      if( !SystemPermissionChecker.hasAnyPermission( currentAccount, new Permission[] { HdPermissions.DISPATCHER } ) )
      {
         // This throws, unlike getDispatcherTickets, which returns null for non-dispatchers.
         throw new ServerDataException( new IllegalArgumentException( "The user is not a dispatcher." ) );
      }

      ArrayList<Auftrag> ordersForTyp = new ArrayList<>();

      Connection con = null;
      ResultSet inquiries = null;
      PreparedStatement pst = null;
      try
      {
         OpenOrderController ooc = ServerUtilities.getOpenOrderController();

         //req rs
         inquiries = ServerUtilities.conti.getOffene( HDUsersAndGroups.getUserID( currentAccount ), sessionId );

         con = connectionFactory.getConnection();

         pst = con.prepareStatement( "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID" );
         while( inquiries.next() )
         {
            //location field
            if( grouping.getFirstGroupValue() != null && !grouping.getFirstGroupValue().equals( "-1" ) )
            {
               Integer locationId = (Integer)inquiries.getObject( 4 );
               if( locationId == null || !grouping.getFirstGroupValue().equals( locationId.toString() ) )
               {
                  continue;
               }
            }

            //get data of inquiry
            int aufId = ((Integer)inquiries.getObject( 2 )).intValue();
            int version = ((Integer)inquiries.getObject( 12 )).intValue();

            pst.setInt( 1, aufId );
            // try-with-resources closes each row's result set before the next inquiry reuses the
            // statement.
            try( ResultSet rs = pst.executeQuery() )
            {
               rs.next();
               int status = rs.getInt( "Status" );
               srv.controller.ticket.attributes.User user = new srv.controller.ticket.attributes.User( HDUsersAndGroups.getUserAccount( rs.getInt( "UsrID" ) ) );
               Resource resource = ooc.getResource( rs.getInt( "ResID" ) );
               Priority priority = ooc.getPriority( rs.getInt( "PriID" ) );
               String category = rs.getString( "Betreff" );
               Category categoryObj = new Category( category != null ? category : "" );
               Classification classification = ooc.getClassification( rs.getInt( "KlaID" ) );
               Itil itilType = ooc.getItilType( rs.getInt( "ItiID" ) );
               String subject = rs.getString( "DerBetreff" );
               LastEditor lastEditor = new LastEditor( 0, "" );
               java.sql.Timestamp lastChange = rs.getTimestamp( "BearbeitungsDatum" );
               java.sql.Timestamp deadline = rs.getTimestamp( "DeadlineZeit" );
               String inAccount = rs.getString( "EmailEingang" );
               // Unlike in getDispatcherTickets, no controller is passed to the Auftrag.
               Auftrag auftrag = new Auftrag( null, aufId, status, user, resource, priority, categoryObj, classification, itilType, null, version, subject, lastEditor, lastChange, deadline, inAccount, false );
               //add data
               ordersForTyp.add( auftrag );
            }
         }
      }
      catch( SQLException e )
      {
         throw new ServerDataException( e );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, inquiries );
      }
      return ordersForTyp;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ArrayList<Ticket> getUserTicketsSync( ContextType context, UserAccount user, GroupingParameter grouping, Sorting sorting, int numberOfTickets, Map<Integer, Integer> knownTickets )
      throws ServerDataException
   {
      Connection con = null;
      PreparedStatement pst = null;
      ResultSet rs = null;

      ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
      try
      {

         con = connectionFactory.getConnection();

         // Only the given user's tickets with status above -200 are read, and only those outside a
         // workflow or heading their own workflow (WFID equals AufID). They come newest AufID
         // first.
         pst = con.prepareStatement( "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.Betreff, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblBuendel.*, tblUser.Nachname FROM tblAuftraege, tblBuendel, tblUser WHERE tblAuftraege.UsrID = ? AND tblBuendel.Status>-200 AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) AND tblUser.UsrID = tblAuftraege.UsrID AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY AufID DESC" );

         int usrId = HDUsersAndGroups.getUserID( user );
         pst.setInt( 1, usrId );
         rs = pst.executeQuery();
         while( rs.next() )
         {
            auftraege.add( getAuftragForRS( rs, sorting, con, usrId ) );
         }

      }
      catch( SQLException ex )
      {
         throw new ServerDataException( ex );
      }
      finally
      {
         ServerDataConnectorImpl.closeAll( con, pst, rs );
      }

      // Conversion runs after the connection is closed, so it works only on the collected Auftrag
      // objects.
      ArrayList<Ticket> tickets = convertAndFillAuftragToTicket( context, sorting, numberOfTickets, knownTickets, auftraege );
      return tickets;
   }

}
