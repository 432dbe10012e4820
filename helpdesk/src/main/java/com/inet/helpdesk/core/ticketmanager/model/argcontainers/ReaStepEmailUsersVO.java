/*
 * Holds the sender and the To, CC and BCC recipients of a reaStep email. The constructor copies
 * each list into an unmodifiable list, so later changes to the caller's lists do not show here,
 * and the getters return read-only lists. The sender may be null, but the three recipient lists
 * may not.
 */
package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * VO of email participants for a reaStep
 */
public class ReaStepEmailUsersVO {

    private final EmailUserVO sender;
    private final List<EmailUserVO> to;
    private final List<EmailUserVO> cc;
    private final List<EmailUserVO> bcc;

    public ReaStepEmailUsersVO( @Nullable EmailUserVO sender, List<EmailUserVO> to, List<EmailUserVO> cc, List<EmailUserVO> bcc )
    {
        // The recipient lists must be non-null but may be empty; a null list fails with
        // IllegalArgumentException before any field is set.
        if( to == null ) {
            throw new IllegalArgumentException( "list with data of email receivers must not be null" );
        }
        if( cc == null ) {
            throw new IllegalArgumentException( "list with data of email CC receivers must not be null" );
        }
        if( bcc == null ) {
            throw new IllegalArgumentException( "list with data of email BCC receivers must not be null" );
        }
        this.sender = sender;
        // The copy is shallow: the list is new, but the EmailUserVO elements are the caller's own
        // objects. Any attempt to modify the returned lists throws UnsupportedOperationException.
        this.to = Collections.unmodifiableList( new ArrayList<>( to ) );
        this.cc = Collections.unmodifiableList( new ArrayList<>( cc ) );
        this.bcc = Collections.unmodifiableList( new ArrayList<>( bcc ) );
    }

    /**
     *
     * @return VO for sender, or <code>null</code> if no sender data was given.
     */
    public @Nullable EmailUserVO getSender()
    {
        return sender;
    }

    public List<EmailUserVO> getTo()
    {
        return to;
    }

    public List<EmailUserVO> getCc()
    {
        return cc;
    }

    public List<EmailUserVO> getBcc()
    {
        return bcc;
    }

}
