/*
 * Presents a GUID-valued ticket attribute or field as a user by resolving each GUID through the
 * UserManager to the account's display name. Avatars are returned inline as base64 PNG data URLs,
 * both for the column header and for each value. getValueAsStringForIcon supplies the GUID text
 * that getIconForValue parses back. Sorting relies on getDisplayValue, so tickets are ordered by
 * resolved user name rather than by GUID.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A convenience class for the implementation of {@link TicketFieldDefinition} that uses the {@link UserManager} to
 * get the display value.
 *
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithUser extends TicketFieldDefinition //NOSONAR
                                                              implements TicketFieldDefinitionHDCore
{

  private Field<GUID> fieldInstance;

  /**
   * Create a new instance of type {@link AbstractTicketFieldDefinitionWithUser}.
   *
   * @param field used for this instance
   * @param prio the priority
   */
  public AbstractTicketFieldDefinitionWithUser( TicketAttribute<GUID> field, int prio )
  {
    super( field, true, true, prio );
    this.fieldInstance = field;
  }

  /**
   * Create a new instance of type {@link AbstractTicketFieldDefinitionWithUser}.
   *
   * @param field used for this instance
   * @param prio the priority
   */
  public AbstractTicketFieldDefinitionWithUser( TicketField<GUID> field, int prio )
  {
    super( field, true, true, prio );
    this.fieldInstance = field;
  }

  /**
   * A null size falls back to 128 pixels; the avatar is requested without any user GUID, and a
   * failure to build the URL is only logged, giving null.
   */
  @Override
  public URL getColumnIcon( Integer iconSize )
  {
    if( iconSize == null )
    {
      iconSize = 128;
    }
    byte[] bytes = UserAvatar.getCircleAvatar( (GUID)null, iconSize );
    if( bytes != null )
    {
      try
      {
        // Embeds the PNG bytes directly in a data URL, so callers get a usable URL without any
        // file or server resource.
        return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( bytes ) );
      }
      catch( MalformedURLException e )
      {
        HDLogger.warn( e );
      }
    }
    return null;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }

    // A GUID the UserManager cannot resolve gives null, the same as an unset value.
    UserAccount userAccount = UserManager.getInstance().getUserAccount( (GUID)value );
    if( userAccount == null )
    {
      return null;
    }
    return userAccount.getDisplayName();
  }

  @Override
  public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue )
  {
    // Always throws, because several accounts may share one display name, so a name cannot be
    // mapped back to a single GUID.
    throw new UnsupportedOperationException( "User fields cannot be set via display value because display names are not unique" );
  }

  @Override
  public String getValueAsStringForIcon( TicketVO ticket )
  {
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    // The GUID's string form, which getIconForValue turns back into a GUID with GUID.valueOf.
    return value.toString();
  }

  @Override
  public URL getIconForValue( String valueAsString, int size )
  {
    if( StringFunctions.isEmpty( valueAsString ) )
    {
      return null;
    }
    GUID guid = GUID.valueOf( valueAsString );
    // The avatar is requested at eight times the given size, e.g. size 16 asks for 128 pixels.
    byte[] bytes = UserAvatar.getCircleAvatar( guid, size * 8 );
    if( bytes != null )
    {
      try
      {
        return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( bytes ) );
      }
      catch( MalformedURLException e )
      {
        HDLogger.warn( e );
      }
    }
    return null;
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByFirstLetterSortGroupInformation( this );
  }

  /**
   * Compares resolved display names case-insensitively; unset values and unresolvable users give
   * null and sort before every name. Each comparison resolves both users again through the
   * UserManager.
   */
  @Override
  public Comparator<TicketVO> getComparator()
  {
    Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    return ( a, b ) -> nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
  }

}
