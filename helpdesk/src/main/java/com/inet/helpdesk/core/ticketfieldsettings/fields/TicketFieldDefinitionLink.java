/*
 * Shows a link field on tickets: the title and the hyperlink are both built by LinkField from the
 * settings, and each key they reference is resolved to a string from the ticket. Keys are tried in
 * turn against ticket fields, ticket attributes, the ticket id, other field definitions and
 * finally owner user fields written with a "ticketowner." prefix, and the first match wins. Keys
 * that cannot be resolved give null.
 */
package com.inet.helpdesk.core.ticketfieldsettings.fields;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.LinkField;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for a {@link LinkField}
 */
public class TicketFieldDefinitionLink extends TicketFieldDefinition
    implements TicketFieldDefinitionHDCore, TicketFieldDefinitionWithHyperlink
{

  private GenericFieldSetting settings;

  /**
   * Constructor of the {@link TicketFieldDefinitionLink}
   * 
   * @param settings for this fields
   */
  public TicketFieldDefinitionLink( GenericFieldSetting settings )
  {
    // Grouped as a ticket field, with its key and sort priority taken from the settings.
    super( FIELD_GROUPING.TICKET, settings.getKey(), true, false, settings.getSortPriority() );
    this.settings = settings;
  }

  @Override
  public String getDisplayValue( @Nonnull TicketVO ticket )
  {
    return LinkField.buildTitle( settings, key -> getFieldDisplayValue( ticket, key ) );
  }

  private String getFieldDisplayValue( TicketVO ticket, String key )
  {
    TicketField<Object> fieldByKey = Tickets.getFieldByKey( key );
    if( fieldByKey != null )
    {
      return fieldByKey.getFieldType().asString( ticket.getValue( fieldByKey ) );
    }
    TicketAttribute<Object> attribute = Tickets.getAttributeByKey( key );
    if( attribute != null )
    {
      return attribute.getFieldType().asString( ticket.getAttribute( attribute ) );
    }
    // "ticketid" is matched only after the field and attribute lookups both find nothing.
    if( key.equals( "ticketid" ) )
    {
      return Tickets.ATTRIBUTE_TICKET_ID.getFieldType().asString( ticket.getID() );
    }
    TicketFieldDefinition fieldDefinitionByKey = Tickets.getFieldDefinitionByKey( key );
    if( fieldDefinitionByKey != null )
    {
      // Another link definition resolves to null, so two link fields that reference each other
      // cannot call each other's display value without end.
      if( fieldDefinitionByKey instanceof TicketFieldDefinitionLink )
      {
        return null;
      }
      return fieldDefinitionByKey.getDisplayValue( ticket );
    }
    // For example "ticketowner.userid" gives the owner's account ID when no user field "userid"
    // exists. This needs an owner on the ticket and a user account found for it; otherwise null is
    // returned.
    if( key.startsWith( "ticketowner." ) && ticket.getOwnerID() != null )
    {
      UserAccount userAccount = UserManager.getInstance().getUserAccount( ticket.getOwnerID() );
      if( userAccount != null )
      {
        key = key.substring( "ticketowner.".length() );
        UserField<Object> userField = UsersAndGroups.getFieldByKey( key );
        if( userField == null )
        {
          if( Objects.equals( key, "userid" ) )
          {
            return userAccount.getID().toString();
          }
        }
        else
        {
          return userField.getFieldType().asString( userAccount.getValue( userField ) );
        }
      }
    }
    return null;
  }

  @Override
  public boolean isLinkField()
  {
    return true;
  }

  @Override
  public String getHyperlink( @Nonnull TicketVO ticket )
  {
    return LinkField.buildLink( settings, key -> getFieldDisplayValue( ticket, key ) );
  }

  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return FieldSettingsType.TYPE_LINK;
  }
}
