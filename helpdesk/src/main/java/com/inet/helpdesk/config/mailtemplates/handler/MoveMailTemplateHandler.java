/*
 * Copies or renames a mail template from a source name, set and language to a target name, set and
 * language. The target name is validated first, then the target is looked up, and the copy goes
 * ahead only when that lookup holds neither HTML nor text content; otherwise the request fails
 * with a client message. A rename is a copy followed by deleting the source.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.MoveMailTemplateRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler for renaming or copying Mail Templates
 */
@SuppressWarnings("javadoc")
public class MoveMailTemplateHandler extends ServiceMethod<MoveMailTemplateRequest, Void>
{

  @Override
  public String getMethodName()
  {
    return "mailtemplates.movemailtemplate";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, MoveMailTemplateRequest payload )
      throws IOException
  {
    String targetSet = payload.getTargetSet();
    String targetLang = payload.getTargetLang();
    String targetName = payload.getTargetName();

    // Any character that is not a letter or digit, other than hyphen, comma, underscore,
    // parentheses and space, raises a ClientMessageException before anything is read or written.
    MailTemplatesHelper.checkInvalidName( targetName );

    MailTemplateData checkTemplate = MailTemplatesManager.getTemplate( targetName, targetSet, targetLang );
    // The target counts as free only when both its HTML and its text data are null, so a template
    // holding just one of the two formats still blocks the move.
    if( checkTemplate.getHtmlData() == null && checkTemplate.getTextData() == null )
    {
      MailTemplateData template = MailTemplatesManager.getTemplate( payload.getSourceName(),
                                                                    payload.getSourceSet(),
                                                                    payload.getSourceLang() );

      // The loaded source data object is retargeted in place, so saving it writes the content
      // under the target name, set and language.
      template.setSet( targetSet );
      template.setLang( targetLang );
      template.setName( targetName );

      MailTemplatesManager.createOrUpdateTemplate( template );

      // Deletion comes after the save, so if the save throws, the source is never removed.
      if( payload.isDeleteSource() )
        MailTemplatesManager.deleteTemplates( payload.getSourceName(), payload.getSourceSet(), payload.getSourceLang() );
    }
    else
    {
      throw new ClientMessageException( HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates.templateexists" ) );
    }

    return null;
  }

}
