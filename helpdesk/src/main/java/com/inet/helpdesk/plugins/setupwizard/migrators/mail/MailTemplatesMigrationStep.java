/*
 * Moves the old Templates storage folder to mailtemplates/default/default, renames four
 * subtemplate files, and rewrites every template there in the newer format. The step is pending
 * only while Templates exists and mailtemplates does not, and execute repeats that check before
 * moving anything, so it does nothing once the target exists. migrateTemplates loads each template
 * through MailTemplatesManager and turns <% %> placeholders into braces. It converts plain-text
 * parts through light HTML back to plain text, wraps the HTML of full templates in a new skeleton
 * with inlined CSS, and saves each result.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.mail;

import com.inet.helpdesk.config.mailtemplates.handler.MailTemplatesHelper;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.util.Collection;
import java.util.Map;

/**
 * Step for moving the mail template files to their new location and migrating them.
 */
public class MailTemplatesMigrationStep extends AutoSetupStep
{

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "MailTemplatesMigrationStep" );
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.mailtemplates.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    return Persistence.getInstance().resolve( "Templates" ).exists()
        && !Persistence.getInstance().resolve( "mailtemplates" ).exists();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority5822;
  }

  public InfoMessageGetter getExecutionMessage(  EmptyStepConfig config )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.mailtemplates.executionMessage" );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    PersistenceEntry templates = Persistence.getInstance().resolve( "Templates" );
    if( !templates.exists()
        || Persistence.getInstance().resolve( "mailtemplates" ).exists() )
    {
      return;
    }

    // Must run before the renames and migrateTemplates, because both read from the new locale
    // path.
    templates.moveTo( "/mailtemplates/default/default" );
    PersistenceEntry locale = Persistence.getInstance().resolve( "/mailtemplates/default/default" );
    // Each rename is skipped when its old file is missing, so an incomplete template set still
    // migrates.
    moveTemplateFile( locale, "subtemplate_html.txt", "subtemplate.html" );
    moveTemplateFile( locale, "subtemplate_text.txt", "subtemplate.txt" );
    moveTemplateFile( locale, "subtemplatelaststep_html.txt", "subtemplatelaststep.html" );
    moveTemplateFile( locale, "subtemplatelaststep_text.txt", "subtemplatelaststep.txt" );
    migrateTemplates();

  }

  /**
   * Migrate all Templates to the new HTML standard.
   */
  public static void migrateTemplates()
  {
    Collection<String> templateNames = MailTemplatesManager.listTemplatesNames( "default", "default" );
    for( String templateName : templateNames )
    {
      MailTemplateData mailTemplate = MailTemplatesManager.getTemplate( templateName, "default", "default" );
      // Templates that are listed but cannot be loaded are skipped without saving.
      if( mailTemplate == null )
      {
        continue;
      }
      boolean isSubTemplate = false;
      try
      {
        // Whether a template is a subtemplate comes from a plugin MailTemplate with the same name;
        // no match, or an IllegalStateException, makes it a full template.
        MailTemplate subMailTemplate = ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, mailTemplate.getName(), false );
        isSubTemplate = subMailTemplate != null ? subMailTemplate.isSubTemplate() : false;
      }
      catch( IllegalStateException e )
      {
        // ignore, treat as full template
      }

      if( isSubTemplate ) // subtemplate
      {
        if( mailTemplate.getTextData() != null )
        {
          // Subtemplate text goes from plain text to light HTML and back to plain text, then loses
          // one trailing newline; subtemplate HTML only gets the placeholder change.
          String textContent = mailTemplate.getTextData().replace( "<%", "{" ).replace( "%>", "}" );
          textContent = MailTemplatesManager.getLightHtmlFromPlainText( textContent );
          textContent = MailTemplatesManager.convertToPlainText( textContent );
          textContent = stripTrailingNewline( textContent );
          mailTemplate.setTextData( textContent );
        }
        if( mailTemplate.getHtmlData() != null )
        {
          String htmlContent = mailTemplate.getHtmlData().replace( "<%", "{" ).replace( "%>", "}" );
          mailTemplate.setHtmlData( htmlContent );
        }

      }
      else // full template
      {
        if( mailTemplate.getTextData() != null )
        {
          String textContent = mailTemplate.getTextData().replace( "<%", "{" ).replace( "%>", "}" );
          String[] textParts = MailTemplatesHelper.splitText( textContent );
          // When the first part is empty or there is only one part, the whole text is converted;
          // otherwise the first part is kept as it is, only the second part is converted, and the
          // two are joined with a newline.
          if( StringFunctions.isEmpty( textParts[0] ) || textParts.length <= 1 )
          {
            textContent = MailTemplatesManager.getLightHtmlFromPlainText( textContent );
            textContent = MailTemplatesManager.convertToPlainText( textContent );
            textContent = stripTrailingNewline( textContent );
            mailTemplate.setTextData( textContent );
          }
          else
          {
            String pwPart = textParts[1];
            pwPart = MailTemplatesManager.getLightHtmlFromPlainText( pwPart );
            pwPart = MailTemplatesManager.convertToPlainText( pwPart );
            pwPart = stripTrailingNewline( pwPart );
            String textBuffer = textParts[0] + "\n" + pwPart;
            mailTemplate.setTextData( textBuffer );
          }
        }
        if( mailTemplate.getHtmlData() != null )
        {
          String title = "";
          String htmlContent = mailTemplate.getHtmlData().replace( "<%", "{" ).replace( "%>", "}" );
          // HTML may hold the placeholders in escaped form, so &lt;% and %&gt; are turned into
          // braces as well.
          htmlContent = htmlContent.replace( "&lt;%", "{" );
          htmlContent = htmlContent.replace( "%&gt;", "}" );
          String htmlContentUpperCase = htmlContent.toLowerCase();
          int titleStart = htmlContentUpperCase.indexOf( "<title>" );
          int titleEnd = htmlContentUpperCase.indexOf( "</title>" );
          // Positions come from a lowercased copy so the tag matches in any case, and titleStart
          // must be above 0, so a title tag at the very start is not taken. The +7 skips the seven
          // characters of <title>; for example, in "x<title>Hi</title>" the start is 1, the text
          // runs from 8 to 10, and the result is "Hi".
          if( titleStart > 0 && titleEnd > 0 && titleEnd > titleStart )
          {
            title = htmlContent.substring( titleStart + 7, titleEnd );
            // The title is decoded here and encoded again when it is written into the new head, so
            // entities stay valid.
            title = StringFunctions.decodeHTML( title );
          }
          // now inline the css style
          String inlinedHtmlContent = MailTemplatesManager.getInlinedHtml( htmlContent );

          // Apart from the title, nothing from the old head is copied; the body holds the inlined
          // content followed by a newline.
          StringBuilder builder = new StringBuilder();
          builder.append( "<html>\n" );
          builder.append( "   <head>\n" );
          if( !StringFunctions.isEmpty( title ) )
          {
            builder.append( "       <title>" );
            builder.append( StringFunctions.encodeHTML( title, false ) );
            builder.append( "</title>\n" );
          }

          builder.append( "   </head>\n" );
          builder.append( "   <body>\n" );
          builder.append( inlinedHtmlContent ).append( "\n" );
          builder.append( "   </body>\n" );
          builder.append( "</html>\n" );
          mailTemplate.setHtmlData( builder.toString() );
        }
      }
      // Saved for every loaded template, whether or not it changed.
      MailTemplatesManager.createOrUpdateTemplate( mailTemplate );

    }
  }

  private static String stripTrailingNewline( String s )
  {
    // Removes only one newline; for example, "a" followed by two newlines becomes "a" followed by
    // one.
    if( s.endsWith( "\n" ) )
    {
      return s.substring( 0, s.length() - 1 );
    }
    return s;
  }

  private void moveTemplateFile( PersistenceEntry locale, String oldFile, String newFile )
  {
    PersistenceEntry file = locale.resolve( oldFile );
    if( file.exists() )
    {
      // The new name is built from the locale's path, so the file stays in the same folder under
      // its new name.
      file.moveTo( locale.getPath() + "/" + newFile );
    }
  }

  /**
   * @see #getExecutionMessage(EmptyStepConfig)
   * @param configuration {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return getExecutionMessage( configuration );
  }
}
