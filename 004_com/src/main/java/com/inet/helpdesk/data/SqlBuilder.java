package com.inet.helpdesk.data;

import com.inet.helpdesk.shared.util.SqlUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Builds the where condition of the server search (the "MetaTreeSearch" command). The searcher
 * appends the condition behind "WHERE tblAuftraege.BunID = tblBuendel.BunID", joins tblUser when the
 * condition names it, and passes the values inline, so the condition holds them as SQL literals:
 * numbers as parsed ints, text escaped for the database type.
 * <p>
 * Conditions that the search text may match besides the text index (e-mail address, last name,
 * ticket ids) form a leading "OR ... )" group: the searcher opens its parenthesis before it. All
 * other criteria follow as "AND ..." fragments.
 */
public class SqlBuilder {

    private final SqlUtilities sqlUtilities;

    private final int[] requestedResources;

    /**
     * @param dbType the database type, such as ServerUtilities.HD_db_Typ
     * @param requestedResources the resources of the searching user, null for all resources
     */
    public SqlBuilder( int dbType, int[] requestedResources ) {
        this.sqlUtilities = new SqlUtilities( dbType );
        this.requestedResources = requestedResources;
    }

    /**
     * Appends the where condition for the given criteria to buf. An int criterion below 0 and a
     * null or empty text criterion mean "any". The condition is never empty: it always keeps to
     * tickets with a status above 99.
     *
     * @param searchIn bits of the text index fields to search (8 and up: ticket fields 1-7, special field)
     * @param itilID the ITIL type, -1 for any
     * @param category the category (tblAuftraege.Betreff) pattern, null for any
     * @param priorityID the priority, -1 for any
     * @param specialField the special field pattern, null for any
     * @param buf receives the condition
     * @param searchText the search text, '*' as wildcard
     * @param searchInRequest search the text in the request (bit 1)
     * @param searchInSubject search the text in the subject (bit 2)
     * @param searchInComment search the text in the steps (bit 4)
     * @param searchInEmailAddress match the text against the user's e-mail address
     * @param searchInNachname match the text against the user's last name
     * @param searchInTicketID match a text of ticket ids such as "12, 15-20" against the ticket id
     * @param ticketOwnerId the ticket owner, -1 for any
     * @param statusID the status, 0 or below for any (inquiries with status 0 are never searched)
     * @param classificationID the classification, -1 for any
     * @param from the first day of editing or request, null for open
     * @param to the last day of editing or request, null for open
     * @param groupIds the owners' user groups, null or empty for any
     * @return searchIn together with the bits of the selected text fields
     */
    public int buildSql( int searchIn, int itilID, String category, int priorityID, String specialField, StringBuilder buf,
                         String searchText, boolean searchInRequest, boolean searchInSubject, boolean searchInComment,
                         boolean searchInEmailAddress, boolean searchInNachname, boolean searchInTicketID,
                         int ticketOwnerId, int statusID, int classificationID, Date from, Date to, int[] groupIds ) {
        if( searchInRequest ) {
            searchIn |= 1;
        }
        if( searchInSubject ) {
            searchIn |= 2;
        }
        if( searchInComment ) {
            searchIn |= 4;
        }
        String text = searchText == null ? "" : searchText.trim();

        // the alternatives to the text index: "OR a OR b) "
        StringBuilder or = new StringBuilder();
        if( text.length() > 0 ) {
            if( searchInEmailAddress ) {
                or.append( "OR " );
                sqlUtilities.addLike( or, "tblUser.Email", '*' + text + '*', false );
            }
            if( searchInNachname ) {
                or.append( "OR " );
                sqlUtilities.addLike( or, "tblUser.Nachname", '*' + text + '*', false );
            }
            if( searchInTicketID ) {
                String ids = getTicketIdCondition( text );
                if( ids != null ) {
                    or.append( "OR " ).append( ids ).append( ' ' );
                }
            }
        }
        if( or.length() > 0 ) {
            buf.append( or ).append( ") " );
        }

        buf.append( "AND tblBuendel.Status > 99 " );
        if( statusID > 0 ) {
            buf.append( "AND tblBuendel.Status = " ).append( statusID ).append( ' ' );
        }
        if( ticketOwnerId > -1 ) {
            buf.append( "AND tblAuftraege.UsrID = " ).append( ticketOwnerId ).append( ' ' );
        }
        boolean hasGroups = groupIds != null && groupIds.length > 0;
        if( hasGroups ) {
            appendIn( buf.append( "AND (" ), "tblUser.BgrID", groupIds ).append( ") " );
        }
        if( classificationID > -1 ) {
            buf.append( "AND tblAuftraege.KlaID = " ).append( classificationID ).append( ' ' );
        }
        if( itilID > -1 ) {
            buf.append( "AND tblAuftraege.ItiID = " ).append( itilID ).append( ' ' );
        }
        if( priorityID > -1 ) {
            buf.append( "AND tblAuftraege.PriID = " ).append( priorityID ).append( ' ' );
        }
        if( category != null && category.trim().length() > 0 ) {
            sqlUtilities.addLike( buf.append( "AND " ), "tblAuftraege.Betreff", category.trim(), false );
        }
        if( specialField != null && specialField.trim().length() > 0 ) {
            sqlUtilities.addLike( buf.append( "AND " ), "tblAuftraege.spezFeld", specialField.trim(), false );
        }

        // Searches of an owner or of user groups are end user searches; the others keep to the
        // searching supporter's resources. Tickets without a valid resource stay for the visibility
        // check that reads the results.
        if( requestedResources != null && ticketOwnerId < 0 && !hasGroups ) {
            buf.append( "AND (tblAuftraege.ResID IS NULL OR tblAuftraege.ResID NOT IN (SELECT ResID FROM tblRessourcen WHERE geloescht = 0)" );
            if( requestedResources.length > 0 ) {
                appendIn( buf.append( " OR " ), "tblAuftraege.ResID", requestedResources );
            }
            buf.append( ") " );
        }

        // The end day counts in full, so the range ends before the following day.
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
        String start = from == null ? null : "{d '" + df.format( from ) + "'}";
        String end = to == null ? null : "{d '" + df.format( new Date( to.getTime() + 24 * 60 * 60 * 1000L ) ) + "'}";
        if( start != null || end != null ) {
            buf.append( "AND (" ).append( getDateRange( "tblBuendel.BearbeitungsDatum", start, end ) ).append( " OR " );
            buf.append( getDateRange( "tblBuendel.AnfrageDatum", start, end ) ).append( ") " );
        }
        return searchIn;
    }

    /**
     * Appends "column IN(...)" for the ids; where the database limits the list length (Oracle),
     * the chunks are joined with OR.
     */
    private StringBuilder appendIn( StringBuilder buf, String column, int[] ids ) {
        List<String> inSql = sqlUtilities.getInSQL( ids );
        for( int i = 0; i < inSql.size(); i++ ) {
            if( i > 0 ) {
                buf.append( " OR " );
            }
            buf.append( column ).append( inSql.get( i ) );
        }
        return buf;
    }

    private static String getDateRange( String column, String start, String end ) {
        if( start == null ) {
            return column + " < " + end;
        }
        if( end == null ) {
            return column + " >= " + start;
        }
        return "(" + column + " >= " + start + " AND " + column + " < " + end + ")";
    }

    /**
     * Reads a text of ticket ids separated by commas or spaces, each id alone or as a range "a-b".
     *
     * @return the condition in parentheses, or null if the text is no such list
     */
    private static String getTicketIdCondition( String text ) {
        if( !text.matches( "[0-9]+(-[0-9]+)?([ ,]+[0-9]+(-[0-9]+)?)*" ) ) {
            return null;
        }
        StringBuilder single = new StringBuilder();
        StringBuilder ranges = new StringBuilder();
        try {
            for( String part : text.split( "[ ,]+" ) ) {
                int dash = part.indexOf( '-' );
                if( dash < 0 ) {
                    single.append( single.length() > 0 ? "," : "" ).append( Integer.parseInt( part ) );
                } else {
                    ranges.append( " OR (tblAuftraege.AufID >= " ).append( Integer.parseInt( part.substring( 0, dash ) ) );
                    ranges.append( " AND tblAuftraege.AufID <= " ).append( Integer.parseInt( part.substring( dash + 1 ) ) ).append( ')' );
                }
            }
        } catch( NumberFormatException e ) {
            return null; // an id beyond the int range matches no ticket
        }
        String condition = single.length() > 0 ? "tblAuftraege.AufID IN(" + single + ")" + ranges : ranges.substring( 4 );
        return "(" + condition + ")";
    }
}
