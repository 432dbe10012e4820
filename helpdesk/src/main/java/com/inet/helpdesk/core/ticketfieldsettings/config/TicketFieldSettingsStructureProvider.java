/*
 * Builds the configuration structure for ticket fields: under the "ticketsettings" group it adds
 * one category, whose icon is loaded from the classpath, and that category holds two property
 * groups, a title label and the field list property backed by the ticket field settings manager.
 * Saving the field list first takes the default identifier selection out of the changed entry
 * whose fieldsettingsKey is "identifier", writes it to the current configuration, and then hands
 * the rest to the generic save. Validation adds a confirmation message when the "itilid" field's
 * visibility changes to or from hidden.
 */
package com.inet.helpdesk.core.ticketfieldsettings.config;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.structure.GenericFieldConfigStructureProvider;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ConfigStructureProvider} for the fields config in the servicedesk configurations.
 */
public class TicketFieldSettingsStructureProvider extends GenericFieldConfigStructureProvider
{
  /**
   * Category to configure the available tickets fields.
   */
  public static final String CATEGORY_TICKET_FIELDS = "category.fields.tickets";

  static final int PROP_GROUP_FIELD_TICKETS_TITLE_PRIORITY = 121;//field.tickets.title
  public static final String PROP_GROUP_FIELD_TICKETS_TITLE_LABEL = "propGroup.field.tickets.title";

  static final int PROP_GROUP_FIELD_TICKETS_PRIORITY = 123;//field.tickets
  public static final String PROP_GROUP_FIELD_TICKETS = "propGroup.field.tickets";

  /**
   * Key of the single composite property holding the field list; it is also given to the generic
   * provider in the constructor and matched in save.
   */
  public static final String PROPERTY_KEY_TICKETFIELDS  = "property.fields.ticket";

  public static final String ICON_CUSTOM_FIELD  = "custom-ticket";

  public static final String ICON_SYSTEM_FIELD  = "system-ticket";

  public TicketFieldSettingsStructureProvider()
  {
    // The manager is passed as a lambda that calls getInstance on each use, so the lookup happens
    // when the base class asks for it, not when this provider is built.
    super(() -> TicketFieldSettingsManager.getInstance(), PROPERTY_KEY_TICKETFIELDS);
  }

  /**
   * Left empty: the ticket field category attaches to the existing "ticketsettings" group, so no
   * groups are added here.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean all, @Nonnull ConfigStructureSettings map )
  {
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                               @Nonnull String groupKey, boolean isAdvanced,
                               @Nonnull ConfigStructureSettings map )
  {
    // Only the "ticketsettings" group receives the ticket field category; any other group key adds
    // nothing.
    switch( groupKey )
    {
      case "ticketsettings":
        categories.add( new ConfigCategory( 131,
                                            CATEGORY_TICKET_FIELDS,
                                            translate( map, CATEGORY_TICKET_FIELDS ), "field.settings.ticket" ) );
        break;
    }
  }

  @Nullable
  @Override
  public URL getCategoryIcon( @Nonnull String category )
  {
    try
    {
      URL imageURL;
      switch( category )
      {
        case CATEGORY_TICKET_FIELDS:
          // getResource returns null when the image is not on the classpath, so null results from
          // a missing image, from an unknown category or from an exception.
          imageURL = TicketFieldSettingsStructureProvider.class.getResource( "/com/inet/"
                                                                         + "helpdesk/core/ticketfieldsettings/config"
                                                                         + "/ticket_field_config_48.png" );
          break;

        default:
          return null;
      }
      return imageURL;
    }
    catch( Exception e )
    {
      return null;
    }
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                   @Nonnull String category, boolean all,
                                   @Nonnull ConfigStructureSettings map )
  {
    // Both property groups belong only to the ticket field category; one carries the title label
    // and the other the field list.
    switch( category )
    {
      case CATEGORY_TICKET_FIELDS:
        propertyGroups.add( new ConfigPropertyGroup( PROP_GROUP_FIELD_TICKETS_TITLE_PRIORITY,
                                                     PROP_GROUP_FIELD_TICKETS_TITLE_LABEL ) );
        propertyGroups.add( new ConfigPropertyGroup( PROP_GROUP_FIELD_TICKETS_PRIORITY, PROP_GROUP_FIELD_TICKETS ) );
        break;
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties,
                               @Nonnull String propertyGroup, boolean all,
                               @Nonnull ConfigStructureSettings map )
  {
    switch( propertyGroup )
    {
      case PROP_GROUP_FIELD_TICKETS_TITLE_LABEL:
        // The title group holds a single "Label" property stored under
        // "field.tickets.title_label".
        addTo( properties, "field.tickets.title_label", "Label", map );
        break;

      case PROP_GROUP_FIELD_TICKETS:
        // The whole field list is one composite property built from the manager's current
        // settings.
        properties.add(
                new TicketFieldSettingsProperty( PROPERTY_KEY_TICKETFIELDS, map,
                                                 TicketFieldSettingsManager.getInstance() ) );
        break;
    }
  }

  @Override
  public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
  {
    // Only the field list property can carry the default identifier; other keys go straight to the
    // base save.
    if( PROPERTY_KEY_TICKETFIELDS.equals( key ) )
    {
      @SuppressWarnings( "unchecked" )
      List<Map<String, String>> changedValueList = settings.getChangedValue( key, List.class );
      // The changed value is a list of maps, one per field. The map whose fieldsettingsKey is
      // "identifier" carries the default identifier selection as an extra entry, which is removed
      // here so the field settings never store it. It is written as a plain configuration key
      // instead, as an empty string when the entry is absent.
      changedValueList.stream().filter(m -> "identifier".equals(m.get("fieldsettingsKey"))).findFirst().ifPresent( m -> {
        String defaultIdentifier = m.remove( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey() );
        if( defaultIdentifier == null )
        {
          defaultIdentifier = "";
        }
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey(),
                                                             defaultIdentifier );
      } );
    }
    // Runs after the extraction, so the base save sees the identifier map without the default
    // identifier entry.
    return super.save( key, value, settings );
  }

  @Override
  public void validate( String category, ArrayList<ConfigValidationMsg> warnings, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings map )
  {
    // The generic checks run first; the check below only appends to the same warnings list.
    super.validate( category, warnings, conditions, map );

    if( category != null )
    {
      // Applies only when the dialog for a single field is validated and the edited field key is
      // "itilid".
      if( category.equals( "property.fields.ticketfield.new" ) )
      {
        String fieldKey = map.getChangedValue( "fieldsettingsKey" );
        if( fieldKey != null )
        {
          if( fieldKey.equals( "itilid" ) )
          {
            String value = map.getValues().getProperty( "ticketFieldVisibility" );
            // The old visibility comes from the current field definition. The message is added
            // only if the visibility changed and either side is HIDDEN, so VISIBLE to HIDDEN and
            // HIDDEN to VISIBLE both warn, while a change between two other values does not.
            String oldValue = Tickets.getFieldDefinitionByKey( fieldKey ).getVisibility().name();
            if( !Objects.equals( value, oldValue ) )
            {
              if( TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN.name().equals( value ) ||
                  TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN.name().equals( oldValue ) )
              {
                warnings.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                       translate( map, "fields.validation.warn.itilDeactivated" ),
                                                        (String)null ) );
              }
            }
          }
        }
      }
    }
  }

}
