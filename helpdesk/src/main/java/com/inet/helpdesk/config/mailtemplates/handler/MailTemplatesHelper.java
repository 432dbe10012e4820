package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Help class for mailtemplates
 */
@SuppressWarnings("javadoc")
public class MailTemplatesHelper
{
  /**
   * Converts template strings (user templates) to template descriptions
   * 
   * @param templatesKeys keys to convert
   * @param set set for which to get templates
   * @param lang language for which to get templates
   * @return list of templates with keys
   */
  public static ArrayList<MailTemplateDescription> templateStringToDescription( List<String> templatesKeys, String set,
                                                                                String lang )
  {
    HashMap<String, MailTemplateDescription> availableTemplates = new HashMap<>();
    templatesKeys.forEach( templateKey -> {
      // A key with no dot, or a key that starts with its only dot, has no usable name and is
      // skipped.
      int extIndex = templateKey.lastIndexOf( "." );
      if( extIndex <= 0 )
        return;
      String extString = templateKey.substring( extIndex + 1 );

      if( !MailTemplatesManager.ExtType.html.name().equalsIgnoreCase( extString )
          && !MailTemplatesManager.ExtType.txt.name().equalsIgnoreCase( extString )
          && !MailTemplatesManager.ExtType.txtgen.name().equalsIgnoreCase( extString ) )
        // If extension differs from supported extensions, skip and handle next template.
        return;

      // Keys that differ only by extension merge into one description. For example, "welcome.html"
      // and "welcome.txt" give a single "welcome" entry with both the HTML and plaintext flags
      // set.
      String templateName = templateKey.substring( 0, extIndex );
      MailTemplateDescription description =
          availableTemplates.computeIfAbsent( templateName, k -> new MailTemplateDescription( templateName ) );

      MailTemplate mailTemplate = null;

      // A template that the plugin lookup cannot resolve (IllegalStateException) is treated like a
      // null result, so it is marked as custom below.
      try
      {
        mailTemplate =
            ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, templateName, false );
      }
      catch( IllegalStateException e )
      {
        // If mailTemplate is null the template is not a default template.
      }

      if( mailTemplate != null )
      {
        description.setSubTemplate( mailTemplate.isSubTemplate() );
        description.setDescription( mailTemplate.getDescription() );
      }
      else
      {
        description.setCustom( true );
      }

      if( MailTemplatesManager.ExtType.txt.name().equalsIgnoreCase( extString )
          || MailTemplatesManager.ExtType.txtgen.name().equalsIgnoreCase( extString ) )
      {
        description.setPlaintext( true );
      }
      if( MailTemplatesManager.ExtType.html.name().equalsIgnoreCase( extString ) )
      {
        description.setHtml( true );
      }
      // Every entry gets the same set and language, the ones passed in for the whole key list.
      description.setSet( set );
      description.setLang( lang );
    } );

    ArrayList<MailTemplateDescription> templates = new ArrayList<>( availableTemplates.values() );
    // Custom templates come first. Within each group, entries sort case-insensitively by
    // description and then by name, with null values sorting first.
    templates.sort( (a, b) -> {
      if( a.isCustom() != b.isCustom() )
      {
        return a.isCustom() ? -1 : 1;
      }
      return Comparator.comparing( MailTemplateDescription::getDescription, Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ) )
          .thenComparing( MailTemplateDescription::getName, Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ) )
          .compare( a, b );
    } );
    return templates;
  }

  /**
   * Filter template descriptions based on a search term.
   * 
   * @param searchTerm term to search in name, description, text or html
   * @param templates {@link ArrayList} with templates to filter
   */
  public static void filterTemplateDescriptions( String searchTerm, ArrayList<MailTemplateDescription> templates )
  {
    // A null or empty term leaves the list unchanged.
    if( StringFunctions.isEmpty( searchTerm ) )
      return;

    // Both the term and every searched field are lowercased, so the match ignores case.
    searchTerm = searchTerm.toLowerCase();

    for( Iterator<MailTemplateDescription> iterator = templates.iterator(); iterator.hasNext(); )
    {
      MailTemplateDescription template = iterator.next();

      // The cheap fields (name, then description) are checked first. The stored template is loaded
      // only when neither of them matches.
      boolean matches = template.getName().toLowerCase().contains( searchTerm );
      if( !matches && !StringFunctions.isEmpty( template.getDescription() ) )
        matches = template.getDescription().toLowerCase().contains( searchTerm );

      if( !matches )
      {
        MailTemplateData templateData =
            MailTemplatesManager.getTemplate( template.getName(), template.getSet(), template.getLang() );
        if( templateData != null )
        {
          String textData = templateData.getTextData();
          if( textData != null )
            matches = textData.toLowerCase().contains( searchTerm );

          if( !matches )
          {
            String htmlData = templateData.getHtmlData();
            if( htmlData != null )
            {
              // HTML is reduced to plain text first, so the term is matched against visible text
              // rather than markup.
              String plainText = MailTemplatesManager.convertToPlainText( htmlData );
              matches = plainText.toLowerCase().contains( searchTerm );
            }
          }
        }
      }

      if( !matches )
        iterator.remove();
    }
  }

  /**
   * Check for invalid names
   * 
   * @param name the name to check
   * @throws ClientMessageException if illegal characters are detected
   */
  public static void checkInvalidName( String name )
  {
    // Only letters and digits (as defined by Character.isLetterOrDigit) and the characters - , _ (
    // ) and space are allowed. Dots and path separators are rejected. An empty name passes.
    int length = name.length();
    for( int i = 0; i < length; i++ )
    {
      char c = name.charAt( i );
      switch( c )
      {
        case '-':
        case ',':
        case '_':
        case '(':
        case ')':
        case ' ':
          break;
        default:
          if( !Character.isLetterOrDigit( c ) )
          {
            throw new ClientMessageException(
                HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates.illegalchar", Character.valueOf( c ) ) );
          }
      }
    }
  }

  /**
   * Splits a string at the first line break
   * 
   * @param text to split or null
   * @return the String as String[0]: the first line and String[1]: the rest of the text or the text itself if it is a
   *         one line text or null, a zero length array is never returned.
   */
  public static String[] splitText( String text )
  {
    // Without a line break, the result is a one-element array holding the input unchanged,
    // including null.
    if( text == null || text.indexOf( "\n" ) == -1 )
    {
      return new String[]{text};
    }
    StringBuffer buf = new StringBuffer( text );
    String[] result = new String[2];
    // The earlier indexOf check guarantees that a line break is found here. For example,
    // "Subject\r\nBody " gives ["Subject", "Body"]: the carriage return becomes a space and both
    // parts are trimmed.
    for( int i = 0; i < buf.length(); i++ )
    {
      if( buf.charAt( i ) != '\n' )
      {
        continue;
      }
      result[0] = buf.substring( 0, i ).replace( '\r', ' ' ).trim();
      result[1] = buf.substring( i + 1 ).trim();
      break;
    }
    return result;
  }

}
