/*
 * Shows how many additional read and write accesses a ticket is shared with, summing both sets of
 * the FIELD_ADDITIONAL_ACCESS value into one share count. The text shows that number, the icon and
 * sort groups only tell shared from not shared, and the comparator orders tickets by the count.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;

import java.net.URL;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The number of additional read and write accesses a ticket is shared with.
 */
public class TicketFieldDefinitionAdditionalAccess extends TicketFieldDefinition //NOSONAR
                                                   implements TicketFieldDefinitionHDCore
{

  /**
   * @param prio the priority
   */
  public TicketFieldDefinitionAdditionalAccess( int prio )
  {
    super( Tickets.FIELD_ADDITIONAL_ACCESS, true, true, prio );
  }

  @Override
  public String getDisplayValue( @Nonnull TicketVO ticket )
  {
    // A count of zero, including a ticket with no access value, gives null rather than "0"; e.g.
    // two read and one write access show "3".
    int shareCount = getShareCount( ticket );
    if( shareCount == 0 )
    {
      return null;
    }
    return String.valueOf( shareCount );
  }

  @Override
  public String getValueAsStringForIcon( @Nonnull TicketVO ticket )
  {
    // Reduces the count to the flag "true" or null, so getIconForValue only has to recognise
    // "true".
    return getShareCount( ticket ) > 0 ? String.valueOf( true ) : null;
  }

  @Override
  public URL getIconForValue( String valueAsString, int size )
  {
    if( "true".equalsIgnoreCase( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_ticketshare_16.png" );
    }
    return null;
  }

  @Override
  public URL getColumnIcon( Integer iconSize )
  {
    // Up to 16 uses the base image, 17 to 32 the @2x image and anything larger the @3x image; e.g.
    // 24 picks @2x.
    if (iconSize <= 16) {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_ticketshare_16.png" );
    } else if (iconSize <= 32) {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_ticketshare_16@2x.png" );
    } else {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_ticketshare_16@3x.png" );
    }
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByIDSortGroupInformation( Tickets.FIELD_ADDITIONAL_ACCESS.getKey(), sortGroupKey -> {
      String displayName = Tickets.MSG.getMsg( "field.additionalticketaccess.false" );
      if( "true".equalsIgnoreCase( sortGroupKey ) )
      {
        displayName = Tickets.MSG.getMsg( "field.additionalticketaccess.true" );
      }
      String iconKey = sortGroupKey;
      return new SortGroup( displayName, "true".equalsIgnoreCase( sortGroupKey ), iconKey );
    } )
    {
      // Replaces the default key so tickets fall into just two groups, "true" when shared and
      // "false" otherwise, which is what the labels and icon flag above expect.
      @Override
      public String getSortGroupKey( TicketVO ticket )
      {
        return String.valueOf( TicketFieldDefinitionAdditionalAccess.this.getShareCount( ticket ) > 0 );
      }
    };
  }

  /**
   * Sum of both access sets; a ticket without the value counts as 0, so it sorts with unshared
   * tickets.
   */
  private int getShareCount( @Nonnull TicketVO ticket )
  {
    TicketAdditionalAccessValue additionalAccess = ticket.getValue( Tickets.FIELD_ADDITIONAL_ACCESS );
    if( additionalAccess == null )
    {
      return 0;
    }
    return additionalAccess.getReadAccess().size() + additionalAccess.getWriteAccess().size();
  }

  @Override
  public @Nonnull Comparator<TicketVO> getComparator()
  {
    return ( a, b ) -> Integer.compare( getShareCount( a ), getShareCount( b ) );
  }

  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return null;
  }

}
