package com.inet.helpdesk.core;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Listeners receive the recipient lists and the connection config before the addresses are
 * validated.
 */
public interface OpenEmailDialogListener
{

  /**
   * Called when an EmailDialog is opened.
   * 
   * @param to to field but before email addresses are validated
   * @param cc copy field but before email addresses are validated
   * @param bcc blind copy field but before email addresses are validated
   * @param config the current connection config
   */
  public void openingEmailDialog( ArrayList<String> to,
                                  ArrayList<String> cc,
                                  ArrayList<String> bcc,
                                  Properties config );
}
