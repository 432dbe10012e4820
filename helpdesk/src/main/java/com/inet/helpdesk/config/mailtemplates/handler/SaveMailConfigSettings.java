/*
 * Writes the mail settings form into a configuration and persists it: the sub-template order, the
 * mail format, whether automatic mails go to the originator, and the template set for automatic
 * mails.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.data.MailConfigSettingsData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

/**
 * Endpoint for saving mail configuration settings.
 */
@SuppressWarnings("javadoc")
public class SaveMailConfigSettings extends ServiceMethod<MailConfigSettingsData, Void>
{

  @Override
  public String getMethodName()
  {
    return "mailtemplates.savemailconfigsettings";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, MailConfigSettingsData payload )
      throws IOException
  {
    ConfigurationManager man = ConfigurationManager.getInstance();
    Configuration config = man.getCurrent();
    // When a recovery configuration is named, the values go into that configuration instead of the
    // current one.
    if( ConfigurationManager.getRecoveryConfiguration() != null )
    {
      config = man.get( ConfigurationManager.getRecoveryConfiguration() );
    }
    config.put( HDConfigKeys.SUBTEMPLATE_ORDER, payload.getOrder() );
    config.put( HDConfigKeys.MAIL_FORMAT, payload.getFormat() );
    config.put( HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR, payload.getToorginator() );
    config.put( HDConfigKeys.AUTOMAIL_TEMPLATE_SET, payload.getSet() );
    try
    {
      // The preceding puts are persisted only by this flush; a BackingStoreException from the
      // store is passed back to the client as a ClientMessageException with its localized message.
      config.flush();
    }
    catch( BackingStoreException e )
    {
      throw new ClientMessageException( e.getLocalizedMessage() );
    }
    return null;
  }

}
