/*
 * Shows one user field of the ticket's owner as a ticket column. Display and hyperlink values
 * resolve the ticket's owner GUID to a UserAccount through UserManager and read the configured
 * user field from it. Sorting in memory compares those display strings case-insensitively with
 * nulls first. Sorted iteration instead joins the ticket "ownerid" to the user search engine on
 * the field key.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.fields.values.HyperlinkFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * Ticket field definition that shows a user field of the ticket owner.
 */
@InternalApi
public class AbstractTicketFieldDefinitionForTicketOwner extends TicketFieldDefinition
  implements TicketFieldDefinitionHDCore, TicketFieldDefinitionWithHyperlink
{
  public static final String TICKETOWNER_PREFIX = "ticketowner.";

  protected UserFieldDefinition<?> fieldInstance;

  public AbstractTicketFieldDefinitionForTicketOwner( UserFieldDefinition<?> fieldInstance, int prio,
                                                      boolean supportsServicedesklinkIcon )
  {
    // The field key is TICKETOWNER_PREFIX followed by the user field key, and the field is grouped
    // under TICKET_OWNER.
    super( FIELD_GROUPING.TICKET_OWNER, TICKETOWNER_PREFIX + fieldInstance.getFieldKey(), true, supportsServicedesklinkIcon, prio );
    this.fieldInstance = fieldInstance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    GUID ownerID = ticket.getOwnerID();
    // A ticket without an owner yields null, the same result as an owner whose account cannot be
    // found.
    if( ownerID == null )
    {
      return null;
    }
    UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerID );
    if( userAccount != null )
    {
      UserField<?> userField = fieldInstance.getUserField();
      if( userField != null )
      {
        // When a typed UserField exists, its raw account value is formatted by that field type's
        // display conversion.
        return getFormattedFieldValue( userAccount, userField );
      }
      // Without a typed UserField, the value comes from the field definition's own FieldValue for
      // the account.
      return fieldInstance.getFieldValue( userAccount ).getValue();
    }
    return null;
  }

  /**
   * The type parameter ties the value read from the account to the display conversion of the same
   * field type.
   */
  private <T> String getFormattedFieldValue( UserAccount userAccount, UserField<T> userField )
  {
    return userField.getFieldType().getDisplayValue( userAccount.getValue( userField ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return fieldInstance.getLabel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByFirstLetterSortGroupInformation( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Comparator<TicketVO> getComparator()
  {
    Comparator<String> comp = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    // Each comparison calls getDisplayValue on both tickets, so every compare performs two user
    // account lookups. Tickets with no owner or account get null and sort first.
    return ( p1, p2 ) -> comp.compare( getDisplayValue( p1 ), getDisplayValue( p2 ) );
  }

  @Override
  public FieldSortedIteratorDefinition getSortedDefinition()
  {
    return new JoinFieldSortedIteratorDefinition( "ownerid",
                                                  UserManager.getInstance().getSearchEngine(),
                                                  fieldInstance.getFieldKey() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable()
  {
    UserFieldDefinition<Object> userFieldDefinitionByKey = UsersAndGroups.getUserFieldDefinitionByKey( fieldInstance.getFieldKey() );
    // The definition is looked up again by key, so the column is unavailable once that key is no
    // longer registered or the definition reports itself unavailable for a null context.
    return userFieldDefinitionByKey != null && userFieldDefinitionByKey.isAvailable( null );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return fieldInstance.getDescription();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return null;
  }

  @Override
  public boolean isLinkField()
  {
    return "fieldtype_link".equals( fieldInstance.getDisplayType() );
  }

  @Override
  public String getHyperlink( TicketVO ticket )
  {
    // Only fields whose display type is "fieldtype_link" can produce a hyperlink; every other
    // display type returns null.
    if( "fieldtype_link".equals( fieldInstance.getDisplayType() ) )
    {
      GUID ownerID = ticket.getOwnerID();
      if( ownerID == null )
      {
        return null;
      }
      UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerID );
      if( userAccount != null )
      {
        FieldValue fieldValue = fieldInstance.getFieldValue( userAccount );
        // A link-type field whose value is not a HyperlinkFieldValue still falls through to null.
        if( fieldValue instanceof HyperlinkFieldValue )
        {
          return ( (HyperlinkFieldValue)fieldValue ).getHref();
        }
      }
    }
    return null;
  }
}
