/*
 * Saves the mail template editor form. It validates the name, loads the stored template data for
 * the name, set and language, checks the subjects, rebuilds only the HTML and text parts that the
 * request marks as changed, and writes the result back. A sub-template flag from a registered
 * MailTemplate instance decides whether subjects are required and whether the HTML is wrapped in a
 * full document.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.SaveMailTemplatesEditorRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler for saving a mail template editor form
 */
@SuppressWarnings("javadoc")
public class SaveMailTemplatesEditor extends ServiceMethod<SaveMailTemplatesEditorRequest, Void>
{

  @Override
  public String getMethodName()
  {
    return "mailtemplates.savemailtemplateseditor";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, SaveMailTemplatesEditorRequest payload )
      throws IOException
  {
    MailTemplatesHelper.checkInvalidName( payload.getName() );

    String htmlData = payload.getHtmlData();
    String htmlSubject = payload.getHtmlSubject();
    String textData = payload.getTextData();
    String textSubject = payload.getTextSubject();
    boolean textIsGenerated = payload.isTextGenerated();

    // Stored data is loaded first so that a part not marked as changed keeps its existing content
    // when the object is saved again.
    MailTemplateData mailTemplateData =
        MailTemplatesManager.getTemplate( payload.getName(), payload.getSet(), payload.getLang() );

    mailTemplateData.setTextGenerated( textIsGenerated );

    boolean isSubTemplate = false;
    MailTemplate mailTemplate = null;
    // If the lookup throws IllegalStateException, it is ignored and isSubTemplate stays false, so
    // the name is handled as a full mail that needs subjects.
    try
    {
      mailTemplate = ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class,
                                                                                payload.getName(),
                                                                                false );
      isSubTemplate = mailTemplate.isSubTemplate();
    }
    catch( IllegalStateException e )
    {
      // If mailTemplate is null the template is not a default template.
    }

    // subtemplates are no HTML documents, hence title is not needed.
    if( !isSubTemplate )
    {
      // HTML content without an HTML subject is rejected, while empty HTML needs no subject.
      if( !StringFunctions.isEmpty( htmlData ) && StringFunctions.isEmpty( htmlSubject ) )
      {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates.emptyhtmlsubject" ) );
      }
      // A text subject is required only for hand-written text; generated text is exempt.
      if( !StringFunctions.isEmpty( textData ) && !textIsGenerated && StringFunctions.isEmpty( textSubject ) )
      {
        throw new ClientMessageException( HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates.emptytextsubject" ) );
      }
    }

    // An empty changed part clears the stored data to null instead of saving an empty document.
    if( payload.isHtmlChanged() )
    {
      if( StringFunctions.isEmpty( htmlData ) )
        mailTemplateData.setHtmlData( null );
      else
      {
        if( isSubTemplate )
        {
          mailTemplateData.setHtmlData( htmlData );
        }
        else
        {
          // The subject is HTML-encoded into the title, and the body markup from the editor is
          // inserted as given.
          StringBuilder builder = new StringBuilder();
          builder.append( "<html>\n" );
          builder.append( "   <head>\n" );
          if( !StringFunctions.isEmpty( htmlSubject ) )
          {
            builder.append( "       <title>" ).append( StringFunctions.encodeHTML( htmlSubject, false ) ).append( "</title>\n" );
          }
          builder.append( "   </head>\n" );
          builder.append( "   <body>\n" );
          builder.append( payload.getHtmlData() ).append( "\n" );
          builder.append( "   </body>\n" );
          builder.append( "</html>\n" );
          mailTemplateData.setHtmlData( builder.toString() );
        }
      }
    }

    if( payload.isTextChanged() )
    {
      if( StringFunctions.isEmpty( textData ) )
        mailTemplateData.setTextData( null );
      else
      {
        // Stored text is the subject line, a blank line, then the body, and sub-templates get an
        // empty first line. For example, subject "Hi" with a converted body "Text\n" is stored as
        // "Hi\n\nText".
        if( isSubTemplate || textSubject == null )
          textSubject = "";

        mailTemplateData.setTextData( textSubject + "\n\n"
                                      + optionalTrim( MailTemplatesManager.convertToPlainText( textData ) ) );
      }
    }

    MailTemplatesManager.createOrUpdateTemplate( mailTemplateData );

    return null;
  }

  /**
   * Removes exactly one trailing \n; any earlier \r or further newlines stay. The argument must
   * not be null.
   */
  private String optionalTrim( String str )
  {
    if( str.endsWith( "\n" ) )
    {
      return str.substring( 0, str.length() - 1 );
    }
    return str;
  }

}
