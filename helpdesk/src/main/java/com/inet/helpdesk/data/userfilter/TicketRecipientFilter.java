/*
 * Builds, from one ticket id, a set of the e-mail addresses found in the EmailIn, EmailAn and
 * EmailCC columns of that ticket's rows, then scores user accounts against it. The constructor
 * runs the query once and fills the set through addAddresses. score only reads the set afterwards,
 * so each instance holds a fixed snapshot. Both sides are lowercased, so matching ignores case.
 */
package com.inet.helpdesk.data.userfilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Accepts the users whose e-mail address is a sender or a recipient of an e-mail of a ticket.
 */
public class TicketRecipientFilter implements UserFilter {

    /**
     * The join goes through the ticket's BunID, so one ticket may yield several rows, and each row
     * is read for all three columns.
     */
    private static final String  SQL     = "SELECT EmailIn, EmailAn, EmailCC FROM tblRealisierung, tblBuendel, tblAuftraege"
                                                        + " WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.BunID = tblRealisierung.BunID";

    private static final Pattern ADDRESS = Pattern.compile( "[^\\s<>\"',;:()\\[\\]]+@[^\\s<>\"',;:()\\[\\]]+" );

    private final Set<String>    addresses = new HashSet<>();

    /**
     * Reads the addresses of the e-mails of the ticket.
     * @param ticketId the id of the ticket
     * @throws ServerDataException if the database fails
     */
    public TicketRecipientFilter( String ticketId ) throws ServerDataException {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        try( Connection con = connectionFactory.getConnection(); PreparedStatement pst = con.prepareStatement( SQL ) ) {
            // A non-numeric id throws NumberFormatException, which is wrapped below just like an
            // SQL error.
            pst.setInt( 1, Integer.parseInt( ticketId.trim() ) );
            try( ResultSet rs = pst.executeQuery() ) {
                while( rs.next() ) {
                    // Columns 1 to 3 are the three selected e-mail columns, and a null column is
                    // skipped by addAddresses.
                    for( int i = 1; i <= 3; i++ ) {
                        addAddresses( rs.getString( i ) );
                    }
                }
            }
        } catch( SQLException | NumberFormatException e ) {
            throw new ServerDataException( e );
        }
    }

    private void addAddresses( String text ) {
        if( text != null ) {
            Matcher matcher = ADDRESS.matcher( text );
            while( matcher.find() ) {
                addresses.add( matcher.group().toLowerCase( Locale.ROOT ) );
            }
        }
    }

    @Override
    public int score( UserAccount userAccount ) {
        String email = userAccount.getValue( UsersAndGroups.FIELD_EMAIL );
        return email != null && addresses.contains( email.trim().toLowerCase( Locale.ROOT ) ) ? 1 : 0;
    }
}
