package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Contains the data for the frontend to choose recipients.
 */
@JsonData
public class RecipientsCombined
{
  private Sender sender;

  private boolean customSenderAllowed;

  private ArrayList<EmailUser> to;

  private ArrayList<EmailUser> cc;

  private ArrayList<EmailUser> bcc;

  @SuppressWarnings("unused")
  private RecipientsCombined()
  {
    // needed for json output
  }

  public RecipientsCombined( Sender sender, boolean customSenderAllowed, ArrayList<EmailUser> to,
                             ArrayList<EmailUser> cc, ArrayList<EmailUser> bcc )
  {
    this.sender = sender;
    this.customSenderAllowed = customSenderAllowed;
    this.to = to;
    this.cc = cc;
    this.bcc = bcc;
  }

  /**
   * @return the sender
   */
  public Sender getSender()
  {
    return sender;
  }

  /**
   * @return the customSenderAllowed
   */
  public boolean isCustomSenderAllowed()
  {
    return customSenderAllowed;
  }

  /**
   * @return the to
   */
  public ArrayList<EmailUser> getRecipients()
  {
    return to;
  }

  /**
   * @return the cc
   */
  public ArrayList<EmailUser> getCC()
  {
    return cc;
  }

  /**
   * @return the bcc
   */
  public ArrayList<EmailUser> getBCC()
  {
    return bcc;
  }
}
