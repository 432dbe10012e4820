package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.error.ErrorCode;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * Field where values provided on the server are shown to the user
 *
 */
public class ValueProviderUserFieldDefinition extends SelectUserFieldDefinition<String> implements HDUserFieldDefinition
{
  private final UserField<String> userField;
  private final ServerValuesConnector.ValueProvider valueProvider;

  /**
   * Creates the field.
   *
   * @param groupKey      in which panel group the field will be created
   * @param userField registered field
   * @param prio          the priority to sort the field against others
   * @param valueProvider provides values from resources
   */
  public ValueProviderUserFieldDefinition( String groupKey, UserField<String> userField, int prio, ServerValuesConnector.ValueProvider valueProvider )
  {
    super( groupKey, userField, prio );

    this.userField = userField;
    this.valueProvider = valueProvider;
  }

  /**
   * {@inheritDoc}
   */
  public SelectOption getValue( UserAccount userAccount )
  {
    String value = null;
    if( userAccount != null )
    {
      value = userAccount.getValue( userField );
    }

    if( value == null )
    {
      value = userField.getDefaultValue();
    }

    // The stored string serves as both the value and the label, so no lookup in the provider's
    // entries happens here.
    return new SelectOption( value, value );
  }

  /**
   * {@inheritDoc}
   */
  public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
  {
    ArrayList<SelectOption> options = new ArrayList<>();

    try
    {
      boolean hasFilter = !StringFunctions.isEmpty( searchTerm );
      // The second argument is true only when there is no search term.
      ArrayList<Entry> data = valueProvider.getData( userAccount, !hasFilter );

      if( data != null && !data.isEmpty() )
      {

        Stream<Entry> stream = data.stream();

        if( hasFilter )
        {
          String lowerSearchTerm = searchTerm.toLowerCase();

          // The custom entry is only considered for the first chunk (currentSize 0), so it is not
          // inserted again while paging.
          if( allowsCustomValue() && currentSize == 0)
          {
            // add user searchterm as custom value
            boolean anyMatch = stream.anyMatch( e -> e.getDisplayName().equalsIgnoreCase( lowerSearchTerm ) );
            if( !anyMatch )
            {
              // add the search terms as first option
              Entry firstEntry = data.get( 0 );
              // id must be negative to prevent duplicates with internal values
              data.add( 0, new Entry( firstEntry.getTypeId(), -1, searchTerm, searchTerm ) );
            }

            stream = data.stream();
          }

          // Matching is a case-insensitive substring test on the display name. For example, "ber"
          // matches "Berlin".
          stream = stream.filter( e -> e.getDisplayName().toLowerCase().contains( lowerSearchTerm ) );
        }

        // Paging happens after filtering, so currentSize counts options already delivered for this
        // search term.
        stream.skip( currentSize )
              .limit( chunkSize )
              .forEach( e -> {
                String name = e.getDisplayName();
                // Display names serve as both value and label, so entries with equal display names
                // cannot be told apart.
                options.add( new SelectOption( name, name ) );
              } );
      }

      return new SelectOptionResult( options.size(), options );
    }
    catch( ServerDataException ex )
    {
      ErrorCode.throwAny( ex );
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String convertFromString( String value )
  {
    if( !StringFunctions.isEmpty( value ) )
    {
      Json json = new Json();
      SelectOption option = json.fromJson( value, SelectOption.class );
      // Unlike the integer field, the raw option value is kept as is. Empty input becomes "".
      return option.getValue();
    }

    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable( UserAccount userAccount )
  {
    return super.isAvailable( userAccount );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectFieldValue getFieldValue( UserAccount userAccount )
  {
    SelectFieldValue result = super.getFieldValue( userAccount );
    result.setEnabled( isEnabled() );
    return result;
  }

  /**
   * Custom input (not only display names in form) is allowed
   *
   * @return {@code true} if custom input is allowed
   */
  public boolean allowsCustomValue()
  {
    return valueProvider.allowCustomValues();
  }

  /**
   * Multiple values are allowed
   *
   * @return {@code true} if multiple values are allowed
   */
  public boolean allowsMultipleValues()
  {
    return valueProvider.allowMultipleValues();
  }

  /**
   * This method is called to test if the field can be edited in the batch edit.
   *
   * @return {@code true} if the value should be editable in the batch editor
   */
  public boolean isBatchEditable()
  {
    return true;
  }
}
