package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for all field types that have only one value
 * 
 * @param <VALUE> type of the value
 */
@InternalApi
public abstract class TicketAttribute<VALUE> extends Field<VALUE>
{

  /**
   * @param key the key of the field (or field in field extension)
   */
  public TicketAttribute( String key )
  {
    // Means a null default and an auto field type without a search tag.
    this( key, null );
  }

  /**
   * @param key the key of the field (or field in field extension)
   * @param defaultValue default value
   * @param strategy the field type factory; without a text search strategy, the field visibility decides
   */
  public TicketAttribute( String key, VALUE defaultValue, FieldTypeFactory strategy )
  {
    // An explicit text search strategy on the factory wins. Otherwise inclusion in text search
    // follows the visibility of the field with this key.
    super( key,
           defaultValue,
           strategy.hasIsInTextSearchEnabledStrategy() ? strategy
                                                       : strategy.withIsInTextSearchEnabled( TicketField.includeInTextSearchDependingOnFieldVisibility( key ) ) );
  }

  /**
   * @param key the key of the field (or field in field extension)
   * @param defaultValue default value
   */
  public TicketAttribute( String key, VALUE defaultValue )
  {
    super( key, defaultValue, FieldTypeFactory.auto().withoutSearchTag() );
  }

  /**
   * If there is a DB column for the attribute, this method returns its details temporarily to allow refactoring some
   * code that uses the database directly
   * 
   * @return Info about the DB storage, null if there is no DB storage
   */
  public @Nullable StorageLocationInfo<VALUE> getStorageLocationInfo()
  {
    // By default there is no DB column. GeneratedTicketAttribute overrides this with the GENERATED
    // table.
    return null;
  }

  /**
   * @return the class of the values, from the type argument of the attribute's class
   */
  @SuppressWarnings( "unchecked" )
  public Class<VALUE> getValueType()
  {
    java.lang.reflect.Type type = getGenericType();
    if( type instanceof java.lang.reflect.ParameterizedType )
    {
      type = ((java.lang.reflect.ParameterizedType)type).getRawType();
    }
    return (Class<VALUE>)(type instanceof Class ? type : Object.class);
  }

  /**
   * Defines the source from which a new slave ticket will take its value for this attribute
   * 
   * @param master the master-ticket
   * @param slave the slave-ticket to edit
   * @return either the value of master or slave ticket
   */
  public abstract @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master,
                                                                                 @Nonnull TicketVOSingle slave );

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    // Looked up by key on each call.
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
  }
}
