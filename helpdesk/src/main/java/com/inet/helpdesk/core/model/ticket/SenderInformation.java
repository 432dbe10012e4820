package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;

/**
 * This class holds the sender values for a ticket.
 *
 */
@JsonData
public class SenderInformation
{

    /** The available senders. */
    private ArrayList<User> senders;

    /** The preferred sender. */
    private User preferredSender;


    /**
     * the senders to set
     *
     * @param senders
     */
    public void setSenders( ArrayList<User> senders )
    {
        // The list is kept by reference, so later changes by the caller are visible through
        // getSenders.
        this.senders = senders;
    }

    /**
     * Gets the value of {@link #senders}.
     *
     * @return the senders
     */
    public ArrayList<User> getSenders()
    {
        // Null until setSenders is called.
        return senders;
    }

    /**
     * Sets the value of {@link #preferredSender}.
     *
     * @param preferredSender new value of preferredSender.
     */
    public void setPreferredSender( User preferredSender )
    {
        // The preferred sender is not checked against the list of senders.
        this.preferredSender = preferredSender;
    }

    /**
     * Gets the value of {@link #preferredSender}.
     *
     * @return preferredSender values
     */
    public User getPreferredSender()
    {
        return preferredSender;
    }

}
