/*
 * Handles the auto-CC field holding email addresses that get a copy of the answer, visible to
 * supporters. One static normaliser rewrites the stored text into one entry per line. Display,
 * saving from the edit form and filling the form's current value all pass through it, so what
 * users see and what is stored share the same layout. Sorting compares the normalised text
 * case-insensitively.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The autocc field that contains the email addresses which should receive a CC copy of the answer.
 */
public class TicketFieldDefinitionAutoCC extends AbstractTicketFieldDefinitionWithField<String>
{

  /**
   * @param prio the priority
   */
  public TicketFieldDefinitionAutoCC( int prio )
  {
    super( Tickets.FIELD_AUTO_CC, true, false, prio );
    setVisibility( TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER );
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // An unset value becomes an empty string after normalising, not null.
    String displayValue = ticket.getValue( Tickets.FIELD_AUTO_CC );
    // normalize the email addresses into separate lines
    displayValue = normalizeEmailAddressesIntoLinesPreservingFormat( displayValue );
    return displayValue;
  }

  @Override
  public FieldEditDefinition getEditDefinition()
  {
    return new FieldEditDefinition( this )
    {
      @Override
      public String getEditHint( List<TicketVO> messages )
      {
        // The hint is withheld from non-supporters and when no messages are passed, e.g. an empty
        // list gives null.
        if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
        {
          return null;
        }
        if( messages == null || messages.isEmpty() )
        {
          return null;
        }
        return Tickets.MSG.getMsg( "field.autocc.description" );
      }

      // Form input is normalised before storing, so addresses typed with commas or semicolons are
      // saved one per line.
      @Override
      public void updateTicketData( MutableTicketData tData, Map<String, String> currentValues )
      {
        // normalize the email addresses into separate lines
        String autocc = normalizeEmailAddressesIntoLinesPreservingFormat( currentValues.get( getFieldKey() ) );
        if( autocc != null )
        {
          tData.put( Tickets.FIELD_AUTO_CC, autocc );
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID accessGUID, Map<String, String> data )
      {
        // An existing ticket's value is normalised for the form; without a ticket the field's
        // configured default is used as is.
        if( ticket != null )
        {
          String autocc = normalizeEmailAddressesIntoLinesPreservingFormat( ticket.getValue( Tickets.FIELD_AUTO_CC ) );
          data.put( getFieldKey(), String.valueOf( autocc ) );
        }
        else
        {
          data.put( getFieldKey(), TicketFieldDefinitionAutoCC.this.<String>defaultValue() );
        }
      }

      @Override
      public String getFieldKey()
      {
        return TicketFieldDefinitionAutoCC.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        // A multi-line editor fits the one-entry-per-line format the normaliser produces.
        return "textarea";
      }

      @Override
      public String getDisplayName()
      {
        return TicketFieldDefinitionAutoCC.this.getDisplayName();
      }

    };
  }

  /**
   * Splits comma/semicolon/line separated entries and normalizes them line-by-line.
   * Preserves formatted values like a quoted name followed by an address in angle brackets.
   *
   * @param input the input string to be normalized
   * @return a normalized string
   */
  public static String normalizeEmailAddressesIntoLinesPreservingFormat( String input )
  {
    // Null and empty input both return an empty string, never null.
    if( input == null || input.isEmpty() )
    {
      return "";
    }

    // Split on comma, semicolon or line break outside of "quotes"
    String[] parts = input.split( "(,|;|\\r?\\n)+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)" );

    List<String> normalizedEmails = new ArrayList<>();
    for( String part : parts )
    {
      String trimmedPart = part.trim();
      if( !trimmedPart.isEmpty() )
      {
        normalizedEmails.add( trimmedPart );
      }
    }

    return String.join( "\n", normalizedEmails ).replaceAll( ">([^\n])", ">\n$1" );
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByFirstLetterSortGroupInformation( this );
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    // Compares the normalised display values case-insensitively, with null placed first.
    Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    return ( a, b ) -> nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
  }

  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return FieldSettingsType.TYPE_TEXT;
  }

}
