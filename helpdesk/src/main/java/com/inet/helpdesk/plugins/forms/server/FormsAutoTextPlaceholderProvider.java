/*
 * Offers one "Forms" autotext group whose entries are keyed by form id and labelled by each form's
 * folder path, and resolves those keys into per-ticket form links. Listing loads all forms, builds
 * each path by walking parent folders, sorts by path and adds the entries. Resolution turns the
 * ticket's GUID and the form id into an encoded execution string appended to the configured server
 * URL. Both paths read the forms manager through an overridable accessor.
 */
package com.inet.helpdesk.plugins.forms.server;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholder;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeTicketGUID;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This provider provides the placeholders <code>form.url.&lt;id&gt;</code>.<br> These placeholders will be replaced
 * with the URL for executing the form with the id in <code>&lt;id&gt;</code> for the current ticket.
 */
public class FormsAutoTextPlaceholderProvider implements AutoTextPlaceholderProvider
{
  /**
   * Server base URL used as the prefix of every generated form link.
   */
  private static final ConfigValue<String> EXTERNAL_URL = new ConfigValue<>( ConfigKey.SERVER_URL );

  @Nullable
  @Override
  public List<AutoTextPlaceholder> provideAdditionalAutoTextPlaceholders()
  {
    // Stays empty when loading fails, so callers get no group rather than a partial one.
    List<AutoTextPlaceholder> placeholders = new ArrayList<>();
    AutoTextPlaceholder forms = new AutoTextPlaceholder( "Forms" );
    try
    {
      List<HDForm> allForms = getFormsManager().getAllForms();
      // Sorting is case-insensitive on the full path, so "a/Survey" comes before "B/Order" even
      // though 'B' sorts before 'a' in plain string order.
      List<Map.Entry<String, HDForm>> sortedForms = allForms.stream() //
                                                            .map( form -> Map.entry( getPath( form ), form ) ) //
                                                            .sorted( ( e1, e2 ) -> e1.getKey().compareToIgnoreCase( e2.getKey() ) ) //
                                                            .collect( Collectors.toList() );
      for( Map.Entry<String, HDForm> entry : sortedForms )
      {
        String path = entry.getKey();
        String guid = entry.getValue().getId().toString();
        // Forms with a missing path or id are skipped, so no entry is added with an unusable key
        // or label.
        if( path != null && guid != null )
        {
          forms.addEntry( "form.url." + guid, path );
        }
      }
      // Reached only if every form was processed without an exception.
      placeholders.add( forms );
    }
    catch( AccessDeniedException e )
    {
      // no access to the forms, so no form placeholders are offered
    }
    catch( Exception e )
    {
      FormsServerPlugin.LOGGER.error( "Error loading forms for autotext placeholders", e );
    }

    return placeholders;
  }

  /**
   * Can be overridden to supply a different manager instance.
   */
  protected FormsManager getFormsManager()
  {
    return FormsManager.getInstance();
  }

  @Nullable
  @Override
  public String getCustomPlaceholderValue( @Nonnull String placeHolder, @Nullable TicketVO ticket, @Nullable Integer stepId, UserAccount currentUser )
  {
    if( ticket == null )
    {
      return null;
    }
    // Tickets without a stored GUID get one derived from their numeric ID, so links can still be
    // built.
    GUID ticketGUID = ticket.getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
    if( ticketGUID == null )
    {
      ticketGUID = TicketAttributeTicketGUID.getFallbackValueForTicketID( ticket.getID() );
    }
    if( placeHolder.startsWith( "form.url." ) )
    {
      // For "form.url.abc" this yields "abc", the form id passed to GUID.valueOf.
      String id = placeHolder.substring( "form.url.".length() );
      HDForm form = getFormsManager().getForm( GUID.valueOf( id ) );
      if( form != null )
      {
        FormExecutionInfo formExecutionInfo = new FormExecutionInfo( ticketGUID, form.getId() );
        String unifiedGUID = null;
        try
        {
          unifiedGUID = formExecutionInfo.toEncodedString();
          String baseURL = EXTERNAL_URL.get();
          if( baseURL.endsWith( "/" ) )
          {
            baseURL = baseURL.substring( 0, baseURL.length() - 1 );
          }
          return baseURL + "/forms/" + unifiedGUID;
        }
        catch( IOException e )
        {
          // Encoding failures are logged only at debug level, and the placeholder then resolves to
          // nothing.
          HDLogger.debug( e );
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Walks up the folder chain, prefixing each folder name, until it reaches the root folder, a
   * null parent or a folder that cannot be found. A form "Order" in folder "Sales" directly under
   * root gives "Sales/Order". On any error the bare form name is returned.
   */
  private String getPath( HDForm form )
  {
    try
    {
      String path = form.getName();
      GUID parentId = form.getParentFolderId();
      FormsManager formsManager = getFormsManager();
      FormDir folder;
      while( parentId != null && !parentId.equals( formsManager.getRootFolderID() ) && (folder = formsManager.getFolder( parentId )) != null )
      {
        path = folder.getName() + "/" + path;
        parentId = folder.getParentId();
      }
      return path;
    }
    catch( Exception e )
    {
      FormsServerPlugin.LOGGER.error( "Error getting form path", e );
    }
    return form.getName();
  }
}
