/*
 * Creates a new ticket from the command parameters and announces it. executeUpdate first resolves
 * a priority when none is given, then builds the ticket through ServerUtilities.buildAuftrag and
 * refreshes the cached ticket view. It records a request entry when the dispatcher is also the
 * producer and the status is below 100, then tells listeners that the ticket was added and
 * changed. The call returns the new ticket id, while execute and executeQuery are rejected.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import srv.controller.ticket.attributes.User;

/**
 * JavaCommand to create a new ticket.
 */
public class NewOrderCommand extends AbstractJavaCommand
{

  /**
   * Create a new instance of this command.
   * 
   * @param con JDBC connection
   */
  public NewOrderCommand( Connection con )
  {
    super(con);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate() throws SQLException
  {

    //Parameter
    int session = getIntValueForKey( "hdsession", -1 );
    int usrId = getIntValueForKey( "UsrID", -1 );
    int resId = getIntValueForKey( "ResID", -1 );
    int dispId = getIntValueForKey( "DispID", 0 );
    int producerId = getIntValueForKey( "producer", -1 );
    int html = getIntValueForKey( "html", 0 );
    int status = getIntValueForKey( "Status", 0 );
    int priId = getIntValueForKey( "PriID", 0 );
    int itiId = getIntValueForKey( "ItiID", ServerUtilities.itiID_Standard );
    int klaId = getIntValueForKey( "KlaID", 0 );
    int reaId = getIntValueForKey( "AttachmentRef", 0 );

    User usr = new User( HDUsersAndGroups.getUserAccount( usrId ) );

    // A PriID of zero or less asks for an SLA priority: sla_Einstellung 1 looks it up by the
    // user's Gebaeude key and 2 by the user's Benutzergruppe key. Any other setting, or a lookup
    // result of zero or less, falls back to priID_Standard.
    if( priId <= 0 )
    {
      if( ServerUtilities.sla_Einstellung == 1 )
      {
        // einzelne Personen
        priId = ServerUtilities.getOpenOrderController().checkForSlaPrio( false, usr.getGebaeude().getKey() );
      }
      else if( ServerUtilities.sla_Einstellung == 2 )
      {
        // Personengruppe
        priId = ServerUtilities.getOpenOrderController().checkForSlaPrio( true,
                                                                          usr.getBenutzergruppe().getKey() );
      }
      if( priId <= 0 )
      {
        priId = ServerUtilities.priID_Standard;
      }
    }

    // The producer's id and display name are written as the creator fields of the ticket; the
    // display name is passed twice.
    User producer = new User( HDUsersAndGroups.getUserAccount( producerId ) );

    // get a new AUFID from tblAuftrag
    int aufid = ServerUtilities.buildAuftrag( getConnection(), usrId, dispId, resId, priId, klaId, itiId, html, //
        (String)get( "Kategorie" ), (String)get( "Betreff" ), (String)get( "Auftrag" ), (String)get( "spezFeld" ), //
        (String)get( "BunFeld1" ), (String)get( "BunFeld2" ), (String)get( "BunFeld3" ), (String)get( "BunFeld4" ), //
        new Timestamp( System.currentTimeMillis() ), Integer.valueOf( producer.getUsrID() ), //
        producer.getDisplayName(), producer.getDisplayName(), (String)get( "typString" ), status, reaId, //
        get( "DeadlineZeit" ), get( "SollZeit" ) );

    // aktualisierung der Sicht im Cache
    try
    {
      // A failure to refresh the view is only logged, so the ticket still counts as created and is
      // still announced.
      ServerPluginManager.getInstance().getSingleInstance(
                                                                                  TicketViewController.class )
                                                                                      .updateForTicket( aufid );
    }
    catch( ServerDataException e )
    {
      HDLogger.error( e );
    }

    // entry at tblStellungnahmen assign
    if( dispId == producerId && status < 100 )
    {
      // set entry at tblStellungnahmen
      ServerUtilities.conti.changeInRequest( aufid, status, dispId, session, 2 );
    }

    // Both the added and the changed events are sent for the new id.
    TicketDataChangeListener.sendTicketsAdded( Arrays.asList( new Integer[]{ aufid } ) );
    TicketDataChangeListener.sendTicketsChanged( Arrays.asList( new Integer[]{ aufid } ) );

    // The new ticket id is returned in place of a row count.
    return aufid;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute() throws SQLException
  {
    throw new SQLException( "not supported" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet executeQuery() throws SQLException
  {
    throw new SQLException( "not supported" );
  }
}
