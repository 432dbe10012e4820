/*
 * Manages the settings of ticket fields on top of the generic field-settings base class and is
 * shared through one static instance. On init it creates seven open custom fields once, and it
 * keeps the ticketCustom3 flag set on custom3. For custom settings it builds a field and
 * definition, registers them with DynamicExtensionManager together with a sub-view grouping, and
 * later unregisters them again. It copies visibility, supporter-edit and mandatory flags onto the
 * definitions, validates setting changes, refreshes search tags when fields come or go, and clears
 * the ticket cache when field data is deleted.
 */
package com.inet.helpdesk.core.ticketfieldsettings;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.FieldManager;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsSelectValueProvider;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.fieldsettings.api.model.nature.RegisteredNature;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.fields.CustomTicketField;
import com.inet.helpdesk.core.ticketfieldsettings.fields.CustomTicketFieldDefinition;
import com.inet.helpdesk.core.ticketfieldsettings.fields.TicketFieldDefinitionLink;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldOpenField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.subview.TicketFieldSubViewGrouping;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoType;
import com.inet.search.SearchTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Manager for the ticket fields in the tickets. (Category, priority, etc...)
 */
public class TicketFieldSettingsManager
        extends
        AbstractFieldSettingsManager<TicketFieldDefinition, TicketField<?>>
{

    /**
     * Message bundle for this package's texts, used for the field-kind label and for most
     * validation messages; the reserved-key messages come from BASE_TRANSLATIONS instead.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.core.ticketfieldsettings.config.i18n.ConfigStructure", TicketFieldSettingsManager.class );

    /**
     * Eager instance handed out by getInstance, so every caller of getInstance shares one manager
     * state.
     */
    private static final TicketFieldSettingsManager INSTANCE = new TicketFieldSettingsManager();

    /**
     * Core field keys that validate refuses to set to HIDDEN visibility and for which
     * canFieldBeDeactivated returns false.
     */
    public static List<String> NOT_DEACTIVATABLE = List.of( "resourceid", "subject", "ownerid", "priorityid" );

    /**
     * @return the current instance of the TicketFieldSettingsManager
     */
    public static TicketFieldSettingsManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Create a new instance
     */
    public TicketFieldSettingsManager()
    {
        super( "TicketFields", HDLogger.LOG );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init()
    {
        // The base init runs first, so getSetting below already sees the settings that were
        // loaded.
        super.init();
        // Only the presence of custom1 decides whether the open fields are seeded; if custom1
        // exists, none of the seven is created again, even when another one is absent.
        if( getSetting( "custom1" ) == null )
        {
            // The list order sets sortPrio through indexOf, and custom6 deliberately comes before
            // custom5: custom1 gets 140, custom2 150, custom3 160, custom4 170, custom6 180,
            // custom5 190 and custom7 200.
            List<String> toadd = List.of( "custom1", "custom2",
                                          "custom3", "custom4",
                                          "custom6", "custom5",
                                          "custom7" );
            for( String key : toadd )
            {
                Map<String, String> properties = new HashMap<>();
                properties.put( "fieldsettingsKey", key );
                properties.put( "sortPrio", String.valueOf( 140 + toadd.indexOf( key ) * 10 ) );
                // custom5 becomes a multiline text field; every other open field is single-line
                // text.
                properties.put( "type", key.equals( "custom5" ) ? FieldSettingsType.TYPE_MULTILINE_TEXT.toString()
                                : FieldSettingsType.TYPE_TEXT.toString() );
                // custom3 carries the ticketCustom3 marker from creation on; init and
                // updateSetting also keep it set later.
                if( key.equals( "custom3" ) )
                {
                    properties.put( "ticketCustom3", "true" );
                }
                // A null definition selects the custom-field defaults: hidden for end users, not
                // mandatory for dispatcher or supporter, SUPPORTER visibility, plus the SQL
                // defaults. putIfAbsent keeps the keys already put above.
                setSpecificDefaultValues( null, properties );
                GenericFieldSetting setting = new GenericFieldSetting( key, true, "",
                                                                       new CustomNature( properties ), properties );
                // The returned entry's key is the definition; translation keys are registered for
                // it and the configurable values are copied onto it, so the new field is usable
                // without a restart.
                Map.Entry<TicketFieldDefinition, TicketField<?>> customField = saveNewCustomSetting( key,
                                                                                                     setting );
                registerTranslationKeys( customField.getKey() );
                updateConfigurableValuesOfField( customField.getKey(), setting );
            }
        }

        // Runs on every init, including when seeding was skipped, so a custom3 saved without the
        // marker gets it added.
        GenericFieldSetting settingCustom3 = getSetting( "custom3" );
        if( settingCustom3.getSpecificProperty( "ticketCustom3" ) == null )
        {
            // The setting's current properties go back through updateSetting, which adds the
            // marker once more before saving.
            Map<String, String> properties = settingCustom3.toMap( this );
            properties.put( "ticketCustom3", "true" );
            updateSetting( "custom3", properties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSetting( String key, Map<String, String> properties )
    {
        // For custom3 the marker is forced to true whatever the caller sends. This writes into the
        // caller's map, so the map passed for custom3 must be mutable.
        if( key.equals( "custom3" ) )
        {
            properties.put( "ticketCustom3", "true" );
        }
        super.updateSetting( key, properties );
    }

    @Override
    protected <T extends Object> Map.Entry<TicketFieldDefinition, TicketField<?>> createAndRegisterForCustom( GenericFieldSetting setting )
    {
        // The seven open-field keys get a TicketFieldOpenField, link settings get only a
        // definition, and every other custom setting gets a CustomTicketField.
        CustomTicketField<T> field = null;
        TicketFieldDefinition def = null;
        if( setting.getKey().equals( "custom1" ) ||
            setting.getKey().equals( "custom2" ) ||
            setting.getKey().equals( "custom3" ) ||
            setting.getKey().equals( "custom4" ) ||
            setting.getKey().equals( "custom5" ) ||
            setting.getKey().equals( "custom6" ) ||
            setting.getKey().equals( "custom7" ) )
        {
            field = new TicketFieldOpenField<>( setting.getKey(), setting );
            def = new CustomTicketFieldDefinition<>( field, setting );
        }
        else if( setting.getType() == FieldSettingsType.TYPE_LINK )
        {
            def = new TicketFieldDefinitionLink( setting );
        }
        else
        {
            field = new CustomTicketField<>( setting.getKey(), setting );
            def = new CustomTicketFieldDefinition<>( field, setting );
        }
        // A link setting leaves field null, so no TicketField and no sub-view grouping are
        // registered for it; only its definition is.
        if( field != null )
        {
            DynamicExtensionManager.getInstance().register( TicketField.class, field );
            DynamicExtensionManager.getInstance().register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( field.getKey() ) );
        }
        DynamicExtensionManager.getInstance().register( TicketFieldDefinition.class, def );
        // A one-entry HashMap is used to produce a Map.Entry. HashMap accepts the null field of a
        // link setting, so the entry's value is null in that case.
        HashMap<TicketFieldDefinition, TicketField<?>> entryMap = new HashMap<>();
        entryMap.put( def, field );
        return entryMap.entrySet().iterator().next();
    }

    @Override
    protected void deleteFields( List<TicketField<?>> deletedFields )
    {
        // The cache is cleared before the data of the deleted fields is removed, so no cached
        // ticket still holds values of those fields.
        TicketManager.getMaintenance().clearAllTicketsInCache();
        TicketManager.getMaintenance().deleteDataOfDeletedField( deletedFields );
    }

    @Override
    protected Map<String, String> copyPropertiesAndRemoveGUIKeys( Map<String, String> properties )
    {
        // Besides the keys the base class removes, this strips the ticket-specific helper keys,
        // such as the link flags and the allowed-flags, from the copied map.
        Map<String, String> map = super.copyPropertiesAndRemoveGUIKeys( properties );
        map.remove( "ticketFieldMandatoryAllowed" );
        map.remove( "ticketFieldEnduserEditableXDefaultChange" );
        map.remove( "catLink" );
        map.remove( "classLink" );
        map.remove( "prioLink" );
        map.remove( "itilLink" );
        map.remove( "ticketFieldDectivationAllowed" );
        return map;
    }

    @Override
    protected List<TicketFieldDefinition> getAllRegisteredDefinitions()
    {
        // Keeps only the definitions RegisteredTicketNature can map to a type. An
        // IllegalArgumentException marks a definition as unsupported, and the return inside the
        // lambda skips it the way continue would.
        List<TicketFieldDefinition> all = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        List<TicketFieldDefinition> result = new ArrayList<>();
        all.forEach( def -> {
            try
            {
                RegisteredTicketNature.getTypeForDefinition( def );
            }
            catch( IllegalArgumentException notsupportet )
            {
                return;
            }
            result.add( def );
        } );

        return result;
    }

    @Override
    protected Class<?> getObservedRegisteredDefinitionClass()
    {
        return TicketFieldDefinition.class;
    }

    @Override
    public FieldSettingsStructureInfo getFieldSettingsStructureInfo()
    {
        // Anonymous structure info that supplies the ticket icon keys, help key and localized
        // field-kind label on top of the base translations.
        return new FieldSettingsStructureInfo( BASE_TRANSLATIONS )
        {

            @Override
            public String getIconKeyRegisteredField()
            {
                return "ticket-default"; // id of the imported icon
            }

            @Override
            public String getIconKeyCustomField()
            {
                return "ticket-custom"; // id of the imported icon
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getHelpKey()
            {
                return "field.settings.ticket.edit";
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getFieldKindLabel()
            {
                return MSG.getMsg( "ticketfield.single.name" );
            }

        };
    }

    @Override
    protected TicketField<?> getIndexInfoForRegisteredField( TicketFieldDefinition definition )
    {
        // Looks up the ticket field by the definition's key; the result is null if Tickets knows
        // no field with that key.
        return Tickets.getFieldByKey( definition.getKey() );

    }

    @Override
    public FieldManager<Integer> getManager()
    {
        // The ticket reader serves as field manager, and sendExternalSignal uses its search engine
        // for reindexing.
        return TicketManager.getReader();
    }

    @Override
    protected RegisteredNature getRegisteredNatureFor( TicketFieldDefinition definition )
    {
        return new RegisteredTicketNature( definition );
    }

    @Override
    protected String setSpecificDefaultValues( @Nullable TicketFieldDefinition registeredDef,
                                               Map<String, String> specificProps )
    {
        // For a registered field the defaults come from the live definition and field. putIfAbsent
        // means values that were already saved always win over these defaults.
        if( registeredDef != null )
        {
            // Only definitions that implement ConfigurableMandatoryField get end-user editability
            // and the mandatory and default-must-be-changed defaults.
            if( registeredDef instanceof ConfigurableMandatoryField )
            {
                TicketField<?> field = ((ConfigurableMandatoryField)registeredDef).getField();
                specificProps.putIfAbsent( "ticketFieldEnduserEditable", field.getEnduserEditability().name() );
                specificProps.putIfAbsent( "ticketFieldMandatoryDispatcher",
                                           String.valueOf( field.isMandatoryForDispatcher() ) );
                specificProps.putIfAbsent( "ticketFieldMandatorySupporter",
                                           String.valueOf( field.isMandatoryForResourceMember() ) );

                specificProps.putIfAbsent( "ticketFieldMandatoryDispatcherDefaultMustbeChanged",
                                           String.valueOf( field.isDefaultMustBeChangedForDispatcher() ) );
                specificProps.putIfAbsent( "ticketFieldMandatorySupporterDefaultMustbeChanged",
                                           String.valueOf( field.isDefaultMustBeChangedForResourceMember() ) );
            }
            specificProps.putIfAbsent( "ticketFieldVisibility", registeredDef.getVisibility().name() );
            specificProps.putIfAbsent( "supporterCanEdit",
                                       String.valueOf( registeredDef.isSupporterCanEdit() ) );

            // Returns the field's default value converted by its field type's asString. It returns
            // null when Tickets has no such field or the default is null; the custom branch also
            // returns null.
            TicketField<Object> field = Tickets.getFieldByKey( registeredDef.getFieldKey() );
            if( field != null )
            {
                Object defaultValue = field.getDefaultValue();
                return defaultValue == null ? null : (field.getFieldType().asString( defaultValue ));
            }
        }
        else
        {
            // Fixed defaults for new custom fields. String.valueOf on the literal just yields
            // "false".
            specificProps.putIfAbsent( "ticketFieldEnduserEditable",
                                       MandatoryFieldVO.MandatoryType.HIDDEN.name() );
            specificProps.putIfAbsent( "ticketFieldMandatoryDispatcher",
                                       String.valueOf( "false" ) );
            specificProps.putIfAbsent( "ticketFieldMandatorySupporter",
                                       String.valueOf( "false" ) );
            specificProps.putIfAbsent( "ticketFieldVisibility",
                                       TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name() );
            SqlQuerySelectValueProvider.setDefaultValuesForSqlProperties( specificProps );
        }
        return null;
    }

    @Override
    protected void updateConfigurableValuesOfField( TicketFieldDefinition definition, GenericFieldSetting setting )
    {
        // Visibility and supporterCanEdit are applied only when present, so an absent key keeps
        // the definition's current value. An unknown visibility name makes valueOf throw
        // IllegalArgumentException.
        super.updateConfigurableValuesOfField( definition, setting );
        String visibility = setting.getSpecificProperty( "ticketFieldVisibility" );
        if( visibility != null )
        {
            definition.setVisibility( TicketFieldDefinition.FIELD_VISIBILITY.valueOf( visibility ) );
        }
        String supporterCanEdit = setting.getSpecificProperty( "supporterCanEdit" );
        if( supporterCanEdit != null )
        {
            // Any value other than "true", ignoring case, turns supporter editing off.
            definition.setSupporterCanEdit( supporterCanEdit.equalsIgnoreCase( "true" ) );
        }

        if( definition instanceof ConfigurableMandatoryField )
        {
            TicketField<?> field = ((ConfigurableMandatoryField)definition).getField();
            // Boolean.valueOf(null) is false, so a missing mandatory key clears the flag. This
            // differs from visibility above, which stays as it is when the key is absent.
            field.setMandatoryForDispatcher( Boolean.valueOf( setting.getSpecificProperty( "ticketFieldMandatoryDispatcher" ) ) );
            field.setMandatoryForResourceMember( Boolean.valueOf( setting.getSpecificProperty( "ticketFieldMandatorySupporter" ) ) );

            field.setDefaultMustBeChangedForDispatcher( Boolean.valueOf( setting.getSpecificProperty( "ticketFieldMandatoryDispatcherDefaultMustbeChanged" ) ) );
            field.setDefaultMustBeChangedForResourceMember( Boolean.valueOf( setting.getSpecificProperty( "ticketFieldMandatorySupporterDefaultMustbeChanged" ) ) );

            String specificProperty = setting.getSpecificProperty( "ticketFieldEnduserEditable" );
            // A missing or empty editability falls back to VISIBLE; any other value must be a
            // MandatoryType name, or valueOf throws.
            if( StringFunctions.isEmpty( specificProperty ) )
            {
                specificProperty = MandatoryFieldVO.MandatoryType.VISIBLE.toString();
            }
            field.setEnduserEditability( MandatoryFieldVO.MandatoryType.valueOf( specificProperty ) );

        }

    }

    @Override
    protected boolean fieldSettingOnlyContainsSimpleChanges( GenericFieldSetting existingSetting,
                                                             GenericFieldSetting newSetting )
    {
        // Changes to registered settings always count as simple. For custom settings both natures
        // are cast to CustomNature and compared, so the new setting must be custom as well.
        if( existingSetting.isCustom() )
        {
            return ((CustomNature)existingSetting.getNature())
                    .onlySimpleValueAreDifferent( (CustomNature)newSetting.getNature() );
        }
        return true;
    }

    @Override
    protected TicketField<?> unregisterForCustom( GenericFieldSetting setting )
    {
        // Unregisters the definition first, then the field and its sub-view grouping found by the
        // setting key. It returns the removed field, or null when the definition is missing (with
        // a warning) or the setting has no field, as with links.
        TicketField<Object> field = Tickets.getFieldByKey( setting.getKey() );
        TicketFieldDefinition fieldDefinitionByKey = Tickets.getFieldDefinitionByKey( setting.getKey() );
        if( fieldDefinitionByKey != null )
        {
            DynamicExtensionManager.getInstance().unregister( TicketFieldDefinition.class, fieldDefinitionByKey );
            if( field != null )
            {

                DynamicExtensionManager.getInstance().unregister( TicketField.class, field );
                SubViewGroupingDefinition byName = DynamicExtensionManager.getInstance().getSingleInstanceByName( SubViewGroupingDefinition.class,
                                                                                                                  setting.getKey(),
                                                                                                                  false );
                DynamicExtensionManager.getInstance().unregister( SubViewGroupingDefinition.class, byName );
                return field;
            }
        }
        else
        {
            HDLogger.warn( "Try to remove a non-existing field: " + setting.getKey() );
        }

        return null;
    }

    @Override
    public void deleteCustomSetting( String key )
    {
        // Keys that TicketFieldSettings reports as open fields cannot be deleted; the localized
        // message travels in the IllegalArgumentException.
        if( TicketFieldSettings.isOpenFieldKey( key ) )
        {
            throw new IllegalArgumentException( MSG.getMsg( "error.cannotDeleteOpenFields" ) );
        }
        super.deleteCustomSetting( key );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public List<ConfigValidationMsg> validate( String key, Map<String, String> properties, boolean willBeNewField )
    {
        // Adds ticket-specific checks to the base messages and returns the combined list; an empty
        // list means valid.
        List<ConfigValidationMsg> result = super.validate( key, properties, willBeNewField );

        final String typeStr = properties.get( "type" );
        boolean isCustom = Boolean.valueOf( properties.get( "fieldsettingsIsCustom" ) );
        // Without a type only the base messages are returned, which also skips the SQL, category
        // and core-field checks further down.
        if( typeStr == null )
        {
            return result;
        }
        // valueOf throws IllegalArgumentException for a type name that FieldSettingsType does not
        // know.
        FieldSettingsType type = FieldSettingsType.valueOf( typeStr );

        if( TicketFieldSettings.isOpenFieldKey( key ) && type == FieldSettingsType.TYPE_LINK )
        {
            result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                 MSG.getMsg( "fields.validation.openFieldCannotBeLink",
                                                             new Object[]
                                                             { type.getLabel() } ),
                                                 "type" ) );
        }

        // Reserved-key checks run only for new fields and only while no message has been collected
        // yet. The definition, field and attribute stages each run only if the previous one
        // passed, so at most one reservedkey message is added.
        if( willBeNewField && result.isEmpty() )
        {
            List<TicketFieldDefinition> list = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
            if( list.stream().anyMatch( d -> Objects.equals( d.getFieldKey(), key ) ) )
                result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                     BASE_TRANSLATIONS.getMsg( "fields.validation.reservedkey",
                                                                               new Object[]
                                                                               { key } ),
                                                     "fieldsettingsKey" ) );

            if( result.isEmpty() )
            {
                // Is the key already used for a ticket field without definition?
                List<TicketField> ticketFields = DynamicExtensionManager.getInstance().get( TicketField.class );
                if( ticketFields.stream().anyMatch( d -> Objects.equals( d.getKey(), key ) ) )
                {
                    result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                         BASE_TRANSLATIONS.getMsg( "fields.validation.reservedkey",
                                                                                   new Object[]
                                                                                   { key } ),
                                                         "fieldsettingsKey" ) );
                }

                if( result.isEmpty() )
                {
                    // Is the key already used for a ticket attribute?
                    List<TicketAttribute> ticketAttributes = DynamicExtensionManager.getInstance().get( TicketAttribute.class );
                    if( ticketAttributes.stream().anyMatch( d -> Objects.equals( d.getKey(), key ) ) )
                    {
                        result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                             BASE_TRANSLATIONS.getMsg( "fields.validation.reservedkey",
                                                                                       new Object[]
                                                                                       { key } ),
                                                             "fieldsettingsKey" ) );
                    }
                }
            }
        }

        if( type == FieldSettingsType.TYPE_SELECT && isCustom )
        {
            // Each option is a list: element 0 is the stored value and element 1 a visibility
            // marker such as selectForSupporterAndEnduser or selectOnlyForSupporter.
            List<List<String>> options = new Json().fromJson( properties.get( "selectstaticoptions" ), List.class );
            Set<String> optionStrings = new HashSet<>();
            boolean anyallowedForEnduser = false;
            for( List<String> line : options )
            {
                // Every repeat of a value adds its own message. For the values a, b, a there is
                // one message for a; for a, a, a there are two.
                if( optionStrings.contains( line.get( 0 ) ) )
                {
                    result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                         MSG.getMsg( "fields.validation.duplicateSelectOptions",
                                                                     new Object[]
                                                                     { line.get( 0 ) } ),
                                                         "selectstaticoptions" ) );
                }
                optionStrings.add( line.get( 0 ) );
                if( Objects.equals( line.get( 1 ), "selectForSupporterAndEnduser" ) )
                {
                    anyallowedForEnduser = true;
                }
            }
            // Options loaded from an SQL connection are exempt, since the static list does not
            // decide what end users can pick.
            if( !anyallowedForEnduser && !"true".equals( properties.get( "usesqlconnection" ) ) )
            {
                // if anyallowedForEnduser == false and the supporter and dispatcher not a default
                // value, that fixed the value
                // then we have no valid choice for the enduser anymore

                String enduserVisible = properties.get( "ticketFieldEnduserEditable" );
                final String selectMode = properties.get( "fieldSettingsSelectMode" );
                // No message is added when the select mode is "2" or when the field is hidden from
                // end users.
                if( !Objects.equals( selectMode, String.valueOf( 2 ) ) &&
                    !Objects.equals( MandatoryFieldVO.MandatoryType.HIDDEN.name(), enduserVisible ) )
                    result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                         MSG.getMsg( "fields.validation.noValidValueForEnduser",
                                                                     new Object[]
                                                                     { key } ),
                                                         "selectstaticoptions" ) );
            }
            String defaultValueStr = properties.get( "fieldsettingsDefaultValueSelect" );
            String defaultValueA = null;
            if( defaultValueStr != null )
            {
                // The default is stored as JSON of a LocalizedKey, and only its key is compared
                // with the option values.
                defaultValueA = ((LocalizedKey)new Json().fromJson( defaultValueStr, LocalizedKey.class ))
                        .getKey();
            }
            final String defaultValue = defaultValueA;
            // This branch is left empty on purpose, so the option scan below runs only when the
            // default exists and end users can see the field.
            if( StringFunctions.isEmpty( defaultValueStr ) ||
                Objects.equals( properties.get( "ticketFieldEnduserEditable" ),
                                MandatoryFieldVO.MandatoryType.HIDDEN.name() ) )
            {
                // no default value or not visible for the enduser, nothing to check
            }
            else
            {
                for( List<String> line : options )
                {
                    // A default that is marked only for supporters is rejected while end users can
                    // see the field; the break keeps this to one message.
                    if( Objects.equals( line.get( 0 ), defaultValue ) && Objects.equals( line.get( 1 ), "selectOnlyForSupporter" ) )
                    {
                        result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                             MSG.getMsg( "fields.validation.defaultMustBeVisibleForEnduser",
                                                                         new Object[]
                                                                         { defaultValue } ),
                                                             "fieldsettingsDefaultValueSelect" ) );
                        break;
                    }
                }
            }

            final String selectMode = properties.get( "fieldSettingsSelectMode" );
            // With a default present, the default-must-be-changed flags replace the plain
            // mandatory flags. For example, with default "low" and DispatcherDefaultMustbeChanged
            // set to "true", mandatoryDispatcher becomes "true".
            String mandatoryDispatcher = StringFunctions.isEmpty( defaultValue ) ? properties.get( "ticketFieldMandatoryDispatcher" )
                            : properties.get( "ticketFieldMandatoryDispatcherDefaultMustbeChanged" );
            String mandatorySupporter = StringFunctions.isEmpty( defaultValue ) ? properties.get( "ticketFieldMandatorySupporter" )
                            : properties.get( "ticketFieldMandatorySupporterDefaultMustbeChanged" );
            String sEnduser = properties.get( "ticketFieldEnduserEditable" );
            // custom3 skips the checks for whether a valid value remains after the default is
            // changed.
            boolean isCustom3 = key.equals( "custom3" );
            if( !isCustom3 )
            {
                // Runs only when the select mode is not "2" and FieldSettingsSelectValueProvider
                // yields no values for this key.
                if( !Objects.equals( selectMode, String.valueOf( 2 ) ) &&
                    FieldSettingsSelectValueProvider.getSelectValues( key, properties ).isEmpty() )
                {
                    // A mandatory role needs at least one option that is neither blank nor the
                    // default. Options "" and "low" with default "low" leave none, so the message
                    // is added.
                    if( (Objects.equals( mandatoryDispatcher, "true" ) || Objects.equals( mandatorySupporter, "true" )) &&
                        !options.stream().anyMatch( line -> {
                            String value = line.get( 0 );
                            if( Objects.equals( value, defaultValue ) )
                                return false;
                            if( value == null || value.isBlank() )
                                return false;
                            return true;
                        } ) )
                    {
                        result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                             MSG.getMsg( "fields.validation.noValidValueAfterDefaultChange",
                                                                         new Object[]
                                                                         { key } ),
                                                             "selectstaticoptions" ) );
                    }

                    // For end users marked REQUIRED, an option must also not be supporter-only.
                    // Options "low" (the default) and "high" (supporter-only) leave nothing to
                    // choose, so the message is added.
                    if( Objects.equals( sEnduser, MandatoryFieldVO.MandatoryType.REQUIRED.name() ) &&
                        !options.stream().anyMatch( line -> {
                            String value = line.get( 0 );
                            if( Objects.equals( value, defaultValue ) )
                                return false;
                            if( value == null || value.isBlank() )
                                return false;
                            if( line.get( 1 ).equals( "selectOnlyForSupporter" ) )
                                return false;
                            return true;
                        } ) )
                    {
                        result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                             MSG.getMsg( "fields.validation.noValidValueAfterDefaultChange_Enduser",
                                                                         new Object[]
                                                                         { key } ),
                                                             "selectstaticoptions" ) );
                    }
                }
            }

        }

        // The SQL query check runs for every setting that has a type, whatever that type is.
        SqlQuerySelectValueProvider.validateSQLQuery( properties, result );

        // A category field visible to end users needs at least one category with a positive id
        // that is not effectively hidden. Because allMatch on an empty stream is true, having no
        // such category at all is also reported.
        if( key.equals( Tickets.FIELD_CATEGORY_ID.getKey() ) )
        {
            String enduserVisible = properties.get( "ticketFieldEnduserEditable" );
            if( !Objects.equals( MandatoryFieldVO.MandatoryType.HIDDEN.name(), enduserVisible ) )
            {
                List<CategoryVO> all = CategoryManager.getInstance().getAll( true );
                boolean allHidden = all.stream().filter( vo -> vo.getId() > 0 ).allMatch( CategoryVO::isEffectivelyHidden );
                if( allHidden )
                {
                    result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                         MSG.getMsg( "fields.validation.noValidValueForEnduser",
                                                                     new Object[]
                                                                     { key } ),
                                                         "ticketFieldEnduserEditable" ) );

                }
            }
        }

        // A core key whose visibility is HIDDEN is rejected; a missing visibility counts as
        // SUPPORTER and passes.
        if( NOT_DEACTIVATABLE.contains( key ) &&
            properties.getOrDefault( "ticketFieldVisibility", TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name() )
                    .equals( TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN.name() ) )
        {
            result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                 MSG.getMsg( "fields.validation.cannotDeactivateCoreField",
                                                             new Object[]
                                                             { key } ),
                                                 "ticketFieldVisibility" ) );
        }

        return result;
    }

    @Override
    protected void sendExternalSignal( List<TicketField<?>> removedInfos, List<TicketField<?>> addedInfos )
    {
        // Null fields, such as the null value from a link entry, and null search tags are dropped
        // before reindexing.
        List<SearchTag> removedSearchTags = removedInfos.stream().map( f -> {
            if( f != null )
            {
                return f.getSearchTag();
            }
            return null;
        } ).filter( Objects::nonNull ).collect( Collectors.toList() );
        List<SearchTag> addedSearchTags = addedInfos.stream().map( f -> {
            if( f != null )
            {
                return f.getSearchTag();
            }
            return null;
        } ).filter( Objects::nonNull ).collect( Collectors.toList() );

        try
        {
            // When the current veto type ranks below TicketManagerVetoPower.TYPE, reindexing is
            // only requested for later; otherwise it runs right away.
            VetoType veto = VetoManager.getInstance().getCurrentType();
            if( veto != null && veto.compareTo( TicketManagerVetoPower.TYPE ) < 0 )
            {
                TicketManagerVetoPower.requestReIndexing();
            }
            else
            {
                // Removed tags are handled in a first call and added tags in a second one, so a
                // tag that appears in both lists is removed first and then added back.
                getManager().getSearchEngine().changeTagsAndReindex( removedSearchTags, Collections.emptyList() );
                getManager().getSearchEngine().changeTagsAndReindex( Collections.emptyList(), addedSearchTags );
            }
        }
        catch( IOException e )
        {
            // An IOException is logged and not rethrown, so the caller is not told that reindexing
            // failed.
            HDLogger.LOG.error( e );
        }
    }

    @Override
    protected void sendDeleteUserFieldsAndSendExternalSignal( List<TicketField<?>> fieldsToDelete, List<TicketField<?>> addedInfos )
    {
        // The base handling runs first; the cache is cleared only when at least one field's data
        // was deleted.
        super.sendDeleteUserFieldsAndSendExternalSignal( fieldsToDelete, addedInfos );
        if( fieldsToDelete.isEmpty() )
        {
            return;
        }

        // if some data is deleted, then the tickets in the cache are dirty
        TicketManager.getMaintenance().clearAllTicketsInCache();
    }

    @Override
    public List<FieldSettingsType> getSupportedTypesForCustomFields()
    {
        // Rating becomes available for custom ticket fields in addition to the base types; it is
        // added to the list the base method returns.
        List<FieldSettingsType> types = super.getSupportedTypesForCustomFields();
        types.add( FieldSettingsType.TYPE_RATING );
        return types;
    }

    /**
     * Returns false only for NOT_DEACTIVATABLE keys. Every other key yields true, whether or not
     * Tickets knows a field or attribute with that key.
     */
    public static boolean canFieldBeDeactivated( String fieldkey )
    {
        if( NOT_DEACTIVATABLE.contains( fieldkey ) )
            return false;

        TicketField<Object> field = Tickets.getFieldByKey( fieldkey );
        if( field != null )
            return true;
        TicketAttribute<Object> attribute = Tickets.getAttributeByKey( fieldkey );
        if( attribute != null )
            return true;
        return true;
    }

}
