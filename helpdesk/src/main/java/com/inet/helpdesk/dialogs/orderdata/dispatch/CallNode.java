package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import java.sql.Timestamp;

/**
 * Node for the call tree.
 */
public class CallNode {

    /**
     * Stays 0 until setVersion is called.
     */
    private int version;

    private UserModel user;

    private final int ticket;

    /**
     * -1 means no session holds the lock; CallsTreeCellRenderer compares against -1 to pick the
     * locked-call icons.
     */
    private int lockerSession = -1;

    private String locker = null;

    private boolean newUnsavedCall;

    private boolean attachments = false;

    private boolean liveSupport = false;

    /**
     * Must not be null, because toString dereferences it without a check.
     */
    private final FormatTableCellRenderer dateRenderer;

    private Timestamp inquiryDate;

    /**
     * Constructs a CallNode.
     *
     * @param ticket
     *            the ticketId
     * @param user
     *            the user, can be null
     * @param newUnsafedCall
     *            true if the call is new and not stored, else false
     * @param dateRenderer
     *            the dateRenderer
     */
    public CallNode( int ticket, UserModel user, boolean newUnsafedCall, FormatTableCellRenderer dateRenderer )
    {
        this.ticket = ticket;
        this.dateRenderer = dateRenderer;
        this.user = user;
        this.newUnsavedCall = newUnsafedCall;
    }

    /**
     * Sets the user.
     *
     * @param user
     *            the user.
     */
    public void setUser( UserModel user )
    {
        this.user = user;
    }

    /**
     * Gets the user of the call.
     *
     * @return the user
     */
    public UserModel getUser()
    {
        return user;
    }

    /**
     * gets the ticketId
     *
     * @return the ticketId
     */
    public int getTicketId()
    {
        return ticket;
    }

    /**
     * Gets the call version in the database.
     *
     * @return the Version.
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Sets the version.
     *
     * @param version
     *            the version.
     */
    public void setVersion( int version )
    {
        this.version = version;
    }

    /**
     * Gets the locker name.
     *
     * @return the locker name.
     */
    public String getLockerName()
    {
        return locker;
    }

    /**
     * Gets the locker session.
     *
     * @return the locker session
     */
    public int getLockerSession()
    {
        return lockerSession;
    }

    /**
     * Sets the locker session and name.
     *
     * @param lockerSession
     *            the locker session.
     * @param locker
     *            the locker name.
     */
    public void setLocker( int lockerSession, String locker )
    {
        this.lockerSession = lockerSession;
        this.locker = locker;
    }

    /**
     * True if the ticket is new.
     *
     * @return true if the ticket is new.
     */
    public boolean isNewUnsavedCall()
    {
        return newUnsavedCall;
    }

    /**
     * Sets if the call is a new call.
     *
     * @param newUnsavedCall
     *            true for a new unsaved call.
     */
    public void setNewUnsavedCall( boolean newUnsavedCall )
    {
        this.newUnsavedCall = newUnsavedCall;
    }

    /**
     * True if the call has attachments.
     *
     * @return true if the ticket has attachments.
     */
    public boolean hasAttachments()
    {
        return attachments;
    }

    /**
     * Checks if this is a live support ticket
     *
     * @return true if it is
     */
    public boolean isLiveSupport()
    {
        return liveSupport;
    }

    /**
     * Sets if this refers to a live support ticket
     *
     * @param liveSupport
     *            true if it is
     */
    public void setLiveSupport( boolean liveSupport )
    {
        this.liveSupport = liveSupport;
    }

    /**
     * Sets if the call has attachments.
     *
     * @param attachments
     *            true for ticket with attachments.
     */
    public void setAttachments( boolean attachments )
    {
        this.attachments = attachments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // A null user gives an empty name, so the label then shows only the date in parentheses.
        String displayName = user == null ? "" : UtilityFunctions.getDisplayNameFor( user.getUsername(),
                user.getSurname(), user.getFirstname() );

        // The case-insensitive check catches names that Swing would render as HTML. The whole
        // name, prefix included, goes through convertNonHtmlSigns, and a new "<html>" prefix is
        // put in front.
        if( displayName.toLowerCase().startsWith( "<html>" ) )
        {
            final StringBuilder buf = new StringBuilder();
            UtilFunctions.convertNonHtmlSigns( displayName, buf );
            displayName = "<html>" + buf.toString();
        }
        // inquiryDate can be null if setInquiryDate was never called; it is passed to the renderer
        // unchanged.
        return displayName + "  (" + dateRenderer.getFormatedValue( inquiryDate ) + ')';
    }

    public Timestamp getInquiryDate()
    {
        return inquiryDate;
    }

    public void setInquiryDate( Timestamp inquiryDate )
    {
        this.inquiryDate = inquiryDate;
    }

}
