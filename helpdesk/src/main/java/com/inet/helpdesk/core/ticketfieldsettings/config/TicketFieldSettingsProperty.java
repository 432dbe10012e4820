/*
 * Builds the admin table for ticket field settings, on top of the generic field settings table.
 * createListValue sorts the rows by their localized label. createRowPropertiesFor fills each row's
 * string map with stored values, defaults and flags computed per field, such as whether mandatory
 * may be set, whether the field may be hidden, and URLs to related settings pages.
 * createRowActions extends the row edit dialog with the matching properties and with conditions
 * that show, enable or overwrite them from that row map. The PROP_ constants are the shared keys,
 * so the conditions read exactly the values that createRowPropertiesFor wrote.
 */
package com.inet.helpdesk.core.ticketfieldsettings.config;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.structure.GenericFieldSettingsProperty;
import com.inet.fieldsettings.user.model.UserFieldDefinitionNature;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketfieldsettings.RegisteredTicketNature;
import com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Ticket-specific field settings table. All row values are strings: booleans are "true"/"false"
 * and enum choices are stored by name(), which is why every condition below compares against
 * name() or literal strings.
 */
@JsonData
public class TicketFieldSettingsProperty extends GenericFieldSettingsProperty
{
    /**
     * link label for link to priority settings
     */
    public static final String PROP_PRIO_LINK_LABEL = "prioLink";

    /**
     * link label for link to category settings
     */
    public static final String PROP_CAT_LINK_LABEL = "catLink";

    /**
     * link label for link to itil settings
     */
    public static final String PROP_ITIL_LINK_LABEL = "itilLink";

    /**
     * link label for link to classification settings
     */
    public static final String PROP_CLASS_LINK_LABEL = "classLink";

    /**
     * {@link TicketFieldDefinition.FIELD_VISIBILITY}
     */
    public static final String PROP_VISIBILITY = "ticketFieldVisibility";

    /**
     * {@link TicketFieldDefinition.FIELD_VISIBILITY} without HIDDEN, setting this directly
     * in configuration is not allowed
     */
    public static final String PROP_VISIBILITY_NODEACTIVATION = "ticketFieldVisibilityNoDeactivation";

    /**
     * can this field be deactivated i.e. set to HIDDEN visibility
     */
    public static final String PROP_CAN_BE_DEACTIVATED = "ticketFieldDectivationAllowed";

    /**
     * can supporter edit the field
     */
    public static final String PROP_SUPPORTER_CAN_EDIT = "supporterCanEdit";

    /**
     * can this field be set to mandatory
     */
    public static final String PROP_CAN_SET_MANDATORY = "ticketFieldMandatoryAllowed";

    /**
     * {@link MandatoryFieldVO.MandatoryType} for enduser creation and editing from enduser
     */
    public static final String PROP_EDITABLE_ENDUSER = "ticketFieldEnduserEditable";

    /**
     * {@link MandatoryFieldVO.MandatoryType} for enduser creation and editing from enduser if default value is set
     */
    public static final String PROP_EDITABLE_ENDUSER_DEFAULTCHANGE = "ticketFieldEnduserEditableXDefaultChange";


    /**
     * field is mandatory for resource
     */
    public static final String PROP_MANDATORY_RESOURCE = "ticketFieldMandatorySupporter";

    /**
     * field is mandatory for dispatcher
     */
    public static final String PROP_MANDATORY_DISPATCHER = "ticketFieldMandatoryDispatcher";

    /**
     * default must be changed for this field (for supporter, only used if default is set for the field)
     */
    public static final String PROP_DEFAULT_MUST_BE_CHANGED_RESOURCE = "ticketFieldMandatorySupporterDefaultMustbeChanged";
    /**
     * default must be changed for this field (for dispatcher, only used if default is set for the field)
     */
    public static final String PROP_DEFAULT_MUST_BE_CHANGED_DISPATCHER = "ticketFieldMandatoryDispatcherDefaultMustbeChanged";

    /**
     * Read each time a row is built, so the identifier row always shows the current configured
     * default identifier selection, not a copy taken at startup.
     */
    private static ConfigValue<String> CONF_IDENTIFIER_SELECTION = new ConfigValue<>( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION );


    /**
     * Passes the renderer name to the base class. Manual sorting is turned off because
     * createListValue orders the rows by label.
     */
    public TicketFieldSettingsProperty(String key, ConfigStructureSettings settings, AbstractFieldSettingsManager<?,?> manager) {
        super(key, settings, manager, "TicketFieldSettingsRenderer");
        setDuplicatePossible(true);
        //no manual sorting of fields
        setManuallySortable(false);
    }

    @Override
    protected List<Map<String, String>> createListValue( ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
        // The base class builds the rows; only their order is changed here. The list is sorted in
        // place and returned.
        var list = super.createListValue( settings, manager );
        // sort the list
        var collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        // The collator uses the requesting client's locale, so the order follows that language's
        // rules rather than raw char codes. For example, "Ärger" sorts near "Arbeit" instead of
        // after "Zone". A missing label counts as "", so such rows come first. Collections.sort is
        // stable, so rows with equal labels keep the base class order.
        Collections.sort( list, ( m1, m2 ) -> {
            var st1 = m1.get( "fieldLabel" );
            var st2 = m2.get( "fieldLabel" );
            if( st1 == null ) {
                st1 = "";
            }
            if( st2 == null ) {
                st2 = "";
            }
            return collator.compare( st1, st2 );
        } );
        return list;
    }

    @Override
    public Map<String, String> createRowPropertiesFor( GenericFieldSetting fseg, AbstractFieldSettingsManager<?, ?> manager ) {
        // The base map comes first. put() below forces values that are always recomputed, while
        // putIfAbsent() keeps values already stored for the row and only supplies defaults.
        Map<String, String> prop = super.createRowPropertiesFor( fseg, manager );

        // Custom fields may always be made mandatory. Built-in fields only if their definition
        // implements ConfigurableMandatoryField. The cast requires every non-custom field to carry
        // a RegisteredTicketNature; any other nature throws ClassCastException here.
        prop.put( PROP_CAN_SET_MANDATORY, String.valueOf( fseg.isCustom() ? true : ((RegisteredTicketNature)fseg.getNature()).getDefinition() instanceof ConfigurableMandatoryField ) );

        // Flag exposed to the dialog through the hidden "ticketCustom3" property, which defaults
        // to "false" there.
        prop.put( "ticketCustom3", fseg.getKey().equals( "custom3" ) ? "true" : "false" );

        // fill some defaults
        prop.putIfAbsent( PROP_VISIBILITY, TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name() );
        // Starts the no-deactivation select on the same value as the full visibility select. The
        // previous line guarantees PROP_VISIBILITY is present, so this never copies null.
        prop.putIfAbsent( PROP_VISIBILITY_NODEACTIVATION, prop.get( PROP_VISIBILITY ) );
        // Always recomputed with put(), so a value stored in the row cannot change whether the
        // field may be hidden.
        prop.put( PROP_CAN_BE_DEACTIVATED, String.valueOf( TicketFieldSettingsManager.canFieldBeDeactivated( fseg.getKey() ) ) );
        prop.putIfAbsent( PROP_SUPPORTER_CAN_EDIT, "true" );
        // copy old value as default
        if( prop.containsKey( PROP_EDITABLE_ENDUSER ) ) {
            // Only rows that already have an enduser value get it copied. For example, a stored
            // REQUIRED makes the default-change select start as REQUIRED too, instead of falling
            // back to HIDDEN on the lines below.
            prop.putIfAbsent( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE, prop.get( PROP_EDITABLE_ENDUSER ) );
        }
        // Both enduser selects default to HIDDEN when nothing is stored. The four booleans that
        // follow default to "false", matching the dialog defaults.
        prop.putIfAbsent( PROP_EDITABLE_ENDUSER, MandatoryFieldVO.MandatoryType.HIDDEN.name() );
        prop.putIfAbsent( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE, MandatoryFieldVO.MandatoryType.HIDDEN.name() );
        prop.putIfAbsent( PROP_MANDATORY_DISPATCHER, "false" );
        prop.putIfAbsent( PROP_MANDATORY_RESOURCE, "false" );
        prop.putIfAbsent( PROP_DEFAULT_MUST_BE_CHANGED_RESOURCE, "false" );
        prop.putIfAbsent( PROP_DEFAULT_MUST_BE_CHANGED_DISPATCHER, "false" );

        // the link labels
        prop.putIfAbsent( PROP_PRIO_LINK_LABEL, getPrioSettingsURL() );
        // Each link value is the target URL, built per row from the current session's root URL.
        // createRowActions shows each link only on its own field's row.
        prop.putIfAbsent( PROP_ITIL_LINK_LABEL, getItilSettingsURL() );
        prop.putIfAbsent( PROP_CAT_LINK_LABEL, getCategorySettingsURL() );
        prop.putIfAbsent( PROP_CLASS_LINK_LABEL, getClassificationSettingsURL() );

        // this only shows the property for the correct field (but saves it always)
        prop.putIfAbsent( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey(), "" );
        // Only the identifier field's row carries the configured value; other rows keep the ""
        // placeholder. This uses put(), so any value stored in the row is replaced by the current
        // configuration.
        if( fseg.getKey().equals( Tickets.FIELD_IDENTIFIER.getKey() ) ) {
            prop.put( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey(), CONF_IDENTIFIER_SELECTION.get() );
        }

        // Open-field keys can't be deleted from the table, so the renderer is told to hide the
        // button.
        if( TicketFieldSettings.isOpenFieldKey( fseg.getKey() ) ) {
            // hide the delete button for "openfield" fields
            prop.put( "disableDeleteButton", "true" );
        }

        // The returned map is what the conditions in createRowActions evaluate.
        return prop;
    }

    @Override
    protected ConfigRowAction[] createRowActions( ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
        // Extends the base row actions. The code assumes result[0] is the edit action and holds a
        // "field.new.group" property list. Both that list and its condition list are changed in
        // place, so everything added below shows up in the returned array.
        ConfigRowAction[] result = super.createRowActions( settings, manager );

        var structureInfo = manager.getFieldSettingsStructureInfo();
        // Unchecked cast. The rest of the method relies on this being the mutable list the dialog
        // renders.
        List<ConfigProperty> lists = (List<ConfigProperty>)result[0].getProperties().get( "field.new.group" );
        ArrayList<ConfigConditionAction> ccas = result[0].getConditions();

        // fields that should never be mandatory
        ConfigCondition fieldIsPrioOrItilOrBool = ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_PRIORITY_ID.getKey() )
            .or( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_ITIL_ID.getKey() ) )
            .or( ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_BOOLEAN ) );

        // the resource field should never be mandatory
        ConfigCondition fieldIsNotResourceOrAutoresource = ConditionGenerator2.not(
            ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_RESOURCE_GUID.getKey() ) );

        // True for boolean fields, which always count as having a default. For currency, double,
        // multiline text, number, text and select it is true only when the type's own default
        // value property is non-empty. For example, a TEXT field with
        // fieldsettingsDefaultValueText "abc" gives true, with "" gives false. Types not listed
        // here give false.
        ConfigCondition hasDefaultValueSet = new ConfigCondition( ConfigCondition.Operation.Or,
            //boolean is always considered to have a default value
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_BOOLEAN ),
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_CURRENCY )
                .and( ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsDefaultValueCurrency" ).equalTo( "" ) ) ),
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_DOUBLE )
                .and( ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsDefaultValueDouble" ).equalTo( "" ) ) ),
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_MULTILINE_TEXT )
                .and( ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsDefaultValueTextMulti" ).equalTo( "" ) ) ),
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_NUMBER )
                .and( ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsDefaultValueInt" ).equalTo( "" ) ) ),
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_TEXT )
                .and( ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsDefaultValueText" ).equalTo( "" ) ) ),
            ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_SELECT )
                .and( ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsDefaultValueSelect" ).equalTo( "" ) ) ) );

        // The link type is compared through toString(), while the other type checks pass the
        // constant directly.
        ConfigCondition isTypeLink = ConditionGenerator2.prop( "type" ).equalTo( FieldSettingsType.TYPE_LINK.toString() );

        //Condition for all PROP_CAN_BE_DEACTIVATED
        ConfigCondition canBeDeactivated = ConditionGenerator2.prop( PROP_CAN_BE_DEACTIVATED ).equalTo( "true" );

        // for editing: only show hidden if it can be hidden
        ccas.add( ConditionGenerator2.prop( PROP_VISIBILITY ).visibleIf( canBeDeactivated ) );
        // Paired with the previous condition on PROP_CAN_BE_DEACTIVATED "true"/"false": for each
        // row exactly one of the two visibility selects is shown.
        ccas.add( ConditionGenerator2.prop( PROP_VISIBILITY_NODEACTIVATION )
            .visibleIf( ConditionGenerator2.prop( PROP_CAN_BE_DEACTIVATED ).equalTo( "false" ) ) );

        // Link fields and fields that can't be made mandatory never show the supporter-edit
        // checkbox.
        ccas.add( ConditionGenerator2.prop( PROP_SUPPORTER_CAN_EDIT )
            .visibleIf( ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" ).and( ConditionGenerator2.not( isTypeLink ) ) ) );

        // The plain enduser select applies only to fields without a default value, and is never
        // shown for the "ownerid" field.
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER ).visibleIf(
            ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" ).and( ConditionGenerator2.not( isTypeLink ) )
                .and( ConditionGenerator2.not( hasDefaultValueSet ) ).and(
                    ConditionGenerator2.not( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( "ownerid" ) ) ) ) );

        // The default-change variant is shown exactly when a default value is set, so for a given
        // row at most one of the two enduser selects is visible.
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE ).visibleIf(
            ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" ).and( ConditionGenerator2.not( isTypeLink ) )
                .and( hasDefaultValueSet ) ) );
        // Priority, ITIL, boolean, link and resource fields never offer dispatcher or resource
        // mandatory options. The resource condition (next condition too) is the only one of these
        // that also applies to the default-must-be-changed flags.
        ccas.add( ConditionGenerator2.prop( PROP_MANDATORY_DISPATCHER ).visibleIf(
            ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" ).and( ConditionGenerator2.not( fieldIsPrioOrItilOrBool ) )
                .and( ConditionGenerator2.not( isTypeLink ).and( fieldIsNotResourceOrAutoresource ) ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_MANDATORY_RESOURCE ).visibleIf(
            ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" ).and( ConditionGenerator2.not( fieldIsPrioOrItilOrBool ) )
                .and( ConditionGenerator2.not( isTypeLink ).and( fieldIsNotResourceOrAutoresource ) ) ) );
        // These flags are shown even without a default value, but the enable conditions further
        // down require hasDefaultValueSet, so without one they appear disabled.
        ccas.add( ConditionGenerator2.prop( PROP_DEFAULT_MUST_BE_CHANGED_DISPATCHER ).visibleIf(
            ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" )
                .and( ConditionGenerator2.not( isTypeLink ).and( fieldIsNotResourceOrAutoresource ) ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_DEFAULT_MUST_BE_CHANGED_RESOURCE ).visibleIf(
            ConditionGenerator2.prop( PROP_CAN_SET_MANDATORY ).equalTo( "true" )
                .and( ConditionGenerator2.not( isTypeLink ).and( fieldIsNotResourceOrAutoresource ) ) ) );

        // HIDDEN and SYSTEM visibility both disable the edit and mandatory options below. The
        // enable checks read PROP_VISIBILITY only; the no-deactivation select reaches it through
        // the set-value actions further down.
        var hiddenCondition = ConditionGenerator2.prop( PROP_VISIBILITY ).equalTo( TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN.name() );
        var otherCondition = ConditionGenerator2.prop( PROP_VISIBILITY ).equalTo( TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM.name() );
        var onlyForSupporter = ConditionGenerator2.prop( PROP_SUPPORTER_CAN_EDIT ).equalTo( "true" );

        // Enduser and supporter editability can be chosen for any visibility other than HIDDEN or
        // SYSTEM.
        ccas.add( ConditionGenerator2.prop( PROP_SUPPORTER_CAN_EDIT ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ) ) );

        // Mandatory and default-must-be-changed flags additionally need supporter editing to be
        // on. For example, a SUPPORTER-visible field with supporterCanEdit "false" has these
        // checkboxes disabled.
        ccas.add( ConditionGenerator2.prop( PROP_MANDATORY_DISPATCHER ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ).and( onlyForSupporter ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_MANDATORY_RESOURCE ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ).and( onlyForSupporter ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_DEFAULT_MUST_BE_CHANGED_DISPATCHER ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ).and( onlyForSupporter ).and( hasDefaultValueSet ) ) );
        ccas.add( ConditionGenerator2.prop( PROP_DEFAULT_MUST_BE_CHANGED_RESOURCE ).enableIf( ConditionGenerator2.not( hiddenCondition ).and( ConditionGenerator2.not( otherCondition ) ).and( onlyForSupporter ).and( hasDefaultValueSet ) ) );

        //add condition to show "Defaultvalue identifier" only for Identifier-Field
        ccas.add( ConditionGenerator2.prop( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey() ).visibleIf( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_IDENTIFIER.getKey() ) ) );
        // add condition to show link-prio only for prio
        ccas.add( ConditionGenerator2.prop( PROP_PRIO_LINK_LABEL ).visibleIf( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_PRIORITY_ID.getKey() ) ) );
        // add condition to show link-itil only for itil field
        ccas.add( ConditionGenerator2
            .prop( PROP_ITIL_LINK_LABEL ).visibleIf( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_ITIL_ID.getKey() ) ) );
        // add condition to show link-category only for category field
        ccas.add( ConditionGenerator2
            .prop( PROP_CAT_LINK_LABEL ).visibleIf( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_CATEGORY_ID.getKey() ) ) );
        // add condition to show link-classification only for classification field
        ccas.add( ConditionGenerator2
            .prop( PROP_CLASS_LINK_LABEL ).visibleIf( ConditionGenerator2.prop( "fieldsettingsKey" ).equalTo( Tickets.FIELD_CLASSIFICATION_ID.getKey() ) ) );

        // Replace existing select values with a table with 1 select column
        Optional<ConfigProperty> first = lists.stream().filter( cp -> cp.getKey().equals( "selectstaticoptions" ) ).findFirst();
        // Defaults to appending. If the base class added its own "selectstaticoptions" property,
        // the table below takes that property's position instead, so the dialog layout is kept.
        int index = lists.size();
        if( first.isPresent() ) {
            index = lists.indexOf( first.get() );
            lists.remove( index );
        }
        // The single row action adds one more value row to the table.
        ConfigAction rowActions[] = new ConfigAction[]
            { new ConfigAction( structureInfo.translate( "fields.row.selectvalues.add" ) ) };

        var supporterandEnduser = TicketFieldSettingsManager.MSG.getMsg( "fields.selectOptions.forSupporterAndEnduser" );
        var onlySupporter = TicketFieldSettingsManager.MSG.getMsg( "fields.selectOptions.forSupporterOnly" );
        // the keys of these options are what gets saved
        var selectOptionEnduser = new LocalizedKey( "selectForSupporterAndEnduser", supporterandEnduser );
        var selectOptionSupporter = new LocalizedKey( "selectOnlyForSupporter", onlySupporter );
        var options = List.of( selectOptionEnduser, selectOptionSupporter );

        // Two columns: the free-text option value at 40 and the audience select at 60. New rows
        // default to "selectForSupporterAndEnduser". It uses the same key as the property it
        // replaces, so the saved option values stay under "selectstaticoptions".
        TableConfigProperty tableconfig = new TableConfigProperty( 1255,
            "selectstaticoptions", "SimpleTextReloadSelectInputs", structureInfo.translate( "fields.row.selectvalues" ), "",
            Collections.emptyList(),
            new ConfigProperty[]
                {
                    new ConfigProperty( 0, "", "SimpleText", null, null, null, "" ),
                    new SelectConfigProperty( 0, "", "SimpleText", null, "selectForSupporterAndEnduser", "", options )
                },
            new int[]
                { 40, 60 }, rowActions, null );
        // Lets the admin reorder the select options within the table.
        tableconfig.setSortable( true );
        lists.add( index, tableconfig );

        // *** conditions for selection mandatory dispatcher, resource, enduser
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER ).setValueActionIf(
            hasDefaultValueSet.and( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE )
                .equalTo( MandatoryFieldVO.MandatoryType.HIDDEN.name() ) ),
            MandatoryFieldVO.MandatoryType.HIDDEN.name() ) );
        // Each action copies one fixed value (HIDDEN, REQUIRED or VISIBLE). When a default is set,
        // only the default-change select is visible, and these actions mirror its choice into
        // PROP_EDITABLE_ENDUSER. For example, choosing REQUIRED there writes REQUIRED to the
        // enduser key.
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER ).setValueActionIf(
            hasDefaultValueSet.and( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE )
                .equalTo( MandatoryFieldVO.MandatoryType.REQUIRED.name() ) ),
            MandatoryFieldVO.MandatoryType.REQUIRED.name() ) );
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER ).setValueActionIf(
            hasDefaultValueSet.and( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE )
                .equalTo( MandatoryFieldVO.MandatoryType.VISIBLE.name() ) ),
            MandatoryFieldVO.MandatoryType.VISIBLE.name() ) );
        // reverse
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE ).setValueActionIf(
            ConditionGenerator2.not( hasDefaultValueSet )
                .and( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER )
                    .equalTo( MandatoryFieldVO.MandatoryType.HIDDEN.name() ) ),
            MandatoryFieldVO.MandatoryType.HIDDEN.name() ) );
        // Reverse direction: when no default value is set, the visible enduser select is the
        // source and the default-change key follows it. Either way both keys end up equal.
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE ).setValueActionIf(
            ConditionGenerator2.not( hasDefaultValueSet ).and( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER )
                .equalTo( MandatoryFieldVO.MandatoryType.REQUIRED.name() ) ),
            MandatoryFieldVO.MandatoryType.REQUIRED.name() ) );
        ccas.add( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER_DEFAULTCHANGE ).setValueActionIf(
            ConditionGenerator2.not( hasDefaultValueSet )
                .and( ConditionGenerator2.prop( PROP_EDITABLE_ENDUSER )
                    .equalTo( MandatoryFieldVO.MandatoryType.VISIBLE.name() ) ),
            MandatoryFieldVO.MandatoryType.VISIBLE.name() ) );

        // remove wrong combinations of values
        ccas.add( ConditionGenerator2.prop( PROP_VISIBILITY ).setValueActionIf(
            ConditionGenerator2.not( canBeDeactivated ).and( ConditionGenerator2.prop( PROP_VISIBILITY_NODEACTIVATION )
                .equalTo( TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN.name() ) ),
            TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN.name() ) );
        // For fields that can't be deactivated, only the no-deactivation select is visible. These
        // actions copy its value into PROP_VISIBILITY, and that key is the one the enable
        // conditions above read. For example, choosing ENDUSER there sets PROP_VISIBILITY to
        // ENDUSER.
        ccas.add( ConditionGenerator2.prop( PROP_VISIBILITY ).setValueActionIf(
            ConditionGenerator2.not( canBeDeactivated ).and( ConditionGenerator2.prop( PROP_VISIBILITY_NODEACTIVATION )
                .equalTo( TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM.name() ) ),
            TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM.name() ) );
        ccas.add( ConditionGenerator2.prop( PROP_VISIBILITY ).setValueActionIf(
            ConditionGenerator2.not( canBeDeactivated ).and( ConditionGenerator2.prop( PROP_VISIBILITY_NODEACTIVATION )
                .equalTo( TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name() ) ),
            TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name() ) );
        ccas.add( ConditionGenerator2.prop( PROP_VISIBILITY ).setValueActionIf(
            ConditionGenerator2.not( canBeDeactivated ).and( ConditionGenerator2.prop( PROP_VISIBILITY_NODEACTIVATION )
                .equalTo( TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER.name() ) ),
            TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER.name() ) );

        // Lets the SQL query select provider add its own properties and conditions to the same
        // lists. It runs after the static options table has been placed.
        SqlQuerySelectValueProvider.structure_addPropertiesAndConditionsInRowAction( ccas, lists );

        // *** properties
        // select with allowed values for visibility
        List<LocalizedKey> options1 = Arrays.stream( TicketFieldDefinition.FIELD_VISIBILITY.values() )
            .map( type -> new LocalizedKey( type.name(), TicketFieldSettingsManager.MSG.getMsg( "fields.visibility." + type.name() ) ) )
            .collect( Collectors.toList() );
        // The full visibility select offers every FIELD_VISIBILITY value. Its default SUPPORTER
        // matches the default written in createRowPropertiesFor.
        lists.add( new SelectConfigProperty( 0, PROP_VISIBILITY, "SimpleText",
            TicketFieldSettingsManager.MSG.getMsg( "fields.visibility" ), TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name(), "", options1 ) );

        // Same choices without HIDDEN. This is the select shown for fields that may not be
        // deactivated.
        List<LocalizedKey> options_nodeactivate = Arrays.stream( TicketFieldDefinition.FIELD_VISIBILITY.values() )
                .filter( e->e!=TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN )
                .map( type -> new LocalizedKey( type.name(), TicketFieldSettingsManager.MSG.getMsg( "fields.visibility." + type.name() ) ) )
                .collect( Collectors.toList() );

        lists.add( new SelectConfigProperty( 0, PROP_VISIBILITY_NODEACTIVATION, "SimpleText",
                TicketFieldSettingsManager.MSG.getMsg( "fields.visibility" ), TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name(), "", options_nodeactivate ) );

        // Labels come from "fields.endusereditable." plus the enum name, one entry per
        // MandatoryType value.
        List<LocalizedKey> enduseropts = Arrays.stream( MandatoryFieldVO.MandatoryType.values() )
            .map( type -> new LocalizedKey( type.name(), TicketFieldSettingsManager.MSG.getMsg( "fields.endusereditable." + type.name() ) ) )
            .collect( Collectors.toCollection( ArrayList::new ) );
        lists.add( new SelectConfigProperty( 0, PROP_EDITABLE_ENDUSER, "SimpleText",
            TicketFieldSettingsManager.MSG.getMsg( "fields.endusereditable" ), MandatoryFieldVO.MandatoryType.HIDDEN.name(), "", enduseropts ) );

        // Same entries as the plain enduser select, except that REQUIRED takes its label from the
        // ".default" message variant. This select is shown when a default value exists.
        List<LocalizedKey> enduseropts2 = Arrays.stream( MandatoryFieldVO.MandatoryType.values() )
            .map( type -> new LocalizedKey( type.name(),
                TicketFieldSettingsManager.MSG.getMsg( "fields.endusereditable." + type.name() + (type == MandatoryFieldVO.MandatoryType.REQUIRED ? ".default" : "") ) ) )
            .collect( Collectors.toCollection( ArrayList::new ) );
        lists.add( new SelectConfigProperty( 0, PROP_EDITABLE_ENDUSER_DEFAULTCHANGE, "SimpleText",
            TicketFieldSettingsManager.MSG.getMsg( "fields.endusereditable" ), MandatoryFieldVO.MandatoryType.HIDDEN.name(), "", enduseropts2 ) );
        // Checkbox defaults match the putIfAbsent defaults in createRowPropertiesFor, so a new row
        // and a stored row without these keys start alike.
        lists.add( new BooleanConfigProperty( 0, PROP_SUPPORTER_CAN_EDIT, TicketFieldSettingsManager.MSG.getMsg( "fields.supporterCanEdit" ), null, null, "true" ) );
        lists.add( new BooleanConfigProperty( 0, PROP_MANDATORY_DISPATCHER,
            TicketFieldSettingsManager.MSG.getMsg( "fields.mandatorydispatcher" ), null, null, "false" ) );
        lists.add( new BooleanConfigProperty( 0, PROP_MANDATORY_RESOURCE,
            TicketFieldSettingsManager.MSG.getMsg( "fields.mandatoryresource" ), null, null, "false" ) );
        lists.add( new BooleanConfigProperty( 0, PROP_DEFAULT_MUST_BE_CHANGED_DISPATCHER,
            TicketFieldSettingsManager.MSG.getMsg( "fields.mandatorydispatcherXMustBeChanged" ), null, null, "false" ) );
        lists.add( new BooleanConfigProperty( 0, PROP_DEFAULT_MUST_BE_CHANGED_RESOURCE,
            TicketFieldSettingsManager.MSG.getMsg( "fields.mandatoryresourceXMustBeChanged" ), null, null, "false" ) );

        // Hidden properties carry the per-row flags computed in createRowPropertiesFor, so the
        // conditions above can evaluate them. The values given here are only fallbacks.
        lists.add( propWith( "Hidden", "", PROP_CAN_SET_MANDATORY, "true" ) );
        lists.add( propWith( "Hidden", "", PROP_CAN_BE_DEACTIVATED, "true" ) );
        lists.add( propWith( "Hidden", "", "ticketCustom3", "false" ) );

        // add select of possible fields which identify a user
        List<LocalizedKey> v = new ArrayList<>();
        // Entry with the empty key comes first and means no identifier field. It matches the ""
        // placeholder used in the row map.
        v.add( new LocalizedKey( "", "-- " + TicketFieldSettingsManager.MSG.getMsg( "identifier.selection.none" ) + " --" ) );
        // A registered user field is offered only if it has a definition and
        // UserFieldDefinitionNature accepts that definition's type. Fields rejected with
        // IllegalArgumentException, or with no definition, are left out.
        for( UserField<?> field : DynamicExtensionManager.getInstance().get( UserField.class ) ) {
            UserFieldDefinition<Object> definition = UsersAndGroups.getUserFieldDefinitionByKey( field.getKey() );
            if( definition != null ) {
                try {
                    //check whether the userField can be used
                    UserFieldDefinitionNature.getTypeForDefinition( definition );
                } catch( IllegalArgumentException ex ) {
                    // this userField can't be used
                    continue;
                }
                // Stored under the user field's key, shown with its label.
                v.add( new LocalizedKey( field.getKey(), field.getLabel() ) );
            }
        }
        // Sorts everything after index 0 so the "none" entry stays first. The subList view writes
        // through to v, and the comparison ignores case on the display name.
        v.subList( 1, v.size() ).sort( (k1,k2)->k1.getDisplayName().compareToIgnoreCase( k2.getDisplayName() ) );
        lists.add( new SelectConfigProperty( 0, HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey(), "SimpleText",
            TicketFieldSettingsManager.MSG.getMsg( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION.getKey() ), "", "", v ) );

        // Link properties take their value from the per-row URL set in createRowPropertiesFor. The
        // last argument is the message key's text for that link.
        lists.add( new ConfigProperty( 0, PROP_PRIO_LINK_LABEL, "Link", TicketFieldSettingsManager.MSG.getMsg( "prioLabel" ), "",
            null, TicketFieldSettingsManager.MSG.getMsg( "prioLink" ) ) );

        lists.add( new ConfigProperty( 0, PROP_ITIL_LINK_LABEL, "Link", TicketFieldSettingsManager.MSG.getMsg( "prioLabel" ), "",
            null, TicketFieldSettingsManager.MSG.getMsg( "itilLink" ) ) );
        lists.add( new ConfigProperty( 0, PROP_CAT_LINK_LABEL, "Link", TicketFieldSettingsManager.MSG.getMsg( "prioLabel" ), "",
            null, TicketFieldSettingsManager.MSG.getMsg( "catLink" ) ) );
        lists.add( new ConfigProperty( 0, PROP_CLASS_LINK_LABEL, "Link", TicketFieldSettingsManager.MSG.getMsg( "prioLabel" ), "",
            null, TicketFieldSettingsManager.MSG.getMsg( "classLink" ) ) );

        return result;
    }

    /**
     * Joins a configuration manager dialog path to the session's root URL, with no separator
     * added. Without a root URL it falls back to a relative path, e.g.
     * "../configmanager/page/configuration.ticket.ticketvalues/dialog/helpdesk.main.itil" for the
     * ITIL dialog.
     */
    private String getSettingsURL( String dialog ) {
        final String target = "configmanager/page/configuration.ticket.ticketvalues/dialog/" + dialog;
        String rootURL = SessionStore.getRootURL();
        return rootURL != null ? rootURL + target : "../" + target;
    }

    /**
     * return the url to the ticket prio settings in the configuration manager
     */
    private String getPrioSettingsURL() {
        return getSettingsURL("helpdesk.main.priorities" );
    }

    /**
     * return the url to the category settings in the configuration manager
     */
    private String getCategorySettingsURL() {
        return getSettingsURL("helpdesk.main.categories" );
    }

    /**
     * return the url to the classification settings in the configuration manager
     */
    private String getClassificationSettingsURL() {
        return getSettingsURL("helpdesk.main.classifications" );
    }

    /**
     * return the url to the itil settings in the configuration manager
     */
    private String getItilSettingsURL() {
        return getSettingsURL("helpdesk.main.itil" );
    }


    /**
     * Takes its arguments in a different order than the ConfigProperty constructor: type is the
     * renderer type such as "Hidden", and value becomes the property's default.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }
}
