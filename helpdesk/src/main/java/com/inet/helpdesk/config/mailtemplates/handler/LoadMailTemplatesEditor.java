/*
 * Serves the editor's load request for one mail template. It reads the stored template for the
 * requested name, set and language. It builds a description from the plugin template registered
 * under that name, or marks the template custom when none is found. Display names are resolved for
 * the target set and language, with "default" localized. Plain text is split into subject and body
 * and converted to light HTML; for templates that are not sub templates, the HTML is inlined and
 * its subject is taken from the title element. The response also carries the generated flag and
 * the default ticket font.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorResponse;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Expects a mail template's name and a set name and returns the description as well as the data (text + html)
 * of that mail template.
 * 
 *
 */
public class LoadMailTemplatesEditor
    extends ServiceMethod<LoadMailTemplatesEditorRequest, LoadMailTemplatesEditorResponse>
{
    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadmailtemplateseditor";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadMailTemplatesEditorResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                                   LoadMailTemplatesEditorRequest payload ) throws IOException
    {
        // The template is read from the requested set and language; the target set and language
        // below only label the description.
        MailTemplateData template = MailTemplatesManager.getTemplate( payload.getName(), payload.getSet(), payload.getLang() );

        var description = new MailTemplateDescription( payload.getName() );

        MailTemplate defaultTemplate = null;
        // An IllegalStateException from the lookup is swallowed and leaves defaultTemplate null,
        // so that case is treated like a template with no plugin counterpart.
        try
        {
            defaultTemplate =
                ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, payload.getName(),
                                                                           false );
        }
        catch( IllegalStateException e )
        {/* ignore */}
        if( defaultTemplate != null )
        {
            description.setSubTemplate( defaultTemplate.isSubTemplate() );
            description.setDescription( defaultTemplate.getDescription() );
        }
        else
        {
            // With no registered plugin template, isSubTemplate stays at its initial value, so a
            // custom template takes the non-sub-template path below.
            description.setCustom( true );
        }

        description.setSet( payload.getTargetSet() );
        // Only the literal "default" gets the localized label; any other set name is shown as is.
        if( payload.getTargetSet().equals( "default" ) )
        {
            description.setSetDisplayName( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.maileditsettings.default" ) );
        }
        else
        {
            description.setSetDisplayName( payload.getTargetSet() );
        }

        description.setLang( payload.getTargetLang() );
        if( payload.getTargetLang().equals( "default" ) )
        {
            description.setLangDisplayName( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.maileditsettings.default" ) );
        }
        else
        {
            // Looks up a localized language name among the additional languages; an unknown key
            // falls back to the raw key.
            List<LocalizedKey> additionalLanguages = LanguageUtils.getAdditionalLanguages( Set.of() );
            Optional<LocalizedKey> findFirst =
                additionalLanguages.stream().filter( a -> a.getKey().equals( payload.getTargetLang() ) ).findFirst();
            if( findFirst.isPresent() )
            {
                description.setLangDisplayName( findFirst.get().getDisplayName() );
            }
            else
            {
                description.setLangDisplayName( payload.getTargetLang() );
            }
        }

        // These flags only report which parts the stored template has, before any splitting or
        // conversion.
        description.setHtml( template.getHtmlData() != null );
        description.setPlaintext( template.getTextData() != null );

        LoadMailTemplatesEditorResponse mailTemplatesResponse = new LoadMailTemplatesEditorResponse( description );
        // Subjects start empty, so the client receives an empty string whenever no subject is
        // found.
        mailTemplatesResponse.setTextSubject( "" );
        mailTemplatesResponse.setHtmlSubject( "" );

        String textData = template.getTextData();
        // Sub templates keep their HTML unchanged and never report a subject.
        if( description.isSubTemplate() )
        {
            mailTemplatesResponse.setHtmlData( template.getHtmlData() );
            if( textData != null )
            {
                String[] splitText = MailTemplatesHelper.splitText( textData );
                // With two parts, an empty first part shows only the body; a non-empty first part
                // keeps the full original text in the body.
                if( splitText.length == 2 )
                {
                    // without a subject line only the body is shown, otherwise the whole text
                    String plainText = StringFunctions.isEmpty( splitText[0] ) ? splitText[1] : textData;
                    mailTemplatesResponse.setTextData( MailTemplatesManager.getLightHtmlFromPlainText( plainText ) );
                }
                else
                {
                    // Any other part count is rejoined with no separator and shown as the body.
                    mailTemplatesResponse.setTextData( MailTemplatesManager.getLightHtmlFromPlainText( String.join( "", splitText ) ) );
                }
            }
        }
        else
        {
            if( textData != null )
            {
                String[] splitText = MailTemplatesHelper.splitText( textData );
                // An empty first part or a part count other than two means there is no usable
                // subject, so all parts are rejoined as the body.
                if( StringFunctions.isEmpty( splitText[0] ) || splitText.length != 2 )
                {
                    mailTemplatesResponse.setTextData( MailTemplatesManager.getLightHtmlFromPlainText( String.join( "", splitText ) ) );
                }
                else if( splitText.length == 2 )
                {
                    // With exactly two parts and a non-empty first part, that part becomes the
                    // subject and only the second part is converted.
                    mailTemplatesResponse.setTextSubject( splitText[0] );
                    mailTemplatesResponse.setTextData( MailTemplatesManager.getLightHtmlFromPlainText( splitText[1] ) );
                }
            }
            if( template.getHtmlData() != null )
            {
                mailTemplatesResponse.setHtmlData( MailTemplatesManager.getInlinedHtml( template.getHtmlData() ) );
                // The tags are searched in a lower-cased copy so that "<TITLE>" also matches; the
                // indices are then applied to the original string.
                String lowerCase = template.getHtmlData().toLowerCase();
                int start = lowerCase.indexOf( "<title>" );
                int end = lowerCase.indexOf( "</title>" );
                if( start > 0 && end > 0 && end > start )
                {
                    // start + 7 skips the seven characters of "<title>". For "<html><title>A &amp;
                    // B</title>", the substring is "A &amp; B", which is then passed through
                    // decodeHTML.
                    mailTemplatesResponse.setHtmlSubject( StringFunctions.decodeHTML( template.getHtmlData().substring( start + 7, end ) ) );
                }
            }
        }

        mailTemplatesResponse.setIsGenerated( template.isTextGenerated() );

        Font defaultFont = TicketTextFunctions.getDefaultFont();
        mailTemplatesResponse.setDefaultFontName( defaultFont.getFamily() );
        // The size is sent as a CSS-style string; for example, a 10-point font becomes "10pt".
        mailTemplatesResponse.setDefaultFontSize( defaultFont.getSize() + "pt" );
        return mailTemplatesResponse;
    }

    private String cleanAndTrim( String str )
    {
        String[] split = str.split( "\n" );
        for( int i = 0; i < split.length; i++ )
        {
            split[i] = split[i].trim();
        }
        return String.join( "\n", split );
    }

}
