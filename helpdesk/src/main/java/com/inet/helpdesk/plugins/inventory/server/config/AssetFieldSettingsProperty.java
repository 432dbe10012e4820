/*
 * Builds the per-row editor for device asset field settings by extending the generic field
 * settings property. The constructor allows duplicate rows, and createRowPropertiesFor flags open
 * fields so that their delete button is disabled. createRowActions takes the first row action from
 * the superclass and adds to it: the SQL query select value properties, the default-replaces-null
 * and mandatory checkboxes, and a visible-if table of asset types. It also adds the conditions
 * that enable or show those properties. The conditions read the row properties "fieldsettingsKey"
 * and "type".
 */
package com.inet.helpdesk.plugins.inventory.server.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.structure.GenericFieldSettingsProperty;
import com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.config.generics.TypeListConfigProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * AssetFields of type device (predefined and custom) property of {@link AssetFieldsConfigStructureProvider}
 */
@JsonData
public class AssetFieldSettingsProperty extends GenericFieldSettingsProperty
{

  public static final String PROP_MANDATORY = "prop_mandatory";

  public static final String PROP_DEFAULT_REPLACES_NULL = "prop_default_replaces_null";

  public static final String PROP_VISIBLE_IF = "prop_visible_if";

  public AssetFieldSettingsProperty( final String key,
                                     final ConfigStructureSettings settings,
                                     final AbstractFieldSettingsManager<?, ?> manager )
  {
    super( key, settings, manager );
    // Set after the super call so that it applies to the fully initialised generic property.
    setDuplicatePossible( true );
  }

  @Override
  protected Map<String, String> createRowPropertiesFor( final GenericFieldSetting setting,
                                                        final AbstractFieldSettingsManager<?, ?> manager )
  {
    final Map<String, String> rowProps = super.createRowPropertiesFor(setting, manager);

    // The map returned by the superclass is changed in place, so open fields keep every inherited
    // row property and only gain the disabled delete button.
    if ( AssetFields.isOpenField( setting.getKey() ) )
    {
      rowProps.put( "disableDeleteButton", "true" );
    }
    return rowProps;
  }

  /**
   * This method adds additional properties in devices (hardware) per row editor:<br>
   * <code> superClass</code>
   * <ul>
   * <li> {@link com.inet.fieldsettings.structure.GenericFieldSettingsProperty}
   * </ul>
   * <code> additional in this class</code>
   * <ul>
   * <li>{@link AssetFieldSettingsProperty#PROP_DEFAULT_REPLACES_NULL} </li>
   * <li>{@link AssetFieldSettingsProperty#PROP_VISIBLE_IF} {@link TableConfigProperty} </li>
   * <li>{@link AssetFieldSettingsProperty#PROP_MANDATORY }</li>
   * </ul>
   * {@link com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider#structure_addPropertiesAndConditionsInRowAction(List, List)}
   */
  @Override
  protected ConfigRowAction[] createRowActions( final ConfigStructureSettings settings,
                                                final AbstractFieldSettingsManager<?, ?> manager )
  {
    final ConfigRowAction[] rowActions = super.createRowActions(settings, manager);
    // Assumes the superclass returns at least one row action; the conditions list is changed in
    // place, so every addition below ends up in the returned array.
    final ArrayList<ConfigConditionAction> conditions = rowActions[0].getConditions();

    final ConditionGenerator g = new ConditionGenerator();

    // Each always-allowed field adds not(fieldsettingsKey == field); combined with and, the result
    // is true only when the key matches none of them. With always-allowed fields A and B, key C
    // gives not(false) and not(false), which is true; key A gives false.
    final List<ConfigCondition> condNOTAlwaysAllowedFields = new ArrayList<>();
    TypeListConfigProperty.ENABLED_FIELDS_ALWAYS_ALLOWED.forEach(field -> {

      final ConfigCondition c = g.createCondition().property( "fieldsettingsKey" ).equals()
                                 .value(field);
      condNOTAlwaysAllowedFields.add( g.createCondition().not( c ) );
    } );
    // The same array feeds three separate and conditions below, so all three properties follow the
    // same enable rule.
    final ConfigCondition[] array = condNOTAlwaysAllowedFields.toArray( new ConfigCondition[condNOTAlwaysAllowedFields.size() ] );

    // enable default replaces null only for fields that are not always allowed
    conditions.add( g.enableActionFor( g.createCondition().and( array ), PROP_DEFAULT_REPLACES_NULL ) );

    // enable mandatory and visibleIf only for fields that are not always allowed
    conditions.add( g.enableActionFor( g.createCondition().and( array ), PROP_MANDATORY ) );
    conditions.add( g.enableActionFor( g.createCondition().and( array ), PROP_VISIBLE_IF ) );

    // mandatory is not visible for fields of type link
    conditions.add( g.visibleActionFor( g.createCondition().not( g.createCondition().property( "type" ).equals().value( FieldSettingsType.TYPE_LINK.toString() ) ), PROP_MANDATORY ) );

    // show default value replaces null only for types that have a default value property key
    final List<ConfigCondition> isATypeWithDefaultvalue = new ArrayList<>();
    // Only custom-field types with a default-value property key add an equality test on "type"; if
    // none has one, the or below is built from an empty array.
    AssetFieldSettingsManager.getInstance().getSupportedTypesForCustomFields().forEach(t -> {
      if( t.getDefaultValuePropertyKey() != null )
        isATypeWithDefaultvalue.add(g.createCondition()
                .property( "type" ).equals().value(t.toString()));
    });
    // The or means the default-replaces-null checkbox is shown when the row's type equals any of
    // the collected types.
    ConfigCondition condHasAnyDefaultvalue = g.createCondition().or( isATypeWithDefaultvalue.toArray( new ConfigCondition[isATypeWithDefaultvalue.size()] ) );
    conditions.add( g.visibleActionFor( condHasAnyDefaultvalue, PROP_DEFAULT_REPLACES_NULL ) );

    // add the SQL query select value properties and conditions to the new field group
    final List<ConfigProperty> propertyList = rowActions[0].getProperties().get( "field.new.group" );
    // The SQL query select value provider adds its properties and conditions to the same lists
    // before the checkboxes and the table, so they come first in the new-field group.
    SqlQuerySelectValueProvider.structure_addPropertiesAndConditionsInRowAction( conditions, propertyList );

    // set replaces null
    propertyList.add( new BooleanConfigProperty( 33, PROP_DEFAULT_REPLACES_NULL, "Boolean", InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.row.defaultReplacesNull"), null, null, "false" ) );

    // mandatory for
    propertyList.add( new BooleanConfigProperty( 34, PROP_MANDATORY, "Boolean", InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.row.mandatory"), null, null, "false" ) );
    // Each asset type becomes a select option whose key is its id as a string and whose label is
    // its display value.
    List<LocalizedKey> options = AssetTypeManager.getInstance().getAll( true ).stream().map( (type) -> new LocalizedKey( String.valueOf( type.getId() ), type.getDisplayValue() ) ).collect( Collectors.toList() );
    // option shown first: field is always visible
    options.add( 0, new LocalizedKey( String.valueOf( -2 ), InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.rows.visibleIf.always") ));
    // A single action that adds another row to the visible-if table.
    ConfigAction[] addFieldAction = new ConfigAction[] { new ConfigAction( InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.row.visible.add") ) };
    // set TableConfigProperty
    final TableConfigProperty showFieldifTypeIsProperty = new TableConfigProperty(0, PROP_VISIBLE_IF, "SimpleTextReloadSelectInputs", InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.row.visibleIf"), "",
            Collections.emptyList(), new ConfigProperty[] {
            new SelectConfigProperty( 0, "Field", "SimpleText", InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.rows.visible.tableHead"), null, null, options )
    }, new int[] { 100 }, addFieldAction, null);
    // The empty label is shown while no asset type is selected; sortable allows the selected rows
    // to be reordered.
    showFieldifTypeIsProperty.setEmptyLabel( InventoryGenericFieldsStructureProvider.MSG.getMsg("fields.rows.visible.emptyHint") );
    showFieldifTypeIsProperty.setSortable( true );
    propertyList.add( showFieldifTypeIsProperty );

    return rowActions;
  }

}
